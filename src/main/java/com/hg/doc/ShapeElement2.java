package com.hg.doc;

import com.hg.xdoc.ExtEle;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

/**
 * Extended Element that can display a pre-generated Shape.
 *
 */
public class ShapeElement2 extends ExtEle
{
	/**
	 * Returns the Shape stored in the "shape" attribute, scaled to this element's size and moved to the origin.
	 * Without such an attribute the default shape is returned.
	 * @see com.hg.xdoc.ExtEle#getShape()
	 */
	public Shape getShape()
	{
		Shape result;
		String data = getAttribute("shape");
		if (data.length() > 0)
		{
			// Each axis is scaled separately to the element's size, so the aspect ratio is not
			// kept. The result is then moved so its bounds start at 0,0, because scaling also
			// scales the shape's offset from the origin.
			Shape shape = PathDataEncoder.parsePath(data);
			
			Rectangle2D orgBounds = shape.getBounds2D();
			AffineTransform scaling = new AffineTransform();
			
			scaling.scale(getWidth() / orgBounds.getWidth(), getHeight() / orgBounds.getHeight());
			Shape scaledShape = scaling.createTransformedShape(shape);
			Rectangle2D scaledBounds = scaledShape.getBounds2D();
			
			AffineTransform offsetting = new AffineTransform();
			offsetting.translate(-scaledBounds.getX(), -scaledBounds.getY());
			result = offsetting.createTransformedShape(scaledShape);
		}
		else
		{
			result = super.getShape();
		}
		return result;
	}
}
