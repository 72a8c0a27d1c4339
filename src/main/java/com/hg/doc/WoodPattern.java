package com.hg.doc;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.Random;

/**
 * Wood grain: rings round a centre outside the picture, bent by noise. The key seeds the noise
 * and the centre, so one key always gives the same piece of wood.
 */
public class WoodPattern {
	private static final int GRID = 64;

	private final double[] noise = new double[GRID * GRID];
	private final double centerX, centerY;
	private Color firstColor = new Color(0xFF987B51, true);
	private Color secondColor = new Color(0xFFE5C494, true);
	private float angle;
	private int scale = 50;
	private float stretch = 1;

	public WoodPattern(String key) {
		Random random = new Random(key.hashCode());
		for (int i = 0; i < noise.length; i++) {
			noise[i] = random.nextDouble();
		}
		centerX = -1 - random.nextDouble();
		centerY = random.nextDouble() * 2 - 0.5;
	}

	/** the base colour */
	public void setFirstColor(Color color) {
		firstColor = color;
	}

	/** the colour of the grain lines */
	public void setSecondColor(Color color) {
		secondColor = color;
	}

	/** rotation of the grain in radians */
	public void setAngle(float angle) {
		this.angle = angle;
	}

	/** distance of the rings in pixels */
	public void setScale(int scale) {
		this.scale = Math.max(scale, 1);
	}

	/** how much longer than wide the rings are */
	public void setStretch(float stretch) {
		this.stretch = stretch;
	}

	public BufferedImage render(int width, int height) {
		BufferedImage img = new BufferedImage(Math.max(width, 1), Math.max(height, 1), BufferedImage.TYPE_INT_ARGB);
		double cos = Math.cos(angle), sin = Math.sin(angle);
		double size = Math.max(img.getWidth(), img.getHeight());
		for (int y = 0; y < img.getHeight(); y++) {
			for (int x = 0; x < img.getWidth(); x++) {
				// rotated, with the grain running along x, stretched by the stretch factor
				double u = (x * cos + y * sin) / size, v = (-x * sin + y * cos) / size;
				double dx = (u - centerX) / stretch, dy = v - centerY;
				double d = Math.sqrt(dx * dx + dy * dy) * size / scale + turbulence(x / 16.0, y / 16.0) * 0.6;
				double t = 0.5 - 0.5 * Math.cos(2 * Math.PI * (d - Math.floor(d)));
				// sharper lines: the second colour shows mostly near the ring
				t = t * t * t;
				img.setRGB(x, y, mix(firstColor, secondColor, t));
			}
		}
		return img;
	}

	private double turbulence(double x, double y) {
		double sum = 0, f = 1;
		for (int i = 0; i < 3; i++) {
			sum += smooth(x * f, y * f) / f;
			f *= 2;
		}
		return sum;
	}

	private double smooth(double x, double y) {
		int x0 = (int) Math.floor(x), y0 = (int) Math.floor(y);
		double fx = x - x0, fy = y - y0;
		double a = at(x0, y0), b = at(x0 + 1, y0), c = at(x0, y0 + 1), d = at(x0 + 1, y0 + 1);
		return (a * (1 - fx) + b * fx) * (1 - fy) + (c * (1 - fx) + d * fx) * fy;
	}

	private double at(int x, int y) {
		return noise[((y % GRID + GRID) % GRID) * GRID + (x % GRID + GRID) % GRID];
	}

	private static int mix(Color a, Color b, double t) {
		int r = (int) (a.getRed() + (b.getRed() - a.getRed()) * t);
		int g = (int) (a.getGreen() + (b.getGreen() - a.getGreen()) * t);
		int bl = (int) (a.getBlue() + (b.getBlue() - a.getBlue()) * t);
		int al = (int) (a.getAlpha() + (b.getAlpha() - a.getAlpha()) * t);
		return (al << 24) | (r << 16) | (g << 8) | bl;
	}
}
