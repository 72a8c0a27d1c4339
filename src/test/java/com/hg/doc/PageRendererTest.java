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
		((Paragraph2) doc.paragraphs.get(0)).pageBreak = true;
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

	/** An input of type slider is drawn as a JSlider; its Format is applied where it becomes text */
	@Test
	public void sliderInputAndFormattedInput() throws Exception {
		Document2 doc = new Document2();
		InputElement slider = new InputElement(doc);
		slider.type = "slider";
		slider.value = "30";
		slider.setBounds(10, 10, 100, 24);
		doc.elements.add(slider);
		new PageRenderer(doc).renderPage(new BufferedImage(800, 1000, BufferedImage.TYPE_INT_RGB).createGraphics(), 0);
		assertEquals(30, ((javax.swing.JSlider) slider.comp).getValue());

		InputElement money = new InputElement(doc);
		money.value = "12.5";
		money.format = "rmb";
		Cell2 text = (Cell2) InputElement.toElement(doc, money, true);
		assertEquals("拾贰元伍角", text.toString());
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

	/** VisibleEvenPage on a back page box: drawn on page 2 only of three */
	@Test
	public void backPageBoxFollowsItsPageCondition() {
		PageRenderer r = threePagesWithBox("page%2=0");
		assertEquals(3, r.getPageCount());
		assertFalse(showsRed(r, 0));
		assertTrue(showsRed(r, 1));
		assertFalse(showsRed(r, 2));
	}

	/** A back page that starts on page 2 (visible "page>1") is not drawn on page 1 */
	@Test
	public void backPageFromTheSecondPage() {
		PageRenderer r = threePagesWithBox("true");
		r.doc.backElement.setAttribute("visible", "page>1");
		assertFalse(showsRed(r, 0));
		assertTrue(showsRed(r, 1));
	}

	/** SizeAutoTip on a box its text does not fit: the box keeps its size and has the text as its tip */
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

	/** page 1 of an .xdoc body as the pages draw it, on white */
	private static BufferedImage page(String body) throws Exception {
		PageRenderer r = new PageRenderer(BuildInfo.parseXdoc("<xdoc><body>" + body + "</body></xdoc>"));
		BufferedImage img = new BufferedImage(800, 1100, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.white);
		g.fillRect(0, 0, img.getWidth(), img.getHeight());
		r.renderPage(g, 0);
		g.dispose();
		return img;
	}

	private static String picture(int w, int h) {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.red);
		g.fillRect(0, 0, w, h);
		g.dispose();
		return ImageUtil.encode(img);
	}

	/** DrawType as ImagePreview.drawScaled: fact at its own size, adjust keeps the aspect, centred */
	@Test
	public void imageDrawTypeKeepsTheAspect() throws Exception {
		String src = picture(40, 40);
		BufferedImage img = page("<img left='0' top='0' width='200' height='100' drawType='fact' src='" + src
				+ "'/><img left='0' top='200' width='200' height='100' drawType='adjust' src='" + src + "'/>");
		assertEquals(Color.red.getRGB(), img.getRGB(96 + 30, 96 + 30));
		assertEquals(Color.white.getRGB(), img.getRGB(96 + 60, 96 + 30));
		assertEquals(Color.white.getRGB(), img.getRGB(96 + 30, 296 + 50));
		assertEquals(Color.red.getRGB(), img.getRGB(96 + 60, 296 + 50));
	}

	/** SizeType autosize on a picture: the box takes the picture's own size */
	@Test
	public void autosizedPictureTakesItsOwnSize() throws Exception {
		PageRenderer r = new PageRenderer(BuildInfo.parseXdoc("<xdoc><body><img width='200' height='150' sizeType='autosize' src='"
				+ picture(120, 80) + "'/></body></xdoc>"));
		r.renderPage(new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB).createGraphics(), 0);
		Cell2 img = (Cell2) r.doc.elements.get(0);
		assertEquals(120, img.width);
		assertEquals(80, img.height);
	}

	/** Gradual 50% on a path without fill paints nothing (BackgroundBlock's "no background") */
	@Test
	public void gradualWithoutFillPaintsNothing() throws Exception {
		assertFalse(hasInk(page("<path width='200' height='100' shape='M0,0 L200,50 L0,100 Z' gradual='50%'/>")));
	}

	/** BreakPage on the second of three paragraphs breaks after it, as the designer does */
	@Test
	public void breakPageBreaksAfterItsParagraph() {
		Document2 doc = new Document2();
		addParagraph(doc, "Alpha");
		addParagraph(doc, "Beta").pageBreak = true;
		addParagraph(doc, "Gamma");
		PageRenderer r = new PageRenderer(doc);
		assertEquals(2, r.getPageCount());
		assertEquals(2, ((Cell2) r.pages.get(0)).layoutCache.size());
	}

	/** ZPosition bottom: a filled rect over a text line lies under the text */
	@Test
	public void bottomLayerLiesUnderTheText() throws Exception {
		BufferedImage img = page("<para><text fontSize='20'>WWWWWWWWWW</text></para>"
				+ "<rect width='300' height='30' fillColor='#ffff00' zPosition='bottom'/>");
		int dark = 0;
		for (int x = 96; x < 396; x++)
			for (int y = 96; y < 126; y++)
				dark += (img.getRGB(x, y) & 0xff0000) < 0x800000 ? 1 : 0;
		assertTrue(dark > 50);
	}

	/** An inline element with valign top sits at its line's top, as the designer places it, and so does its link */
	@Test
	public void inlineElementTakesItsValign() throws Exception {
		PageRenderer r = new PageRenderer(BuildInfo.parseXdoc("<xdoc><body><para><text fontSize='40'>Big</text><rect width='20' height='20'"
				+ " fillColor='#ff0000' valign='top' href='http://localhost/x'/><text fontSize='40'>line</text></para></body></xdoc>"));
		BufferedImage img = new BufferedImage(800, 1100, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		r.renderPage(g, 0);
		g.dispose();
		int top = -1;
		for (int y = 96; y < 160 && top < 0; y++)
			for (int x = 96; x < 400 && top < 0; x++)
				if (img.getRGB(x, y) == Color.red.getRGB())
					top = y;
		assertEquals(96, top);
		assertEquals(96, ((BoundedItem) r.links.get(0)).shape.getBounds().y);
	}

	/** A rect with filter rotate is drawn turned on the page, as in the designer: its corner blank, its middle red */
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
