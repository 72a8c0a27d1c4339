/*
 * Builds an option editor from text lines, each parsed into a ChartTypeItem of value and label,
 * and lays the items out as the widget chosen by kind. getValue and setValue translate between
 * that widget's selection and the option values. Kind 1 hands its value to a FormField over an
 * editable combo, so it can hold text that is no option. Any kind other than 1, 2 or 4 gets check
 * boxes.
 */
package com.hg.swing;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.ArrayList;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;

/**
 * Form editor choosing among options: 1 combo box, 2 radio buttons, 3 check boxes, 4 list. Options
 * are one per line, "value,label" or just "value". The value of several choices is a comma list.
 */
public class ValueComponent extends JPanel {

	private int kind;
	private ArrayList options = new ArrayList();
	private ChartTypeComboBox combo;
	private JList list;
	/**
	 * Radio buttons or check boxes in option order, so the button at index i belongs to option i.
	 */
	private ArrayList buttons = new ArrayList();
	private ButtonGroup group;

	public ValueComponent(int kind, String optionText) {
		super(new BorderLayout());
		this.kind = kind;
		String[] lines = optionText == null ? new String[0] : optionText.split("\n");
		for (int i = 0; i < lines.length; i++) {
			// Blank lines are dropped, except for a combo, where they become items with empty
			// value and label.
			if (lines[i].length() > 0 || kind == 1) {
				String[] par = lines[i].split(",");
				// A line without a comma is both value and label; "a,b,c" gives value a and label
				// b, and c is dropped.
				options.add(new ChartTypeItem(par.length > 0 ? par[0] : "", par.length > 1 ? par[1] : lines[i]));
			}
		}
		if (kind == 1) {
			combo = new ChartTypeComboBox();
			combo.setEditable(true);
			for (int i = 0; i < options.size(); i++) {
				combo.addItem(options.get(i));
			}
			add(combo, BorderLayout.CENTER);
		} else if (kind == 4) {
			DefaultListModel model = new DefaultListModel();
			for (int i = 0; i < options.size(); i++) {
				model.addElement(options.get(i));
			}
			list = new JList(model);
			// Shows 1 to 5 rows: 8 options give 5, and none gives 1.
			list.setVisibleRowCount(Math.min(5, Math.max(1, options.size())));
			add(new JScrollPane(list), BorderLayout.CENTER);
		} else {
			JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
			group = kind == 2 ? new ButtonGroup() : null;
			for (int i = 0; i < options.size(); i++) {
				ChartTypeItem item = (ChartTypeItem) options.get(i);
				AbstractButton button = group != null ? (AbstractButton) new JRadioButton(item.label) : new JCheckBox(item.label);
				if (group != null) {
					group.add(button);
				}
				buttons.add(button);
				panel.add(button);
			}
			add(panel, BorderLayout.CENTER);
		}
	}

	public String getValue() {
		if (kind == 1) {
			FormField field = new FormField(combo);
			return field.getComponentValue();
		}
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < options.size(); i++) {
			// The list exists only for kind 4; otherwise the button at the same index tells
			// whether option i is chosen.
			boolean selected = list != null ? list.isSelectedIndex(i) : ((AbstractButton) buttons.get(i)).isSelected();
			if (selected) {
				if (buf.length() > 0) {
					buf.append(",");
				}
				// Values join in option order, not click order: choosing c then a gives "a,c".
				buf.append(((ChartTypeItem) options.get(i)).value);
			}
		}
		return buf.toString();
	}

	public void setValue(String value) {
		if (kind == 1) {
			new FormField(combo).setComponentValue(value);
			return;
		}
		// Commas on both sides make each match a whole value: ",ab," does not hold ",a,", so value
		// ab does not choose option a.
		String values = "," + (value == null ? "" : value) + ",";
		if (list != null) {
			list.clearSelection();
		}
		// No radio button stays chosen before the loop, so a value matching none shows none; if
		// several match, only the last stays chosen, as a ButtonGroup keeps one.
		if (group != null) {
			group.clearSelection();
		}
		for (int i = 0; i < options.size(); i++) {
			boolean selected = values.indexOf("," + ((ChartTypeItem) options.get(i)).value + ",") >= 0;
			if (list != null) {
				if (selected) {
					list.addSelectionInterval(i, i);
				}
			} else {
				((AbstractButton) buttons.get(i)).setSelected(selected);
			}
		}
	}
}
