/*
 * Checks ImageUtil's image sources and conversions. A PNG data URI from encode loads back through
 * ImageElement with alpha kept, and every library name prefixed with "@" loads. The legacy
 * "BASE64:" and tiled "$" pattern sources also load, while missing or empty sources give null. A
 * dark shape traces to path data with its bounds and colour.
 */
package com.hg.doc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.Test;

import com.hg.util.StringUtil;

public class ImageUtilTest {

	@Test
	public void imageEncodedIntoAnElementLoadsBack() {
		BufferedImage img = new BufferedImage(4, 3, BufferedImage.TYPE_INT_ARGB);
		// Half-transparent red; ARGB keeps the alpha so the reload can compare exactly, and
		// untouched pixels read back as 0.
		img.setRGB(1, 2, 0x80FF0000);
		ImageElement ie = new ImageElement(new Document2());
		ie.imageData = ImageUtil.encode(img);
		assertTrue(ie.imageData.startsWith("data:image/png;base64,"));
		BufferedImage back = ie.getImage();
		assertEquals(4, back.getWidth());
		assertEquals(0x80FF0000, back.getRGB(1, 2));
		assertEquals(0, back.getRGB(0, 0));
	}

	@Test
	public void libraryTabImagesLoadByTheirName() {
		// the image chooser's Texture, Pattern, Border and Icon tabs list names by prefix; "@" + name is the source
		String prefixes = "";
		ImageElement ie = new ImageElement(new Document2());
		// Each library name must load through the "@" source; the first letters are collected to
		// check that each prefix t, p, f and b occurs.
		for (String name : ImageUtil.getImageNames()) {
			ie.imageData = "@" + name;
			assertNotNull(name, ie.getImage());
			prefixes += name.charAt(0);
		}
		for (char p : "tpfb".toCharArray())
			assertTrue(prefixes.indexOf(p) >= 0);
	}

	@Test
	public void legacyBase64AndPatternSources() throws Exception {
		// A new RGB image is all black, a dark pixel at every point until one is set white below.
		BufferedImage img = new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(img, "png", png);
		assertEquals(2, ImageUtil.loadImage(null, "BASE64:" + StringUtil.encodeBase64(png.toByteArray()),
				null, null, false).getWidth());

		// a "$" pattern is tiled and drawn in the two colours given: dark pixels fore, light back
		img.setRGB(0, 0, Color.WHITE.getRGB());
		String source = "$" + ImageUtil.encode(img);
		assertTrue(ImageUtil.isTiledImage(source));
		BufferedImage p = ImageUtil.loadImage(null, source, Color.RED, Color.BLUE, false);
		assertEquals(Color.BLUE.getRGB(), p.getRGB(0, 0));
		assertEquals(Color.RED.getRGB(), p.getRGB(1, 1));

		// A missing file and an empty source both give null rather than an exception.
		assertNull(ImageUtil.loadImage(null, "no/such/file.png", Color.RED, Color.BLUE, false));
		assertNull(ImageUtil.loadImage(null, "", null, null, false));
	}

	@Test
	public void darkPixelsTraceToPathData() {
		// as a signature image becomes the path of a shape (InputElement)
		BufferedImage img = new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 20, 10);
		g.setColor(new Color(0, 0, 80));
		g.fillRect(3, 4, 10, 5);
		g.dispose();
		// With threshold 128 the dark (0,0,80) block is outline; its traced path bounds equal the
		// filled rectangle (3,4,10,5) exactly, and toPaint gives that dark colour.
		String path = PathDataEncoder.encode(ImageUtil.traceOutline(img, 128));
		assertEquals(new java.awt.Rectangle(3, 4, 10, 5), PathDataEncoder.parsePath(path).getBounds());
		assertEquals(new Color(0, 0, 80), ImageUtil.toPaint(img));
	}
}
