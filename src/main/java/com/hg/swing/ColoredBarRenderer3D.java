/*
 * 3D bar renderer that picks each bar's paint from its own list, or PaintDefaults when none is
 * given, by series or by category.
 */
package com.hg.swing;

import java.awt.Paint;

import org.jfree.chart.renderer.category.BarRenderer3D;

class ColoredBarRenderer3D extends BarRenderer3D {

	private Paint[] itemPaints;
	private boolean useSeriesPaint;

	public ColoredBarRenderer3D(Paint[] paints, boolean useSeriesPaint) {
		this.useSeriesPaint = useSeriesPaint;
		this.itemPaints = paints == null ? PaintDefaults.DEFAULT_PAINTS : paints;
	}

	public Paint getItemPaint(int row, int col) {

		// Indexes wrap around: with three paints, column 4 uses paint 1.
		if (useSeriesPaint)
			return itemPaints[row % itemPaints.length];
		else
			return itemPaints[col % itemPaints.length];
	}

}
