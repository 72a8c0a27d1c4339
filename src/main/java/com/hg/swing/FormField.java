/*
 * Ties a named form value to a Swing component and converts between that component's state and a
 * string. Both conversion methods test the component's type in a fixed order and act on the first
 * match, so a component matching several types is handled by the earliest branch. A stored value
 * and alias are kept beside the component; toString returns the stored value, not what the
 * component shows.
 */
package com.hg.swing;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPasswordField;
import javax.swing.JSlider;
import javax.swing.text.JTextComponent;

import com.hg.jpd.ValueEditor;
import com.hg.util.NumberUtil;

public class FormField {

	public String name;
	/**
	 * Stored value; the two conversion methods neither read nor write it.
	 */
	public String value;
	public JComponent component;
	public JCheckBox checkBox;
	public int kind = 0;
	/**
	 * Filled from the tooltip argument of the four-argument constructor.
	 */
	public String alias;
	public boolean modified = false;

	public FormField(String name, String value, JComponent component) {
		this(name, value, component, null);
	}

	/**
	 * Component-only form with empty name and value and no alias.
	 */
	public FormField(JComponent fieldComp) {
		this("", "", fieldComp, null);
	}

	public FormField(String name, String value, JComponent fieldComp,
			String toolTip) {
		this.name = name;
		this.value = value;
		this.component = fieldComp;
		alias = toolTip;
	}

	/**
	 * Returns empty for a null component or one matching no branch.
	 */
	public String getComponentValue() {

		String value = "";
		if (component instanceof InputField) {
			value = ((InputField) component).getText();
		} else if (component instanceof JComboBox) {
			Object item = ((JComboBox) component).getSelectedItem();
			if (item != null) {
				// Chart type items give their value field rather than their toString text.
				if (item instanceof ChartTypeItem)
					value = ((ChartTypeItem) item).value;
				else
					value = item.toString();
			} else
				value = "";
		} else if (component instanceof JPasswordField) {
			// The password characters become a plain string.
			value = String.valueOf(((JPasswordField) component).getPassword());
		} else if (component instanceof ValueInput) {
			value = ((ValueInput) component).getValue();
		} else if (component instanceof ColorField) {
			value = ((ColorField) component).getValue();
		} else if (component instanceof ActionPanel) {
			value = ((ActionPanel) component).getValue();
		} else if (component instanceof TextEditor) {
			value = ((TextEditor) component).getText();
		} else if (component instanceof TextComponent) {
			value = ((TextComponent) component).getText();
		} else if (component instanceof JCheckBox) {
			// Gives "true" or "false", which setComponentValue reads back through
			// NumberUtil.toBoolean.
			value = String.valueOf(((JCheckBox) component).isSelected());
		} else if (component instanceof TextValueComponent) {
			value = ((TextValueComponent) component).getValueText();
		} else if (component instanceof JSlider) {
			value = String.valueOf(((JSlider) component).getValue());
		} else if (component instanceof ValueEditor) {
			value = ((ValueEditor) component).getValue();
		} else if (component instanceof ValueComponent) {
			value = ((ValueComponent) component).getValue();
		} else if (component instanceof JTextComponent) {
			value = ((JTextComponent) component).getText();
		} 
		return value;

	}

	/**
	 * Null is written as empty. Sliders get NumberUtil.toInt of the text and check boxes
	 * NumberUtil.toBoolean; a component matching no branch is left unchanged.
	 */
	public void setComponentValue(String s) {

		if (s == null) {
			s = "";
		}

		if (component instanceof InputField) {
			((InputField) component).setText(s);
		} else if (component instanceof JComboBox) {
			boolean found = false;
			JComboBox combo = (JComboBox) component;
			// The first item equal to the text, or a chart type item whose value equals it, is
			// selected by index.
			for (int i = 0; i < combo.getItemCount(); i++) {
				Object item = ((JComboBox) component).getItemAt(i);
				if (item.equals(s)
						|| (item instanceof ChartTypeItem && ((ChartTypeItem) item).value
								.equals(s))) {
					combo.setSelectedIndex(i);
					found = true;
					break;
				}
			}
			// With no match, s is set as the selected item.
			if (!found)
				combo.setSelectedItem(s);
		} else if (component instanceof JPasswordField) {
			((JPasswordField) component).setText(s);
		} else if (component instanceof ValueInput) {
			((ValueInput) component).setValue(s);
		} else if (component instanceof ColorField) {
			((ColorField) component).setValue(s);
		} else if (component instanceof ActionPanel) {
			((ActionPanel) component).setValue(s);
		} else if (component instanceof TextEditor) {
			((TextEditor) component).setText(s);
		} else if (component instanceof TextComponent) {
			((TextComponent) component).setText(s);
		} else if (component instanceof JCheckBox) {
			((JCheckBox) component).setSelected(NumberUtil.toBoolean(s));
		} else if (component instanceof TextValueComponent) {
			((TextValueComponent) component).setValueText(s);
		} else if (component instanceof JSlider) {
			((JSlider) component).setValue(NumberUtil.toInt(s));
		} else if (component instanceof ValueComponent) {
			((ValueComponent) component).setValue(s);
		} else if (component instanceof ValueEditor) {
			((ValueEditor) component).setValue(s);
		} else if (component instanceof JTextComponent) {
			((JTextComponent) component).setText(s);
		}

	}

	public String toString() {
		return value;
	}

}
