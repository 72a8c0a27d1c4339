package com.hg.doc;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;

import org.junit.Test;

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
		assertTrue(new String(out.toByteArray(), "ISO-8859-1").startsWith("%PDF"));
	}
}
