/*
 * Models a connector between two points and paints it inside the box spanned by those points, as a
 * straight, broken or curved line with optional markers at its ends. setAttributes reads the end
 * points from an attribute map and derives x, y, width and height from them through boundsOf.
 * getAttributes writes the end points back without the box keys. drawLine sorts the direction of
 * travel into one of four cases, builds the path in box-local coordinates and shifts it by the
 * given offset before stroking or pattern-filling it. Markers come from createArrowShape near the
 * origin, and createStartArrow and createEndArrow turn and move them onto the path's ends.
 */
package com.hg.doc;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.HashMap;

import com.hg.util.MapUtil;

public class ArrowLine extends BackgroundBlock {
    /**
     * End points of the connector; getBounds reads them directly, while x, y, width and height are
     * refreshed from them only in setAttributes.
     */
    public int startX;
    public int startY;
    public int endX;
    public int endY;
    
    public static final String EMPTY = "";// no arrow
    public static final String ARROW_BIAS = "bias";// bias arrow
    public static final String ARROW_TRIANGLE = "triangle";// triangle arrow
    public static final String ARROW_CIRCLE = "circle";// circle arrow
    public static final String ARROW_RHOMBUS = "rhombus";// rhombus arrow
    public static final String ARROW_RECT = "rect";// square arrow
    /**
     * Marker names for each end; createArrowShape also accepts the codes "1" to "5", and any other
     * value yields no marker.
     */
    public String startArrow;
    public String endArrow;

    public static String STYLE_LINE = "line";
    public static String STYLE_BROKEN = "broken";
    public static String STYLE_ARC = "arc";
    public static String STYLE_ARC2 = "arc2";
    /**
     * One of the STYLE_ values; drawLine resets an empty value to STYLE_LINE, and any unknown
     * value is built as a straight segment.
     */
    public String lineStyle;

    // direction of the line from its start point to its end point
    private static final int QUADRANT_0 = 0;
    private static final int QUADRANT_1 = 1;
    private static final int QUADRANT_2 = 2;
    private static final int QUADRANT_3 = 3;

    /**
     * When false, paintContent leaves the line out; drawLine and paintAt still draw it when called
     * directly.
     */
    public boolean autoDraw = true;
    
    /**
     * Copies go through getAttributes, so a new instance is built from the same map state.
     */
    protected Element3 createCopy(Document2 cntxt) {
        return new ArrowLine(cntxt, getAttributes());
    }

    public ArrowLine(Document2 cntxt, HashMap attributes) {
        super(cntxt, attributes);
    }

    public ArrowLine(Document2 cntxt) {
        super(cntxt);
    }

    /**
     * Defaults give a 20 by 20 straight line from the origin with no markers.
     */
    protected void initDefaults() {
        super.initDefaults();
        kind = "line";
        startX = 0;
        startY = 0;
        endX = 20;
        endY = 20;
        startArrow = EMPTY;
        endArrow = EMPTY;
        lineStyle = STYLE_LINE;
    }

    /**
     * The box keys are dropped because setAttributes rebuilds them from the end points. Entries in
     * attributes are added last and override any key set above.
     */
    public HashMap getAttributes() {
        HashMap map = super.getAttributes();
        map.put("startX", String.valueOf(startX));
        map.put("startY", String.valueOf(startY));
        map.put("endX", String.valueOf(endX));
        map.put("endY", String.valueOf(endY));
        map.put("startArrow", startArrow);
        map.put("endArrow", endArrow);
        map.put("lineStyle", lineStyle);
        map.remove("left");
        map.remove("top");
        map.remove("width");
        map.remove("height");
        keepFields(map);
        map.putAll(attributes);
        return map;
    }

    /**
     * Hands over to the superclass only when a background is set, so without one nothing is
     * painted at this step.
     */
    protected void paintVisible(Graphics2D g) {
        if (hasBackground()) {
            super.paintVisible(g);
        }
    }

    public void setAttributes(HashMap map) {
        // The superclass runs first; any x, y, width and height it sets are then replaced by the
        // box of the end points.
        super.setAttributes(map);
        startX = MapUtil.getInt(map, "startX", startX);
        startY = MapUtil.getInt(map, "startY", startY);
        endX = MapUtil.getInt(map, "endX", endX);
        endY = MapUtil.getInt(map, "endY", endY);
        // Example: start (30,10) and end (10,40) give x 10, y 10, width 20, height 30.
        Rectangle shapeBounds = ArrowLine.boundsOf(this);
        this.width = shapeBounds.width;
        this.height = shapeBounds.height;
        this.x = shapeBounds.x;
        this.y = shapeBounds.y;
        startArrow = MapUtil.getString(map, "startArrow", startArrow);
        endArrow = MapUtil.getString(map, "endArrow", endArrow);
        lineStyle = MapUtil.getString(map, "lineStyle", lineStyle);
    }

    public Object clone() {
        return new ArrowLine(context, getAttributes());
    }

    /**
     * Normalised so width and height are never negative whichever way the line runs; a horizontal
     * or vertical line gives zero height or width.
     */
    public static Rectangle boundsOf(ArrowLine line) {
        return new Rectangle(Math.min(line.startX, line.endX), Math.min(
                line.startY, line.endY), Math.abs(line.startX - line.endX),
                Math.abs(line.startY - line.endY));
    }

    public Rectangle getBounds() {
        return boundsOf(this);
    }

    public void paintAt(Graphics2D g, int left, int top) {
        // Works on a copy of the graphics so the scale is discarded by dispose and never reaches
        // the caller; left and top go through toUnits because they are applied after the scale.
        Graphics2D g2d = (Graphics2D) g.create();
        g2d.scale(context.scale, context.scale);
        drawLine(g2d, context.toUnits(left), context.toUnits(top));
        g2d.dispose();
    }

    protected void paintContent(Graphics2D g) {
        super.paintContent(g);
        if (autoDraw) {
            drawLine(g, 0, 0);
        }
    }

    public void drawLine(Graphics2D g, int dx, int dy) {
        // The reset is written back to the field, so this call can change lineStyle.
        if (lineStyle.length() == 0) {
            lineStyle = STYLE_LINE;
        }
        // Without a line colour, or while hidden, nothing is drawn, markers included.
        if ((lineColor != null) && isVisible()) {
            Rectangle box = boundsOf(this);
            GeneralPath linePath = new GeneralPath();
            int quadrant = QUADRANT_0;
            // The first matching test wins, so equal coordinates fall into the earlier case: a
            // vertical line going down (startX == endX, startY < endY) is quadrant 0, and so is a
            // line whose two points coincide.
            if ((startX <= endX) && (startY <= endY)) {
                quadrant = QUADRANT_0;
            }
            else if ((startX >= endX) && (startY >= endY)) {
                quadrant = QUADRANT_1;
            }
            else if ((startX <= endX) && (startY >= endY)) {
                quadrant = QUADRANT_2;
            }
            else if ((startX >= endX) && (startY <= endY)) {
                quadrant = QUADRANT_3;
            }
            // Quadrants 0 and 1 lie on the box diagonal from top-left to bottom-right, so the path
            // starts at (0,0); for quadrant 1 that corner is the end point, not the start.
            if ((quadrant == QUADRANT_0) || (quadrant == QUADRANT_1)) {
                linePath.moveTo((float) 0, (float) 0);
                if (lineStyle.equals(STYLE_ARC)) {
                    if (quadrant == QUADRANT_0) {
                        // The quadratic's control point sits on a box corner, so in quadrant 0 the
                        // curve leaves vertically and arrives horizontally, and in quadrant 1 the
                        // reverse; these tangents decide the marker turns below.
                        linePath.quadTo(0, box.height, box.width, box.height);
                    }
                    else {
                        linePath.quadTo(box.width, 0, box.width, box.height);
                    }
                }
                else if (lineStyle.equals(STYLE_ARC2)) {
                    // Both control points sit at half width on opposite edges, giving an S curve
                    // that leaves and arrives horizontally.
                    linePath.curveTo(box.width / 2, 0, box.width / 2,
                            box.height, box.width, box.height);
                }
                else if (lineStyle.equals(STYLE_BROKEN)) {
                    // Example: a 40 by 20 box gives (0,0) to (20,0) to (20,20) to (40,20); width /
                    // 2 is integer division, so an odd width puts the bend half a unit left.
                    linePath.lineTo(box.width / 2, 0);
                    linePath.lineTo(box.width / 2, box.height);
                    linePath.lineTo(box.width, box.height);
                }
                else {
                    linePath.lineTo(box.width, box.height);
                }
            }
            else {
                // Quadrants 2 and 3 use the other diagonal, from bottom-left to top-right.
                linePath.moveTo((float) 0, (float) box.height);
                if (lineStyle.equals(STYLE_ARC)) {
                    if (quadrant == QUADRANT_2) {
                        linePath.quadTo(0, 0, box.width, 0);
                    }
                    else {
                        linePath.quadTo(box.width, box.height, box.width, 0);
                    }
                }
                else if (lineStyle.equals(STYLE_ARC2)) {
                    linePath.curveTo(box.width / 2, box.height, box.width / 2,
                            0, box.width, 0);
                }
                else if (lineStyle.equals(STYLE_BROKEN)) {
                    linePath.lineTo(box.width / 2, box.height);
                    linePath.lineTo(box.width / 2, 0);
                    linePath.lineTo(box.width, 0);
                }
                else {
                    linePath.lineTo(box.width, 0);
                }
            }
            // The same offset is applied to the markers below so they stay on the line's ends.
            AffineTransform transform = new AffineTransform();
            transform.translate(dx, dy);
            Shape linePathShape = transform.createTransformedShape(linePath);
            if (lineWidth > 0.0) {
                // A pattern image is used only for lines at least one unit wide; when it loads,
                // the pattern fill replaces the stroke and the method returns here without drawing
                // markers, and when it fails to load the plain stroke below is used.
                if ((lineWidth >= 1) && (imageName != null)
                        && (imageName.length() > 0)) {
                    BufferedImage sourceImage = ImageUtil.loadImage(context,
                            imageName, lineColor, null, false);
                    if (sourceImage != null) {
                        BufferedImage texture = ImageUtil.tintImage(
                                sourceImage, Color.WHITE);
                        fillWithPattern(g, texture, linePathShape,
                                (int) lineWidth);
                        return;
                    }
                }
                applyStroke(g);
                g.draw(linePathShape);
                DocGraphics.ensureBasicStroke(g);
            }
            // draw arrow
            String startArrowStyle = startArrow;// start arrow type
            String endArrowStyle = endArrow;// end arrow type
            // For quadrants 1 and 3 the path runs from the end point to the start point, so the
            // two marker styles swap to stay on the right ends.
            if ((quadrant == QUADRANT_1) || (quadrant == QUADRANT_3)) {
                startArrowStyle = endArrow;// start arrow type
                endArrowStyle = startArrow;// end arrow type
            }

            if (!startArrowStyle.equals(ArrowLine.EMPTY)) {
                double rotateAngle = 0.0;
                // Quarter-turn cases for arcs: quadrant 0 with some height and quadrant 2 with
                // some width, whose curves leave the first corner vertically, and quadrant 1 with
                // zero width, which collapses onto a vertical line. createStartArrow applies the
                // negated angle, so -PI/2 points the marker down and PI/2 points it up.
                if (lineStyle.equals(STYLE_ARC)) {
                    if (((quadrant == QUADRANT_0) && (startY != endY))
                            || ((quadrant == QUADRANT_1) && (startX == endX))) {
                        rotateAngle = -Math.PI / 2;
                    }
                    if ((quadrant == QUADRANT_2) && (startX != endX)) {
                        rotateAngle = Math.PI / 2;
                    }
                }
                Shape startArrowShape = createStartArrow(startArrowStyle,
                        quadrant, rotateAngle);
                if (startArrowShape != null) {
                    Shape arrowShape = transform
                            .createTransformedShape(startArrowShape);
                    g.draw(arrowShape);
                    g.fill(arrowShape);
                }
            }
            // "0" also means no end marker here; at the start it reaches createArrowShape, which
            // returns null for it, with the same result.
            if (!endArrowStyle.equals(ArrowLine.EMPTY)
                    && !endArrowStyle.equals("0")) {
                double rotateAngle = 0.0;
                // Quadrant 3 with some width and quadrant 1 with some height arrive at their last
                // corner vertically, and quadrant 0 with zero width is a vertical line;
                // createEndArrow adds this angle to a half turn.
                if (lineStyle.equals(STYLE_ARC)) {
                    if ((quadrant == QUADRANT_3) && (startX != endX)) {
                        rotateAngle = -Math.PI / 2;
                    }
                    else if (((quadrant == QUADRANT_1) && (startY != endY))
                            || ((quadrant == QUADRANT_0) && (startX == endX))) {
                        rotateAngle = Math.PI / 2;
                    }
                }
                Shape endArrowShape = createEndArrow(endArrowStyle, quadrant,
                        rotateAngle);
                if (endArrowShape != null) {
                    Shape arrowShape = transform
                            .createTransformedShape(endArrowShape);
                    g.draw(arrowShape);
                    g.fill(arrowShape);
                }
            }
        }
    }

    public static Shape createArrowShape(String arrowStyle, double lineWidth) {
        Shape arrowShape = null;
        // Marker size grows with the stroke as round(8 * lineWidth / 2) with a floor of 8:
        // lineWidth 3 gives 12, while lineWidth 1 gives 4 and is raised to 8.
        int arrowWidth = (int) Math.round(8.0 * lineWidth / 2);
        if (arrowWidth < 8) {
            arrowWidth = 8;
        }
        // Each shape is built around the origin and reaches mainly toward +x, so callers only
        // rotate and move it; an unknown style returns null.
        if (arrowStyle.equals(ArrowLine.ARROW_BIAS) || arrowStyle.equals("1")) {// bias
            // arrow
            GeneralPath arrowPath = new GeneralPath();
            // Two strokes from the origin at equal angles above and below the x axis form an open
            // chevron.
            arrowPath.append(new Line2D.Double(0, 0, arrowWidth * Math
                    .cos(0.5235987755982988), arrowWidth * Math
                    .sin(0.5235987755982988)), true);
            arrowPath.append(new Line2D.Double(0, 0, arrowWidth * Math
                    .cos(-0.5235987755982988), arrowWidth * Math
                    .sin(-0.5235987755982988)), true);
            arrowPath.closePath();
            arrowShape = arrowPath;
        }
        else if (arrowStyle.equals(ArrowLine.ARROW_TRIANGLE)
                || arrowStyle.equals("2")) {// triangle arrow
            // Triangle with one corner at the origin and the other two at the chevron's stroke
            // ends, truncated to whole units; slot 0 of each array keeps its default 0.
            int xPoints[] = new int[3];
            xPoints[1] = (int) (arrowWidth * Math.cos(0.5235987755982988));
            xPoints[2] = (int) (arrowWidth * Math.cos(-0.5235987755982988));
            int yPoints[] = new int[3];
            yPoints[1] = (int) (arrowWidth * Math.sin(0.5235987755982988));
            yPoints[2] = (int) (arrowWidth * Math.sin(-0.5235987755982988));
            arrowShape = new Polygon(xPoints, yPoints, 3);
        }
        else if (arrowStyle.equals(ArrowLine.ARROW_CIRCLE)
                || arrowStyle.equals("3")) {// circle arrow
            // Example for width 8: a circle of diameter 8 starting at (-2,-2), whose centre after
            // the turn lies on the x axis about 2.8 from the origin.
            Shape c = new Ellipse2D.Double(-arrowWidth / 4, -arrowWidth / 4,
                    arrowWidth, arrowWidth);
            AffineTransform transform = new AffineTransform();
            transform.rotate(-Math.PI / 4, 0.0, 0.0);
            arrowShape = transform.createTransformedShape(c);
        }
        else if (arrowStyle.equals(ArrowLine.ARROW_RHOMBUS)
                || arrowStyle.equals("4")) {// rhombus arrow
            // A square stood on one corner at the origin; after the turn its opposite corner lies
            // on the x axis at about 1.41 times the width, 11.3 for width 8.
            Shape c = new Rectangle2D.Double(0.0, 0.0, (double) arrowWidth,
                    (double) arrowWidth);
            AffineTransform transform = new AffineTransform();
            transform.rotate(-Math.PI / 4, 0.0, 0.0);
            arrowShape = transform.createTransformedShape(c);
        }
        else if (arrowStyle.equals(ArrowLine.ARROW_RECT)
                || arrowStyle.equals("5")) {// square arrow
            // Square centred on the x axis, running from the origin to +width.
            arrowShape = new Rectangle(0, -arrowWidth / 2,
                    arrowWidth, arrowWidth);
        }
        return arrowShape;
    }

    /**
     * Places a marker at the path's first corner: (0,0) for quadrants 0 and 1, (0,height) for 2
     * and 3. Straight lines turn it by the slope atan(height / width), down for the first pair and
     * up for the second; a 40 by 40 box gives an eighth turn, and zero width gives an infinite
     * ratio and so a quarter turn. The arc angle is applied negated before the move.
     */
    private Shape createStartArrow(String arrowStyle, int quadrant,
            double rotateAngle) {
        Shape arrowShape = ArrowLine.createArrowShape(arrowStyle, lineWidth);
        if (arrowShape != null) {
            Rectangle box = boundsOf(this);
            boolean mark = false;
            if ((quadrant == QUADRANT_0) || (quadrant == QUADRANT_1)) {
                mark = true;
            }
            if (arrowShape != null) {
                AffineTransform transform = new AffineTransform();
                if (lineStyle.equals(STYLE_LINE)) {
                    double angle = Math.atan((double) box.height / box.width);
                    if (mark) {
                        transform.rotate(angle, 0.0, 0.0);
                    }
                    else {
                        transform.rotate(-angle, 0.0, 0.0);
                    }
                    arrowShape = transform.createTransformedShape(arrowShape);
                }

                if (rotateAngle != 0.0) {
                    AffineTransform transform1 = new AffineTransform();
                    transform1.rotate(-rotateAngle, 0.0, 0.0);
                    arrowShape = transform1.createTransformedShape(arrowShape);
                }
                if (!mark) {
                    AffineTransform transform2 = new AffineTransform();
                    transform2.translate(0, box.height);
                    arrowShape = transform2.createTransformedShape(arrowShape);
                }
            }
        }

        return arrowShape;
    }

    /**
     * Places a marker at the path's last corner, (width,height) for quadrants 0 and 1 or (width,0)
     * for 2 and 3. It turns by a half turn plus the slope (minus it for quadrants 2 and 3) plus
     * rotateAngle, so the marker opens back along the line.
     */
    private Shape createEndArrow(String arrowStyle, int quadrant,
            double rotateAngle) {
        Shape arrowShape = ArrowLine.createArrowShape(arrowStyle, lineWidth);
        if (arrowShape != null) {
            Rectangle box = boundsOf(this);
            boolean mark = false;
            if ((quadrant == QUADRANT_0) || (quadrant == QUADRANT_1)) {
                mark = true;
            }
            if (arrowShape != null) {
                AffineTransform transform = new AffineTransform();
                double angle = 0.0;
                if (lineStyle.equals(STYLE_LINE)) {
                    angle = Math.atan((double) box.height / box.width);
                }
                if (mark) {
                    transform.rotate(Math.PI + angle + rotateAngle, 0.0, 0.0);
                }
                else {
                    transform.rotate(Math.PI - angle + rotateAngle, 0.0, 0.0);
                }
                arrowShape = transform.createTransformedShape(arrowShape);
                AffineTransform transform1 = new AffineTransform();
                if (mark) {
                    transform1.translate(box.width, box.height);
                }
                else {
                    transform1.translate(box.width, 0.0);
                }
                arrowShape = transform1.createTransformedShape(arrowShape);
            }
        }

        return arrowShape;
    }

}
