/*
 * Turns the path string into an outline shape fitted to the element's width and height by the draw
 * type, and tiles it when repeat is above one. getOutlineShape calls buildShape, which falls back
 * to the inherited outline when the path is empty. setAttributes and getAttributes map the
 * properties to fields, and lockRatio forces the adjust type.
 */
package com.hg.doc;

import com.hg.util.MapUtil;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.util.HashMap;

/**
 * A shape element built from its "path" (or "shape") property.
 * Depending on the draw type the path is used as it is, scaled to the
 * element's size, or scaled with a kept aspect ratio. With a repeat count
 * above one the path is repeated horizontally, vertically or radially.
 */
public class PatternShape extends BackgroundBlock {
	/** path data the shape is built from. */
	public String path;
	/**
	 * drawType is compared with equals or startsWith, so an adjust type may carry a left, top,
	 * right or bottom suffix.
	 */
	public static String DRAW_ZOOM = "zoom";
	public static String DRAW_FACT = "fact";
	public static String DRAW_ADJUST = "adjust";
	public String drawType;
	public int repeat;
	
	protected Element3 createCopy(Document2 doc) {
		return new PatternShape(doc, getAttributes());
	}

	public PatternShape(Document2 doc, HashMap props) {
		super(doc, props);
	}
	
	public PatternShape(Document2 doc) {
		super(doc);
	}

	protected void initDefaults() {
		super.initDefaults();
		kind = "path";
		path = "";
		drawType = DRAW_ZOOM;
		repeat = 1;
	}
	
	protected boolean hasPath() {
		if(path.length() > 0)
			return true;
		return false;
	}
	
	public void setAttributes(HashMap props) {
		super.setAttributes(props);
		path = MapUtil.getString(props, "path", path);
		// "shape" is read after "path", so when both keys are present "shape" wins; getAttributes
		// writes only "shape".
		path = MapUtil.getString(props, "shape", path);
		drawType = MapUtil.getString(props, "drawType", drawType);
		// A true lockRatio overrides any drawType that was read.
		if(MapUtil.getBoolean(props, "lockRatio", false))
			drawType = DRAW_ADJUST;
		repeat = MapUtil.getInt(props, "repeat", repeat);
	}

	public HashMap getAttributes() {
		HashMap props = super.getAttributes();
		props.put("shape", path);
		props.put("drawType", drawType);
		props.put("repeat", String.valueOf(repeat));
		props.putAll(attributes);
		return props;
	}

	public Object clone() {
		return new PatternShape(context, getAttributes());
	}

	protected Shape getOutlineShape() {
		// Tiling works in a space of 1000 units: each tile is scaled to 900 units and moved to
		// start at 50, which leaves a 5% margin on every side of a 1000-unit cell.
		if(repeat > 1) {
			double scale = 1000;
			Shape singleShape = buildShape();
			Rectangle2D shapeBox = singleShape.getBounds2D();
			AffineTransform at = new AffineTransform();
			at.scale(0.9 * scale / shapeBox.getWidth(), 0.9 * scale / shapeBox.getHeight());
			Shape scaledShape = at.createTransformedShape(singleShape);
			Rectangle2D scaledBox = scaledShape.getBounds2D();
			at = new AffineTransform();
			at.translate(-scaledBox.getX() + 0.05 * scale, -scaledBox.getY() + 0.05 * scale);
			Shape translatedShape = at.createTransformedShape(scaledShape);			
			// A wider element tiles horizontally, a square one radially and a taller one
			// vertically.
			if(width > height) {
				// horizontal
				GeneralPath finalShape = new GeneralPath();
				at = new AffineTransform();
				for(int i = 0; i < repeat; i++) {
					finalShape.append(at.createTransformedShape(translatedShape), false);
					at.translate(scale, 0);
				}
				at = new AffineTransform();
				// For example, repeat 4 and a 400x100 element give a 4000x1000 row, scaled by 0.25
				// * 400 / 1000 = 0.1 and 100 / 1000 = 0.1 to 400x100.
				at.scale(1.0 / repeat * width / scale, height / scale);
				return at.createTransformedShape(finalShape);
			} else if(width == height) {
				// radial
				double rotateAngle = 2 * Math.PI / repeat;
				GeneralPath finalShape = new GeneralPath();
				at = new AffineTransform();
				// The tile sits at x 2000 to 3000 and is rotated around the point (2500, 2500)
				// once per copy; the final scale of 0.2 * width / 1000 maps 5000 units to the
				// width, so a width of 200 gives 5000 * 0.04 = 200.
				at.translate(scale * 2, 0);
				Shape offsetTile = at.createTransformedShape(translatedShape);
				at = new AffineTransform();
				for(int i = 0; i < repeat; i++) {
					finalShape.append(at.createTransformedShape(offsetTile), false);
					at.rotate(rotateAngle, scale * 2.5, scale * 2.5);
				}
				at = new AffineTransform();
				at.scale(0.2 * width / scale, 0.2 * width / scale);
				return at.createTransformedShape(finalShape);
			} else {
				// vertical
				GeneralPath finalShape = new GeneralPath();
				at = new AffineTransform();
				for(int i = 0; i < repeat; i++) {
					finalShape.append(at.createTransformedShape(translatedShape), false);
					at.translate(0, scale);
				}
				at = new AffineTransform();
				// Mirrors the horizontal case, with the tiles stacked 1000 units apart and the
				// column height divided by repeat.
				at.scale(width / scale, 1.0 / repeat * height / scale);
				return at.createTransformedShape(finalShape);
			}
		}
		return buildShape();
	}

	private Shape buildShape() {
		if(path.length() > 0) {
			Shape shape = PathDataEncoder.parsePath(path);
			// The line color comes from the parsed shape only when none is set.
			if(lineColor == null && shape instanceof ColoredShape)
				lineColor = ((ColoredShape)shape).getOutlineColor();
			if(drawType.equals(DRAW_FACT))
				return shape;
			else if(drawType.startsWith(DRAW_ADJUST)) {
				Rectangle2D shapeBox = shape.getBounds2D();
				double factX = (double)width / (double)height;
				double scaleX = 0;
				double scaleY = 0;
				// The shape's aspect ratio is compared with the element's, and one factor is used
				// for both axes. For example, a 200x100 element and a 50x50 shape give 1 < 2, so
				// the scale is 100 / 50 = 2 and the shape becomes 100x100.
				if((shapeBox.getWidth() / shapeBox.getHeight()) > factX) {
					// fit X
					scaleX = width / shapeBox.getWidth();
				} else {
					// fit y
					scaleX = height / shapeBox.getHeight();
				}
				scaleY = scaleX;
				// compensate the line width on the longer side
				if(width != height && lineWidth > 0) {
					if(width > height) {
						double lineXOffset = lineWidth * 2;
						double lineYOffset = lineWidth * 2.0 * (double)height / (double)width;
						double compensateX = (lineYOffset - lineXOffset) / width;
						scaleX += compensateX;
					} else {
						double lineYOffset = lineWidth * 2;
						double lineXOffset = lineWidth * 2.0 * (double)width / (double)height;
						double compensateY = (lineXOffset - lineYOffset) / height;
						scaleY += compensateY;
					}
				}
				// Offsets center the scaled shape. Only the first matching suffix applies: left or
				// top moves it to 0, and right or bottom doubles the offset so the shape ends at
				// the far edge.
				int imgCenterX = (width - (int)(shapeBox.getWidth() * scaleX)) / 2;
				int imgCenterY = (height - (int)(shapeBox.getHeight() * scaleY)) / 2;
				if(drawType.endsWith("left"))
					imgCenterX = 0;
				else if(drawType.endsWith("top"))
					imgCenterY = 0;
				else if(drawType.endsWith("right"))
					imgCenterX = 2 * imgCenterX;
				else if(drawType.endsWith("bottom"))
					imgCenterY = 2 * imgCenterY;
				// center
				shapeBox = shape.getBounds2D();
				AffineTransform at = new AffineTransform();
				at.scale(scaleX, scaleY);
				Shape scaledShape = at.createTransformedShape(shape);
				Rectangle2D scaledBox = scaledShape.getBounds2D();
				at = new AffineTransform();
				// Moves the scaled bounds' top-left corner to the computed offsets.
				at.translate(-scaledBox.getX() + imgCenterX, -scaledBox.getY() + imgCenterY);
				return at.createTransformedShape(scaledShape);
			} else {
				// zoom (whole image)
				Rectangle2D shapeBox = shape.getBounds2D();
				// Zoom stretches each axis separately to fill the element, ignoring the aspect
				// ratio, and then moves the result to the origin.
				double scaleX = width / shapeBox.getWidth();
				double scaleY = height / shapeBox.getHeight();
				AffineTransform at = new AffineTransform();
				at.scale(scaleX, scaleY);
				Shape scaledShape = at.createTransformedShape(shape);
				Rectangle2D scaledBox = scaledShape.getBounds2D();
				at = new AffineTransform();
				at.translate(-scaledBox.getX(), -scaledBox.getY());
				return at.createTransformedShape(scaledShape);
			}
		} else {
			return super.getOutlineShape();
		}
	}
	
	protected void setPath(String path) {
		this.path = path;
	}

}
