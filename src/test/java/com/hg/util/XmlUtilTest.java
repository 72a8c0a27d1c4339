/*
 * JUnit test that XmlUtil.parseText fetches neither the DTD nor an external entity. The DTD path
 * names no real file, and the entity points at a temporary file, so the text stays [] only if both
 * are skipped.
 */
package com.hg.util;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;

public class XmlUtilTest {

	@Test
	public void readerFetchesNoExternalEntityOrDtd() throws Exception {
		File secret = File.createTempFile("secret", ".txt");
		secret.deleteOnExit();
		FileWriter w = new FileWriter(secret);
		w.write("SECRET");
		w.close();
		String xml = "<!DOCTYPE a SYSTEM \"file:///no/such/dir/a.dtd\" [<!ENTITY e SYSTEM \""
				+ secret.toURI() + "\">]><a>[&e;]</a>";
		assertEquals("[]", XmlUtil.parseText(xml).getRootElement().getText());
	}
}
