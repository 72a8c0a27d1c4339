package com.hg.doc;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

/**
 * Small images of shapes, for icons.
 */
public class ShapeImages
{
	/**
	 * The shape scaled to fit a square of size pixels and centred in it, filled black on white.
	 */
	public static BufferedImage render(Shape shape, int size)
	{
		BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		ImageUtil.applyRenderingHints(g);
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, size, size);
		Rectangle2D b = shape.getBounds2D();
		double scale = size / Math.max(1e-6, Math.max(b.getWidth(), b.getHeight()));
		AffineTransform at = new AffineTransform();
		at.translate(size / 2.0, size / 2.0);
		at.scale(scale, scale);
		at.translate(-b.getCenterX(), -b.getCenterY());
		g.setColor(Color.BLACK);
		g.fill(at.createTransformedShape(shape));
		g.dispose();
		return img;
	}

	/**
	 * Pixels whose red, green and blue each differ from those of from by at most tolerance become
	 * to.
	 */
	public static BufferedImage replaceColor(BufferedImage image, Color from, Color to, int tolerance)
	{
		BufferedImage out = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < image.getHeight(); y++) {
			for (int x = 0; x < image.getWidth(); x++) {
				Color c = new Color(image.getRGB(x, y), true);
				boolean match = Math.abs(c.getRed() - from.getRed()) <= tolerance
						&& Math.abs(c.getGreen() - from.getGreen()) <= tolerance
						&& Math.abs(c.getBlue() - from.getBlue()) <= tolerance;
				out.setRGB(x, y, match ? to.getRGB() : c.getRGB());
			}
		}
		return out;
	}
}
