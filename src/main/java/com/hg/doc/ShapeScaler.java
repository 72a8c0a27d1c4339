/*
 * Rescales a shape to a target width and height by cutting its bounding box into a grid of tiles
 * whose sizes come from per-axis span weights. Positive weights keep their source size, and
 * negative weights are stretched by a computed repeat factor. The constructor parses "x spans;y
 * spans" into two weight arrays. scaleShape then cuts each tile out of the shape with an Area
 * intersection, scales it and moves it to its target place, joins all tiles, and scales the result
 * to exactly width by height. Without a usable option string both arrays stay null and the shape
 * is returned unchanged.
 */
package com.hg.doc;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;

import com.hg.util.NumberUtil;

/**
 * Geometrische Figuren proportional umrechnen.
 * 
 * options "1,3,1,3,1;1,3,1,3,1"
 */
public class ShapeScaler {

    /**
     * Per-axis weights, both null unless the constructor parsed two non-empty lists; each entry is
     * nonzero.
     */
    private int[] xSpans, ySpans;

    public ShapeScaler(String options) {
        // The separator must not be the first character, and exactly two parts are needed. Because
        // split drops trailing empty strings, "1,2;" yields one part and leaves both arrays null.
        if (options.indexOf(";") > 0) {
            String[] parts = options.split(";");
            if (parts.length == 2) {
                String[] xSpans1 = parts[0].split(",");
                String[] ySpans1 = parts[1].split(",");
                // Either list can still be empty, for example "1;," gives no y entries, and then
                // both arrays stay null.
                if (xSpans1.length > 0 && ySpans1.length > 0) {
                    xSpans = new int[xSpans1.length];
                    ySpans = new int[ySpans1.length];
                    for (int s = 0; s < xSpans.length; s++) {
                        xSpans[s] = NumberUtil.toInt(xSpans1[s], 1);
                        // A zero weight becomes 1, so every span has weight at least 1 and the
                        // unit sums below stay above zero.
                        if (xSpans[s] == 0) {
                            xSpans[s] = 1;
                        }
                    }
                    for (int s = 0; s < ySpans.length; s++) {
                        ySpans[s] = NumberUtil.toInt(ySpans1[s], 1);
                        if (ySpans[s] == 0) {
                            ySpans[s] = 1;
                        }
                    }
                }
            }
        }
    }

    public Shape scaleShape(Shape shape, int width, int height) {
        Rectangle bounds = shape.getBounds(); // bounding of source shape
        
        // Target sizes are clamped to at least 1 pixel.
        int destWidth = Math.max(1, width);
        int destHeight = Math.max(1, height);
        
        if (xSpans != null) {
            int xUnits = 0; // spans size relation (total units)
            int xiUnits = 0; // (inverted relation units)
            for (int s=0; s<xSpans.length; s++) {
                xUnits += Math.abs(xSpans[s]);
                if (xSpans[s] < 0) {
                    xiUnits += Math.abs(xSpans[s]);
                }
            }
            int yUnits = 0;
            int yiUnits = 0;
            for (int s=0; s<ySpans.length; s++) {
                yUnits += Math.abs(ySpans[s]);
                if (ySpans[s] < 0) {
                    yiUnits += Math.abs(ySpans[s]);
                }
            }
            
            // Source pixels per weight unit: a width of 100 with spans 1,3,1 gives 5 units of 20
            // pixels each.
            double xUnit = bounds.getWidth() / xUnits; // pixel size for source shape
            double yUnit = bounds.getHeight() / yUnits;

            int xTileSize = 0; // calculate real size for inverted tiles
            if (xiUnits > 0) {
                double xBase = ((double) (xUnits - xiUnits) / xUnits) * bounds.getWidth();
                double xVar = ((double) xiUnits / xUnits) * bounds.getWidth();
                // The factor stretches the negative spans to fill the width the fixed spans leave.
                // With width 100 and spans 1,-3,1, xBase is 40 and xVar is 60, so a target of 160
                // gives (160 - 40) / 60 = 2 and the middle tile grows to 3 * 2 * 20 = 120.
                xTileSize = (int) Math.round((destWidth - xBase) / xVar);
            }
            // When the fixed spans alone exceed the target, the factor is clamped to 0 and
            // negative tiles are left out.
            xTileSize = Math.max(xTileSize, 0);
            
            int yTileSize = 0;
            if (yiUnits > 0) {
                double yBase = ((double) (yUnits - yiUnits) / yUnits) * bounds.getHeight();
                double yVar = ((double) yiUnits / yUnits) * bounds.getHeight();
                yTileSize = (int) Math.round((destHeight - yBase) / yVar);
            }
            yTileSize = Math.max(yTileSize, 0);

            Area shapeArea = new Area(shape);
            Area total = new Area(); // new shape

            int srcY = 0;
            int destY = 0;
            for (int dy=0; dy<ySpans.length; dy++) {
                // A negative row is drawn only when the factor is positive; skipped rows still
                // advance srcY, while destY advances by 0.
                if (ySpans[dy]>0 || yTileSize>0) {
                    int srcX = 0; // boundaries in source shape coord.
                    int destX = 0; // (pixel) destination tile location
                    for (int dx=0; dx<xSpans.length; dx++) {
                        if (xSpans[dx]>0 || xTileSize>0) {
                            // The source tile in source pixels, truncated to int and at least 1
                            // pixel on each side, so the scale below never divides by zero.
                            Rectangle tileSrc = new Rectangle( // source tile
                                // (pixel coord.)
                                (int) (srcX * xUnit), 
                                (int) (srcY * yUnit),
                                (int) Math.max(Math.abs(xSpans[dx])*xUnit, 1), 
                                (int) Math.max(Math.abs(ySpans[dy])*yUnit, 1));
                            Area tileArea = new Area(tileSrc);
                            tileArea.intersect(shapeArea); // 1. select tile from original shape
                            AffineTransform tileToOrigin = new AffineTransform();
                            tileToOrigin.translate(-tileSrc.x, -tileSrc.y); // 2. position to origin
                            Shape tileShape = tileToOrigin.createTransformedShape(tileArea);
                            // Target positions and sizes use the same source unit, so positive
                            // spans keep their source size and negative spans are multiplied by
                            // the tile factor.
                            Rectangle tileDest = new Rectangle( // tile target (pixel coord.)
                                (int) Math.floor(destX * xUnit), 
                                (int) Math.floor(destY * yUnit), 
                                (int) Math.ceil(Math.abs(xSpans[dx]) * (xSpans[dx] < 0 ? xTileSize : 1) * xUnit), 
                                (int) Math.ceil(Math.abs(ySpans[dy]) * (ySpans[dy] < 0 ? yTileSize : 1) * yUnit));
                            AffineTransform tileTransform = new AffineTransform();
                            // Per-tile stretch: in the 1,-3,1 example the middle tile goes from 60
                            // to 120 pixels, a factor of 2.0.
                            tileTransform.scale( // 3. scale to pixel target size
                                tileDest.width / (double) tileSrc.width,
                                tileDest.height / (double) tileSrc.height);
                            tileShape = tileTransform.createTransformedShape(tileShape);
                            AffineTransform tileToTarget = new AffineTransform();
                            tileToTarget.translate( // 4. position to target
                                tileDest.x,
                                tileDest.y);
                            tileShape = tileToTarget.createTransformedShape(tileShape);
                            total.add(new Area(tileShape)); // finally add tile to shape
                        }
                        // Both counters advance even for skipped tiles, so later tiles still read
                        // the correct part of the source.
                        srcX += Math.abs(xSpans[dx]);
                        destX += Math.abs(xSpans[dx]) * (xSpans[dx] < 0 ? xTileSize : 1);
                    }
                }
                srcY += Math.abs(ySpans[dy]);
                destY += Math.abs(ySpans[dy]) * (ySpans[dy] < 0 ? yTileSize : 1);
            }
            
            Rectangle2D finalBounds = total.getBounds2D();
            // scale the assembled shape to the destination size
            AffineTransform toDest = new AffineTransform();
            // The final scale makes up for rounding in the tile factor; when the union has no
            // width or height it is returned without scaling.
            if (finalBounds.getWidth() > 0 && finalBounds.getHeight() > 0) {
                toDest.scale(destWidth / finalBounds.getWidth(), destHeight / finalBounds.getHeight());
            }
            return toDest.createTransformedShape(total);
        } else {
            // With no parsed spans, the shape is returned as is, not resized to width and height.
            return shape;
        }
    }
}
