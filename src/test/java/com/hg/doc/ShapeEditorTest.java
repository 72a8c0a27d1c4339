/*
 * Drives a ShapeEditor with synthetic mouse events and reads its path back through PathDataEncoder
 * to compare bounds. Tool 3 draws a rectangle by dragging, tool 0 moves the shape or a grabbed
 * point, and undo restores the prior path.
 */
package com.hg.doc;

import static org.junit.Assert.assertEquals;

import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import org.junit.Test;

public class ShapeEditorTest {

	/**
	 * Sends a press, one drag straight to the end point, then a release, so the editor sees a
	 * single drag step.
	 */
	private static void drag(ShapeEditor ed, int x1, int y1, int x2, int y2) {
		ed.dispatchEvent(new MouseEvent(ed, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK, x1, y1, 1, false, MouseEvent.BUTTON1));
		ed.dispatchEvent(new MouseEvent(ed, MouseEvent.MOUSE_DRAGGED, 0, InputEvent.BUTTON1_DOWN_MASK, x2, y2, 0, false, MouseEvent.BUTTON1));
		ed.dispatchEvent(new MouseEvent(ed, MouseEvent.MOUSE_RELEASED, 0, 0, x2, y2, 1, false, MouseEvent.BUTTON1));
	}

	@Test
	public void rectangleDrawnSnappedMovedAndUndone() {
		ShapeEditor ed = new ShapeEditor(null);
		ed.setShape("");
		ed.setSnapToGrid(true);
		ed.setTool(3);
		drag(ed, 41, 38, 162, 121);
		// With snapping on, (41,38) becomes (40,40) and (162,121) becomes (160,120).
		assertEquals(new Rectangle(40, 40, 120, 80), PathDataEncoder.parsePath(ed.getShape()).getBounds());
		ed.setTool(0);
		drag(ed, 100, 80, 130, 100);
		// A drag from inside the box by (30,20) moves it to (70,60) with its size kept.
		assertEquals(new Rectangle(70, 60, 120, 80), PathDataEncoder.parsePath(ed.getShape()).getBounds());
		ed.undo();
		assertEquals(new Rectangle(40, 40, 120, 80), PathDataEncoder.parsePath(ed.getShape()).getBounds());
	}

	@Test
	public void pointGrabbedNearByFollowsEveryDragStep() {
		ShapeEditor ed = new ShapeEditor(null);
		ed.setShape("");
		ed.setTool(3);
		drag(ed, 40, 40, 160, 120);
		ed.setTool(0);
		drag(ed, 100, 80, 100, 80);
		ed.dispatchEvent(new MouseEvent(ed, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK, 162, 122, 1, false, MouseEvent.BUTTON1));
		ed.dispatchEvent(new MouseEvent(ed, MouseEvent.MOUSE_DRAGGED, 0, InputEvent.BUTTON1_DOWN_MASK, 172, 122, 0, false, MouseEvent.BUTTON1));
		ed.dispatchEvent(new MouseEvent(ed, MouseEvent.MOUSE_DRAGGED, 0, InputEvent.BUTTON1_DOWN_MASK, 182, 122, 0, false, MouseEvent.BUTTON1));
		ed.dispatchEvent(new MouseEvent(ed, MouseEvent.MOUSE_RELEASED, 0, 0, 182, 122, 1, false, MouseEvent.BUTTON1));
		// The press at (162,122) grabs the (160,120) corner; two 10-pixel steps move it to x 180
		// while y stays 120, so width 140 shows both steps applied.
		assertEquals(new Rectangle(40, 40, 140, 80), PathDataEncoder.parsePath(ed.getShape()).getBounds());
	}
}
