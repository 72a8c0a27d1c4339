package com.hg.swing;

/**
 * List entry with a stored value and a shown label.
 */
public class ChartTypeItem {

	public String value;
	public String label;

	public ChartTypeItem(String value, String label) {
		this.value = value;
		this.label = label;
	}

	public String toString() {
		return label;
	}

}
