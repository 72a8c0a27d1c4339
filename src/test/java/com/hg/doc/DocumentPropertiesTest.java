/*
 * Checks Document2's accessors over its properties map, page setup and XML data. Values put into
 * properties come back through getAttribute, getInfo and isPrintBack, and unset keys fall back to
 * defaults. XPath lookups over xdata return the matched text, or the given default, or null.
 */
package com.hg.doc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.hg.util.XmlUtil;

public class DocumentPropertiesTest {

	@Test
	public void keepsPageSetupAndPropertiesForExport() {
		Document2 doc = new Document2();
		// as PageSetupDialog.readPageSetup fills it
		PageSetup dialog = new PageSetup(null);
		dialog.width = 1122;
		dialog.height = 793;
		dialog.setAllMargins(96);
		dialog.setLeftMargin(48);
		doc.setPageSetup(dialog);
		// Changing the dialog after setPageSetup must not reach the document: the asserts still
		// expect 1122, so the document keeps its own copy of the values.
		dialog.width = 10;
		doc.properties.put("view", "slide");
		doc.properties.put("title", "Report");
		doc.properties.put("author", "Li");
		doc.properties.put("org", "HG");
		doc.properties.put("desc", "Q3");
		doc.properties.put("printBack", "false");

		// read as DocumentWriter and DocWriter read them
		PageSetup setup = doc.getPageSetup();
		assertEquals(1122, setup.width);
		assertEquals(793, setup.height);
		// Printable width is width minus left and right margins: 1122 - 48 - 96 = 978.
		assertEquals(1122 - 48 - 96, setup.getPrintableWidth());
		assertEquals(48, setup.getPrintableBounds().x);
		doc.scale = 0.75d;
		// getPixelWidth applies doc.scale: 1122 * 0.75 = 841.5, expected as 842.
		assertEquals(842, setup.getPixelWidth());
		assertEquals("slide", doc.getAttribute("view"));
		assertEquals("Report", doc.getInfo().getTitle());
		assertEquals("Li", doc.getInfo().getAuthor());
		assertEquals("HG", doc.getInfo().getOrganization());
		assertEquals("Q3", doc.getInfo().getDescription());
		assertFalse(doc.isPrintBack());
		// The two-argument form returns the default when the key is absent.
		assertEquals("new-id", doc.getAttribute("id", "new-id"));
	}

	@Test
	public void unsetPropertiesFallBack() {
		Document2 doc = new Document2();
		assertEquals("text", doc.getViewType());
		// Unset keys give an empty string rather than null; the view type defaults to "text" and
		// print-back to true.
		assertEquals("", doc.getAttribute("title"));
		assertEquals("", doc.getInfo().getAction());
		assertTrue(doc.isPrintBack());
	}

	@Test
	public void looksUpTheXmlData() throws Exception {
		Document2 doc = new Document2();
		assertEquals("none", doc.lookup("/xdata/a", "none"));
		doc.xdata = XmlUtil.parseText("<xdata><row><a>1</a></row><row><a>2</a></row></xdata>");
		assertEquals("1", doc.lookup("/xdata/row/a/text()", null));
		assertNull(doc.lookup("/xdata/b", null));
		// evaluateXPath selects a node, then reads the named child's text: the second row's "a" is
		// "2", and the absent child "i" gives null.
		assertEquals("2", doc.evaluateXPath("/xdata/row[2]", "a"));
		assertNull(doc.evaluateXPath("/xdata/row[2]", "i"));
	}
}
