/*
 * Shows a table's type cell as an icon chosen by Features.iconForType, using the cell value read
 * as an int. A new label is made on each call, and only selected rows get an opaque selection
 * background.
 */
package com.hg.doc;

import com.hg.swing.SwingUtil;
import com.hg.util.NumberUtil;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * 定义用于表中的类型列的渲染器类。
 *
 */
class TableLabelRenderer implements TableCellRenderer
{
	public Component getTableCellRendererComponent(JTable table,
            Object value, boolean isSelected, boolean hasFocus, int row, int column)
	{
		JLabel l = new JLabel(Features.iconForType(NumberUtil.toInt(value, 3)));
		if (isSelected) {
			l.setOpaque(true);
			l.setBackground(SwingUtil.getSelectionBackground());
		}
		return l;
	}
}
