/*
 * Paints its fixed text through DocGraphics.drawMessage when painted as an ExtEle.
 */
package com.hg.doc;

import com.hg.xdoc.ExtEle;

import java.awt.Graphics2D;

/**
	Draws a text.
*/
public class TextElement2 extends ExtEle {
	
	private String text;
	
	public TextElement2(String text) {
		this.text = text;
	}
	
	public void paint(Graphics2D g) {
		DocGraphics.drawMessage(g, text);
	}
	
}
