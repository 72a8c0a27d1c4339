/*
 * Checks ShapeStroke in two forms. Given a shape and a width, it repeats that shape along a line
 * path. Given text and a font, it lays the text along the path and stops at the text's own length
 * unless the third argument asks it to stretch.
 */
package com.hg.jpd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Rectangle;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;

import org.junit.Test;

public class ShapeStrokeTest {

	@Test
	public void shapeIsRepeatedAlongThePathAtTheStrokeWidth() {
		// a 10x30 cell with bars at top and bottom, as doc/DocGraphics uses for double lines
		GeneralPath cell = new GeneralPath(new Rectangle(0, 0, 10, 5));
		cell.append(new Rectangle(0, 25, 10, 5), false);
		// The cell's 30-unit height maps onto the stroke width 12, centred on the line at y=50, so
		// the stroke's bounds run from 44 to 56.
		Rectangle2D b = new ShapeStroke(cell, 12).createStrokedShape(new Line2D.Float(0, 50, 100, 50)).getBounds2D();
		assertEquals(50 - 6, b.getMinY(), 0.01);
		assertEquals(50 + 6, b.getMaxY(), 0.01);
		// Copies of the 10-unit-wide cell are laid along the line, so the last copy may run past
		// x=100, but by less than 5 units.
		assertTrue(b.getMaxX() >= 100 && b.getMaxX() < 105);
		// Scaled by 12/30 = 0.4, each 5-unit bar becomes 2 units high, so y=45 falls inside the
		// top bar and y=50 falls in the empty gap between the bars.
		assertTrue(new ShapeStroke(cell, 12).createStrokedShape(new Line2D.Float(0, 50, 100, 50)).contains(50, 45));
		assertTrue(!new ShapeStroke(cell, 12).createStrokedShape(new Line2D.Float(0, 50, 100, 50)).contains(50, 50));
	}

	@Test
	public void textStopsAtItsEndUnlessStretchedToThePath() {
		java.awt.Font font = new java.awt.Font("Dialog", java.awt.Font.PLAIN, 10);
		Line2D line = new Line2D.Float(0, 0, 500, 0);
		// Without stretching, three 10-point glyphs end before x=40; stretched, the same text
		// spreads over most of the 500-unit line.
		double plain = new ShapeStroke("abc", font, false, true).createStrokedShape(line).getBounds2D().getMaxX();
		double stretched = new ShapeStroke("abc", font, true, true).createStrokedShape(line).getBounds2D().getMaxX();
		assertTrue(plain < 40);
		assertTrue(stretched > 400);
	}
}
