/*
 * Exports small documents to PDF with DocWriter and checks the output: a field-only document with
 * printBack off must still yield a PDF, and a signature rect placed after a page break must be
 * recorded as being on page 2.
 */
package com.hg.doc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;

import com.hg.util.StringUtil;
import com.lowagie.text.pdf.PdfReader;

public class DocWriterTest {

	@Test(timeout = 20000)
	public void withoutBackOnlyTheFieldsArePrinted() throws Exception {
		Document2 doc = new Document2();
		doc.properties.put("printBack", "false");
		InputElement field = new InputElement(doc);
		field.name = "f";
		field.tarType = "input";
		field.value = "x";
		field.setBounds(10, 10, 100, 24);
		doc.elements.add(field);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DocWriter.exportDocument(doc, out, new HashMap());
		// ISO-8859-1 maps each byte to one char, so the raw header bytes can be compared with
		// "%PDF".
		assertTrue(new String(out.toByteArray(), "ISO-8859-1").startsWith("%PDF"));
	}

	/** a signature field on the second page is recorded with page 2 in the Sign entry */
	@Test(timeout = 20000)
	public void signatureKeepsItsPage() throws Exception {
		// breakPage on the first paragraph pushes the next paragraph, holding the signature rect,
		// onto page 2.
		Document2 doc = BuildInfo.parseXdoc("<xdoc><body><para breakPage='true'><text>one</text></para>"
				+ "<para><rect name='s' width='100' height='40' href='$SIGN$'/></para></body></xdoc>");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DocWriter.exportDocument(doc, out, new HashMap());
		String sign = (String) new PdfReader(out.toByteArray()).getInfo().get("Sign");
		// The Sign entry is read as CSV; the second field of its second row is expected to hold
		// the page.
		assertEquals("2", ((List) StringUtil.parseCsv(sign).get(1)).get(1));
	}
}
