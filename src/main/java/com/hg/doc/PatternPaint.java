package com.hg.doc;

import java.awt.Color;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.TexturePaint;
import java.awt.image.BufferedImage;

/**
 * The hatching patterns: 5 kinds (dots, horizontal, vertical and diagonal lines, cross hatch) in
 * 4 densities each, drawn with an 8 x 8 tile.
 */
public class PatternPaint {

	/** Line spacing in pixels for the densities 0 (sparse) to 3 (dense). */
	private static final int[] SPACING = { 8, 6, 4, 2 };

	/**
	 * A paint of pattern kind 0-4 in density 0-3, fore on back, its tile anchored at the bounds'
	 * corner. A negative density gives fore alone.
	 */
	public static Paint createPaint(Rectangle bounds, int kind, int density, Color fore, Color back) {
		if (density < 0) return fore;
		int step = SPACING[Math.min(density, SPACING.length - 1)];
		BufferedImage tile = new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < 8; y++) {
			for (int x = 0; x < 8; x++) {
				boolean on;
				switch (kind) {
				case 0:
					on = x % step == 0 && y % step == 0;
					break;
				case 1:
					on = y % step == 0;
					break;
				case 2:
					on = x % step == 0;
					break;
				case 3:
					on = (x + y) % step == 0;
					break;
				default:
					on = (x + y) % step == 0 || (x - y + 8) % step == 0;
				}
				tile.setRGB(x, y, (on ? fore : back).getRGB());
			}
		}
		return new TexturePaint(tile, new Rectangle(bounds.x, bounds.y, 8, 8));
	}
}
