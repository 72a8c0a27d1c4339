package com.hg.doc;

import static org.junit.Assert.assertEquals;

import java.awt.Rectangle;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;

import org.junit.Test;

public class PathDataEncoderTest {

	@Test
	public void pathParsedToShapeEncodesBack() {
		String path = "M 0 0 L 10 0 L 10 5 L 0 5 Z M 0 25 Q 5 20 10 25 C 12 27 14.5 28 10 30 Z";
		GeneralPath shape = PathDataEncoder.parsePath(path);
		assertEquals(new Rectangle(0, 0, 15, 30), shape.getBounds());
		assertEquals(path, PathDataEncoder.encode(shape));
	}

	@Test
	public void relativeAndShortCommandsGiveAbsolutePoints() {
		// implicit lineto after m, h/v, s reflecting the last control point, t, a closing z
		GeneralPath shape = PathDataEncoder.parsePath("m10,10 20,0 v10 h-20 s5 5 10 0 t10 0 z");
		assertEquals("M 10 10 L 30 10 L 30 20 L 10 20 C 10 20 15 25 20 20 Q 20 20 30 20 Z",
				PathDataEncoder.encode(shape));
	}

	@Test
	public void arcsFollowTheirFlags() {
		// two half circles of radius 10 round (10, 0): a full circle
		Rectangle2D b = PathDataEncoder.parsePath("M 0 0 A 10 10 0 0 1 20 0 A 10 10 0 0 1 0 0 Z").getBounds2D();
		assertEquals(-10, b.getMinY(), 0.01);
		assertEquals(10, b.getMaxY(), 0.01);
		// the small arc with sweep 0 bulges the other way: only the lower half
		b = PathDataEncoder.parsePath("M 0 0 A 10 10 0 0 0 20 0").getBounds2D();
		assertEquals(0, b.getMinY(), 0.01);
		assertEquals(10, b.getMaxY(), 0.01);
	}

	@Test
	public void malformedDataKeepsWhatWasRead() {
		assertEquals("M 0 0 L 5 5", PathDataEncoder.encode(PathDataEncoder.parsePath("M 0 0 L 5 5 L x 3")));
	}
}
