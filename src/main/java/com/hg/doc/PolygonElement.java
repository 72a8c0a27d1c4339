/*
 * A Cell2 kind "polygon" whose outline is a regular polygon with as many corners as the number
 * held in the points attribute. The number is read and written through the attribute map like the
 * inherited attributes, and getOutlineShape builds the polygon on a unit circle, then stretches it
 * to the element's width and height with its top left corner at the origin.
 */
package com.hg.doc;

import com.hg.util.MapUtil;
import com.hg.util.NumberUtil;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.util.HashMap;

public class PolygonElement extends Cell2
{
	public String points;

	protected Element3 createCopy(Document2 doc)
	{
		return new PolygonElement(doc, getAttributes());
	}

	public PolygonElement(Document2 _context, HashMap attributes)
	{
		super(_context, attributes);
	}

	public PolygonElement(Document2 _context)
	{
		super(_context);
	}

	protected void initDefaults()
	{
		super.initDefaults();
		kind = "polygon";
		points = "";
	}

	public void setAttributes(HashMap attributes)
	{
	  super.setAttributes(attributes);
	  points = MapUtil.getString(attributes, "points", points);
	}

  public HashMap getAttributes()
  {
  	HashMap result = super.getAttributes();
  	result.put("points", points);
  	// Entries of the inherited attributes map are copied last, so they win over the values put
  	// above.
  	result.putAll(attributes);
  	return result;
  }
  
  public Object clone()
	{
		return new PolygonElement(context, getAttributes());
	}

	protected Shape getOutlineShape()
	{
		// Text that is not a number counts as 3; fewer than three corners fall back to the
		// inherited outline.
		int num = NumberUtil.toInt(points, 3);
		if (num > 2)
		{
			// even polygons are rotated by half a step so that they rest on a flat side
			double offset = -90;
			// The first vertex is at the top; for four corners the offset becomes -45 degrees,
			// giving a square with flat top and bottom.
			if (num % 2 == 0) offset += 180.0 / num;

			GeneralPath path = new GeneralPath();
			path.moveTo((float)Math.cos(Math.toRadians(offset)), (float)Math.sin(Math.toRadians(offset)));
			for (int i = 1; i <= num; i++)
				path.lineTo((float)Math.cos(Math.toRadians(i*(360.0/num) + offset)), (float)Math.sin(Math.toRadians(i*(360.0/num) + offset)));
			path.closePath();

			Shape shape = path;
			AffineTransform transform = new AffineTransform();
			Rectangle2D orgBounds = shape.getBounds2D();
			// Scaling by width and height over the unit bounds stretches the polygon to fill the
			// element exactly.
			transform.scale(width / orgBounds.getWidth(), height / orgBounds.getHeight());
			Shape scaledShape = transform.createTransformedShape(shape);
			Rectangle2D scaledBounds = scaledShape.getBounds2D();
			
			AffineTransform translate = new AffineTransform();
			// Shifts the bounds to start at 0,0, since the circle's centre lies at the origin.
			translate.translate(-scaledBounds.getX(), -scaledBounds.getY());
			return translate.createTransformedShape(scaledShape);
		}

		return super.getOutlineShape();
	}

	protected void setPoints(String _points)
	{
		points = _points;
	}
}
