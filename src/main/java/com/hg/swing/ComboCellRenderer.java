package com.hg.swing;

import java.awt.Component;

import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Table cell renderer for a column edited with a combo box: a stored ChartTypeItem value is shown
 * as its label.
 */
public class ComboCellRenderer extends DefaultTableCellRenderer {

	private JComboBox combo;

	public ComboCellRenderer(JComboBox combo) {
		this.combo = combo;
	}

	public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column) {
		Object shown = value;
		if (value != null) {
			for (int i = 0; i < combo.getItemCount(); i++) {
				Object item = combo.getItemAt(i);
				if (item instanceof ChartTypeItem && ((ChartTypeItem) item).value.equals(value.toString())) {
					shown = item;
					break;
				}
			}
		}
		return super.getTableCellRendererComponent(table, shown, isSelected, hasFocus, row, column);
	}

}
