package com.hg.doc;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

/**
 * The gap a tab leaves in a line, drawn with a fill character in the style of the run before it.
 */
public class TabItem extends TextRun2 {
	// width of the gap in pixels
	public int width;

	public TabItem(TextRun2 run, String fillChar, int width) {
		super(run, fillChar);
		this.width = width;
	}

	/**
	 * The gap is as wide as it was made, whatever the fill.
	 */
	public Rectangle2D measure(Font font, String override, boolean shaped) {
		Rectangle2D r = super.measure(font, override, shaped);
		if (override == null)
			r.setRect(r.getX(), r.getY(), width, r.getHeight());
		return r;
	}

	/**
	 * Repeats the fill sequence across the gap.
	 */
	protected void drawText(Graphics2D g, String t, int x, int y, boolean textOnly) {
		if (t.length() == 0)
			return;
		double step = super.measure(g.getFont(), t, false).getWidth();
		if (step <= 0)
			return;
		for (double pos = x; pos + step <= x + width; pos += step)
			super.drawText(g, t, (int) pos, y, textOnly);
	}
}
