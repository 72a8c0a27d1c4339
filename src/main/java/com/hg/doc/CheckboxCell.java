package com.hg.doc;

import java.awt.Font;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.HashMap;

import com.hg.util.MapUtil;

/**
 * Shape text ("stext"): a line of text drawn to fill the box. With signName set the text is drawn
 * as a signature.
 */
public class CheckboxCell extends Cell2 {
	public String text;
	public String fontName;
	public String signName;
	public boolean textMode;

	public CheckboxCell(Document2 document) {
		super(document);
	}

	public CheckboxCell(Document2 document, HashMap map) {
		super(document, map);
	}

	protected void initDefaults() {
		super.initDefaults();
		kind = "stext";
		text = "";
		fontName = XFont.defaultFontName;
		signName = "";
	}

	public void setAttributes(HashMap map) {
		super.setAttributes(map);
		text = MapUtil.getString(map, "text", text);
		fontName = MapUtil.getString(map, "fontName", fontName);
		signName = MapUtil.getString(map, "signName", signName);
		textMode = MapUtil.getBoolean(map, "textMode", textMode);
	}

	public HashMap getAttributes() {
		HashMap map = super.getAttributes();
		map.put("text", text);
		map.put("fontName", fontName);
		map.put("signName", signName);
		map.put("textMode", String.valueOf(textMode));
		return map;
	}

	/** The text as a run in the box's font. */
	public TextRun2 toTextRun() {
		TextRun2 run = new TextRun2(context);
		run.text = text;
		run.fontName = fontName;
		return run;
	}

	/** The text is the shape: filled with fillColor and outlined with the line color. */
	protected Shape getOutlineShape() {
		return renderImage();
	}

	/**
	 * The outline of the text in its "format" stretched to fill the box, in the font signName when
	 * it is set, "bold" and "italic" as the nav bar sets them.
	 */
	public Shape renderImage() {
		int style = (MapUtil.getBoolean(attributes, "bold", false) ? Font.BOLD : 0) | (MapUtil.getBoolean(attributes, "italic", false) ? Font.ITALIC : 0);
		Font font = new Font(signName.length() > 0 ? signName : fontName, style, 100);
		String t = TextRun2.applyFormat(text, MapUtil.getString(attributes, "format", ""));
		Shape outline = font.createGlyphVector(new FontRenderContext(null, true, true), t).getOutline();
		Rectangle2D b = outline.getBounds2D();
		if (b.getWidth() <= 0 || b.getHeight() <= 0)
			return outline;
		AffineTransform at = AffineTransform.getScaleInstance(width / b.getWidth(), height / b.getHeight());
		at.translate(-b.getX(), -b.getY());
		return at.createTransformedShape(outline);
	}
}
