/*
 * List renderer reusing one label: text is the value's string form and the icon comes from
 * IconItem values.
 */
package com.hg.swing;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

public class IconListCellRenderer extends JLabel implements ListCellRenderer {

	private static Dimension CELL_SIZE = new Dimension(0, 22);

	public Component getListCellRendererComponent(JList list, Object value,
			int index, boolean isSelected, boolean cellHasFocus) {

		setPreferredSize(CELL_SIZE);
		setText(String.valueOf(value));
		if (value instanceof IconItem)
			setIcon(((IconItem) value).icon);
		else
			setIcon(null);
		// Opaque only when selected, so the selection background fills only selected cells.
		setOpaque(isSelected);
		setBackground(SwingUtil.getSelectionBackground());
		return this;
	}

}
