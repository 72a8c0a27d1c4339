package com.hg.doc;

import java.awt.Color;
import java.awt.Font;
import java.util.ArrayList;
import java.util.HashMap;

import com.hg.util.MapUtil;
import com.hg.util.NumberUtil;
import com.hg.util.StringUtil;

/**
 * A paragraph: its children are the runs and inline cells of one block of text.
 */
public class Paragraph2 extends Element3 {
	public String align;
	public int indent;
	public int rightIndent;
	// extra space above each line, in pixels
	public int lineSpacing;
	public int headingLevel;
	public boolean pageBreak;
	// the list prefix: a bullet or number text, "{t}" (first-line indent), "img:" image data,
	// "shape:" shape, element markup; see getPrefixItems
	public String prefix;
	public Color background;
	// background image ("backImg")
	public String label;

	// set by line layout: horizontal offset and extent of the paragraph's box, the space above
	// each line (lineSpacing)
	public int offset;
	public int extent;
	public int gap;
	// above 0: drawing a line reports font, page, position and text to the document
	public int gapCount;
	// set by line layout: the font of the first run
	public Font font;
	// set by the layout of the paragraphs around it: the running number a "{...}" prefix shows
	public int number = 1;

	public Paragraph2(Document2 document) {
		super(document);
	}

	public Paragraph2(Document2 document, HashMap map) {
		super(document, map);
	}

	protected void initDefaults() {
		super.initDefaults();
		kind = "para";
		align = "left";
		prefix = "";
		label = "";
	}

	public void setAttributes(HashMap map) {
		super.setAttributes(map);
		align = MapUtil.getString(map, "align", align);
		indent = MapUtil.getInt(map, "indent", indent);
		rightIndent = MapUtil.getInt(map, "rightIndent", rightIndent);
		lineSpacing = MapUtil.getInt(map, "lineSpacing", lineSpacing);
		headingLevel = MapUtil.getInt(map, "heading", headingLevel);
		pageBreak = MapUtil.getBoolean(map, "breakPage", pageBreak);
		prefix = MapUtil.getString(map, "prefix", prefix);
		background = Cell2.colorOf(map, "backColor", background);
		label = MapUtil.getString(map, "backImg", label);
		// a line spacing rate (ParagraphBar): the space above a line is the font size times the rate past 1
		if (attributes.get("RLS") != null)
			lineSpacing = (int) Math.round((NumberUtil.parseDouble(attributes.remove("RLS"), 1) - 1) * (firstRun() != null ? firstRun().fontSize : XFont.defaultFontSize));
	}

	public HashMap getAttributes() {
		HashMap map = super.getAttributes();
		map.put("align", align);
		map.put("indent", String.valueOf(indent));
		map.put("rightIndent", String.valueOf(rightIndent));
		map.put("lineSpacing", String.valueOf(lineSpacing));
		map.put("heading", String.valueOf(headingLevel));
		map.put("breakPage", String.valueOf(pageBreak));
		map.put("prefix", prefix);
		Cell2.putColor(map, "backColor", background);
		map.put("backImg", label);
		return map;
	}

	/**
	 * Appends an empty run in the default style and returns it.
	 */
	public TextRun2 createRun() {
		TextRun2 run = new TextRun2(context);
		children.add(run);
		return run;
	}

	/**
	 * The first TextRun2 child; an empty paragraph gets one.
	 */
	public TextRun2 getTextRun() {
		for (int i = 0; i < children.size(); i++) {
			if (children.get(i) instanceof TextRun2)
				return (TextRun2) children.get(i);
		}
		return createRun();
	}

	/**
	 * Whether the prefix asks for a first-line indent.
	 */
	public boolean isFirstLineIndent() {
		return prefix.equals("{t}");
	}

	/**
	 * Whether the paragraph holds no text: no children, or one empty run.
	 */
	public boolean isSingleElement() {
		return children.size() == 0
				|| (children.size() == 1 && children.get(0) instanceof TextRun2 && ((TextRun2) children.get(0)).text.length() == 0);
	}

	/**
	 * The items the prefix stands for, in the style of the first run: "{t}" a tab (two characters
	 * wide), "img:" an image and "shape:" a shape one font size high, markup ("<...") the element
	 * it describes, other text a run of it.
	 */
	public ArrayList getPrefixItems() {
		ArrayList items = new ArrayList();
		if (prefix.length() == 0)
			return items;
		TextRun2 first = firstRun();
		if (first == null)
			first = new TextRun2(context);
		if (prefix.startsWith("img:")) {
			ImageElement image = new ImageElement(context);
			image.imageData = prefix.substring(4);
			image.width = image.height = first.fontSize;
			items.add(image);
		} else if (prefix.startsWith("shape:")) {
			PatternShape shape = new PatternShape(context);
			shape.path = prefix.substring(6);
			shape.width = shape.height = first.fontSize;
			shape.lineColor = first.color;
			items.add(shape);
		} else if (prefix.startsWith("<")) {
			Cell2 c = BuildInfo.parseElement(context, prefix);
			if (c != null)
				items.add(c);
		} else {
			items.add(new TextRun2(first, isFirstLineIndent() ? "\t" : numberedPrefix()));
		}
		return items;
	}

	/** Counts on from the previous paragraph when it has the same prefix, else starts at 1. */
	public void countAfter(Object previous) {
		number = previous instanceof Paragraph2 && ((Paragraph2) previous).prefix.equals(prefix) ? ((Paragraph2) previous).number + 1 : 1;
	}

	// the symbols of the numbering forms SequenceFormatter has no style for, from 1; past them the number is in digits
	private static final String[] SYMBOLS = { "一二三四五六七八九十", "壹贰叁肆伍陆柒捌玖拾", "①②③④⑤⑥⑦⑧⑨⑩⑪⑫⑬⑭⑮⑯⑰⑱⑲⑳",
			"❶❷❸❹❺❻❼❽❾❿⓫⓬⓭⓮⓯⓰⓱⓲⓳⓴" };

	/** The prefix with its "{...}" mark as the running number in the form the mark shows: "{1.}" 1. 2., "{a}." a. b., "{Ⅰ}." I. II. */
	private String numberedPrefix() {
		int a = prefix.indexOf('{'), b = prefix.indexOf('}');
		if (a < 0 || b < a + 2)
			return prefix;
		String form = prefix.substring(a + 1, b), sign = form.substring(0, 1);
		// SequenceFormatter's styles 1 to 5 by the sign they count from; other signs give digits
		String n = SequenceFormatter.format(number, "ⅠⅰAa1".indexOf(sign) + 1);
		for (int i = 0; i < SYMBOLS.length; i++)
			if (SYMBOLS[i].startsWith(sign))
				n = number <= SYMBOLS[i].length() ? SYMBOLS[i].substring(number - 1, number) : n;
		return prefix.substring(0, a) + n + form.substring(1) + prefix.substring(b + 1);
	}

	private TextRun2 firstRun() {
		for (int i = 0; i < children.size(); i++) {
			if (children.get(i) instanceof TextRun2)
				return (TextRun2) children.get(i);
		}
		return null;
	}

	/**
	 * The text of the runs.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < children.size(); i++) {
			if (children.get(i) instanceof TextRun2)
				sb.append(((TextRun2) children.get(i)).text);
		}
		return sb.toString();
	}

	// ---- line breaking ----

	private static final String OPENING = "([{\u2018\u201c\uff08\uff3b\uff5b\u3014\u3008\u300a\u300c\u300e\u3010\u3016\u3018";
	private static final String CLOSING = ")]}!%,.:;?\u2019\u201d\u3001\u3002\uff0c\uff0e\uff1a\uff1b\uff01\uff1f\uff09\uff3d\uff5d"
			+ "\u3015\u3009\u300b\u300d\u300f\u3011\u3017\u3019\uff5e\u2026\u00b7\u30fb\u30fc";

	/**
	 * Whether a line may break before c: before an opening bracket and before a wide character
	 * that is not closing punctuation.
	 */
	public static boolean isBreakBefore(char c) {
		return OPENING.indexOf(c) >= 0 || (TextRun2.isWide(c) && CLOSING.indexOf(c) < 0);
	}

	/**
	 * Whether a line may break after c: after a space, a hyphen, closing punctuation and a wide
	 * character that is not an opening bracket.
	 */
	public static boolean isBreakAfter(char c) {
		return Character.isWhitespace(c) || c == '-' || CLOSING.indexOf(c) >= 0 || (TextRun2.isWide(c) && OPENING.indexOf(c) < 0);
	}

	/**
	 * Whether a line may break between a and b. Closing punctuation never starts a line, an
	 * opening bracket never ends one, spaces stay at the end of a line and a number keeps its
	 * separators.
	 */
	private static boolean canBreak(char a, char b) {
		if (CLOSING.indexOf(b) >= 0 || OPENING.indexOf(a) >= 0 || Character.isWhitespace(b))
			return false;
		if ((a == '.' || a == ',') && StringUtil.isDigit(b))
			return false;
		return isBreakAfter(a) || isBreakBefore(b);
	}

	// a forced line break ("\n" in a run)
	private static final Object NEWLINE = new Object();

	/**
	 * Lays the prefix and the children out into lines for width: the items are cut at the break
	 * rules, filled into lines between the indents and moved by the alignment ("justify" spreads
	 * the lines that wrap, "distribute" all lines). The tops start at 0.
	 * Sets gap, offset, extent and font for drawing.
	 */
	public ArrayList layout(int width) {
		return layout(width, false);
	}

	/**
	 * The lines for width; vertical lines run down a column that is width long, and their tops
	 * are left for the caller to set.
	 */
	public ArrayList layout(int width, boolean vertical) {
		TextRun2 first = firstRun();
		font = first != null ? first.getFont() : XFont.createDefaultFont();
		gap = lineSpacing;
		offset = indent;
		extent = Math.max(1, width - indent - rightIndent);
		// pieces: TextRun2 copies cut at break chances, other items as they are, NEWLINE
		ArrayList pieces = new ArrayList();
		ArrayList items = getPrefixItems();
		items.addAll(children);
		for (int i = 0; i < items.size(); i++) {
			Object item = items.get(i);
			if (item.getClass() == TextRun2.class)
				cut((TextRun2) item, pieces);
			else
				pieces.add(item);
		}
		ArrayList lines = new ArrayList();
		// the lines that end where the text wraps, not at a line feed or the end
		ArrayList wrapped = new ArrayList();
		ArrayList line = new ArrayList();
		double used = 0;
		for (int i = 0; i < pieces.size(); i++) {
			Object piece = pieces.get(i);
			if (piece == NEWLINE) {
				lines.add(line);
				wrapped.add(Boolean.FALSE);
				line = new ArrayList();
				used = 0;
				continue;
			}
			double w = widthOf(piece, false, vertical);
			if (line.size() > 0 && used + widthOf(piece, true, vertical) > extent) {
				lines.add(line);
				wrapped.add(Boolean.TRUE);
				line = new ArrayList();
				used = 0;
			}
			if (line.size() == 0 && widthOf(piece, true, vertical) > extent && piece instanceof TextRun2
					&& ((TextRun2) piece).isSplittable() && ((TextRun2) piece).text.length() > 1) {
				// a piece wider than the line is cut where the line is full
				TextRun2 run = (TextRun2) piece;
				int n = 1;
				while (n < run.text.length() && widthOf(new TextRun2(run, run.text.substring(0, n + 1)), true, vertical) <= extent)
					n++;
				line.add(new TextRun2(run, run.text.substring(0, n)));
				lines.add(line);
				wrapped.add(Boolean.TRUE);
				line = new ArrayList();
				used = 0;
				pieces.add(i + 1, new TextRun2(run, run.text.substring(n)));
				continue;
			}
			line.add(piece);
			used += w;
		}
		lines.add(line);
		wrapped.add(Boolean.FALSE);
		ArrayList result = new ArrayList();
		int top = 0;
		for (int i = 0; i < lines.size(); i++) {
			// down a vertical line each piece keeps its own place: text that is not wide is set
			// across the column piece by piece
			ArrayList items2 = vertical ? (ArrayList) lines.get(i) : join((ArrayList) lines.get(i));
			TextLine tl = createLine(items2, !((Boolean) wrapped.get(i)).booleanValue(), vertical);
			tl.top = top;
			top += tl.lineHeight;
			result.add(tl);
		}
		return result;
	}

	/**
	 * Cuts the text of run at the break chances and at line feeds into copies of the run.
	 */
	private static void cut(TextRun2 run, ArrayList pieces) {
		String t = run.text;
		int start = 0;
		for (int k = 0; k < t.length(); k++) {
			char c = t.charAt(k);
			if (c == '\n' || c == '\r') {
				if (start < k)
					pieces.add(new TextRun2(run, t.substring(start, k)));
				// "\r\n" is one line feed
				if (c == '\n' || k + 1 >= t.length() || t.charAt(k + 1) != '\n')
					pieces.add(NEWLINE);
				start = k + 1;
			} else if (k > start && canBreak(t.charAt(k - 1), c)) {
				pieces.add(new TextRun2(run, t.substring(start, k)));
				start = k;
			}
		}
		if (start < t.length())
			pieces.add(new TextRun2(run, t.substring(start)));
	}

	/**
	 * Width of an item in a line; fit leaves out trailing spaces, which may hang over the end. Down
	 * a vertical line, text that is not wide and cells take their height.
	 */
	private static double widthOf(Object item, boolean fit, boolean vertical) {
		if (item instanceof PageDocument)
			item = ((PageDocument) item).pageLayout;
		if (vertical && !isUpright(item))
			return heightOf(item, false);
		if (item instanceof TextRun2) {
			TextRun2 run = (TextRun2) item;
			if (fit && run.isSplittable()) {
				String t = StringUtil.trimEnd(run.text);
				if (t.length() < run.text.length())
					return run.measure(run.getFont(), t, false).getWidth();
			}
			return run.getBounds().getWidth();
		}
		if (item instanceof Cell2)
			return ((Cell2) item).getOffset().x;
		return 0;
	}

	private static double heightOf(Object item, boolean vertical) {
		if (item instanceof PageDocument)
			item = ((PageDocument) item).pageLayout;
		if (vertical && !isUpright(item))
			return widthOf(item, false, false);
		if (item instanceof TextRun2)
			return ((TextRun2) item).getBounds().getHeight();
		if (item instanceof Cell2)
			return ((Cell2) item).getOffset().y;
		return 0;
	}

	/**
	 * Whether item stands upright down a vertical line: wide text (TextRun2.drawVerticalAt).
	 */
	private static boolean isUpright(Object item) {
		return item instanceof TextRun2 && ((TextRun2) item).text.length() > 0
				&& TextRun2.isWide(((TextRun2) item).text.charAt(0));
	}

	/**
	 * Joins the neighbouring pieces of one run in a line back into one run.
	 */
	private static ArrayList join(ArrayList line) {
		ArrayList items = new ArrayList();
		for (int i = 0; i < line.size(); i++) {
			Object item = line.get(i);
			if (items.size() > 0 && item instanceof TextRun2 && items.get(items.size() - 1) instanceof TextRun2) {
				TextRun2 last = (TextRun2) items.get(items.size() - 1);
				if (last.canMerge((TextRun2) item)) {
					last.text += ((TextRun2) item).text;
					continue;
				}
			}
			items.add(item);
		}
		return items;
	}

	/**
	 * The line of items: as high as its highest item plus the gap, placed by the alignment. last:
	 * the line ends the paragraph or a line feed ends it.
	 */
	private TextLine createLine(ArrayList items, boolean last, boolean vertical) {
		double h = 0;
		for (int i = 0; i < items.size(); i++)
			h = Math.max(h, heightOf(items.get(i), vertical));
		if (items.size() == 0) {
			TextRun2 first = firstRun();
			h = (first != null ? first : new TextRun2(context)).getBounds().getHeight();
		}
		TextLine line = new TextLine(this, items, (int) Math.ceil(h) + gap, 0, vertical);
		line.align = align;
		line.indent = indent;
		line.measureWidth();
		if (!last) {
			// spaces at the end of a wrapped line take no room
			for (int i = items.size() - 1; i >= 0 && items.get(i) instanceof TextRun2; i--) {
				TextRun2 run = (TextRun2) items.get(i);
				if (!run.isSplittable())
					break;
				run.text = StringUtil.trimEnd(run.text);
				if (run.text.length() > 0)
					break;
				items.remove(i);
			}
			line.measureWidth();
		}
		int free = extent - line.textWidth;
		if (free > 0 && ((align.equals("justify") && !last) || align.equals("distribute"))) {
			line.justify(extent, 0);
			line.measureWidth();
		}
		line.start = indent;
		if (free > 0 && align.equals("center"))
			line.start += free / 2;
		else if (free > 0 && align.equals("right"))
			line.start += free;
		return line;
	}
}
