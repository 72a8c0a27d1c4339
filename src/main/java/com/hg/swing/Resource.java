package com.hg.swing;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.HashMap;

import javax.swing.ImageIcon;

/**
 * The program's icons, read once from icons/&lt;name&gt;.png beside this class and cached.
 */
public class Resource {

	private static HashMap icons = new HashMap();

	/**
	 * Returns the icon of the name. "a&b" is icon a with icon b drawn over its lower right corner as a
	 * badge. A name without an image gives a blank 16x16 icon, a null name null.
	 */
	public static synchronized ImageIcon getIcon(String name) {
		if (name == null)
			return null;
		ImageIcon icon = (ImageIcon) icons.get(name);
		if (icon == null) {
			int pos = name.lastIndexOf('&');
			if (pos >= 0) {
				ImageIcon base = getIcon(name.substring(0, pos));
				ImageIcon badge = getIcon(name.substring(pos + 1));
				int w = base.getIconWidth();
				int h = base.getIconHeight();
				BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
				Graphics2D g = img.createGraphics();
				g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
				g.drawImage(base.getImage(), 0, 0, null);
				g.drawImage(badge.getImage(), w - w * 5 / 8, h - h * 5 / 8, w * 5 / 8, h * 5 / 8, null);
				g.dispose();
				icon = new ImageIcon(img);
			} else {
				URL url = Resource.class.getResource("icons/" + name + ".png");
				icon = url != null ? new ImageIcon(url) : new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));
			}
			icons.put(name, icon);
		}
		return icon;
	}
}
