package com.hg.swing;

import javax.swing.JComboBox;

/**
 * Combo box of the property forms; items are strings or ChartTypeItems.
 */
public class ChartTypeComboBox extends JComboBox {

	public ChartTypeComboBox() {
	}

	/**
	 * An editable combo with the items, showing selected (which need not be one of them).
	 */
	public static ChartTypeComboBox createCombo(String[] items, String selected) {
		ChartTypeComboBox combo = new ChartTypeComboBox();
		combo.setEditable(true);
		for (int i = 0; i < items.length; i++) {
			combo.addItem(items[i]);
		}
		combo.setSelectedItem(selected);
		return combo;
	}

}
