/*
 * JLabel that paints normally when useDefaultPaint is true and otherwise fills its whole area by
 * tiling its icon's image from the top-left corner, without painting its text.
 */
package com.hg.doc;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.TexturePaint;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

/**
 * Label that either paints normally or tiles its icon over its bounds.
 */

class TextureLabel extends JLabel {
    private boolean useDefaultPaint;

    public TextureLabel(boolean useDefaultPaint) {
        this.useDefaultPaint = useDefaultPaint;
    }

    protected void paintComponent(Graphics g) {
        if (useDefaultPaint) {
            super.paintComponent(g);
        } else {
            Graphics2D g2d = (Graphics2D)g;
            // Needs the icon to be an ImageIcon holding a BufferedImage; any other icon, or none,
            // makes these casts fail.
            BufferedImage img =
                (BufferedImage)((ImageIcon)getIcon()).getImage();
            // The anchor rectangle has the image's own size at 0,0, so tiles repeat at that size
            // starting from the corner.
            g2d.setPaint(new TexturePaint(img, new Rectangle(0, 0,
                img.getWidth(), img.getHeight())));
            g2d.fill(new Rectangle(0, 0, getWidth(), getHeight()));
        }
    }
}
