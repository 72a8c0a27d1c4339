package com.hg.doc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.HashMap;

import org.junit.Test;

public class ExtElementTest {

	private static ExtElement create(String type, String value) {
		HashMap attrs = new HashMap();
		attrs.put("type", type);
		attrs.put("value", value);
		attrs.put("width", "200");
		attrs.put("height", "200");
		return new ExtElement(new Document2(), attrs);
	}

	@Test
	public void clockFromTheDefaultDefinitionsPaintsItsTime() {
		ExtElement clock = create("clock", "3:00:00");
		assertTrue(clock.getExtEle() instanceof EleClock);

		BufferedImage img = new BufferedImage(200, 200, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		clock.paint(g);
		g.dispose();

		// at 3 o'clock the hour hand points right from the centre, nothing is left of it
		assertTrue(img.getRGB(125, 100) >>> 24 > 0);
		assertEquals(0, img.getRGB(75, 100) >>> 24);
	}

	@Test
	public void unknownTypeShowsAnErrorText() {
		assertTrue(create("no.such.Ele", "").getExtEle() instanceof TextElement2);
	}
}
