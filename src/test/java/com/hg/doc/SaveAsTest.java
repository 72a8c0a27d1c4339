package com.hg.doc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;

import org.apache.poi.hslf.model.Shape;
import org.apache.poi.hslf.model.TextBox;
import org.apache.poi.hslf.usermodel.SlideShow;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.hg.util.StringUtil;
import com.sun.pdfview.PDFFile;
import com.sun.pdfview.PDFPage;
import com.hg.util.XmlUtil;

public class SaveAsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static final String[] PARAS = {"Alpha one", "Beta two", "Gamma three"};

	private static Document2 sample() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", png);
		StringBuffer xml = new StringBuffer("<xdoc><body>");
		for (int i = 0; i < PARAS.length; i++)
			xml.append("<para><text>").append(PARAS[i]).append("</text></para>");
		xml.append("<table left='0' top='80' width='96' height='24' rows='24' cols='96'><cell row='0' col='0'>"
				+ "<para><text>cell</text></para></cell></table><img left='0' top='120' width='4' height='3' src='BASE64:")
				.append(StringUtil.encodeBase64(png.toByteArray())).append("'/></body></xdoc>");
		return DocumentIO.loadDocument(new ByteArrayInputStream(xml.toString().getBytes("UTF-8")), "xdoc");
	}

	private static void assertHasParas(String format, String text) {
		for (int i = 0; i < PARAS.length; i++)
			assertTrue(format + ": " + PARAS[i], text.indexOf(PARAS[i]) >= 0);
	}

	/** save-as: svg, rtf, txt and png.zip are each written by their own writer and read back */
	@Test
	public void eachFormatIsWrittenByItsWriter() throws Exception {
		String[] exts = {"svg", "rtf", "txt", "png.zip"};
		File[] files = new File[exts.length];
		for (int i = 0; i < exts.length; i++) {
			files[i] = new File(tmp.getRoot(), "out." + exts[i]);
			DocumentIO.saveDocument(sample(), files[i].getPath());
		}
		// the svg opens, and each paragraph's text is drawn as a path of glyph outlines
		XmlUtil.createSAXReader().read(files[0]);
		assertTrue(BuildInfo.readPath(files[0].getPath()).split("<path ").length > PARAS.length);
		assertHasParas("rtf", AttributeUtil.toXml(DocumentIO.loadDocument(files[1].getPath(), "")));
		assertHasParas("txt", BuildInfo.readPath(files[2].getPath()));
		ZipFile zip = new ZipFile(files[3]);
		assertNotNull(ImageIO.read(zip.getInputStream(zip.getEntry("1.png"))));
		zip.close();
	}

	/** Chinese text is drawn into the PDF, where the base fonts had dropped it */
	@Test
	public void chineseTextIsDrawnInThePdf() throws Exception {
		File file = new File(tmp.getRoot(), "cn.pdf");
		DocumentIO.saveDocument(BuildInfo.parseXdoc("<xdoc><body><para><text fontName='宋体' fontSize='20'>发展汉语</text></para></body></xdoc>"), file.getPath());
		assertEquals(1, inkedLines(Files.readAllBytes(file.toPath())));
	}

	/** The number of bands of rows with a dark pixel on page 1 of pdf, as a reader shows it. */
	static int inkedLines(byte[] pdf) throws Exception {
		PDFPage page = new PDFFile(ByteBuffer.wrap(pdf)).getPage(1);
		Rectangle2D box = page.getBBox();
		BufferedImage img = (BufferedImage) page.getImage((int) box.getWidth(), (int) box.getHeight(), box, null, true, true);
		int bands = 0;
		boolean inked = false;
		for (int y = 0; y < img.getHeight(); y++) {
			boolean row = false;
			for (int x = 0; x < img.getWidth() && !row; x++) {
				int rgb = img.getRGB(x, y);
				row = (rgb & 0xff) < 128;
			}
			if (row && !inked)
				bands++;
			inked = row;
		}
		return bands;
	}

	/** save-as: a .docx paragraph with both indents and a page field over two lines has one indent, each line once and the field kept */
	@Test
	public void docxWritesFieldLinesOnce() throws Exception {
		Document2 doc = new Document2();
		Paragraph2 para = new Paragraph2(doc);
		para.indent = 10;
		para.rightIndent = 5;
		para.createRun().text = "Page $[page]\nNext";
		doc.paragraphs.add(para);
		File file = new File(tmp.getRoot(), "out.docx");
		DocumentIO.saveDocument(doc, file.getPath());
		ZipFile zip = new ZipFile(file);
		String xml = XmlUtil.createSAXReader().read(zip.getInputStream(zip.getEntry("word/document.xml"))).asXML();
		zip.close();
		assertEquals("2 1 true", (xml.split("<w:ind ").length - 1) + " " + (xml.split("Next").length - 1) + " " + xml.contains(">PAGE<"));
	}

	/** save-as: an .epub holds the pages as XHTML for a reader and opens back with its text and elements */
	@Test
	public void epubOpensBack() throws Exception {
		File file = new File(tmp.getRoot(), "out.epub");
		DocumentIO.saveDocument(sample(), file.getPath());
		ZipFile zip = new ZipFile(file);
		assertTrue(XmlUtil.createSAXReader().read(zip.getInputStream(zip.getEntry("OPS/pages.xhtml"))).getRootElement().element("body").element("svg") != null);
		zip.close();
		String xml = AttributeUtil.toXml(DocumentIO.loadDocument(file.getPath(), ""));
		assertHasParas("epub", xml);
		assertTrue(xml, xml.indexOf("<table") >= 0 && xml.indexOf("<img") >= 0 && xml.indexOf(">cell</text>") >= 0);
	}

	/** save-as: a .ppt places each table cell by its column's width and its row's height */
	@Test
	public void pptTableCellsKeepTheirColumnsAndRows() throws Exception {
		File file = new File(tmp.getRoot(), "out.ppt");
		DocumentIO.saveDocument(BuildInfo.parseXdoc("<xdoc><body><table rows='20,30' cols='100,50'><cell row='1' col='0'><para><text>A</text></para></cell>"
				+ "<cell row='1' col='1'><para><text>B</text></para></cell></table></body></xdoc>"), file.getPath());
		Rectangle a = null, b = null;
		Shape[] shapes = new SlideShow(new ByteArrayInputStream(Files.readAllBytes(file.toPath()))).getSlides()[0].getShapes();
		for (int i = 0; i < shapes.length; i++) {
			String text = shapes[i] instanceof TextBox ? ((TextBox) shapes[i]).getText() : "";
			if ("A".equals(text))
				a = shapes[i].getAnchor();
			else if ("B".equals(text))
				b = shapes[i].getAnchor();
		}
		assertEquals(new Rectangle(a.x + 100, a.y, 50, 30), b);
	}

	/** save-as: struck and outlined runs keep their own styles in the .rtf */
	@Test
	public void rtfRunsKeepStrikeAndOutline() throws Exception {
		File file = new File(tmp.getRoot(), "out.rtf");
		DocumentIO.saveDocument(BuildInfo.parseXdoc("<xdoc><body><para><text strike='true'>Struck</text><text outline='true'>Outlined</text></para></body></xdoc>"), file.getPath());
		String rtf = BuildInfo.readPath(file.getPath());
		assertTrue(rtf, rtf.indexOf("\\strike") >= 0 && rtf.indexOf("\\outl") >= 0 && rtf.indexOf("\\shad") < 0);
	}

	/** save-as: a .ppt opens back with its centred and right-aligned paragraphs */
	@Test
	public void pptOpensBackWithItsAlignment() throws Exception {
		File file = new File(tmp.getRoot(), "align.ppt");
		DocumentIO.saveDocument(BuildInfo.parseXdoc("<xdoc><body><rect left='0' top='0' width='200' height='30'><para align='center'><text>Mid</text></para></rect>"
				+ "<rect left='0' top='40' width='200' height='30'><para align='right'><text>End</text></para></rect></body></xdoc>"), file.getPath());
		String xml = AttributeUtil.toXml(DocumentIO.loadDocument(file.getPath(), ""));
		assertTrue(xml, xml.matches("(?s).*align=\"center\"[^<]*>\\s*<text[^>]*>Mid<.*") && xml.matches("(?s).*align=\"right\"[^<]*>\\s*<text[^>]*>End<.*"));
	}
}
