package com.hg.swing.paint;

import java.awt.Color;
import java.awt.MultipleGradientPaint;
import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.RadialGradientPaint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.ColorModel;

/**
 * Radial gradient around a centre; without a cycle mode the end colour fills beyond the radius.
 * Paints through a RadialGradientPaint (a final class).
 */
public class RadialPaint implements Paint {

	private RadialGradientPaint paint;

	public RadialPaint(Point2D center, float radius, float[] dist, Color[] colors) {
		paint = new RadialGradientPaint(center, radius, dist, colors);
	}

	public RadialPaint(Point2D center, float radius, float[] dist, Color[] colors,
			MultipleGradientPaint.CycleMethod cycle) {
		paint = new RadialGradientPaint(center, radius, dist, colors, cycle);
	}

	public PaintContext createContext(ColorModel cm, Rectangle deviceBounds, Rectangle2D userBounds,
			AffineTransform xform, RenderingHints hints) {
		return paint.createContext(cm, deviceBounds, userBounds, xform, hints);
	}

	public int getTransparency() {
		return paint.getTransparency();
	}

}
