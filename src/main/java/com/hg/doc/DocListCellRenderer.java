package com.hg.doc;

import com.hg.util.NumberUtil;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;

/**
 * Shows a component type code of a combo box as the icon of that type.
 */
class DocListCellRenderer extends DefaultListCellRenderer
{
	public Component getListCellRendererComponent(JList list, Object value, int index,
			boolean isSelected, boolean cellHasFocus)
	{
		JLabel l = (JLabel) super.getListCellRendererComponent(list, "", index, isSelected, cellHasFocus);
		// Non-numeric values fall back to type 3, as in TableLabelRenderer.
		l.setIcon(Features.iconForType(NumberUtil.toInt(value, 3)));
		return l;
	}
}
