/*
 * Writes a two-page sample with JpdGraphics into memory and reads it back with Jpd.read. It checks
 * the title, viewer type, source, drawn pixels, links, anchors, widgets, items, the heading, and
 * the zip entry that holds the source. writeSample is also used by the viewer tests, and render
 * replays one page onto a white 200 by 100 image. The second test writes once with embedFont and
 * once without, and expects TEXT ops only when embedFont is off, with dark text pixels both times.
 */
package com.hg.jpd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.zip.ZipInputStream;

import org.junit.Test;

public class JpdTest {

	static byte[] writeSample(boolean embedFont) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		JpdGraphics g = new JpdGraphics(out);
		Jpd jpd = g.addJpd(200, 100);
		g.setViewerType(1);
		jpd.setTitle("Sample");
		jpd.setEmbedFont(embedFont);
		// These bytes are read back both from jpd.source and from the zip entry com/hg/jpd/0/src.
		jpd.addSource().write("<xdoc/>".getBytes("UTF-8"));
		JpdPageGraphics page = (JpdPageGraphics) jpd.addPage();
		page.setColor(Color.red);
		// The rectangle covers x 10 to 59 and y 10 to 39, which holds the point (30, 20) checked
		// later.
		page.fillRect(10, 10, 50, 30);
		BufferedImage img = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
		img.setRGB(0, 0, Color.green.getRGB());
		// The 4 by 4 image is drawn 40 by 40 at (100, 0), so its green corner pixel covers (105,
		// 5).
		page.drawImage(img, 100, 0, 40, 40, null);
		page.setColor(Color.black);
		page.setFont(new Font("Dialog", Font.BOLD, 40));
		// With a baseline at y 90, the bold 40 point glyphs fall inside x 100 to 199 and y 50 to
		// 99, the area the dark pixel count scans.
		page.drawString("WW", 100, 90);
		page.addLink("http://example.invalid/", new Rectangle(10, 10, 50, 30));
		HashMap attrs = new HashMap();
		attrs.put("value", "v1");
		page.addWidget("text", new Rectangle(60, 60, 40, 20), "name1", attrs);
		page.addItem("a", "b");
		page.dispose();
		Graphics2D page2 = jpd.addPage();
		// After the translate, the clip covers page x 20 to 29, so only that strip turns blue:
		// (25, 50) is blue and (35, 50) stays white.
		page2.translate(20, 0);
		page2.clipRect(0, 0, 10, 100);
		page2.setColor(Color.blue);
		page2.fillRect(0, 0, 100, 100);
		((JpdPageGraphics) page2).addAnchor("part2", new Rectangle(0, 50, 10, 10));
		page2.dispose();
		// This is read back as a Heading with the text "Part 2" on page 1.
		jpd.addHeading("h1", "Part 2", 1, 20, 1);
		g.close();
		// The bytes are taken only after g.close().
		return out.toByteArray();
	}

	static BufferedImage render(Jpd jpd, int page) {
		BufferedImage img = new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.white);
		g.fillRect(0, 0, 200, 100);
		jpd.getPage(page).replay(g);
		g.dispose();
		return img;
	}

	@Test
	public void pagesWrittenAndReadBackKeepDrawingLinksItemsAndSource() throws Exception {
		byte[] data = writeSample(true);
		Jpd jpd = Jpd.read(new ByteArrayInputStream(data));
		assertEquals("Sample", jpd.title);
		assertEquals(1, jpd.viewerType);
		assertEquals("<xdoc/>", new String(jpd.source.toByteArray(), "UTF-8"));
		assertEquals(2, jpd.getPageCount());

		BufferedImage p0 = render(jpd, 0);
		assertEquals(Color.red.getRGB(), p0.getRGB(30, 20));
		assertEquals(Color.green.getRGB(), p0.getRGB(105, 5));
		assertEquals(Color.white.getRGB(), p0.getRGB(5, 5));
		BufferedImage p1 = render(jpd, 1);
		assertEquals(Color.blue.getRGB(), p1.getRGB(25, 50));
		assertEquals(Color.white.getRGB(), p1.getRGB(35, 50));

		JpdPageGraphics page = jpd.getPage(0);
		Object[] link = (Object[]) page.links.get(0);
		assertEquals("http://example.invalid/", link[0]);
		// A link is stored as an Object array holding the target and then its Shape.
		assertTrue(((Shape) link[1]).contains(30, 20));
		assertEquals("part2", ((Object[]) jpd.getPage(1).anchors.get(0))[0]);
		Item item = (Item) page.widgets.get(0);
		assertEquals("name1", item.name);
		assertEquals("text", item.type);
		assertEquals(new Rectangle(60, 60, 40, 20), item.bounds);
		assertEquals("v1", item.getValue());
		// Each item is a String array of key and value, so index 1 holds "b".
		assertEquals("b", ((String[]) page.items.get(0))[1]);
		Jpd.Heading h = (Jpd.Heading) jpd.headings.get(0);
		assertEquals("Part 2", h.text);
		assertEquals(1, h.page);

		// the source sits where doc/ZipDocumentReader looks for it
		ZipInputStream zin = new ZipInputStream(new ByteArrayInputStream(data));
		boolean found = false;
		// Walks every entry, because the source must be found by its path, not by its position.
		for (java.util.zip.ZipEntry en; (en = zin.getNextEntry()) != null;) {
			found |= en.getName().equals("com/hg/jpd/0/src");
		}
		assertTrue(found);
	}

	@Test
	public void textIsKeptAsOutlinesOrAsTextDependingOnEmbedFont() throws Exception {
		for (int k = 0; k < 2; k++) {
			Jpd jpd = Jpd.read(new ByteArrayInputStream(writeSample(k == 0)));
			boolean hasText = false;
			// A page with fonts embedded holds no TEXT op, which is why hasText must equal k == 1.
			for (int i = 0; i < jpd.getPage(0).ops.size(); i++) {
				hasText |= ((JpdPageGraphics.Op) jpd.getPage(0).ops.get(i)).kind == JpdPageGraphics.TEXT;
			}
			assertEquals(k == 1, hasText);
			BufferedImage p0 = render(jpd, 0);
			int dark = 0;
			for (int x = 100; x < 200; x++) {
				for (int y = 50; y < 100; y++) {
					dark += p0.getRGB(x, y) == Color.black.getRGB() ? 1 : 0;
				}
			}
			// The text is drawn either way, as outlines or as text, so both runs must leave dark
			// pixels.
			assertTrue(dark > 50);
		}
	}
}
