package com.hg.doc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringReader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DocumentIOTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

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

	private static String firstText(Document2 doc) {
		return ((TextRun2) ((Paragraph2) doc.paragraphs.get(0)).children.get(0)).text;
	}

	/** open/save job: each native format is saved and opened again by its file name */
	@Test
	public void saveAndOpenByFormat() throws Exception {
		String[] exts = {"xdoc", "jdoc", "zip"};
		for (int i = 0; i < exts.length; i++) {
			Document2 orig = sample();
			String xml = AttributeUtil.toXml(orig);
			String path = new File(tmp.getRoot(), "a." + exts[i]).getPath();
			DocumentIO.saveDocument(orig, path);
			Document2 doc = DocumentIO.loadDocument(path, "");
			assertEquals(exts[i], "Hello", firstText(doc));
			assertEquals(exts[i], xml, AttributeUtil.toXml(doc));
		}
	}

	/** a stream of unknown format is told apart by its content: zip archive or xdoc text */
	@Test
	public void unknownFormatIsDetectedFromContent() throws Exception {
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		ZipPageWriter.write(sample(), zip, "zip");
		assertEquals("Hello", firstText(DocumentIO.loadDocument(new ByteArrayInputStream(zip.toByteArray()), "")));
		ByteArrayOutputStream json = new ByteArrayOutputStream();
		ZipPageWriter.write(sample(), json, "b.jdoc");
		assertEquals("Hello", firstText(DocumentIO.loadDocument(new ByteArrayInputStream(json.toByteArray()), null)));
	}

	/** HTML import: block tags make paragraphs, inline tags style the runs */
	@Test
	public void htmlImport() throws Exception {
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
}
