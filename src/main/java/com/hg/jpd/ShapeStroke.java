package com.hg.jpd;

import java.awt.Font;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.font.LineMetrics;
import java.awt.geom.AffineTransform;
import java.awt.geom.FlatteningPathIterator;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * A stroke that lays text, or a shape repeated, along the stroked path.
 */
public class ShapeStroke implements Stroke {

	private Shape[] shapes;
	private float[] advances;
	/** text only: the text is stretched to the length of the path */
	private boolean autoscale;
	/** the shapes (the glyphs of a text) begin again at their end until the path ends */
	public boolean repeat;

	/**
	 * Text along the path, each glyph turned to the path's direction and centred on it.
	 */
	public ShapeStroke(String text, Font font, boolean autoscale, boolean antiAlias) {
		FontRenderContext frc = new FontRenderContext(null, antiAlias, true);
		GlyphVector gv = font.createGlyphVector(frc, text);
		LineMetrics lm = font.getLineMetrics(text, frc);
		int n = gv.getNumGlyphs();
		shapes = new Shape[n];
		advances = new float[n];
		for (int i = 0; i < n; i++) {
			Point2D p = gv.getGlyphPosition(i);
			AffineTransform at = AffineTransform.getTranslateInstance(-p.getX(), -p.getY() + (lm.getAscent() - lm.getDescent()) / 2);
			shapes[i] = at.createTransformedShape(gv.getGlyphOutline(i));
			advances[i] = gv.getGlyphMetrics(i).getAdvance();
		}
		this.autoscale = autoscale;
	}

	/**
	 * The shape repeated along the path, scaled so its height is the stroke width and centred on
	 * the path.
	 */
	public ShapeStroke(Shape shape, float width) {
		Rectangle2D b = shape.getBounds2D();
		double scale = b.getHeight() > 0 ? width / b.getHeight() : 1;
		AffineTransform at = AffineTransform.getScaleInstance(scale, scale);
		at.translate(-b.getX(), -b.getCenterY());
		shapes = new Shape[] {at.createTransformedShape(shape)};
		advances = new float[] {(float) Math.max(b.getWidth() * scale, 1)};
		repeat = true;
	}

	public Shape createStrokedShape(Shape path) {
		GeneralPath result = new GeneralPath();
		float scale = 1;
		if (autoscale) {
			float total = 0;
			for (int i = 0; i < advances.length; i++) {
				total += advances[i];
			}
			float length = measure(path);
			if (total > 0 && length > 0) {
				scale = length / total;
			}
		}
		PathIterator it = new FlatteningPathIterator(path.getPathIterator(null), 1);
		float[] c = new float[6];
		float moveX = 0, moveY = 0, lastX = 0, lastY = 0;
		int current = 0;
		// distance along the path to the start of the next shape
		float next = 0;
		while (!it.isDone() && (repeat || current < shapes.length)) {
			int type = it.currentSegment(c);
			if (type == PathIterator.SEG_MOVETO) {
				moveX = lastX = c[0];
				moveY = lastY = c[1];
				next = 0;
			} else {
				if (type == PathIterator.SEG_CLOSE) {
					c[0] = moveX;
					c[1] = moveY;
				}
				float dx = c[0] - lastX, dy = c[1] - lastY;
				float distance = (float) Math.sqrt(dx * dx + dy * dy);
				double angle = Math.atan2(dy, dx);
				// next counts down to the next placing point within this segment
				while (next <= distance && (repeat || current < shapes.length)) {
					int i = current % shapes.length;
					float r = distance > 0 ? next / distance : 0;
					AffineTransform at = AffineTransform.getTranslateInstance(lastX + r * dx, lastY + r * dy);
					at.rotate(angle);
					at.scale(scale, scale);
					result.append(at.createTransformedShape(shapes[i]), false);
					next += advances[i] * scale;
					current++;
				}
				next -= distance;
				lastX = c[0];
				lastY = c[1];
			}
			it.next();
		}
		return result;
	}

	private static float measure(Shape path) {
		PathIterator it = new FlatteningPathIterator(path.getPathIterator(null), 1);
		float[] c = new float[6];
		float moveX = 0, moveY = 0, lastX = 0, lastY = 0, total = 0;
		while (!it.isDone()) {
			int type = it.currentSegment(c);
			if (type == PathIterator.SEG_MOVETO) {
				moveX = lastX = c[0];
				moveY = lastY = c[1];
			} else {
				if (type == PathIterator.SEG_CLOSE) {
					c[0] = moveX;
					c[1] = moveY;
				}
				float dx = c[0] - lastX, dy = c[1] - lastY;
				total += (float) Math.sqrt(dx * dx + dy * dy);
				lastX = c[0];
				lastY = c[1];
			}
			it.next();
		}
		return total;
	}
}
