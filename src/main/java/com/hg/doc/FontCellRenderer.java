/*
 * Renders the embedded-font table column: each call returns a new FontSampleCell that draws the
 * cell's FontResource, highlighted when the row is selected.
 */
package com.hg.doc;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

class FontCellRenderer implements TableCellRenderer {
    final FontEmbedDialog dialog;

    FontCellRenderer(FontEmbedDialog theDialog) {
      dialog = theDialog;
  }
    
    public Component getTableCellRendererComponent(JTable table, Object value, 
            boolean isSelected, boolean hasFocus, int row, int column) {
        
        return new FontSampleCell(this, isSelected, value);
    }

}
