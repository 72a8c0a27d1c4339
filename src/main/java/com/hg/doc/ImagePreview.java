/*
 * Caches an image loaded through SvgImageLoader for a path and draws it scaled into a box. setPath
 * reloads only when the path changes or no image is held, and stores any load failure. draw
 * rethrows a stored failure or paints the image. getImageSize reports 0x0 unless an image is
 * loaded.
 */
package com.hg.doc;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

public class ImagePreview {

    private String path = "";
    private BufferedImage image;
    private Throwable error;

    public void setPath(String path) {
        if (!this.path.equals(path)) {
            this.path = path;
            image = null;
            error = null;
        }
        // A load is attempted whenever the path is non-empty and no image is held, so a failed
        // path is tried again on the next call with the same path.
        if (this.path.length() > 0 && image == null) {
            try {
                image = SvgImageLoader.fetchServerSvg(this.path);
            } catch (Throwable e) {
                error = e;
            }
        }
    }

    public void draw(Graphics2D g2, String scaleMode, int width, int height)
            throws Throwable {
        if (path.length() > 0) {
            if (error != null) {
                throw error;
            }
            if (image != null) {
                drawScaled(g2, image, scaleMode, width, height);
            }
        }
    }

    public static void drawScaled(Graphics2D g2, BufferedImage image,
            String scaleMode, int width, int height) {
        Rectangle2D srcRect = new Rectangle2D.Double(0, 0, image.getWidth(),
                image.getHeight());
        // The child graphics is clipped to the width by height box at the origin.
        Graphics2D gn = (Graphics2D) g2.create(0, 0, width, height);

        if (scaleMode.startsWith("adjust")) {
            double scale;
            // Fits the image while keeping its aspect ratio. Example: a 400x200 image in a 100x100
            // box has a ratio of 2, which exceeds 1, so scale is 0.25; it is drawn at 100x50 with
            // offsety 25, centred. The suffix "top" sets offsety to 0, and "bottom" doubles it to
            // 50.
            if ((srcRect.getWidth() / srcRect.getHeight()) > (double) width
                    / (double) height) {
                scale = width / srcRect.getWidth();
            } else {
                scale = height / srcRect.getHeight();
            }

            double offsetx = (width - srcRect.getWidth() * scale) / 2;
            double offsety = (height - srcRect.getHeight() * scale) / 2;

            // The suffixes are checked in this order, and at most one of them applies.
            if (scaleMode.endsWith("left")) {
                offsetx = 0;
            } else if (scaleMode.endsWith("top")) {
                offsety = 0;
            } else if (scaleMode.endsWith("right")) {
                offsetx = offsetx * 2;
            } else if (scaleMode.endsWith("bottom")) {
                offsety = offsety * 2;
            }

            AffineTransform tr = AffineTransform
                    .getScaleInstance(scale, scale);
            // Offsets are divided by scale because the translation follows the scaling in this
            // transform, so they land in box pixels.
            tr.translate(offsetx / scale, offsety / scale);
            gn.transform(tr);
        } else if (!scaleMode.equals("fact")) {
            gn.transform(AffineTransform.getScaleInstance(width
                    / srcRect.getWidth(), height / srcRect.getHeight()));
        }
        gn.drawImage(image, 0, 0, null);
        gn.dispose();
    }

    public Dimension getImageSize() {
        if (path.length() > 0 && error == null && image != null) {
            return new Dimension(image.getWidth(), image.getHeight());
        }
        return new Dimension(0, 0);
    }
}
