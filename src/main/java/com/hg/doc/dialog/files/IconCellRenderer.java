/*
 * Draws a cell as a centred icon without text: an Icon value as given, any other non-empty value
 * through Resource.getIcon by its string.
 */
package com.hg.doc.dialog.files;

import com.hg.swing.Resource;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Shows the ICON column of a file list as the icon of that name.
 */
public class IconCellRenderer extends DefaultTableCellRenderer {

    public IconCellRenderer() {
        setHorizontalAlignment(SwingConstants.CENTER);
    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        // Null makes the superclass show empty text but still set the selection and focus colours.
        super.getTableCellRendererComponent(table, null, isSelected, hasFocus, row, column);
        if (value instanceof Icon) {
            setIcon((Icon) value);
        } else if (value != null && value.toString().length() > 0) {
            setIcon(Resource.getIcon(value.toString()));
        } else {
            // One renderer paints every cell, so a null or empty value must clear the icon left by
            // the previous cell.
            setIcon(null);
        }
        return this;
    }
}
