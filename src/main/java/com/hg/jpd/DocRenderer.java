package com.hg.jpd;

import java.awt.image.BufferedImage;

/**
 * Draws XDoc content for the viewer's items (Item.xdocRender); doc's XDocRenderer implements it.
 */
public interface DocRenderer {

	/**
	 * The XDoc text drawn into an image of the given size.
	 */
	BufferedImage render(String xdoc, int width, int height) throws Exception;
}
