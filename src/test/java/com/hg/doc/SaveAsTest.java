package com.hg.doc;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.hg.util.StringUtil;
import com.hg.util.XmlUtil;

public class SaveAsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static final String[] PARAS = {"Alpha one", "Beta two", "Gamma three"};

	private static Document2 sample() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", png);
		StringBuffer xml = new StringBuffer("<xdoc><body>");
		for (int i = 0; i < PARAS.length; i++)
			xml.append("<para><text>").append(PARAS[i]).append("</text></para>");
		xml.append("<table left='0' top='80' width='96' height='24' rows='24' cols='96'><cell row='0' col='0'>"
				+ "<para><text>cell</text></para></cell></table><img left='0' top='120' width='4' height='3' src='BASE64:")
				.append(StringUtil.encodeBase64(png.toByteArray())).append("'/></body></xdoc>");
		return DocumentIO.loadDocument(new ByteArrayInputStream(xml.toString().getBytes("UTF-8")), "xdoc");
	}

	private static void assertHasParas(String format, String text) {
		for (int i = 0; i < PARAS.length; i++)
			assertTrue(format + ": " + PARAS[i], text.indexOf(PARAS[i]) >= 0);
	}

	/** save-as job: svg, rtf, txt and png.zip are each written by their own writer and read back */
	@Test
	public void eachFormatIsWrittenByItsWriter() throws Exception {
		String[] exts = {"svg", "rtf", "txt", "png.zip"};
		File[] files = new File[exts.length];
		for (int i = 0; i < exts.length; i++) {
			files[i] = new File(tmp.getRoot(), "out." + exts[i]);
			DocumentIO.saveDocument(sample(), files[i].getPath());
		}
		assertHasParas("svg", XmlUtil.createSAXReader().read(files[0]).getRootElement().getStringValue());
		assertHasParas("rtf", AttributeUtil.toXml(DocumentIO.loadDocument(files[1].getPath(), "")));
		assertHasParas("txt", BuildInfo.readPath(files[2].getPath()));
		ZipFile zip = new ZipFile(files[3]);
		assertNotNull(ImageIO.read(zip.getInputStream(zip.getEntry("1.png"))));
		zip.close();
	}

	/** save-as job: an .epub holds the pages as XHTML for a reader and opens back with its text and elements */
	@Test
	public void epubOpensBack() throws Exception {
		File file = new File(tmp.getRoot(), "out.epub");
		DocumentIO.saveDocument(sample(), file.getPath());
		ZipFile zip = new ZipFile(file);
		assertTrue(XmlUtil.createSAXReader().read(zip.getInputStream(zip.getEntry("OPS/pages.xhtml"))).getRootElement().element("body").element("svg") != null);
		zip.close();
		String xml = AttributeUtil.toXml(DocumentIO.loadDocument(file.getPath(), ""));
		assertHasParas("epub", xml);
		assertTrue(xml, xml.indexOf("<table") >= 0 && xml.indexOf("<img") >= 0 && xml.indexOf(">cell</text>") >= 0);
	}
}
