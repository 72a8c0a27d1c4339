/*
 * Tests AttributeUtil's saving and reading of documents, and template expansion in text runs. The
 * round-trip test fills a document with properties, page setup, a parameter, a bold run, a box
 * holding a paragraph and a background element. It writes the document to bytes, reads it back and
 * checks each value. The other tests check $[...] expansion against page numbers and properties,
 * and check that fields edited after loading are the ones that get saved.
 */
package com.hg.doc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class AttributeUtilTest {

	@Test
	public void savedXdocReadsBackWithItsContent() throws Exception {
		Document2 doc = new Document2();
		doc.properties.put("title", "Report");
		doc.properties.put("desc", "line 1\nline 2");
		doc.getPageSetup().width = 500;
		doc.getPageSetup().setLeftMargin(30);
		doc.params.add(new ExtAttribute("year", "2024", "Year"));
		Paragraph2 p = new Paragraph2(doc);
		TextRun2 run = p.createRun();
		// The run text holds &, <, " and a line break, so it only reads back equal if saving
		// escapes them.
		run.text = "a < b & \"c\"\nnext line";
		run.bold = true;
		doc.paragraphs.add(p);
		Cell2 box = new Cell2(doc);
		box.x = 40;
		box.width = 120;
		box.children.add(new Paragraph2(doc));
		doc.elements.add(box);
		doc.backElement.children.add(new Cell2(doc));

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		AttributeUtil.saveDocument(doc, out);
		Document2 read = AttributeUtil.readDocument(new ByteArrayInputStream(out.toByteArray()));

		assertEquals("Report", read.getTitle());
		assertEquals("line 1\nline 2", read.getInfo().getDescription());
		assertEquals(500, read.getPageSetup().width);
		assertEquals(30, read.getPageSetup().getLeftMargin());
		assertEquals("2024", read.paramMap.get("year"));
		TextRun2 readRun = ((Paragraph2) read.paragraphs.get(0)).getTextRun();
		assertEquals(run.text, readRun.text);
		assertTrue(readRun.bold);
		Cell2 readBox = (Cell2) read.elements.get(0);
		// assertSame on the class rules out the box coming back as a subclass.
		assertSame(Cell2.class, readBox.getClass());
		assertEquals(40, readBox.x);
		assertEquals(120, readBox.width);
		assertTrue(readBox.children.get(0) instanceof Paragraph2);
		assertEquals(1, read.backElement.children.size());
		// Equal XML from both documents catches any serialized value that the asserts above do not
		// name.
		assertEquals(AttributeUtil.toXml(doc), AttributeUtil.toXml(read));
	}

	@Test
	public void pageTemplatesResolveAtLayout() {
		Document2 doc = new Document2();
		doc.properties.put("title", "Report");
		TextRun2 run = new TextRun2(doc);
		run.setAttribute(Element3.TYPE_TEXT, "$[$m.title] $[page]/$[pages] $[nosuch]");
		doc.currentPage = 2;
		doc.pageCount = 5;
		run.expandTemplates();
		// $[$m.title] reads the title property, and $[page]/$[pages] read the current page 2 and
		// the count 5; the unknown $[nosuch] is left as typed.
		assertEquals("Report 2/5 $[nosuch]", run.text);
	}

	/** a loaded element moved and renamed in the designer saves where and what it is now */
	@Test
	public void movedElementSavesItsFields() throws Exception {
		Document2 doc = AttributeUtil.readDocument(new ByteArrayInputStream(
				"<xdoc><body><polygon name='p1' left='10' top='5' points='0,0,10,10'/></body></xdoc>".getBytes("UTF-8")));
		Cell2 shape = (Cell2) doc.elements.get(0);
		shape.x = 50;
		shape.name = "p2";
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		AttributeUtil.saveDocument(doc, out);
		Cell2 read = (Cell2) AttributeUtil.readDocument(new ByteArrayInputStream(out.toByteArray())).elements.get(0);
		assertEquals(50, read.x);
		assertEquals("p2", read.name);
	}
}
