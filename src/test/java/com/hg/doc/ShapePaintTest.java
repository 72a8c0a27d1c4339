package com.hg.doc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.HashMap;

import org.junit.Test;

public class ShapePaintTest {

	private static BufferedImage paint(Cell2 cell) {
		BufferedImage img = new BufferedImage(100, 60, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		cell.paint(g);
		g.dispose();
		return img;
	}

	/** the palette's arc and static text as the Property tab sets them: "color" strokes, "text" is drawn */
	@Test
	public void arcAndStaticTextPaintTheirShapes() {
		HashMap attrs = new HashMap();
		attrs.put("width", "100");
		attrs.put("height", "60");
		attrs.put("color", "#0000ff");
		BufferedImage arc = paint(new ArcConstants(new Document2(), attrs));
		assertEquals(0xff0000ff, arc.getRGB(50, 0));
		assertEquals(0, arc.getRGB(0, 3) >>> 24);
		assertEquals(0, arc.getRGB(50, 30) >>> 24);

		attrs.put("text", "T");
		attrs.put("fillColor", "#ff0000");
		BufferedImage text = paint(new CheckboxCell(new Document2(), attrs));
		assertEquals(0xffff0000, text.getRGB(50, 45));
		assertEquals(0, text.getRGB(10, 45) >>> 24);
	}

	/** the Property tab's StrokeStyle: a dash list leaves gaps, a text stroke lays its letters across the line */
	@Test
	public void dashListAndTextStrokesPaintTheirStyle() {
		HashMap attrs = new HashMap();
		attrs.put("width", "100");
		attrs.put("height", "60");
		attrs.put("color", "#0000ff");
		attrs.put("strokeStyle", "5,2");
		BufferedImage dash = paint(new Cell2(new Document2(), attrs));
		assertTrue(dash.getRGB(2, 0) >>> 24 > 0);
		assertEquals(0, dash.getRGB(6, 0) >>> 24);

		attrs.put("strokeStyle", "@W");
		BufferedImage text = paint(new Cell2(new Document2(), attrs));
		int ink = 0;
		for (int x = 0; x < 100; x++)
			ink += text.getRGB(x, 3) >>> 24 > 0 ? 1 : 0;
		assertTrue(ink > 20);
	}

	/** StrokeWidth 0.5 from the combo keeps its fraction and draws a frame */
	@Test
	public void halfUnitStrokeDrawsAFrame() {
		HashMap attrs = new HashMap();
		attrs.put("width", "100");
		attrs.put("height", "60");
		attrs.put("color", "#0000ff");
		attrs.put("strokeWidth", "0.5");
		Cell2 box = new Cell2(new Document2(), attrs);
		assertEquals("0.5", box.getAttributes().get("strokeWidth"));
		assertTrue(paint(box).getRGB(50, 0) >>> 24 > 0);
	}

	/** StrokeStyle "10" as LineStylePanel reads it: 10 on, 10 off */
	@Test
	public void singleNumberStrokeStyleIsADash() {
		HashMap attrs = new HashMap();
		attrs.put("width", "100");
		attrs.put("height", "60");
		attrs.put("color", "#0000ff");
		attrs.put("strokeStyle", "10");
		BufferedImage img = paint(new Cell2(new Document2(), attrs));
		assertTrue(img.getRGB(5, 0) >>> 24 > 0);
		assertEquals(0, img.getRGB(15, 0) >>> 24);
		assertTrue(img.getRGB(25, 0) >>> 24 > 0);
	}

	/** The Stroke section's Arc rounds a box's corners */
	@Test
	public void arcRoundsTheBox() throws Exception {
		Document2 doc = BuildInfo.parseXdoc("<xdoc><body><rect width='100' height='60' fillColor='#ff0000' arc='40'/></body></xdoc>");
		BufferedImage img = paint((Cell2) doc.elements.get(0));
		assertEquals(0, img.getRGB(7, 7) >>> 24);
		assertEquals(0xffff0000, img.getRGB(50, 1));
	}

	private static int ink(BufferedImage img) {
		int n = 0;
		for (int x = 0; x < img.getWidth(); x++)
			for (int y = 0; y < img.getHeight(); y++)
				n += img.getRGB(x, y) >>> 24 > 0 ? 1 : 0;
		return n;
	}

	/** Shape text is drawn in its Bold font and from its Format'd text */
	@Test
	public void shapeTextTakesBoldAndFormat() throws Exception {
		Document2 doc = BuildInfo.parseXdoc("<xdoc><body><stext width='100' height='60' text='abc' fillColor='#000000'/>"
				+ "<stext width='100' height='60' text='abc' bold='true' fillColor='#000000'/>"
				+ "<stext width='100' height='60' text='abc' format='u' fillColor='#000000'/>"
				+ "<stext width='100' height='60' text='ABC' fillColor='#000000'/></body></xdoc>");
		assertTrue(ink(paint((Cell2) doc.elements.get(1))) > ink(paint((Cell2) doc.elements.get(0))) * 11 / 10);
		assertEquals(ink(paint((Cell2) doc.elements.get(3))), ink(paint((Cell2) doc.elements.get(2))));
	}

	/** An image's Shape (ShapeToolbar) cuts the picture to the path scaled to the box */
	@Test
	public void imageIsCutToItsShape() {
		BufferedImage blue = new BufferedImage(100, 60, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 100; x++)
			for (int y = 0; y < 60; y++)
				blue.setRGB(x, y, 0x0000ff);
		HashMap attrs = new HashMap();
		attrs.put("width", "100");
		attrs.put("height", "60");
		attrs.put("src", ImageUtil.encode(blue));
		attrs.put("shape", "M0,0 L200,50 L0,100 Z");
		BufferedImage img = paint(new ImageElement(new Document2(), attrs));
		assertEquals(0xff0000ff, img.getRGB(5, 5));
		assertEquals(0, img.getRGB(95, 5) >>> 24);
	}
}
