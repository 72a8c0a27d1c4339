/*
 * Sets layout attributes on Cell2 boxes and on the document body, lays the document out with a
 * PageRenderer, and reads back positions, line geometry or rendered pixels. Dock places a box in a
 * page corner or along an edge, and fillRatio follows a page-number expression. Column splits text
 * into columns in a box and on the body, and layoutFlow runs text vertically. Constructing a
 * PageRenderer lays the document out, so a test builds a new one after changing an attribute.
 */
package com.hg.doc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.junit.Test;

/**
 * The Property panel's Dock, FillRatio, Column and LayoutFlow, set as the panel sets them.
 */
public class LayoutPropertiesTest {

	/**
	 * Places the box at (96,150) in the document's elements; a non-null text adds one paragraph
	 * with one run.
	 */
	private static Cell2 box(Document2 doc, int w, int h, String text) {
		Cell2 c = new Cell2(doc);
		c.setBounds(96, 150, w, h);
		if (text != null) {
			Paragraph2 p = new Paragraph2(doc);
			p.createRun().setText(text);
			c.children.add(p);
		}
		doc.elements.add(c);
		return c;
	}

	/**
	 * Each copy is ten words, so words(4) gives forty.
	 */
	private static String words(int copies) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < copies; i++)
			sb.append("One two three four five six seven eight nine ten ");
		return sb.toString();
	}

	@Test
	public void dockedElementSitsInTheCornerOfThePage() {
		Document2 doc = new Document2();
		Cell2 c = box(doc, 120, 60, null);
		c.setAttribute("dock", "rightbottom,20");
		Cell2 page = (Cell2) new PageRenderer(doc).pages.get(0);
		// "rightbottom,20" puts the box 20 from the right and bottom: x = page width - left pad -
		// 20 - box width.
		assertEquals(page.width - page.getLeftPad() - 20 - 120, c.x);
		assertEquals(page.height - page.getTopPad() - 20 - 60, c.y);
		c.setAttribute("dock", "top,10");
		new PageRenderer(doc);
		assertEquals(page.getLeftPad() + 10, c.x);
		assertEquals(page.getTopPad() + 10, c.y);
		// "top,10" also stretches the box across the page, 10 in from each side inside the pads.
		assertEquals(page.width - 2 * page.getLeftPad() - 20, c.width);
	}

	@Test
	public void fillRatioFillsThePartOfTheBoxThePageGives() {
		Document2 doc = new Document2();
		for (int i = 0; i < 2; i++) {
			Paragraph2 p = new Paragraph2(doc);
			p.createRun().setText("page");
			// The break on the first paragraph gives exactly two pages.
			p.pageBreak = i == 0;
			doc.paragraphs.add(p);
		}
		Cell2 c = new Cell2(doc);
		c.setBounds(100, 100, 200, 60);
		c.fillColor = Color.blue;
		// On page 1 of 2 the ratio is 1/2, so 100 of the box's 200 px are filled; on page 2 it is
		// 2/2, the full 200.
		c.setAttribute("fillRatio", "$[page/pages]");
		doc.backElement.children.add(c);
		PageRenderer r = new PageRenderer(doc);
		assertEquals(2, r.getPageCount());
		assertEquals(100, blueWidth(r, 0), 1);
		assertEquals(200, blueWidth(r, 1), 1);
	}

	private static int blueWidth(PageRenderer r, int page) {
		BufferedImage img = new BufferedImage(r.getPageDimension(page).width, r.getPageDimension(page).height,
				BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		r.renderPage(g, page);
		g.dispose();
		int w = 0;
		for (int x = 0; x < img.getWidth(); x++) {
			// Row y=130 crosses the box (y 100 to 160); only exact pure blue is counted.
			if (img.getRGB(x, 130) == 0xff0000ff)
				w++;
		}
		return w;
	}

	@Test
	public void columnsFillTheBoxOneAfterTheOther() {
		Document2 doc = new Document2();
		Cell2 c = box(doc, 300, 60, words(4));
		c.setAttribute("column", "2");
		new PageRenderer(doc);
		TextLine first = (TextLine) c.getLines().get(0);
		TextLine second = null;
		// The second column's first line is the first line starting further right than the first
		// line.
		for (int i = 0; i < c.getLines().size() && second == null; i++) {
			TextLine line = (TextLine) c.getLines().get(i);
			if (line.start > first.start)
				second = line;
		}
		assertEquals(first.top, second.top);
		// Each column is (300 - gap) / 2 wide, so the second column starts one column width plus
		// one gap after the first.
		assertEquals((300 - Cell2.COLUMN_GAP) / 2 + Cell2.COLUMN_GAP, second.start - first.start);
		assertTrue(first.textWidth <= (300 - Cell2.COLUMN_GAP) / 2);
	}

	@Test
	public void verticalFlowRunsDownFromTheRightEdge() throws Exception {
		Document2 doc = new Document2();
		Cell2 c = box(doc, 120, 200, "\u7ad6\u6392\u6587\u5b57\u6d4b\u8bd5\u7ad6\u6392\u6587\u5b57\u6d4b\u8bd5");
		c.setAttribute("layoutFlow", "v");
		assertEquals("v", c.textDirection);
		new PageRenderer(doc);
		TextLine line = (TextLine) c.getLines().get(0);
		assertTrue(line.vertical);
		// Vertical lines start at the box's right edge, so top equals the box width 120; text runs
		// along the 200 px height.
		assertEquals(120, line.top);
		assertTrue(line.textWidth > 150 && line.textWidth <= 200);
		assertTrue(line.lineHeight < 30);
		// The flow is written back as an attribute when the document is saved.
		assertTrue(AttributeUtil.toXml(doc).indexOf("layoutFlow=\"v\"") > 0);
	}

	@Test
	public void bodyColumnsAndVerticalFlowLayOutThePage() {
		Document2 doc = new Document2();
		Paragraph2 p = new Paragraph2(doc);
		p.createRun().setText(words(120));
		doc.paragraphs.add(p);
		doc.body.setAttribute("column", "2");
		PageRenderer r = new PageRenderer(doc);
		Cell2 page = (Cell2) r.pages.get(0);
		TextLine first = (TextLine) page.getLines().get(0);
		int inColumnTwo = 0;
		for (int i = 0; i < page.getLines().size(); i++) {
			TextLine line = (TextLine) page.getLines().get(i);
			if (line.start > first.start)
				inColumnTwo++;
			// Only the first line found in column two is checked against the first line's top.
			if (line.start > first.start && inColumnTwo == 1)
				assertEquals(first.top, line.top);
		}
		// About half of the page's lines sit in column two, within one line.
		assertEquals(page.getLines().size() / 2, inColumnTwo, 1);
		assertTrue(r.getPageCount() > 1);

		doc.body.setAttribute("column", "1");
		doc.body.setAttribute("layoutFlow", "v");
		r = new PageRenderer(doc);
		page = (Cell2) r.pages.get(0);
		first = (TextLine) page.getLines().get(0);
		TextLine next = (TextLine) page.getLines().get(1);
		assertTrue(first.vertical);
		// A vertical body starts at the page width minus the left pad, and each following line
		// steps left by one line height.
		assertEquals(page.width - page.getLeftPad(), first.top);
		assertEquals(first.top - first.lineHeight, next.top);
	}
}
