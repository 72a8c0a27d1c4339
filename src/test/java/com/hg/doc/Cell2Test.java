/*
 * Tests Cell2 painting, sizing and layout by drawing into ARGB images and reading single pixels,
 * where 0 means nothing was drawn there. Boxes are built in code or parsed from xdoc markup. The
 * cases cover fill and border placement, per-side line flags, conditions, the auto size modes,
 * fitting the font to the box and outline distortion.
 */
package com.hg.doc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.HashMap;

import org.junit.Test;

public class Cell2Test {

	@Test
	public void paintsFillAndBorderAtItsBounds() {
		Document2 doc = new Document2();
		Cell2 page = new Cell2(doc);
		page.width = 80;
		page.height = 60;
		Cell2 box = new Cell2(doc);
		box.x = 10;
		box.y = 5;
		box.width = 40;
		box.height = 30;
		box.fillColor = Color.red;
		box.lineColor = Color.blue;
		box.lineWidth = 1;
		page.children.add(box);

		BufferedImage img = new BufferedImage(80, 60, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		page.paint(g);
		g.dispose();

		// The box spans x 10 to 50 and y 5 to 35. The pixel (30,20) is inside, the next four
		// pixels lie on the left, right, top and bottom edges, and the last two lie just outside.
		assertEquals(Color.red.getRGB(), img.getRGB(30, 20));
		assertEquals(Color.blue.getRGB(), img.getRGB(10, 20));
		assertEquals(Color.blue.getRGB(), img.getRGB(50, 20));
		assertEquals(Color.blue.getRGB(), img.getRGB(30, 5));
		assertEquals(Color.blue.getRGB(), img.getRGB(30, 35));
		assertEquals(0, img.getRGB(5, 20));
		assertEquals(0, img.getRGB(30, 40));
	}

	/** The Property tab's Line (BitPatternPopup) and the palette write "line"; the .xdoc keeps it */
	@Test
	public void lineDrawsOnlyTheFlaggedSides() {
		HashMap map = new HashMap();
		map.put("width", "40");
		map.put("height", "30");
		map.put("color", "#0000ff");
		map.put("line", "01000000");
		Cell2 box = new Cell2(new Document2(), map);
		assertEquals("01000000", box.getAttributes().get("line"));
		BufferedImage img = new BufferedImage(50, 40, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		box.paint(g);
		g.dispose();

		// With this line value the top side is drawn, while the left and bottom sides stay clear.
		assertEquals(Color.blue.getRGB(), img.getRGB(20, 0));
		assertEquals(0, img.getRGB(0, 15));
		assertEquals(0, img.getRGB(20, 30));
	}

	/** Condition (every element but If) leaves the element undrawn where it does not hold */
	@Test
	public void conditionFalseLeavesTheBoxOut() throws Exception {
		Document2 doc = BuildInfo.parseXdoc("<xdoc><body><rect width='40' height='30' fillColor='#ff0000' condition='1=2'/>"
				+ "<rect width='40' height='30' fillColor='#ff0000' condition='1=1'/></body></xdoc>");
		// Condition 1=2 is false, so the first box leaves its centre clear; the same box with 1=1
		// fills it red.
		assertEquals(0, Cell2.toImage((Cell2) doc.elements.get(0)).getRGB(20, 15));
		assertEquals(Color.red.getRGB(), Cell2.toImage((Cell2) doc.elements.get(1)).getRGB(20, 15));
	}

	@Test
	public void autoSizeGrowsToTheContent() {
		Document2 doc = new Document2();
		Cell2 cell = new Cell2(doc);
		cell.width = 50;
		cell.height = 20;
		cell.margin = 2;
		Cell2 inner = new Cell2(doc);
		inner.x = 2;
		inner.y = 2;
		inner.width = 150;
		inner.height = 80;
		cell.children.add(inner);

		cell.sizeMode = "autoheight";
		cell.autoSize();
		// Both expected sizes are the inner box's 80 and 150 plus 4, which its offset of 2 and the
		// margin of 2 account for; autoheight leaves the width at 50.
		assertEquals(50, cell.width);
		assertEquals(84, cell.height);

		cell.sizeMode = "autosize";
		cell.autoSize();
		assertEquals(154, cell.width);
		assertEquals(84, cell.height);
	}

	private static Cell2 laidOutBox(String sizeType, int fontSize) throws Exception {
		Document2 doc = BuildInfo.parseXdoc("<xdoc><body><rect width='200' height='40' sizeType='" + sizeType + "'><para><text fontSize='"
				+ fontSize + "'>Alpha beta gamma delta epsilon zeta eta theta iota kappa lambda</text></para></rect></body></xdoc>");
		// The renderer is built only for the layout it runs on the document.
		new PageRenderer(doc);
		return (Cell2) doc.elements.get(0);
	}

	/** SizeAutoFont keeps a 200x40 box and draws its 20px text at the largest size at which all of it fits */
	@Test
	public void autoFontFitsAllTheTextInTheBox() throws Exception {
		Cell2 box = laidOutBox("autofont", 20);
		assertEquals(40, box.height);
		assertTrue(box.extentY <= 40);
		int size = ((TextRun2) ((Paragraph2) box.children.get(0)).children.get(0)).getFont().getSize();
		// The box stays 40 high and its text fits, while one size larger in normal mode overflows
		// 40, so the chosen size is the largest that fits.
		assertTrue(laidOutBox("normal", size + 1).extentY > 40);
	}

	@Test
	public void autoHeightGrowsWithTheWrappedText() {
		Document2 doc = new Document2();
		Cell2 wide = new Cell2(doc);
		wide.width = 2000;
		wide.height = 1;
		Cell2.setText(wide, "one two three four five six seven eight");
		wide.sizeMode = "autoheight";
		wide.layout();
		Cell2 narrow = new Cell2(doc);
		narrow.width = 60;
		narrow.height = 1;
		Cell2.setText(narrow, "one two three four five six seven eight");
		narrow.sizeMode = "autoheight";
		narrow.layout();

		// The same text fits on one line in the 2000-wide box and still raises its height above 1;
		// in the 60-wide box it wraps to more lines and ends taller.
		assertEquals(1, wide.getLines().size());
		assertTrue(wide.height > 1);
		assertTrue(narrow.getLines().size() > 1);
		assertTrue(narrow.height > wide.height);
	}

	/** distort invertX turns a path triangle pointing right to the left; a conf/dshape mask narrows a rect's top */
	@Test
	public void distortMapsTheDrawnOutline() throws Exception {
		Document2 doc = BuildInfo.parseXdoc("<xdoc><body><path width='200' height='100' shape='M0,0 L200,50 L0,100 Z'"
				+ " fillColor='#ff0000' distort='invertX'/><rect width='200' height='100' fillColor='#ff0000' distort='trapezoid'/></body></xdoc>");
		BufferedImage triangle = Cell2.toImage((Cell2) doc.elements.get(0));
		// The right-pointing triangle covers (10,10) and not (190,10); invertX mirrors it, so
		// these two swap. The trapezoid leaves the top corner (5,2) clear but fills the top centre
		// (100,2).
		assertEquals(Color.red.getRGB(), triangle.getRGB(190, 10));
		assertEquals(0, triangle.getRGB(10, 10));
		BufferedImage rect = Cell2.toImage((Cell2) doc.elements.get(1));
		assertEquals(0, rect.getRGB(5, 2));
		assertEquals(Color.red.getRGB(), rect.getRGB(100, 2));
	}
}
