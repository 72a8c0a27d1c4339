package com.hg.doc;

import java.awt.image.BufferedImage;

/**
 * Draws the image shown for a list value (thumbnail lists and their caches).
 */
public interface ImageRenderer {

	/**
	 * @param source the value to draw
	 * @return the image, or null when there is none
	 */
	public BufferedImage render(Object source);
}
