/*
 * Reshapes Java2D shapes, either by mirroring them along one axis or by warping them into the
 * outline of a named mask shape. The masks are read once, in the static block, from the
 * "conf/dshape" resource into shapeCache, one "name,path data" pair per line. applyNamedShape
 * flips for "invertX" or "invertY", warps with a cached mask when the style names one, and
 * otherwise returns the shape as given. mapShape scales the mask to the shape's bounds, draws its
 * outline into a grayscale image, and has findPoint move each path point between the outline's
 * outermost white pixels in its row or column; the result is then scaled back to the original size
 * and moved to the origin.
 */
package com.hg.doc;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;

/**
 * Utilities to process shapes.
 */
public class ShapeTransformer {

    /**
     * Maps mask names to their parsed Shape; it is filled only by the static block and read only
     * by applyNamedShape.
     */
    private static HashMap shapeCache = new HashMap();

    static {
        // Any failure, such as a missing resource or a line with no comma, ends loading silently,
        // and the entries read before it stay in the cache.
        try {
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(
                        Res.getResStream("conf/dshape")));
            String line;
            while ((line = in.readLine()) != null) {
                // The text before the first comma is the key and the second field is the path
                // data; any further fields are ignored.
                String[] s = line.split(",");
                shapeCache.put(s[0], PathDataEncoder.parsePath(s[1]));
            }
            in.close();
        } catch (Throwable th) { }
    }


    /**
     * Negates the x coordinates (horiz) or the y coordinates of every control point, then shifts
     * the mirrored path by its own width or height.
     */
    public static Shape flipShape(Shape shape, boolean horiz) {
        GeneralPath p2 = new GeneralPath();
        PathIterator pit = shape.getPathIterator(null);
        while (!pit.isDone()) {
            double[] c = new double[6];
            int type = pit.currentSegment(c);
            for (int k=0; k<c.length; k++) {
                // In the six-value segment array, even indexes hold x values and odd indexes hold
                // y values.
                if (k%2 == 0 && horiz || k%2 == 1 && !horiz)
                    c[k] = -c[k];
            }
            switch (type) {
                case PathIterator.SEG_CLOSE:
                    p2.closePath();
                break;
                case PathIterator.SEG_CUBICTO:
                    p2.curveTo((float)c[0], (float)c[1], (float)c[2], (float)c[3], (float)c[4], (float)c[5]);
                break;
                case PathIterator.SEG_LINETO:
                    p2.lineTo((float)c[0], (float)c[1]);
                break;
                case PathIterator.SEG_MOVETO:
                    p2.moveTo((float)c[0], (float)c[1]);
                break;
                case PathIterator.SEG_QUADTO:
                    p2.quadTo((float)c[0], (float)c[1], (float)c[2], (float)c[3]);
                break;
            }
            pit.next();
        }
        AffineTransform t = new AffineTransform();
        // Worked case: x from 10 to 50 flips to -50 to -10, and shifting by the width of 40 gives
        // -10 to 30.
        if (horiz)
            t.translate(p2.getBounds2D().getWidth(), 0);
        else
            t.translate(0, p2.getBounds2D().getHeight());
        return t.createTransformedShape(p2);
    }

    /**
     * Apply named shape.
     * @param shape Shape
     * @param style Name
     * @param horiz To x range or y range.
     * @return Mapped shape.
     */
    public static Shape applyNamedShape(Shape shape, String style, boolean horiz) {
        // style must not be null, since equals is called on it.
        if (style.equals("invertX")) {
            return flipShape(shape, true);
        }
        if (style.equals("invertY")) {
            return flipShape(shape, false);
        }
        if (shapeCache.containsKey(style))
            return mapShape(shape, (Shape) shapeCache.get(style), horiz);
        return shape;
    }

    /**
     * Map shape.
     * @param shape Shape
     * @param d Map mask.
     * @param horiz If shape will be mapped in horizontal
     * or vertical range.
     * @return Mapped shape.
     */
    public static Shape mapShape(Shape shape, Shape d, boolean horiz) {
        // Any exception returns whatever shape had been reached, which may be the untouched input
        // or a partly transformed one.
        try {
            AffineTransform t = new AffineTransform();
            Rectangle2D b = shape.getBounds2D();
            // The original size is saved before normalising and is used for the final rescale; the
            // int cast truncates, so a width of 120.7 becomes 120.
            Dimension dim = new Dimension((int)b.getWidth(), (int)b.getHeight());
            b = shape.getBounds2D();
            t.translate(-b.getX(), -b.getY());
            shape = t.createTransformedShape(shape);

            Rectangle2D db = d.getBounds2D();
            t = new AffineTransform();
            t.translate(-db.getX(), -db.getY());
            d = t.createTransformedShape(d);
            t = new AffineTransform();
            // Stretches the mask over the shape's bounds; a 200 by 50 shape and a 10 by 10 mask
            // give scale factors of 20 and 5.
            t.scale(b.getWidth()/db.getWidth(), b.getHeight()/db.getHeight());
            d = t.createTransformedShape(d);

            // One extra pixel in each direction keeps outline pixels on the right and bottom edges
            // inside the image.
            BufferedImage img = new BufferedImage((int)Math.ceil(b.getWidth()) + 1,
                                                  (int)Math.ceil(b.getHeight()) + 1,
                                                  BufferedImage.TYPE_BYTE_GRAY);
            Graphics2D g2d = (Graphics2D) img.getGraphics();
            g2d.setColor(Color.white);
            // Only the outline is drawn; a new TYPE_BYTE_GRAY image starts black, so the white
            // pixels are exactly the mask's edge.
            g2d.draw(d);

            // The mask outline is drawn in white; points are stretched between its edges.
            GeneralPath p2 = new GeneralPath();
            PathIterator pit = shape.getPathIterator(null);
            while (!pit.isDone()) {
                double[] c = new double[6];
                int type = pit.currentSegment(c);
                Point p3;
                switch (type) {
                    case PathIterator.SEG_CLOSE:
                        p2.closePath();
                    break;
                    case PathIterator.SEG_CUBICTO:
                        // Each control point is mapped on its own, so curves are warped through
                        // their control points.
                        p3 = findPoint(img, c[0], c[1], horiz);
                        Point p4 = findPoint(img, c[2], c[3], horiz);
                        Point p5 = findPoint(img, c[4], c[5], horiz);
                        p2.curveTo(p3.x, p3.y, p4.x, p4.y, p5.x, p5.y);
                    break;
                    case PathIterator.SEG_LINETO:
                        p3 = findPoint(img, c[0], c[1], horiz);
                        p2.lineTo(p3.x, p3.y);
                    break;
                    case PathIterator.SEG_MOVETO:
                        p3 = findPoint(img, c[0], c[1], horiz);
                        p2.moveTo(p3.x, p3.y);
                    break;
                    case PathIterator.SEG_QUADTO:
                        p3 = findPoint(img, c[0], c[1], horiz);
                        p4 = findPoint(img, c[2], c[3], horiz);
                        p2.quadTo(p3.x, p3.y, p4.x, p4.y);
                    break;
                }
                pit.next();
            }

            // Scales the warped path back to the saved size, for example a 90-wide result against
            // a saved width of 180 is doubled.
            b = p2.getBounds2D();
            t = new AffineTransform();
            t.scale(dim.width/b.getWidth(), dim.height/b.getHeight());
            shape = t.createTransformedShape(p2);

            b = shape.getBounds2D();
            t = new AffineTransform();
            // Moves the result so its bounds start at the origin, as the input was normalised at
            // the start.
            t.translate(-b.getX(), -b.getY());
            shape = t.createTransformedShape(shape);
        } catch (Throwable th) { }
        return shape;
    }

    /**
     * Finds the leftmost and rightmost white pixels in the point's row (horiz) or the topmost and
     * bottommost in its column, and rescales the coordinate into that span.
     */
    private static Point findPoint(BufferedImage img, double fx, double fy, boolean horiz) {
        int x = (int) Math.round(fx);
        int y = (int) Math.round(fy);
        try {
        int sx = 0;
        int ex = 0;
        if (horiz) { // stretch x
            // With no white pixel in the row, both ends stay 0 and the point collapses to x = 0.
            for (int i=0; i<img.getWidth(); i++) {
                if (img.getRGB(i, y) == Color.WHITE.getRGB()) {
                    sx = i;
                    break;
                }
            }
            for (int i=img.getWidth()-1; i>=0; i--) {
                if (img.getRGB(i, y) == Color.WHITE.getRGB()) {
                    ex = i;
                    break;
                }
            }
            // Example: image width 101, edges at 20 and 80, x = 50 gives 20 + 50*60/101 = 49.7,
            // truncated to 49.
            x = (int) ((double)sx + x*(ex-sx)/(double)img.getWidth());
        } else { // stretch y
            for (int i=0; i<img.getHeight(); i++) {
                if (img.getRGB(x, i) == Color.WHITE.getRGB()) {
                    sx = i;
                    break;
                }
            }
            for (int i=img.getHeight() - 1; i>=0; i--) {
                if (img.getRGB(x, i) == Color.WHITE.getRGB()) {
                    ex = i;
                    break;
                }
            }
            // Same mapping along y, using the column's top and bottom white pixels and the image
            // height.
            y = (int) ((double)sx + y*(ex-sx)/(double)img.getHeight());
        }
        } catch (Exception e) {
            // out of the image: keep the unmapped point
        }

        return new Point(x, y);
    }
}
