package com.hg.doc;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;

/**
 * The shape of one module of a two-dimensional barcode.
 */
public class ModuleShape {

	/**
	 * A module of w by h at the origin. The style is the "arc" of the element: empty or 0 gives a
	 * square, a positive number rounded corners of that arc, -1 a circle, anything else SVG path
	 * data scaled to the module.
	 */
	public static Shape create(int w, int h, String style) {
		if (style == null || style.length() == 0)
			return new Rectangle(0, 0, w, h);
		try {
			double arc = Double.parseDouble(style);
			if (arc < 0)
				return new Ellipse2D.Double(0, 0, w, h);
			if (arc > 0)
				return new RoundRectangle2D.Double(0, 0, w, h, arc, arc);
			return new Rectangle(0, 0, w, h);
		} catch (NumberFormatException e) {
		}
		Shape path = PathDataEncoder.parsePath(style);
		Rectangle2D b = path.getBounds2D();
		AffineTransform t = AffineTransform.getScaleInstance(w / b.getWidth(), h / b.getHeight());
		t.translate(-b.getX(), -b.getY());
		return t.createTransformedShape(path);
	}
}
