package com.hg.doc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

import com.hg.swing.ActionBase;

public class ElementRoundTest {

	/** a loaded line moved in the designer saves its new end points */
	@Test
	public void movedLineSavesItsEnds() throws Exception {
		Document2 doc = AttributeUtil.readDocument(new ByteArrayInputStream(
				"<xdoc><body><line name='l1' startX='10' startY='10' endX='50' endY='30'/></body></xdoc>".getBytes("UTF-8")));
		ArrowLine line = (ArrowLine) doc.elements.get(0);
		line.startX = 110; // as OrientedShape.applyOrientation after a move
		line.endX = 150;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		AttributeUtil.saveDocument(doc, out);
		ArrowLine read = (ArrowLine) AttributeUtil.readDocument(new ByteArrayInputStream(out.toByteArray())).elements.get(0);
		assertEquals(110, read.startX);
		assertEquals(150, read.endX);
	}

	/** an element fill image (component library) loads as an image for the screen */
	@Test
	public void elementFillImageLoads() {
		BufferedImage img = ImageUtil.loadImage(new Document2(), "<rect width='20' height='10' fillColor='#ff0000'/>", null, null, false);
		assertEquals(20, img.getWidth());
		assertEquals(0xffff0000, img.getRGB(10, 5));
	}

	/** a pasted copy takes a new name where the document already uses its name */
	@Test
	public void pastedCopyGetsNewName() {
		Document2 doc = new Document2();
		Cell2 rect = new Cell2(doc);
		doc.elements.add(rect);
		Cell2 box = new Cell2(doc), copy = new Cell2(doc, rect.getAttributes());
		box.children.add(copy);
		String boxName = box.name;
		DocumentEditor.renameTaken(box, doc);
		assertEquals(boxName, box.name);
		assertFalse(copy.name.equals(rect.name));
		assertTrue(copy.name.startsWith("x"));
	}

	/** a copied floating rect pastes as a second float, offset from the original by the caret point */
	@Test
	public void copiedFloatPastesBesideIt() {
		PageEditor page = pageWithSelectedRect();
		page.copyAsDocument();
		Point p = page.getCaretPoint();
		page.pasteAtCaret();
		assertEquals(0, page.embedded.size());
		assertEquals(new Point(142 + p.x, 132 + p.y), ((ComponentBase) page.floats.get(1)).getLocation());
	}

	/** the toolbar's Copy then Paste on a clicked (active, selected) rect gives a second float on the page */
	@Test
	public void toolbarPasteOnSelectedRectGoesBesideIt() {
		PageEditor page = pageWithSelectedRect();
		ComponentBase rect = (ComponentBase) page.floats.get(0);
		DocBuilder app = page.app;
		app.setActiveComponent(rect);
		((ActionBase) app.editActions.actions().get("copy")).actionPerformed(null);
		((ActionBase) app.editActions.actions().get("paste")).actionPerformed(null);
		assertEquals(0, rect.floats.size());
		assertEquals(2, page.floats.size());
	}

	/** a rect copied as JSON text (CopyAs > JSON) pastes back as a rect */
	@Test
	public void jsonCopyPastesBack() {
		PageEditor page = pageWithSelectedRect();
		page.copySelection("json");
		page.pasteAtCaret();
		assertEquals(2, page.floats.size());
	}

	static PageEditor pageWithSelectedRect() {
		DocBuilder app = new DocBuilder();
		PageEditor page = app.getCurrentPage();
		page.setBounds(0, 0, 900, 1200);
		ComponentBase rect = ComponentBase.forElement(app, new Cell2(app.getActiveDoc()));
		rect.setBounds(142, 132, 146, 91);
		page.addFloating(rect);
		rect.selected = true;
		return page;
	}

	/** an if drawn from the palette saves under its own tag and reopens as an if */
	@Test
	public void ifElementKeepsItsKind() throws Exception {
		Document2 doc = new Document2();
		doc.elements.add(new TarShapeSettings(doc));
		String xml = AttributeUtil.toXml(doc);
		assertTrue(xml.contains("<if "));
		assertTrue(AttributeUtil.parseDocument(xml).elements.get(0) instanceof TarShapeSettings);
	}
}
