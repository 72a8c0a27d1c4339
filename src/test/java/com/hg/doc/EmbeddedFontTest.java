/*
 * Saves an xdoc with an embedded TrueType font through ZipPageWriter and reopens it. It checks the
 * font resource is still there, then exports the reopened document to PDF and expects its text
 * line to be drawn. The test is skipped where the system font file is absent.
 */
package com.hg.doc;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EmbeddedFontTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** embedded fonts: the font stays with the saved xdoc and its text is drawn in the PDF */
	@Test(timeout = 30000)
	public void fontSurvivesSaveAndOpenAndIsDrawnInThePdf() throws Exception {
		File ttf = new File("/usr/share/fonts/truetype/dejavu/DejaVuSansMono-Oblique.ttf");
		// Assume makes JUnit skip the test rather than fail it when the font file is missing.
		Assume.assumeTrue(ttf.exists());
		FontResource font = new FontResource(Files.readAllBytes(ttf.toPath()));
		// The run names the font by the name the resource reports, which ties the text to the
		// embedded font.
		Document2 doc = BuildInfo.parseXdoc("<xdoc><body><para><text fontName=\"" + font.getName()
				+ "\">Hello</text></para></body></xdoc>");
		doc.fontResources.add(font);
		String path = new File(tmp.getRoot(), "f.xdoc").getPath();
		ZipPageWriter.saveDocument(doc, path);
		Document2 back = ZipPageWriter.loadDocument(path, "");
		assertEquals(font.getName(), ((FontResource) back.fontResources.get(0)).getName());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Iterators.run with empty parameters evaluates the reopened document before export; the
		// PDF must show exactly one inked line as counted by SaveAsTest.inkedLines.
		DocWriter.exportDocument(Iterators.run(null, back, new HashMap()), out, new HashMap());
		assertEquals(1, SaveAsTest.inkedLines(out.toByteArray()));
	}
}
