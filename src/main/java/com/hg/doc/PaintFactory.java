/*
 * Turns a gradient type code, a direction code and two colours into a Paint covering rectangle r.
 * Types 0 to 3 give cyclic linear GradientPaints that differ only in their start and end points.
 * Type 4 draws a RadialPaint into an image of r's size and wraps it in a TexturePaint anchored at
 * r. For every type, directions 0 and 1 span the full length and swap c1 and c2, while 2 and 3
 * stop at the midpoint, so the cyclic paint mirrors back. Any code pair without a case yields the
 * solid colour c1.
 */
package com.hg.doc;

import com.hg.swing.paint.MultiGradientPaint;
import com.hg.swing.paint.RadialPaint;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.TexturePaint;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;

public class PaintFactory
{
    public static Paint createPaint(Rectangle r, int gradType, int gradDir, Color c1, Color c2)
    {
        Paint p = null;
        if(gradType == 0)
        {
            // Along the bottom edge from left to right. For r = (10, 20, 100, 40), direction 0
            // runs from (10, 60) in c1 to (110, 60) in c2, and direction 2 stops at (60, 60) and
            // then cycles back.
            if(gradDir == 0)
                p = new GradientPaint(r.x, r.height + r.y, c1, r.width + r.x, r.height + r.y, c2, true);
            else if(gradDir == 1)
                p = new GradientPaint(r.x, r.height + r.y, c2, r.width + r.x, r.height + r.y, c1, true);
            else if(gradDir == 2)
                p = new GradientPaint(r.x, r.height / 2 + r.y, c1, r.width / 2 + r.x, r.height / 2 + r.y, c2, true);
            else if(gradDir == 3)
                p = new GradientPaint(r.x, r.height / 2 + r.y, c2, r.width / 2 + r.x, r.height / 2 + r.y, c1, true);
        }
        else if(gradType == 1)
        {
            // Vertical through the horizontal centre, from the top edge down to the bottom edge,
            // or to mid-height for directions 2 and 3.
            if(gradDir == 0)
                p = new GradientPaint(r.width / 2 + r.x, r.y, c1, r.width / 2 + r.x, r.height + r.y, c2, true);
            else if(gradDir == 1)
                p = new GradientPaint(r.width / 2 + r.x, r.y, c2, r.width / 2 + r.x, r.height + r.y, c1, true);
            else if(gradDir == 2)
                p = new GradientPaint(r.width / 2 + r.x, r.y, c1, r.width / 2 + r.x, r.height / 2 + r.y, c2, true);
            else if(gradDir == 3)
                p = new GradientPaint(r.width / 2 + r.x, r.y, c2, r.width / 2 + r.x, r.height / 2 + r.y, c1, true);
        }
        else if(gradType == 2)
        {
            // Diagonal from the top-left corner toward the bottom-right corner, or toward the
            // centre for directions 2 and 3.
            if(gradDir == 0)
                p = new GradientPaint(r.x, r.y, c1, r.width + r.x, r.height + r.y, c2, true);
            else if(gradDir == 1)
                p = new GradientPaint(r.x, r.y, c2, r.width + r.x, r.height + r.y, c1, true);
            else if(gradDir == 2)
                p = new GradientPaint(r.x, r.y, c1, r.width / 2 + r.x, r.height / 2 + r.y, c2, true);
            else if(gradDir == 3)
                p = new GradientPaint(r.x, r.y, c2, r.width / 2 + r.x, r.height / 2 + r.y, c1, true);
        }
        else if(gradType == 3)
        {
            // Diagonal from the bottom-left corner toward the top-right corner, or toward the
            // centre for directions 2 and 3.
            if(gradDir == 0)
                p = new GradientPaint(r.x, r.height + r.y, c1, r.width + r.x, r.y, c2, true);
            else if(gradDir == 1)
                p = new GradientPaint(r.x, r.height + r.y, c2, r.width + r.x, r.y, c1, true);
            else if(gradDir == 2)
                p = new GradientPaint(r.x, r.height + r.y, c1, r.width / 2 + r.x, r.height / 2 + r.y, c2, true);
            else if(gradDir == 3)
                p = new GradientPaint(r.x, r.height + r.y, c2, r.width / 2 + r.x, r.height / 2 + r.y, c1, true);
        }
        else if(gradType == 4)
        {
            if(gradDir == 0)
            {
                // The centre is in image coordinates without r.x and r.y, because the paint fills
                // an image of r's size. The halving is integer division before the float
                // conversion: a width of 101 and a height of 50 give a radius of 50.0.
                Point2D.Float center = new Point2D.Float(r.width / 2, r.height / 2);
                float radius = (Math.max(r.width, r.height) / 2);
                float[] dist = {0.0f, 1.0f};
                Color[] colors = {c1, c2};
                p = new RadialPaint(center, radius, dist, colors);
            }
            else if(gradDir == 1)
            {
                Point2D.Float center = new Point2D.Float(r.width / 2, r.height / 2);
                float radius = (Math.max(r.width, r.height) / 2);
                float[] dist = {0.0f, 1.0f};
                Color[] colors = {c2, c1};
                p = new RadialPaint(center, radius, dist, colors);
            }
            else if(gradDir == 2)
            {
                Point2D.Float center = new Point2D.Float(r.width / 2, r.height / 2);
                // A quarter of the larger side, cycled, so the rings repeat instead of ending at
                // c2 past the radius.
                float radius = (Math.max(r.width, r.height) / 4);
                float[] dist = {0.0f, 1.0f};
                Color[] colors = {c1, c2};
                p = new RadialPaint(center, radius, dist, colors, MultiGradientPaint.CYCLE_MODE);
            }
            else if(gradDir == 3)
            {
                Point2D.Float center = new Point2D.Float(r.width / 2, r.height / 2);
                float radius = (Math.max(r.width, r.height) / 4);
                float[] dist = {0.0f, 1.0f};
                Color[] colors = {c2, c1};
                p = new RadialPaint(center, radius, dist, colors, MultiGradientPaint.CYCLE_MODE);
            }
            if(p != null)
            {
                // BufferedImage rejects a zero or negative width or height, so an empty r makes
                // this type throw IllegalArgumentException.
                BufferedImage img = new BufferedImage(r.width, r.height, BufferedImage.TYPE_INT_ARGB);
                Graphics2D g = (Graphics2D) img.getGraphics();
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g.setPaint(p);
                g.fillRect(0, 0, r.width, r.height);
                g.dispose();
                // Anchoring the texture at r places the image's origin at r.x and r.y, lining up
                // the gradient with the rectangle it was drawn for.
                p = new TexturePaint(img, r);
            }
        }

        if(p == null)
            p = c1;
        return p;
    }
}
