package com.hg.swing;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.TexturePaint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;

import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.StandardBarPainter;
import org.jfree.ui.RectangleEdge;

/**
 * Bar painter that tiles 16x16 texture paints across the bar and outlines
 * bars filled with 8x8 texture paints.
 */
class TexturePaintBarPainter extends StandardBarPainter {

    private Color outlineColor;

    /**
     * Constructs a new bar painter.
     */
    public TexturePaintBarPainter(final Color outlineColor) {
        super();
        this.outlineColor = outlineColor;
    }

    /**
     * Paints a single bar instance.
     *
     * @param g2      the graphics target.
     * @param renderer the renderer.
     * @param row     the row index (zero-based).
     * @param column  the column index (zero-based).
     * @param bar     the bar.
     * @param base    indicates the base of the bar.
     */
    public void paintBar(final Graphics2D g2, final BarRenderer renderer, final int row,
            final int column, final RectangularShape bar, final RectangleEdge base) {

        Paint itemPaint = renderer.getItemPaint(row, column);
        if (itemPaint instanceof TexturePaint) {
            Rectangle2D anchorRect = ((TexturePaint) itemPaint).getAnchorRect();
            double IMAGE_SIZE = 16.0;

            // Only a square 16x16 anchor gets the tiling path. The comparison is exact, so a 16.5
            // or 15.9 anchor falls through to the default painting.
            if (anchorRect.getWidth() == anchorRect.getHeight() &&
                    anchorRect.getWidth() == IMAGE_SIZE) {
                Rectangle2D bounds = bar.getBounds2D();
                double w = bounds.getWidth();
                double h = bounds.getHeight();

                // Rounds the bar to a whole number of tiles, never fewer than one. For example, w
                // = 50 gives tw = 3 and sw = 48/50 = 0.96, so the anchor width becomes 16/0.96 ≈
                // 16.67 and three tiles exactly span the bar.
                int tw = (int) Math.round(w / IMAGE_SIZE);
                tw = tw <= 0 ? 1 : tw;
                double sw = tw * IMAGE_SIZE / w;

                int th = (int) Math.round(h / IMAGE_SIZE);
                th = th <= 0 ? 1 : th;
                double sh = th * IMAGE_SIZE / h;

                // The anchor starts at 0,0 in g3's space, which is the bar's truncated corner, so
                // tiling always begins at the bar's edge.
                itemPaint = new TexturePaint(
                        ((TexturePaint) itemPaint).getImage(),
                        new Rectangle2D.Double(0, 0, IMAGE_SIZE / sw, IMAGE_SIZE / sh));

                // The child graphics is clipped to the bar and its origin moved to the bar's
                // integer corner. Its state changes therefore never reach g2.
                Graphics2D g3 = (Graphics2D) g2.create((int) bounds.getX(), (int) bounds.getY(), (int) Math.ceil(w),
                        (int) Math.ceil(h));
                g3.setPaint(itemPaint);
                // Uses the same truncated offsets as create(), so the bar lands at the child's
                // origin.
                AffineTransform s =
                        AffineTransform.getTranslateInstance((int) -bounds.getX(), (int) -bounds.getY());
                g3.fill(s.createTransformedShape(bar));
                g3.dispose();
            }
            else if (anchorRect.getWidth() == anchorRect.getHeight() &&
                    anchorRect.getWidth() == 8.0) {
                // 8x8 textures are painted normally, then outlined with a thin stroke. The stroke
                // and paint stay set on g2 afterwards.
                super.paintBar(g2, renderer, row, column, bar, base);
                g2.setStroke(new BasicStroke(0.5f));
                g2.setPaint(outlineColor);
                g2.draw(bar);
            }
            else {
                // default behaviour
                super.paintBar(g2, renderer, row, column, bar, base);
            }
        }
        else {
            // default behaviour
            super.paintBar(g2, renderer, row, column, bar, base);
        }
    }
}
