package com.hg.doc;

import java.awt.Rectangle;

/**
 * The text of a floating text box (a PageDocument's ShapeText) as a run of its line.
 */
public class TextBoxLayout extends TextRun3 {

	public TextBoxLayout(DocContext context, ShapeText text) {
		super(context, text);
	}

	public void applyProperty(String key, Object value) {
		run.setAttribute(key, value);
	}

	/**
	 * Fits the text to the height of the box's editor bounds (pixels, with a grid cell of handle
	 * space on each side).
	 */
	public void applyBounds(Rectangle bounds) {
		int h = context.app.toUnits(bounds.height - context.app.getGridSize() * 2);
		if (h <= 0)
			return;
		run.fontSize = h;
		double textHeight = ((ShapeText) run).getTextBounds().getHeight();
		if (textHeight > 0)
			run.fontSize = (int) Math.max(1, Math.round((double) h * h / textHeight));
	}
}
