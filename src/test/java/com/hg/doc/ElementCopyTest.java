/*
 * Checks that clone() on a TableElement returns the same subclass with equal attributes and
 * fields, and that createCopy builds the same subclass bound to another document's context.
 */
package com.hg.doc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import java.awt.Color;

import org.junit.Test;

public class ElementCopyTest {

	@Test
	public void copyKeepsSubclassAndAttributes() {
		Document2 doc = new Document2();
		TableElement table = new TableElement(doc);
		table.rowHeights = "24,144";
		table.headerRows = 1;
		table.x = 30;
		table.fillColor = Color.red;
		// The "sizeType" attribute sets the sizeMode field, asserted as "autosize" on the copy
		// below.
		table.setAttribute("sizeType", "autosize");

		Element3 copy = (Element3) table.clone();
		assertSame(TableElement.class, copy.getClass());
		assertNotSame(table, copy);
		assertEquals(table.getAttributes(), copy.getAttributes());
		TableElement t = (TableElement) copy;
		// kind is not set here, so "table" comes from TableElement itself and must survive the
		// clone.
		assertEquals("table", t.kind);
		assertEquals("24,144", t.rowHeights);
		assertEquals(30, t.x);
		assertEquals(Color.red, t.fillColor);
		assertEquals("autosize", t.sizeMode);

		// a copy into another document through createCopy keeps the class too
		Document2 other = new Document2();
		Element3 moved = table.createCopy(other);
		assertSame(TableElement.class, moved.getClass());
		assertSame(other, moved.context);
	}
}
