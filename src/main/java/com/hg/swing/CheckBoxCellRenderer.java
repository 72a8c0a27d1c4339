/*
 * Draws a table cell as a check box, ticked when NumberUtil.toBoolean gives true, colored like
 * selected or normal rows.
 */
package com.hg.swing;

import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import com.hg.util.NumberUtil;

public class CheckBoxCellRenderer extends DefaultTableCellRenderer {
	/**
	 * One box is reused for every cell, so each call resets all of its state.
	 */
	private JCheckBox checkBox = new JCheckBox();
	public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column) {
		checkBox.setSelected(NumberUtil.toBoolean(value));
		checkBox.setForeground(isSelected ? table.getSelectionForeground()
				: table.getForeground());
		checkBox.setBackground(isSelected ? table.getSelectionBackground()
				: table.getBackground());
		return checkBox;
	}
}
