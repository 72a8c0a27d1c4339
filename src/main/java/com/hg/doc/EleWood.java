/*
 * Paints a wood-grain fill clipped to the element's shape. A WoodPattern seeded with the MD5 hex
 * of the key attribute renders the image, and it is redrawn only when a style string built from
 * every input changes. The image and, in vector mode, a traced outline are kept between paints.
 * Vector mode renders a black-and-white pattern and fills its outline over a solid background.
 */
package com.hg.doc;

import com.hg.util.ColorUtil;
import com.hg.util.NumberUtil;
import com.hg.util.StringUtil;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.image.BufferedImage;
import java.security.MessageDigest;

/**
 * Element: A coloured wood plane
 */
public class EleWood extends ShapeElement2 {
	private BufferedImage cachedImage = null;
	private Shape cachedShape = null;
	/**
	 * Holds the style string that the cached image was rendered for.
	 */
	private String cacheKey = "";

	
	/**
	 * Paint the thing
	 */
	public void paint(Graphics2D g) {
		try {
			String key = getAttribute("key");
			try {
				// If the digest fails, the raw key stays as the seed.
				key = StringUtil.toHex(MessageDigest.getInstance("MD5").digest(key.getBytes()));
			}
			catch (Exception e) { }
			// Low attribute values are clamped: stretch to at least 0.1 and woodScale to at least
			// 1.
			double dy = Math.max(NumberUtil.parseDouble(getAttribute("stretch", "1")), 0.1);
			int scale = Math.max(NumberUtil.toInt(getAttribute("woodScale", "50")), 1);
			int a = NumberUtil.toInt(getAttribute("angle", "0"));
			String drawType = getAttribute("drawType", "");
			// drawType is part of the key, so a switch to vector mode always re-renders and sets
			// cachedShape before it is filled.
			String style = key + "@@" + dy + "@@" + scale + "@@" + a + "@@" + getWidth() + "@@" + getHeight() 
				+ "@@" + ColorUtil.toHexString(getFillColor())
				+ "@@" + ColorUtil.toHexString(getFillColor2()) + "@@" + drawType;
	
			if (cachedImage == null || !style.equals(cacheKey)) {
				cacheKey = style;
				WoodPattern p = new WoodPattern(key);
				
				if (drawType.equals("vector")) {
					p.setSecondColor(Color.black);
					p.setFirstColor(Color.white);
				}
				else {
					if (getFillColor() != null)
						p.setFirstColor(getFillColor());
					
					if (getFillColor2() != null)
						p.setSecondColor(getFillColor2());
				}
				
				p.setAngle((float) (a/180.0*Math.PI));
				p.setScale(scale);
				p.setStretch((float) dy);
				cachedImage = p.render(getWidth(), getHeight());
	
				if (drawType.equals("vector")) 
					cachedShape = ImageUtil.traceOutline(cachedImage, 128);
			}

			// Drawing goes into a child context limited to the element bounds and its extended
			// shape. It is disposed afterwards so the clip does not carry over to g.
			Graphics2D g2 = (Graphics2D) g.create(0, 0, getWidth(), getHeight());
			g2.clip(getExtShape());
			
			if (drawType.equals("vector")) {
				if (getFillColor() != null)
					g2.setColor(getFillColor());
				else 
					g2.setColor(new Color(0xFF987B51));
				
				g2.fillRect(0, 0, getWidth(), getHeight());
				
				if (getFillColor2() != null)
					g2.setColor(getFillColor2());
				else 
					g2.setColor(new Color(0xFFE5C494));
				
				g2.fill(cachedShape);
			}
			else
				g2.drawImage(cachedImage, 0, 0, getWidth(), getHeight(), null);
			
			g2.dispose();
		}
		catch (Throwable e) {
			// Any failure, errors included, is drawn as an error in place of the wood.
			DocGraphics.drawError(g, e);
		}
	}
	
	
}
