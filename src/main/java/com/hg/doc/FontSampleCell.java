/*
 * Paints one font-table cell. When the row is selected it fills the cell with the selection
 * background, then draws the font's name followed by a fixed sample string in black, using the
 * FontResource's own font at 14 points. The value must be a FontResource, or the cast fails when
 * painting.
 */
package com.hg.doc;

import com.hg.swing.SwingUtil;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JComponent;

class FontSampleCell extends JComponent {
    final FontCellRenderer renderer;
    private final boolean isSelected;
    private final Object value;

    FontSampleCell(FontCellRenderer theRenderer, boolean isSelected, Object value) {
          renderer = theRenderer;
          this.isSelected = isSelected;
          this.value = value;
      }
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        Graphics2D g2 = (Graphics2D) g;
        ImageUtil.applyRenderingHints(g2);
        
        if (isSelected) {
            g2.setColor(SwingUtil.getSelectionBackground());
            g2.fillRect(0,0,getWidth(),getHeight());
        }
        
        g2.setColor(Color.BLACK);
        
        FontResource f = (FontResource) value; 
        
        g2.setFont(f.getFont().deriveFont(14f));
        // A baseline at y = 18 fits the 24-pixel row height that FontEmbedDialog sets.
        g2.drawString(f.getName() + "  ABCabc123", 2, 18);
    }
}
