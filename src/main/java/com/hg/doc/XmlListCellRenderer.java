/*
 * Paints every list entry with one reused label: an xml icon, 5-pixel padding, the value's
 * String.valueOf text, and the list's selection background with white text when selected,
 * otherwise its normal background with black text.
 */
package com.hg.doc;

import com.hg.swing.Resource;

import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

class XmlListCellRenderer extends JLabel
implements ListCellRenderer
{
	public XmlListCellRenderer()
	{
		setOpaque(true);
		setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		setIcon(Resource.getIcon("xml"));
	}

	public Component getListCellRendererComponent(
			JList list, 
			Object value, 
			int index, 
			boolean isSelected, 
			boolean cellHasFocus) 
	{
		setText(String.valueOf(value));
		setBackground(isSelected ? list.getSelectionBackground() : list
				.getBackground());
		setForeground(isSelected ? Color.WHITE : Color.BLACK);
		return this;
	}
}
