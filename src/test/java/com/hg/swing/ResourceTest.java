/*
 * Checks Resource.getIcon: a name joining two icons with & draws the second over the first, an
 * unknown name gives a blank 16-pixel icon, and a null name gives null.
 */
package com.hg.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

import org.junit.Test;

public class ResourceTest {

	/**
	 * Paints the icon into an ARGB image to read one pixel as an int; a transparent pixel reads as
	 * 0.
	 */
	private static int rgb(ImageIcon icon, int x, int y) {
		BufferedImage img = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
		img.getGraphics().drawImage(icon.getImage(), 0, 0, null);
		return img.getRGB(x, y);
	}

	@Test
	public void compositeDrawsSecondIconOverFirst() {
		ImageIcon icon = Resource.getIcon("testred&testblue");
		assertEquals(16, icon.getIconWidth());
		// The top-left pixel still shows the first icon and the bottom-right shows the second.
		assertEquals(0xffff0000, rgb(icon, 0, 0));
		assertEquals(0xff0000ff, rgb(icon, 15, 15));
	}

	@Test
	public void unknownNameGivesBlankIconAndNullNameNull() {
		ImageIcon icon = Resource.getIcon("no-such-icon");
		assertEquals(16, icon.getIconHeight());
		assertEquals(0, rgb(icon, 8, 8));
		assertNull(Resource.getIcon(null));
	}
}
