/*
 * An editable font picker whose list holds font names, optionally preceded by an empty entry, and
 * whose rows draw each name beside a sample in that font. The constructor fills the list from
 * either the system font names or the application's own list. setDocument works only in the second
 * mode: it rebuilds the list with the document's font resources appended and restores the previous
 * selection. The renderer creates each row's sample font from the matching source: the system
 * fonts, the document set there, or the shared font list.
 */
package com.hg.doc;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

import com.hg.swing.ChartTypeComboBox;
import com.hg.swing.SwingUtil;

public class FontComboBox extends ChartTypeComboBox implements ListCellRenderer {
    boolean useOsFonts;
    private boolean includeEmpty = true;
    /**
     * Count of document font resources seen at the last setDocument; when it is zero and the new
     * document has none either, the list needs no rebuild.
     */
    private int lastItemCount = 0;
    Document2 document;

    public FontComboBox() {
        this(false, true);
    }
    
    public FontComboBox(boolean useOsFonts) {
        this(useOsFonts, true);
    }
    
    public FontComboBox(boolean useOsFonts, boolean includeEmpty) {
        super();
        this.includeEmpty = includeEmpty;
        setEditable(true);
        String[] fonts = useOsFonts? XFont.getOSFontNames() : XFont.getFontNames();
        if (this.includeEmpty) {
            addItem("");
        }
        for (int i = 0; i < fonts.length; i++) {
            addItem(fonts[i]);
        }
        this.useOsFonts = useOsFonts;
        setRenderer(this);
        // Selects the first entry, which is the empty one when includeEmpty is set.
        setSelectedIndex(0);
    }
    
    public void setDocument(Document2 document) {
        // In system-font mode the document is never stored, so the renderer does not use it.
        if (!useOsFonts) {
            this.document = document;
            // rebuild the list only when the document has or had its own fonts
            if ((lastItemCount != 0) || (document.fontResources.size() != 0)) {
                // The selection is saved first because removeAllItems clears it; since the box is
                // editable, setSelectedItem restores it even if the name is no longer listed.
                Object selectedItem = getSelectedItem();
                removeAllItems();
                String[] fonts = XFont.getFontNames();
                if (includeEmpty) {
                    addItem("");
                }
                for (int i = 0; i < fonts.length; i++) {
                    addItem(fonts[i]);
                }
                for (int i = 0; i < document.fontResources.size(); i++) {
                    addItem(((FontResource)document.fontResources.get(i)).getName());
                }
                setSelectedItem(selectedItem);
            }
            lastItemCount = document.fontResources.size();
        }
    }

    public Component getListCellRendererComponent(JList list,
            final Object value, int index, final boolean isSelected,
            boolean cellHasFocus) {
        // A new component is built for every row and captures value and isSelected; it paints the
        // selection fill, then the name followed by a fixed sample in a plain font of size 14, and
        // leaves the empty entry blank.
        JComponent jc = new JComponent() {

            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                Graphics2D g2d= (Graphics2D)g;
                ImageUtil.applyRenderingHints(g2d);
                if (isSelected) {
                    g2d.setColor(SwingUtil.getSelectionBackground());
                    g2d.fillRect(0, 0, getWidth(), getHeight());
                }
                g2d.setColor(Color.BLACK);
                String fontValue = value.toString();
                if (fontValue.length() > 0) {
                    Font f = null;
                    if (useOsFonts) {
                        f = XFont.createOSFont(fontValue, Font.PLAIN, 14, fontValue);
                    }
                    else {
                        if (document != null) {
                            f = document.createFont(fontValue, Font.PLAIN, 14, fontValue);
                        }
                        else {
                            f = XFont.createFont(fontValue, Font.PLAIN, 14, fontValue);
                        }
                    }
                    g2d.setFont(f);
                    g2d.drawString(fontValue + "  ABCabc123", 2, 18);
                }
            }
            
        };
        // Only the row height of 24 is set, enough for text drawn at baseline 18.
        jc.setPreferredSize(new Dimension(0, 24));
        return jc;
    }
}
