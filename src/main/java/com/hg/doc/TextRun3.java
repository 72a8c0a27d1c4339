package com.hg.doc;

import java.awt.Color;
import java.awt.Graphics2D;

/**
 * The editor's view of a text run in a paragraph: measures and draws the run at the builder's
 * scale, in pixels, and marks a selected range of its characters.
 */
public class TextRun3 {
	public DocContext context;
	public TextRun2 run;
	// the marked characters; start < 0 when none
	private int rangeStart = -1;
	private int rangeEnd = -1;

	/**
	 * An empty run in the document's default style.
	 */
	public TextRun3(DocContext context) {
		this(context, new TextRun2(context.paragraph.context));
	}

	public TextRun3(DocContext context, TextRun2 run) {
		this.context = context;
		this.run = run;
	}

	/**
	 * A run of the same paragraph with a copy of the style and text of other.
	 */
	public TextRun3(TextRun3 other) {
		this(other.context, new TextRun2(other.run, other.run.text));
	}

	public String getText() {
		return run.text;
	}

	public void setText(String text) {
		run.text = text;
	}

	public int getUnderline() {
		return run.underline;
	}

	/**
	 * Width of the run in pixels.
	 */
	public int getRunWidth() {
		run.context.asTyped = true;
		try {
			return context.app.toPixels(run.getBounds().getWidth());
		} finally {
			run.context.asTyped = false;
		}
	}

	/**
	 * Width in pixels of the characters from start to end.
	 */
	public int measure(int start, int end) {
		if (start == 0 && end >= run.text.length())
			return getRunWidth();
		if (end <= start)
			return 0;
		run.context.asTyped = true;
		try {
			return context.app.toPixels(run.measure(run.getFont(), run.text.substring(start, end), false).getWidth());
		} finally {
			run.context.asTyped = false;
		}
	}

	/**
	 * Draws the run at x in a line whose top is y and which is height pixels high; gap is the
	 * space at the top of the line. A marked range is drawn inverted.
	 */
	public void draw(Graphics2D g, int x, int y, int height, int gap) {
		double scale = context.app.getScale();
		Graphics2D g2 = (Graphics2D) g.create();
		g2.translate(x, y);
		g2.scale(scale, scale);
		run.context.asTyped = true;
		try {
			run.draw(g2, 0, 0, (int) Math.round(height / scale), (int) Math.round(gap / scale));
		} finally {
			run.context.asTyped = false;
			g2.dispose();
		}
		if (rangeStart >= 0 && rangeEnd > rangeStart) {
			int from = measure(0, rangeStart);
			int to = measure(0, Math.min(rangeEnd, run.text.length()));
			Graphics2D g3 = (Graphics2D) g.create();
			g3.setXORMode(Color.white);
			g3.setColor(Color.black);
			g3.fillRect(x + from, y, to - from, height);
			g3.dispose();
		}
	}

	/**
	 * Cuts the run at offset: this run keeps the text before it, the returned run holds the rest.
	 */
	public TextRun3 splitAt(int offset) {
		TextRun3 rest = new TextRun3(this);
		rest.setText(run.text.substring(offset));
		run.text = run.text.substring(0, offset);
		return rest;
	}

	public void setRange(int start, int end) {
		rangeStart = start;
		rangeEnd = end;
	}

	public void clearRange() {
		rangeStart = -1;
		rangeEnd = -1;
	}
}
