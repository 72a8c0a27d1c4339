package com.hg.doc;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import com.hg.jpd.DocRenderer;

/**
 * Draws the first page of an XDoc text for the viewer's items, scaled to the item's size.
 */
public class XDocRenderer implements DocRenderer {

	public BufferedImage render(String xdoc, int width, int height) throws Exception {
		BufferedImage page = AttributeUtil.parseDocument(xdoc).toImage(true);
		BufferedImage img = new BufferedImage(Math.max(1, width), Math.max(1, height), BufferedImage.TYPE_INT_ARGB);
		if (page != null) {
			Graphics2D g = img.createGraphics();
			try {
				ImageUtil.applyRenderingHints(g);
				g.drawImage(page, 0, 0, img.getWidth(), img.getHeight(), null);
			} finally {
				g.dispose();
			}
		}
		return img;
	}
}
