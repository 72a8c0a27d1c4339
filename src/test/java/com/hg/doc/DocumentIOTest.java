/*
 * Saves and reopens documents through DocumentIO and checks each importer. The native formats are
 * saved and reopened by path, and byte streams are loaded with no format hint. HTML is read into
 * paragraphs and styled runs, a generated PDF is opened and its rendered page scanned for blue,
 * and a Word file with two lists is parsed. sample() builds the one-paragraph, one-bold-run
 * document the round-trip tests compare, and firstText() reads that run's text back.
 */
package com.hg.doc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DocumentIOTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Builds a new instance on each call, so every format's save starts from an untouched
	 * document; the "title" property gives the XML comparison a document property to carry as well
	 * as the run.
	 */
	private static Document2 sample() {
		Document2 doc = new Document2();
		doc.properties.put("title", "Sample");
		Paragraph2 p = new Paragraph2(doc);
		TextRun2 run = new TextRun2(doc);
		run.text = "Hello";
		run.bold = true;
		p.children.add(run);
		doc.paragraphs.add(p);
		return doc;
	}

	/**
	 * Casts assume the first paragraph's first child is a TextRun2, so a load that drops or
	 * reorders runs fails with an exception instead of an assertion message.
	 */
	private static String firstText(Document2 doc) {
		return ((TextRun2) ((Paragraph2) doc.paragraphs.get(0)).children.get(0)).text;
	}

	/** open/save: each native format is saved and opened again by its file name */
	@Test
	public void saveAndOpenByFormat() throws Exception {
		String[] exts = {"xdoc", "jdoc", "zip"};
		for (int i = 0; i < exts.length; i++) {
			Document2 orig = sample();
			// The XML is taken before saving and serves as the reference: equal XML after
			// reopening means the property and the run's bold flag survived, not only the text.
			String xml = AttributeUtil.toXml(orig);
			String path = new File(tmp.getRoot(), "a." + exts[i]).getPath();
			DocumentIO.saveDocument(orig, path);
			// Only the file extension tells the loader which format to read, since the second
			// argument is passed empty.
			Document2 doc = DocumentIO.loadDocument(path, "");
			assertEquals(exts[i], "Hello", firstText(doc));
			assertEquals(exts[i], xml, AttributeUtil.toXml(doc));
		}
	}

	/** a stream of unknown format is told apart by its content: zip archive or xdoc text */
	@Test
	public void unknownFormatIsDetectedFromContent() throws Exception {
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		// The stream has no name, so the loader has to recognise the zip archive from its bytes;
		// the second stream is written in the b.jdoc form and loaded with null as the hint,
		// covering both forms of "no hint".
		ZipPageWriter.write(sample(), zip, "zip");
		assertEquals("Hello", firstText(DocumentIO.loadDocument(new ByteArrayInputStream(zip.toByteArray()), "")));
		ByteArrayOutputStream json = new ByteArrayOutputStream();
		ZipPageWriter.write(sample(), json, "b.jdoc");
		assertEquals("Hello", firstText(DocumentIO.loadDocument(new ByteArrayInputStream(json.toByteArray()), null)));
	}

	/** HTML import: block tags make paragraphs, inline tags style the runs */
	@Test
	public void htmlImport() throws Exception {
		// Expected shape: h1 and p give two paragraphs; the p's runs are "plain ", "bold", the br
		// as a "\n" run and "next", so index 1 is the bold run and index 2 the line break.
		Document2 doc = DocLoader.readHtml(new StringReader(
				"<html><body><h1>Title</h1><p>plain <b>bold</b><br>next</p></body></html>"));
		assertEquals(2, doc.paragraphs.size());
		Paragraph2 h = (Paragraph2) doc.paragraphs.get(0);
		assertEquals(1, h.headingLevel);
		Paragraph2 p = (Paragraph2) doc.paragraphs.get(1);
		TextRun2 bold = (TextRun2) p.children.get(1);
		assertEquals("bold", bold.text);
		assertTrue(bold.bold);
		assertEquals("\n", ((TextRun2) p.children.get(2)).text);
	}

	/** a PDF that holds a picture opens with its picture drawn on the page */
	@Test
	public void pdfWithAPictureOpensWithThePicture() throws Exception {
		// A red 200x100 picture with an 80x80 blue circle, about 5000 blue pixels at its own size;
		// the threshold of 1000 below leaves room for the picture being scaled on the page.
		BufferedImage pic = new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB);
		Graphics2D pg = pic.createGraphics();
		pg.setColor(Color.red);
		pg.fillRect(0, 0, 200, 100);
		pg.setColor(Color.blue);
		pg.fillOval(60, 10, 80, 80);
		pg.dispose();
		File file = new File(tmp.getRoot(), "pic.pdf");
		com.lowagie.text.Document pdf = new com.lowagie.text.Document();
		com.lowagie.text.pdf.PdfWriter.getInstance(pdf, new FileOutputStream(file));
		pdf.open();
		pdf.add(com.lowagie.text.Image.getInstance(pic, null));
		pdf.close();

		PageRenderer r = new PageRenderer(DocumentIO.loadDocument(file.getPath(), ""));
		BufferedImage img = new BufferedImage(r.getPageDimension(0).width, r.getPageDimension(0).height,
				BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		r.renderPage(g, 0);
		g.dispose();
		// Counts strongly blue pixels only (blue above 200, red and green below 60), so the red
		// background and edge blending are not counted.
		int blue = 0;
		for (int x = 0; x < img.getWidth(); x++) {
			for (int y = 0; y < img.getHeight(); y++) {
				Color c = new Color(img.getRGB(x, y));
				if (c.getBlue() > 200 && c.getRed() < 60 && c.getGreen() < 60)
					blue++;
			}
		}
		assertTrue("blue pixels " + blue, blue > 1000);
	}

	/** Word import: a second, separate numbered list starts again from 1 */
	@Test
	public void wordSecondListStartsFromOne() throws Exception {
		// Loads twolists.doc as a resource beside this class; the list number is expected inside
		// the run text, so the fourth paragraph reads "1. c" when the second list restarts.
		Document2 doc = new WordImporter().parse(getClass().getResourceAsStream("twolists.doc"), new HashMap());
		assertEquals("1. c", ((TextRun2) ((Paragraph2) doc.paragraphs.get(3)).children.get(0)).text);
	}
}
