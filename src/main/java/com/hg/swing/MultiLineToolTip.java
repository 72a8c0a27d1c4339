/*
 * Tooltip drawn as a shaded header line above body text wrapped to 240 pixels. One routine both
 * measures and paints: setTipText calls it without graphics to fix the preferred size, and
 * paintComponent calls it with graphics to draw the same layout, so size and drawing stay in step.
 * Subclasses supply header and body by overriding the two getters.
 */
package com.hg.swing;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextLayout;
import java.awt.geom.Rectangle2D;
import java.text.AttributedString;

import javax.swing.JToolTip;

public class MultiLineToolTip extends JToolTip {

	private static final int PADDING = 4;
	private static final int MAX_WIDTH = 240;
	private static final int MAX_TEXT_WIDTH = 240;

	public void setTipText(String tipText) {
		super.setTipText(tipText);
		if (tipText != null) {
			setPreferredSize(computeSize(null));
		}
	}

	protected void paintComponent(Graphics g) {
		g.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
		if (getTipText() != null) {
			computeSize((Graphics2D) g);
		}
	}

	// measures the tip and, when a graphics context is given, also paints it
	private Dimension computeSize(Graphics2D g) {
		FontRenderContext frc = new FontRenderContext(null, false, false);
		String s = getTipHeader();
		// An empty header still takes a line, measured on a single space.
		if (s == null || s.length() == 0)
			s = " ";
		AttributedString as = new AttributedString(s);
		TextLayout tl = new TextLayout(as.getIterator(), frc);
		Rectangle2D bounds = tl.getBounds();
		int padding = PADDING;
		// Header height is its ascent plus padding above and below: ascent 12 gives 20.
		int headerHeight = (int) tl.getAscent() + padding * 2;
		if (g != null) {
			g.setColor(SwingUtil.getLabelBackground());
			g.fillRect(0, 0, getWidth() - 1, getHeight() - 1);
			g.setColor(SwingUtil.getSelectionBackground());
			g.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
			g.fillRect(0, 0, MAX_WIDTH + 2 * padding, headerHeight);
			g.setColor(getForeground());
			tl.draw(g, padding, (float) (bounds.getHeight() + padding));
		}
		double maxLineWidth = Math.min(MAX_WIDTH, bounds.getWidth());
		s = getTipBody();
		if (s == null || s.length() == 0)
			return new Dimension((int) maxLineWidth + padding * 2,
					headerHeight);

		String[] lines = s.split("\n");
		// Vertical pen position, starting below the header.
		double charX = headerHeight;
		if (g != null)
			g.setColor(getForeground());
		for (int i = 0; i < lines.length; i++) {
			if (lines[i].length() == 0) {
				lines[i] = " ";
			}
			AttributedString attrStr = new AttributedString(lines[i]);
			LineBreakMeasurer measurer = new LineBreakMeasurer(attrStr
					.getIterator(), frc);
			TextLayout layout = null;
			while ((layout = measurer.nextLayout(MAX_TEXT_WIDTH)) != null) {
				// text that no longer fits is cut off with an ellipsis
				if (charX + layout.getAscent() > MAX_TEXT_WIDTH) {
					if (g != null)
						g.drawString("...", padding, (int) charX + padding);
					break;
				}

				charX += layout.getAscent();
				maxLineWidth = Math.max(maxLineWidth, layout.getBounds()
						.getWidth());
				if (g != null)
					layout.draw(g, padding, (int) charX + padding);
				charX += padding;
			}
		}
		// Width is the widest line, the header capped at 240, plus padding on both sides; height
		// adds 8 below the pen position.
		return new Dimension((int) (maxLineWidth + padding * 2),
				(int) charX + padding * 2);

	}
	
	protected String getTipBody() {
		return getTipText();
	}
	
	protected String getTipHeader() {
		return null;
	}

}
