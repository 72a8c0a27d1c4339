/*
 * Wraps the table header's default renderer. With checkAll, the header cell of model column 0 is
 * drawn as a check box that is on only when every row's value reads as true. A header click on
 * that column flips all rows together.
 */
package com.hg.swing;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

import com.hg.util.NumberUtil;

/**
 * Table header renderer. With checkAll, the header of column 0, a check box column, is a check box
 * that is on when every row is checked; clicking it checks or clears all rows.
 */
public class HeaderRenderer implements TableCellRenderer {

	private TableCellRenderer defaultRenderer;
	private boolean checkAll;
	/**
	 * One check box is reused for every paint of that header cell; its state is reset on each
	 * call.
	 */
	private JCheckBox checkBox = new JCheckBox();

	public HeaderRenderer(final JTable table, boolean checkAll) {
		this.defaultRenderer = table.getTableHeader().getDefaultRenderer();
		this.checkAll = checkAll;
		checkBox.setHorizontalAlignment(JCheckBox.CENTER);
		if (checkAll) {
			table.getTableHeader().addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent e) {
					int col = table.getColumnModel().getColumnIndexAtX(e.getX());
					// getColumnIndexAtX gives a view index, or -1 outside any column, so it is
					// converted to a model index and the toggle stays on model column 0 after
					// columns are dragged.
					if (col >= 0 && table.convertColumnIndexToModel(col) == 0) {
						if (table.isEditing()) {
							table.getCellEditor().stopCellEditing();
						}
						// Rows get the strings "true" or "false": when all are already checked
						// every row is cleared, otherwise every row is checked.
						String value = String.valueOf(!isAllChecked(table.getModel()));
						for (int i = 0; i < table.getModel().getRowCount(); i++) {
							table.getModel().setValueAt(value, i, 0);
						}
						table.repaint();
						table.getTableHeader().repaint();
					}
				}
			});
		}
	}

	private static boolean isAllChecked(TableModel model) {
		for (int i = 0; i < model.getRowCount(); i++) {
			if (!NumberUtil.toBoolean(model.getValueAt(i, 0))) {
				return false;
			}
		}
		// An empty table counts as not all checked, so its header box is shown off.
		return model.getRowCount() > 0;
	}

	public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column) {
		Component c = defaultRenderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		if (checkAll && table.convertColumnIndexToModel(column) == 0) {
			checkBox.setSelected(isAllChecked(table.getModel()));
			// Takes the background and border of the default header component so the box matches
			// the other header cells.
			checkBox.setBackground(c.getBackground());
			if (c instanceof JComponent) {
				checkBox.setBorder(((JComponent) c).getBorder());
			}
			checkBox.setBorderPainted(true);
			return checkBox;
		}
		return c;
	}

}
