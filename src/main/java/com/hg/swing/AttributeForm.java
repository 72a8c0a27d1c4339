package com.hg.swing;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Grid of labels and editors built from FormField items: one row per field, the label on the
 * left (or above) and the editor filling the rest of the row. A field's kind is its share of the
 * extra height (100 takes it all), and a SectionHeader spans the whole row.
 */
public class AttributeForm extends JPanel {

	/**
	 * Holds FormField entries.
	 */
	public ArrayList items = new ArrayList();

	/**
	 * Number of label and editor pairs side by side in one row.
	 */
	public int labelColumns = 1;

	/**
	 * Put the label above its editor instead of on its left.
	 */
	public boolean labelAbove = false;

	/**
	 * Every field takes a whole row, whatever labelColumns says.
	 */
	public boolean fullWidth = false;

	public AttributeForm() {
		super(new GridBagLayout());
	}

	public void addField(FormField field) {
		items.add(field);
	}

	/**
	 * Lays the items out in this panel, replacing what it held.
	 */
	public void build() {
		removeAll();
		layoutItems(this);
		revalidate();
		repaint();
	}

	/**
	 * Lays the current items out in a new panel; this panel is left as it is.
	 */
	public JPanel createPanel() {
		JPanel panel = new JPanel(new GridBagLayout());
		layoutItems(panel);
		return panel;
	}

	private void layoutItems(JPanel panel) {
		panel.setLayout(new GridBagLayout());
		int cols = fullWidth ? 1 : Math.max(1, labelColumns);
		int rowStep = labelAbove ? 2 : 1;
		int col = 0;
		int row = 0;
		for (int i = 0; i < items.size(); i++) {
			FormField field = (FormField) items.get(i);
			// Hidden editors keep their value but get no row.
			if (!field.component.isVisible()) {
				continue;
			}
			boolean wide = field.kind >= 100 || field.component instanceof SectionHeader;
			if (wide && col > 0) {
				col = 0;
				row += rowStep;
			}
			int x = col * 2;
			int span = wide ? cols * 2 : 2;
			GridBagConstraints gbc = new GridBagConstraints();
			gbc.insets = new Insets(1, 2, 1, 2);
			gbc.anchor = field.kind > 0 ? GridBagConstraints.NORTHWEST : GridBagConstraints.WEST;
			gbc.gridx = x;
			gbc.gridy = row;
			gbc.gridwidth = span;
			if (field.value != null && field.value.length() > 0 && !(field.component instanceof SectionHeader)) {
				JLabel label = new JLabel(field.value);
				if (field.alias != null && field.alias.length() > 0) {
					label.setToolTipText(field.alias);
				}
				label.setLabelFor(field.component);
				if (labelAbove || wide) {
					panel.add(label, gbc.clone());
					gbc.gridy = row + 1;
				} else {
					gbc.gridwidth = 1;
					panel.add(label, gbc.clone());
					gbc.gridx = x + 1;
				}
			}
			gbc.weightx = 1;
			gbc.weighty = field.kind / 100.0;
			gbc.fill = field.kind > 0 ? GridBagConstraints.BOTH : GridBagConstraints.HORIZONTAL;
			// an editor without a name of its own is named by its field, so its events tell the property
			if (field.component.getName() == null) {
				field.component.setName(field.name);
			}
			panel.add(field.component, gbc);
			if (wide) {
				col = 0;
				row = gbc.gridy + 1;
			} else if (++col >= cols) {
				col = 0;
				row += rowStep;
			}
		}
	}

	/**
	 * The first field with the name, or null.
	 */
	public FormField getField(String name) {
		for (int i = 0; i < items.size(); i++) {
			FormField field = (FormField) items.get(i);
			if (field.name.equals(name)) {
				return field;
			}
		}
		return null;
	}

	/**
	 * The editor's current text; an unknown name gives an empty string.
	 */
	public String getValue(String name) {
		FormField field = getField(name);
		return field != null ? field.getComponentValue() : "";
	}

	public void setValue(String name, String value) {
		FormField field = getField(name);
		if (field != null) {
			field.setComponentValue(value);
		}
	}

	public boolean isEmpty(String name) {
		return getValue(name).length() == 0;
	}

	/**
	 * Keys are field names; when two fields share a name, the later one wins.
	 */
	public HashMap getValues() {
		HashMap map = new HashMap();
		for (int i = 0; i < items.size(); i++) {
			FormField field = (FormField) items.get(i);
			map.put(field.name, field.getComponentValue());
		}
		return map;
	}
}
