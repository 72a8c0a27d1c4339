package com.hg.doc;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.LineMetrics;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import com.hg.sql.DbConnection;
import com.hg.util.DateUtil;
import com.hg.util.HgException;
import com.hg.util.MapUtil;
import com.hg.util.StringUtil;
import com.ibm.icu.text.RuleBasedNumberFormat;
import com.ibm.icu.text.Transliterator;
import com.ibm.icu.util.ULocale;

/**
 * A run of text with one font and color. The text is saved under the key "TEXT".
 */
public class TextRun2 extends Element3 {
	public String text;
	public String fontName;
	public int fontSize;
	public boolean bold;
	public boolean italic;
	public int underline;
	public boolean strike;
	public boolean shadow;
	public boolean outline;
	public boolean stress;
	public Color color;
	public Color background;
	// background image ("backImg"), drawn behind the run with the back colour
	public String backImage;
	public boolean useBackground;
	public Color underlineColor;
	public Color outlineColor;
	public String verticalAlign;
	public int charSpacing;
	public String link;
	public String tooltip;
	public String fieldName;
	public String fileData;
	public String format;
	// 0: plain text laid out across; 1: drawn down a vertical line by paint
	public int mode;
	// "around": the run is placed like a cell anchored "around", below the line's top gap
	public String wrapMode;
	// the size the run is drawn at while its box shrinks its text to fit ("autofont"); 0: fontSize
	public int fitSize;

	public TextRun2(Document2 document) {
		super(document);
	}

	public TextRun2(Document2 document, HashMap map) {
		super(document, map);
	}

	/**
	 * A run with the attributes of run and the given text.
	 */
	public TextRun2(TextRun2 run, String text) {
		this(run.context, run.getAttributes());
		this.text = text;
		this.fitSize = run.fitSize;
	}

	protected void initDefaults() {
		super.initDefaults();
		kind = "text";
		text = "";
		fontName = XFont.defaultFontName;
		fontSize = XFont.defaultFontSize;
		color = Color.black;
		verticalAlign = "";
		link = "";
		tooltip = "";
		fieldName = "";
		fileData = "";
		format = "";
		wrapMode = "";
		backImage = "";
	}

	public void setAttributes(HashMap map) {
		super.setAttributes(map);
		text = MapUtil.getString(map, TYPE_TEXT, text);
		fontName = MapUtil.getString(map, "fontName", fontName);
		fontSize = MapUtil.getInt(map, "fontSize", fontSize);
		bold = MapUtil.getBoolean(map, "bold", bold);
		italic = MapUtil.getBoolean(map, "italic", italic);
		underline = MapUtil.getInt(map, "underline", underline);
		strike = MapUtil.getBoolean(map, "strike", strike);
		shadow = MapUtil.getBoolean(map, "shadow", shadow);
		outline = MapUtil.getBoolean(map, "outline", outline);
		stress = MapUtil.getBoolean(map, "stress", stress);
		color = Cell2.colorOf(map, "fontColor", color);
		background = Cell2.colorOf(map, "backColor", background);
		backImage = MapUtil.getString(map, "backImg", backImage);
		underlineColor = Cell2.colorOf(map, "underlineColor", underlineColor);
		outlineColor = Cell2.colorOf(map, "outlineColor", outlineColor);
		verticalAlign = MapUtil.getString(map, "valign", verticalAlign);
		charSpacing = MapUtil.getInt(map, "charSpacing", charSpacing);
		link = MapUtil.getString(map, "href", link);
		tooltip = MapUtil.getString(map, "tooltip", tooltip);
		fieldName = MapUtil.getString(map, "field", fieldName);
		format = MapUtil.getString(map, "format", format);
		mode = MapUtil.getInt(map, "mode", mode);
		wrapMode = MapUtil.getString(map, "wrap", wrapMode);
		if (map.containsKey("fontStyle")) {
			// the property panel's style: "bold", "italic", "bolditalic", "strike", "shadow", ...
			String style = MapUtil.getString(map, "fontStyle", "");
			bold = style.indexOf("bold") >= 0;
			italic = style.indexOf("italic") >= 0;
			strike = style.indexOf("strike") >= 0;
			shadow = style.indexOf("shadow") >= 0;
		}
	}

	public HashMap getAttributes() {
		HashMap map = super.getAttributes();
		map.put(TYPE_TEXT, text);
		map.put("fontName", fontName);
		map.put("fontSize", String.valueOf(fontSize));
		map.put("bold", String.valueOf(bold));
		map.put("italic", String.valueOf(italic));
		map.put("underline", String.valueOf(underline));
		map.put("strike", String.valueOf(strike));
		map.put("shadow", String.valueOf(shadow));
		map.put("outline", String.valueOf(outline));
		map.put("stress", String.valueOf(stress));
		Cell2.putColor(map, "fontColor", color);
		Cell2.putColor(map, "backColor", background);
		map.put("backImg", backImage);
		Cell2.putColor(map, "underlineColor", underlineColor);
		Cell2.putColor(map, "outlineColor", outlineColor);
		map.put("valign", verticalAlign);
		map.put("charSpacing", String.valueOf(charSpacing));
		map.put("href", link);
		map.put("tooltip", tooltip);
		map.put("field", fieldName);
		map.put("format", format);
		map.put("mode", String.valueOf(mode));
		map.put("wrap", wrapMode);
		map.put("fontStyle", (bold ? "bold" : "") + (italic ? "italic" : "") + (strike ? "strike" : "") + (shadow ? "shadow" : ""));
		return map;
	}

	/**
	 * A run with a field gets the field's value as its text.
	 */
	public Element3 render(DbConnection cn) throws HgException {
		TextRun2 copy = (TextRun2) super.render(cn);
		if (copy.fieldName.length() > 0)
			copy.text = ListTextLookup.toText(new FieldValueResolver().resolveField(cn, this, copy.fieldName));
		copy.text = applyFormat(copy.text, format);
		return copy;
	}

	/**
	 * text in a format of the Property tab's Format combo: a number pattern ("n:#,##0.00" or
	 * "#,##0.00"; "n", "c", "p" with an optional "_locale") for a number, a date pattern ("d:..",
	 * "cd", "cld") for a date, "t", "u", "l" (trim, upper, lower case), "dict:1=Yes;0=No" (the
	 * name of the value), the Chinese "cn", "cbn", "rmb" (spelt numbers, financial, yuan) and
	 * "繁", "简", "全", "半" (traditional, simplified, full and half width). A text the format does
	 * not fit stays as it is.
	 */
	public static String applyFormat(String text, String format) {
		try {
			if (format.startsWith("dict:")) {
				String[] items = format.substring(5).split(";");
				for (int i = 0; i < items.length; i++) {
					if (items[i].startsWith(text + "="))
						return items[i].substring(text.length() + 1);
				}
			} else if (format.equals("t") || format.equals("u") || format.equals("l")) {
				return format.equals("t") ? text.trim() : format.equals("u") ? text.toUpperCase() : text.toLowerCase();
			} else if (format.length() == 1 && "繁简全半".indexOf(format) >= 0) {
				String[] ids = {"Hans-Hant", "Hant-Hans", "Halfwidth-Fullwidth", "Fullwidth-Halfwidth"};
				return Transliterator.getInstance(ids["繁简全半".indexOf(format)]).transliterate(text);
			} else if (format.startsWith("d:") || format.equals("cd") || format.equals("cld")) {
				Date none = new Date();
				if (DateUtil.parseDateAuto(text, none) != none)
					return StringUtil.formatDate(text, format.startsWith("d:") ? format.substring(2) : format);
			} else if (format.length() > 0) {
				double value = Double.parseDouble(text.trim());
				String[] kind = format.split("_", 2);
				Locale locale = kind.length > 1 ? Locale.forLanguageTag(kind[1].replace('_', '-')) : Locale.getDefault();
				if (kind[0].equals("n") || kind[0].equals("c") || kind[0].equals("p"))
					return (kind[0].equals("n") ? NumberFormat.getNumberInstance(locale) : kind[0].equals("c")
							? NumberFormat.getCurrencyInstance(locale) : NumberFormat.getPercentInstance(locale)).format(value);
				if (format.equals("cn") || format.equals("cbn") || format.equals("rmb")) {
					RuleBasedNumberFormat spell = new RuleBasedNumberFormat(ULocale.CHINA, RuleBasedNumberFormat.SPELLOUT);
					String financial = "%spellout-cardinal-financial";
					if (!format.equals("rmb"))
						return spell.format(value, format.equals("cn") ? "%spellout-cardinal" : financial);
					// whole yuan, then jiao and fen; 整 when there are none
					long cents = Math.round(Math.abs(value) * 100);
					String yuan = (value < 0 ? "负" : "") + spell.format(cents / 100, financial) + "元";
					if (cents % 100 == 0)
						return yuan + "整";
					return yuan + (cents / 10 % 10 > 0 ? spell.format(cents / 10 % 10, financial) + "角" : "零")
							+ (cents % 10 > 0 ? spell.format(cents % 10, financial) + "分" : "");
				}
				if (format.indexOf('#') >= 0 || format.indexOf('0') >= 0)
					return new DecimalFormat(format.startsWith("n:") ? format.substring(2) : format).format(value);
			}
		} catch (Exception e) {
			// a value that is no number or date, or a pattern that is none, is shown unformatted
		}
		return text;
	}

	/**
	 * The font the run is drawn with; a font that can not show the text gives way to one that can.
	 */
	public Font getFont() {
		int style = (bold ? Font.BOLD : Font.PLAIN) | (italic ? Font.ITALIC : Font.PLAIN);
		return context.createFont(fontName, style, fitSize > 0 ? fitSize : fontSize, getDisplayText());
	}

	/**
	 * Draws the runs with the largest of them at size and the others in proportion; 0 draws each
	 * at its own. Returns the largest own size.
	 */
	public static int fitRuns(ArrayList runs, int size) {
		int max = 1;
		for (int i = 0; i < runs.size(); i++)
			max = Math.max(max, ((TextRun2) runs.get(i)).fontSize);
		for (int i = 0; i < runs.size(); i++) {
			TextRun2 run = (TextRun2) runs.get(i);
			run.fitSize = size <= 0 ? 0 : Math.max(1, run.fontSize * size / max);
		}
		return max;
	}

	/**
	 * The text as it is shown: its $[expr] templates (page, $hp.n) resolved where they can be, but
	 * as typed in the designer.
	 */
	public String getDisplayText() {
		return ListTextLookup.isTemplate(text) && context != null && !context.asTyped ? ListTextLookup.resolve(text, context) : text;
	}

	/**
	 * The extra space after each character, in pixels, for a font of the given size: charSpacing
	 * counts half pixels at the run's own size.
	 */
	public int getSpacing(int size) {
		if (charSpacing == 0 || fontSize <= 0)
			return 0;
		return charSpacing * size / (2 * fontSize);
	}

	/**
	 * The box of text (the run's text when override is null) in font, relative to the start of
	 * its baseline: y is minus the ascent. A tab takes the width of two characters. shaped
	 * measures the glyph outlines instead of the advances.
	 */
	public Rectangle2D measure(Font font, String override, boolean shaped) {
		String t = override != null ? override : getDisplayText();
		int tabs = 0;
		for (int i = 0; i < t.length(); i++) {
			if (t.charAt(i) == '\t')
				tabs++;
		}
		String plain = tabs > 0 ? t.replace("\t", "") : t;
		LineMetrics lm = font.getLineMetrics(plain.length() > 0 ? plain : " ", TextRendering.R);
		double width = 0;
		if (plain.length() > 0) {
			if (shaped)
				width = new TextLayout(plain, font, TextRendering.R).getBounds().getMaxX();
			else
				width = font.getStringBounds(plain, TextRendering.R).getWidth();
		}
		width += tabs * 2 * font.getSize2D() + getSpacing(font.getSize()) * t.length();
		return new Rectangle2D.Double(0, -lm.getAscent(), width, lm.getAscent() + lm.getDescent());
	}

	/**
	 * The box of the run in its own font, relative to the start of its baseline.
	 */
	public Rectangle2D getBounds() {
		return measure(getFont(), null, false);
	}

	/**
	 * Whether the run can be cut into pieces for line breaking and justification: plain runs
	 * only, not shapes or tab gaps.
	 */
	public boolean isSplittable() {
		return getClass() == TextRun2.class && text.length() > 0;
	}

	/**
	 * Whether the text of run can be joined to this one's without changing how it looks.
	 */
	public boolean canMerge(TextRun2 run) {
		return getClass() == TextRun2.class && run.getClass() == TextRun2.class && fontName.equals(run.fontName)
				&& fontSize == run.fontSize && bold == run.bold && italic == run.italic && underline == run.underline
				&& strike == run.strike && shadow == run.shadow && outline == run.outline && stress == run.stress
				&& same(color, run.color) && same(background, run.background) && backImage.equals(run.backImage) && charSpacing == run.charSpacing
				&& same(underlineColor, run.underlineColor) && same(outlineColor, run.outlineColor)
				&& verticalAlign.equals(run.verticalAlign) && link.equals(run.link) && tooltip.equals(run.tooltip);
	}

	private static boolean same(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}

	/**
	 * Whether c is a wide (East Asian full-width) character, set upright in vertical text.
	 */
	public static boolean isWide(char c) {
		return (c >= '\u1100' && c <= '\u115f') || (c >= '\u2e80' && c <= '\ua4cf') || (c >= '\uac00' && c <= '\ud7a3')
				|| (c >= '\uf900' && c <= '\ufaff') || (c >= '\ufe30' && c <= '\ufe4f') || (c >= '\uff00' && c <= '\uff60')
				|| (c >= '\uffe0' && c <= '\uffe6');
	}

	/**
	 * Draws the run from x in a line whose box starts at yTop and is lineHeight high; the text sits
	 * on the bottom of the line unless verticalAlign says "top" or "center". gap is the space at
	 * the top of the line that the background leaves free.
	 */
	public void draw(Graphics2D g, int x, int yTop, int lineHeight, int gap) {
		Font font = getFont();
		Rectangle2D r = measure(font, null, false);
		int ascent = (int) Math.round(-r.getY());
		int descent = (int) Math.round(r.getHeight()) - ascent;
		int y;
		if (verticalAlign.equals("top"))
			y = yTop + gap + ascent;
		else if (verticalAlign.equals("center"))
			y = yTop + gap + (lineHeight - gap - ascent - descent) / 2 + ascent;
		else
			y = yTop + lineHeight - descent;
		int w = (int) Math.ceil(r.getWidth());
		if (background != null || backImage.length() > 0)
			DocGraphics.fillShape(g, context, new Rectangle(x, yTop + gap, w, lineHeight - gap), background, backImage);
		g.setFont(font);
		String t = getDisplayText();
		if (shadow) {
			g.setColor(Color.lightGray);
			drawText(g, t, x + 2, y + 2, true);
		}
		g.setColor(color != null ? color : Color.black);
		if (outline) {
			g.setColor(outlineColor != null ? outlineColor : g.getColor());
			g.draw(createTextShape(t, font, x, y, false));
		} else {
			drawText(g, t, x, y, false);
		}
		float thick = Math.max(1, font.getSize2D() / 16);
		Stroke stroke = g.getStroke();
		if (underline > 0) {
			g.setColor(underlineColor != null ? underlineColor : color != null ? color : Color.black);
			// 2 double, 3 thick, others single
			g.setStroke(new BasicStroke(underline == 3 ? thick * 2 : thick));
			int uy = y + Math.max(1, descent / 2);
			g.draw(new Line2D.Double(x, uy, x + w, uy));
			if (underline == 2)
				g.draw(new Line2D.Double(x, uy + thick * 2, x + w, uy + thick * 2));
		}
		if (strike) {
			g.setColor(color != null ? color : Color.black);
			g.setStroke(new BasicStroke(thick));
			int sy = y - ascent / 3;
			g.draw(new Line2D.Double(x, sy, x + w, sy));
		}
		if (stress) {
			// a dot under each character
			int dx = 0;
			for (int i = 0; i < t.length(); i++) {
				int cw = (int) measure(font, t.substring(i, i + 1), false).getWidth();
				g.fillOval(x + dx + cw / 2 - 1, y + descent - 2, 3, 3);
				dx += cw;
			}
		}
		g.setStroke(stroke);
	}

	/**
	 * Draws the run down a vertical line: the column starts at x and is lineHeight wide, the
	 * text at y. Wide characters are set upright one under the other; other text stays
	 * horizontal across the column. Returns how far the run reaches down: the width of wide text,
	 * the height of other text.
	 */
	public int drawVerticalAt(Graphics2D g, int x, int y, int lineHeight, int gap) {
		String t = getDisplayText();
		if (t.length() == 0)
			return 0;
		Font font = getFont();
		Rectangle2D r = measure(font, null, false);
		int ascent = (int) Math.round(-r.getY());
		int advance = (int) (isWide(t.charAt(0)) ? r.getWidth() : r.getHeight());
		if (background != null || backImage.length() > 0)
			DocGraphics.fillShape(g, context, new Rectangle(x, y, lineHeight - gap, advance), background, backImage);
		g.setFont(font);
		g.setColor(color != null ? color : Color.black);
		if (isWide(t.charAt(0))) {
			double pos = y;
			for (int i = 0; i < t.length(); i++) {
				String c = t.substring(i, i + 1);
				Rectangle2D cr = measure(font, c, false);
				drawText(g, c, x + (int) (lineHeight - gap - cr.getWidth()) / 2, (int) pos + ascent, false);
				pos += cr.getWidth();
			}
		} else {
			drawText(g, t, x + (int) (lineHeight - gap - r.getWidth()) / 2, y + ascent, false);
		}
		return advance;
	}

	/**
	 * Draws the run with its box at x/y: mode 1 down a vertical line, else across.
	 */
	public void paint(Graphics2D g, int x, int y, int mode, int gap) {
		Rectangle2D r = getBounds();
		if (mode == 1)
			drawVerticalAt(g, x, y, (int) Math.ceil(r.getWidth()) + gap, gap);
		else
			draw(g, x, y, (int) Math.ceil(r.getHeight()) + gap, gap);
	}

	/**
	 * Draws the characters of t with the baseline at y; tabs and the character spacing move the
	 * characters after them on. textOnly is set for the shadow pass.
	 */
	protected void drawText(Graphics2D g, String t, int x, int y, boolean textOnly) {
		int spacing = getSpacing(g.getFont().getSize());
		String[] parts = t.split("\t", -1);
		double pos = x;
		for (int i = 0; i < parts.length; i++) {
			if (i > 0)
				pos += measure(g.getFont(), parts[i - 1] + "\t", false).getWidth();
			DocGraphics.drawTextSpaced(g, parts[i], (int) pos, y, spacing);
		}
	}

	/**
	 * The outline of t in font with the baseline starting at x/y.
	 */
	protected Shape createTextShape(String t, Font font, int x, int y, boolean scaleRect) {
		String plain = t.replace("\t", " ");
		if (plain.length() == 0)
			return new Rectangle2D.Double(x, y, 0, 0);
		return new TextLayout(plain, font, TextRendering.R).getOutline(AffineTransform.getTranslateInstance(x, y));
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String toString() {
		return text;
	}
}
