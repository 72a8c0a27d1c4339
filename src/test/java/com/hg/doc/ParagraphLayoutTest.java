/*
 * Checks how paragraphs and runs lay out and draw: line breaking inside a cell and at a given
 * width, alignment, indents and justification, run bounds that follow the font, letter-spaced
 * drawing, run background images, and keeping the space run between two inline cells. The helpers
 * build a one-run paragraph and measure text with that run's own font, so expected widths follow
 * whatever fonts the platform supplies. Laid-out lines are joined with "|" so a whole layout
 * compares as one string.
 */
package com.hg.doc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

import org.junit.Test;

public class ParagraphLayoutTest {

	/**
	 * Builds a paragraph whose only run carries the text, so widths measured later come from that
	 * run's font.
	 */
	private static Paragraph2 paragraph(Document2 doc, String text) {
		Paragraph2 p = new Paragraph2(doc);
		p.createRun().text = text;
		return p;
	}

	private static int width(Paragraph2 p, String text) {
		TextRun2 run = p.getTextRun();
		// Rounds up, so a line of exactly this width holds the measured text; subtracting one, as
		// the cell test does, makes it just too narrow.
		return (int) Math.ceil(run.measure(run.getFont(), text, false).getWidth());
	}

	private static String texts(ArrayList lines) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < lines.size(); i++)
			sb.append(i > 0 ? "|" : "").append(lines.get(i).toString());
		return sb.toString();
	}

	private static boolean hasGap(TextLine line) {
		// Reports whether any item of the line is a TabItem; the justify check expects one on the
		// spread line and none on the last line.
		for (int i = 0; i < line.items.size(); i++) {
			if (line.items.get(i) instanceof TabItem)
				return true;
		}
		return false;
	}

	@Test
	public void wideParagraphBreaksIntoLinesOfItsCellAtTheBreakRules() {
		Document2 doc = new Document2();
		Paragraph2 p = paragraph(doc, "alpha beta gamma delta");
		Cell2 cell = new Cell2(doc);
		// One pixel narrower than "alpha beta gamma" plus the padding on both sides, so "gamma"
		// cannot join the first line and the break falls after "beta".
		cell.width = width(p, "alpha beta gamma") - 1 + 2 * cell.getLeftPad();
		cell.children.add(p);
		ArrayList lines = cell.getLines();
		assertEquals("alpha beta|gamma delta", texts(lines));
		TextLine first = (TextLine) lines.get(0);
		TextLine second = (TextLine) lines.get(1);
		// Lines stack with no gap: the second starts where the first line's height ends.
		assertEquals(first.top + first.lineHeight, second.top);

		// closing punctuation stays with the character before it, an opening bracket with the one after
		Paragraph2 cjk = paragraph(doc, "\u4e2d\u6587\uff0c\u5b57\uff08\u6c49\uff09");
		// The width fits the first three characters, so the full-width comma stays on line one and
		// the bracketed pair moves down as one piece, leaving the character before it alone.
		assertEquals("\u4e2d\u6587\uff0c|\u5b57|\uff08\u6c49\uff09", texts(cjk.layout(width(cjk, "\u4e2d\u6587\uff0c"))));
		assertTrue(Paragraph2.isBreakAfter(' ') && !Paragraph2.isBreakBefore('\uff0c') && !Paragraph2.isBreakAfter('('));

		// a line feed always breaks, a word longer than the line is cut where the line is full
		assertEquals("ab|cd", texts(paragraph(doc, "ab\ncd").layout(1000)));
		Paragraph2 longWord = paragraph(doc, "abcdefgh");
		// With no break point inside the word, the line is cut after the four characters whose
		// width it was given.
		assertEquals("abcd|efgh", texts(longWord.layout(width(longWord, "abcd"))));
	}

	@Test
	public void alignmentAndIndentMoveTheLines() {
		Document2 doc = new Document2();
		Paragraph2 p = paragraph(doc, "abc");
		p.indent = 10;
		p.rightIndent = 20;
		// The left indent moves the start of a left-aligned line by exactly 10.
		assertEquals(10, ((TextLine) p.layout(200).get(0)).start);
		p.align = "right";
		TextLine line = (TextLine) p.layout(200).get(0);
		// Room between the indents is 200 - 10 - 20 = 170; right alignment ends the text at the
		// right indent, so start = 10 + 170 - textWidth.
		assertEquals(10 + 170 - line.textWidth, line.start);
		p.align = "center";
		// Centring halves the free space 170 - textWidth with integer division.
		assertEquals(10 + (170 - line.textWidth) / 2, ((TextLine) p.layout(200).get(0)).start);

		// justify spreads every line but the last over the width between the indents
		Paragraph2 j = paragraph(doc, "aa bb cc dd ee ff");
		j.align = "justify";
		// Room for "aa bb cc" plus 2 pixels, so the six words break into two lines of three.
		int lineWidth = width(j, "aa bb cc") + 2;
		ArrayList lines = j.layout(lineWidth);
		assertEquals(2, lines.size());
		assertTrue(hasGap((TextLine) lines.get(0)));
		assertFalse(hasGap((TextLine) lines.get(1)));

		// "{t}" indents the first line by two characters
		Paragraph2 t = paragraph(doc, "x");
		t.prefix = "{t}";
		line = (TextLine) t.layout(200).get(0);
		// The prefix adds twice the font size to the text width; the delta of 1 absorbs the
		// rounding in width().
		assertEquals(2 * t.getTextRun().fontSize + width(t, "x"), line.textWidth, 1);
	}

	@Test
	public void boundsOfARunFollowItsFont() {
		TextRun2 run = new TextRun2(new Document2());
		run.text = "Hello";
		run.fontName = "Arial";
		run.fontSize = 10;
		double w10 = run.getBounds().getWidth();
		double h10 = run.getBounds().getHeight();
		run.fontSize = 20;
		// Doubling the size roughly doubles the width; the delta of 2 allows for rounding of glyph
		// advances.
		assertEquals(2 * w10, run.getBounds().getWidth(), 2);
		assertTrue(run.getBounds().getHeight() > 1.5 * h10);
		Font font = run.getFont();
		assertEquals(20, font.getSize());
		// Bounds match the font's string bounds under the shared TextRendering.R context to within
		// 0.01.
		assertEquals(font.getStringBounds("Hello", TextRendering.R).getWidth(), run.getBounds().getWidth(), 0.01);
		run.bold = true;
		assertTrue(run.getFont().isBold());
	}

	@Test
	public void spacedRunIsDrawnAsWideAsItMeasures() {
		TextRun2 run = new TextRun2(new Document2());
		run.text = "Hello world, spaced text";
		run.fontName = "Serif";
		run.fontSize = 20;
		run.charSpacing = 8;
		int w = (int) run.getBounds().getWidth();
		// 40 extra pixels on the right keep any ink past the measured width inside the image.
		BufferedImage img = new BufferedImage(w + 40, 40, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.white);
		g.fillRect(0, 0, img.getWidth(), 40);
		run.draw(g, 0, 0, 40, 0);
		g.dispose();
		int right = 0;
		for (int x = 0; x < img.getWidth(); x++) {
			for (int y = 0; y < 40; y++) {
				// A blue channel below 128 marks a dark pixel on the white ground; the rightmost
				// such column is the right edge of the drawn text.
				if ((img.getRGB(x, y) & 0xff) < 128)
					right = x;
			}
		}
		// the last glyph ends one spacing (4 px) before the box, give or take its side bearing
		assertEquals(w - 4, right, 4);
	}

	/** A run's BackImg (its Property list, beside BackColor) is drawn behind the run */
	@Test
	public void runBackImageIsDrawnBehindTheRun() throws Exception {
		BufferedImage red = new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = red.createGraphics();
		g.setColor(Color.red);
		g.fillRect(0, 0, 10, 10);
		g.dispose();
		java.io.File f = java.io.File.createTempFile("backimg", ".png");
		f.deleteOnExit();
		javax.imageio.ImageIO.write(red, "png", f);
		// A 200x40 box holding one 20-point run whose backImg is the red file.
		Cell2 box = (Cell2) BuildInfo.parseXdoc("<xdoc><body><rect width='200' height='40'><para><text fontSize='20' backImg='"
				+ f.getPath() + "'>Hello</text></para></rect></body></xdoc>").elements.get(0);
		BufferedImage img = Cell2.toImage(box);
		// Pixel (2,2) lies behind the run and shows the red image.
		assertEquals(Color.red.getRGB(), img.getRGB(2, 2));
		// Near the box's right side, past the run, the pixel reads 0, so the image covers only the
		// run.
		assertEquals(0, img.getRGB(190, 2));
	}

	@Test
	public void spaceBetweenInlineCellsStaysWhenTheLineBreaksThere() {
		DocBuilder app = new DocBuilder();
		Document2 doc = app.getActiveDoc();
		Paragraph2 p = new Paragraph2(doc);
		Cell2 a = new Cell2(doc);
		Cell2 b = new Cell2(doc);
		a.width = b.width = 100;
		p.children.add(a);
		p.createRun().text = " ";
		p.children.add(b);
		DocContext view = new DocContext(app, p);
		// 150 converted to pixels cannot hold two 100-wide cells side by side, so the paragraph
		// lays out as two lines.
		assertEquals(2, view.layout(app.toPixels(150.0)).size());
		// The layout data keeps all three children, so the space run is not dropped at the break.
		assertEquals(3, view.getParagraphData().children.size());
		// The paragraph's own space run is left as it was.
		assertEquals(" ", p.children.get(1).toString());
	}
}
