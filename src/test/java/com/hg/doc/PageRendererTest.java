package com.hg.doc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Test;

import com.hg.swing.BoundedItem;

public class PageRendererTest {

	private static Paragraph2 addParagraph(Document2 doc, String text) {
		Paragraph2 p = new Paragraph2(doc);
		p.createRun().setText(text);
		doc.paragraphs.add(p);
		return p;
	}

	@Test
	public void longTextPaginatesAndEachPageDrawsWithItsLinks() {
		Document2 doc = new Document2();
		for (int i = 0; i < 120; i++)
			addParagraph(doc, "Line " + i + " of a text that needs more than one page.");
		addParagraph(doc, "last").getTextRun().link = "http://localhost/x";

		PageRenderer r = new PageRenderer(doc);
		int n = r.getPageCount();
		assertTrue(n >= 2);
		assertEquals(n, doc.pageCount);

		BufferedImage img = new BufferedImage(r.getPageDimension(n - 1).width, r.getPageDimension(n - 1).height,
				BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.white);
		g.fillRect(0, 0, img.getWidth(), img.getHeight());
		r.renderPage(g, n - 1);
		g.dispose();
		assertTrue(hasInk(img));
		assertEquals(1, r.links.size());
		assertEquals("http://localhost/x", ((BoundedItem) r.links.get(0)).value);
	}

	@Test
	public void pageBreakStartsANewPageAndHeadingsKeepTheirPage() {
		Document2 doc = new Document2();
		addParagraph(doc, "Chapter one").headingLevel = 1;
		addParagraph(doc, "Chapter two").headingLevel = 1;
		((Paragraph2) doc.paragraphs.get(1)).pageBreak = true;
		addParagraph(doc, "Section").headingLevel = 2;

		PageRenderer r = new PageRenderer(doc);
		assertEquals(2, r.getPageCount());
		assertEquals(2, doc.headings.size());
		OutlineNode2 two = (OutlineNode2) doc.headings.get(1);
		assertEquals(1, two.pageIndex);
		assertEquals(1, two.children.size());
	}

	/** A for grown past the page's body goes on at the top of the next page's body, cut between its rows. */
	@Test
	public void growingBlockGoesOnOverThePages() throws Exception {
		Document2 doc = AttributeUtil.parseDocument("<xdoc><body><for top=\"300\" width=\"200\" height=\"20\" to=\"80\""
				+ " sizeType=\"autoheight\"><para><text>i${i}</text></para></for></body></xdoc>");
		PageRenderer r = new PageRenderer(Iterators.run(null, doc, new HashMap()));
		ArrayList rows = new ArrayList(), expected = new ArrayList();
		for (int i = 0; i < r.getPageCount(); i++) {
			Cell2 page = (Cell2) r.pages.get(i);
			Cell2 piece = (Cell2) page.children.get(page.children.size() - 1);
			assertTrue(piece.y + piece.height <= page.height - page.getTopPad());
			rows.addAll(piece.children);
		}
		for (int i = 1; i <= 80; i++)
			expected.add("i" + i);
		assertEquals(2, r.getPageCount());
		assertEquals(expected.toString(), rows.toString());
	}

	/** A table longer than the page goes on over the next pages with its header row (hfRepeat header) on top of each. */
	@Test
	public void longTableRepeatsItsHeaderOnEachPage() throws Exception {
		String data = "N";
		ArrayList rows = new ArrayList(), expected = new ArrayList();
		for (int i = 1; i <= 80; i++) {
			data += "&#10;" + i;
			expected.add(String.valueOf(i));
		}
		Document2 doc = AttributeUtil.parseDocument("<xdoc><body><table top=\"300\" data=\"" + data + "\" header=\"1\" hfRepeat=\"header\""
				+ " rows=\"30,24\" cols=\"96\"><cell><para><text>No</text></para></cell><cell row=\"1\"><para><text>${N}</text></para></cell></table></body></xdoc>");
		PageRenderer r = new PageRenderer(Iterators.run(null, doc, new HashMap()));
		for (int i = 0; i < r.getPageCount(); i++) {
			Cell2 page = (Cell2) r.pages.get(i);
			Cell2 piece = (Cell2) page.children.get(page.children.size() - 1);
			assertTrue(piece.y + piece.height <= page.height - page.getTopPad());
			assertEquals("No", piece.children.get(0).toString());
			rows.addAll(piece.children.subList(1, piece.children.size()));
		}
		assertEquals(3, r.getPageCount());
		assertEquals(expected.toString(), rows.toString());
	}

	@Test
	public void onlyThePageRenderingAddsFormWidgets() {
		Document2 doc = new Document2();
		InputElement field = new InputElement(doc);
		field.name = "name1";
		field.setBounds(10, 10, 100, 24);
		doc.elements.add(field);
		PageRenderer r = new PageRenderer(doc);
		doc.renderer = r;
		Graphics2D g = new BufferedImage(800, 1000, BufferedImage.TYPE_INT_RGB).createGraphics();
		r.renderPage(g, 0);
		// the designer repaints the input while the export holds the renderer
		field.paint(g);
		g.dispose();
		assertEquals(1, r.widgets.size());
	}

	/** three pages of text and a red box on the back page, shown where visible (as the Property tab stores it) holds */
	private static PageRenderer threePagesWithBox(String visible) {
		Document2 doc = new Document2();
		for (int i = 0; i < 110; i++)
			addParagraph(doc, "Body line " + i);
		Cell2 box = new Cell2(doc);
		box.setBounds(10, 10, 40, 20);
		box.fillColor = Color.red;
		box.setAttribute("visible", visible);
		doc.backElement.children.add(box);
		return new PageRenderer(doc);
	}

	private static boolean showsRed(PageRenderer r, int i) {
		BufferedImage img = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		r.renderPage(g, i);
		g.dispose();
		return img.getRGB(30, 20) == Color.red.getRGB();
	}

	/** V15: VisibleEvenPage on a back page box: drawn on page 2 only of three */
	@Test
	public void backPageBoxFollowsItsPageCondition() {
		PageRenderer r = threePagesWithBox("page%2=0");
		assertEquals(3, r.getPageCount());
		assertFalse(showsRed(r, 0));
		assertTrue(showsRed(r, 1));
		assertFalse(showsRed(r, 2));
	}

	/** V15: a back page that starts on page 2 (visible "page>1") is not drawn on page 1 */
	@Test
	public void backPageFromTheSecondPage() {
		PageRenderer r = threePagesWithBox("true");
		r.doc.backElement.setAttribute("visible", "page>1");
		assertFalse(showsRed(r, 0));
		assertTrue(showsRed(r, 1));
	}

	/** V15: SizeAutoTip on a box its text does not fit: the box keeps its size and has the text as its tip */
	@Test
	public void autoTipGivesTheTextThatDoesNotFitAsTip() throws Exception {
		String text = "Alpha beta gamma delta epsilon zeta eta theta iota kappa lambda";
		PageRenderer r = new PageRenderer(BuildInfo.parseXdoc("<xdoc><body><rect width='200' height='40' sizeType='autotip'><para>"
				+ "<text fontSize='20'>" + text + "</text></para></rect></body></xdoc>"));
		r.renderPage(new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB).createGraphics(), 0);
		assertEquals(40, ((Cell2) r.doc.elements.get(0)).height);
		assertEquals(1, r.tips.size());
		assertEquals(text, ((BoundedItem) r.tips.get(0)).value);
	}

	/** V16: a rect with filter rotate is drawn turned on the page, as in the designer: its corner blank, its middle red */
	@Test
	public void filteredRectIsDrawnTurned() throws Exception {
		PageRenderer r = new PageRenderer(BuildInfo.parseXdoc("<xdoc><body><rect width='200' height='100' fillColor='#ff0000'"
				+ " filter='rotate' filterParam='30'/></body></xdoc>"));
		Cell2 page = (Cell2) r.pages.get(0);
		BufferedImage img = new BufferedImage(page.x + 200, page.y + 100, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		r.renderPage(g, 0);
		g.dispose();
		assertFalse(img.getRGB(page.x + 3, page.y + 3) == Color.red.getRGB());
		assertEquals(Color.red.getRGB(), img.getRGB(page.x + 100, page.y + 50));
	}

	private static boolean hasInk(BufferedImage img) {
		for (int y = 0; y < img.getHeight(); y++)
			for (int x = 0; x < img.getWidth(); x++)
				if ((img.getRGB(x, y) & 0xffffff) != 0xffffff)
					return true;
		return false;
	}
}
