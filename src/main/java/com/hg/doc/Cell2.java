package com.hg.doc;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.TexturePaint;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import com.hg.jpd.ShapeStroke;
import com.hg.sql.DbConnection;
import com.hg.sql.Expression;
import com.hg.util.ColorUtil;
import com.hg.util.HgException;
import com.hg.util.MapUtil;
import com.hg.util.NumberUtil;

/**
 * A box element: a plain "rect" shape, a page or the body of a document, and the base of the
 * other box elements. Its position is saved as "left" and "top".
 */
public class Cell2 extends Element3 {
	public int x;
	public int y;
	public int width;
	public int height;
	// shift applied when the cell is lifted out of a loop
	public int offsetX;
	public int offsetY;
	// grid position and span in a table
	public int row;
	public int col;
	public int rowSpan;
	public int colSpan;
	// position and size of the grid row and column the cell sits in
	public int rowY;
	public int rowHeight;
	public int columnX;
	public int columnWidth;
	// size taken by the content after layout
	public int extentX;
	public int extentY;
	public int naturalWidth;
	public int naturalHeight;

	public String sizeMode;
	public String align;
	// also the place of a cell inside a line of text: "top", "center", "around", "front", "back" ...
	public String verticalAlign;
	public int margin;
	public int padding;
	public int inset;
	public int rotation;
	public String layer;
	public String visible;
	public boolean locked;

	public Color fillColor;
	public Color fillColor2;
	public String fillImage;
	public String gradual;
	public Color lineColor;
	public double lineWidth;
	public String lineStyle;
	public String imageName;
	// the sides drawn (left, top, right, bottom), saved as "line"
	public String borderMask;

	public String href;
	public String linkTarget;
	public String label;
	public String caption;
	public String tooltip;
	// "v": the text runs down columns laid from right to left; saved as "layoutFlow"
	public String textDirection;
	public String content;
	public String drawMode;
	public String drillHref;
	public boolean showRules;
	// layout of the child cells: "flex:" and an AlignmentLayout spec; saved as "rectLayout"
	public String flexSpec;

	// the document this cell was taken from while it is edited on its own (a page, a sub-document)
	public Document2 owner;
	// position of the cell's origin where it is drawn; the sheet views reset it to 0
	public int originX;
	public int originY;
	// set while a designer view (ComponentBase) paints the cell and applies its "filter" itself
	public boolean viewFiltered;
	// the TextLines of the last layout; null until the cell is laid out again
	public ArrayList layoutCache;
	private int layoutWidth;
	private int layoutHeight;

	public Cell2(Document2 document) {
		super(document);
	}

	public Cell2(Document2 document, HashMap map) {
		super(document, map);
	}

	protected void initDefaults() {
		super.initDefaults();
		kind = "rect";
		x = 0;
		y = 0;
		width = 100;
		height = 100;
		rowSpan = 1;
		colSpan = 1;
		sizeMode = "normal";
		align = "left";
		verticalAlign = "top";
		layer = "";
		visible = "true";
		fillColor = null;
		fillImage = "";
		gradual = "";
		lineColor = null;
		lineWidth = 1;
		lineStyle = "";
		imageName = "";
		borderMask = "";
		href = "";
		linkTarget = "";
		label = "";
		caption = "";
		tooltip = "";
		textDirection = "";
		content = "";
		drawMode = "";
		drillHref = "";
		flexSpec = "";
	}

	public void setAttributes(HashMap map) {
		super.setAttributes(map);
		x = MapUtil.getInt(map, "left", x);
		y = MapUtil.getInt(map, "top", y);
		width = MapUtil.getInt(map, "width", width);
		height = MapUtil.getInt(map, "height", height);
		row = MapUtil.getInt(map, "row", row);
		col = MapUtil.getInt(map, "col", col);
		rowSpan = MapUtil.getInt(map, "rowSpan", rowSpan);
		colSpan = MapUtil.getInt(map, "colSpan", colSpan);
		sizeMode = MapUtil.getString(map, "sizeType", sizeMode);
		align = MapUtil.getString(map, "align", align);
		verticalAlign = MapUtil.getString(map, "valign", verticalAlign);
		margin = MapUtil.getInt(map, "margin", margin);
		padding = MapUtil.getInt(map, "padding", padding);
		rotation = MapUtil.getInt(map, "rotate", rotation);
		layer = MapUtil.getString(map, "zPosition", layer);
		visible = MapUtil.getString(map, "visible", visible);
		locked = MapUtil.getBoolean(map, "locked", locked);
		fillColor = colorOf(map, "fillColor", fillColor);
		fillColor2 = colorOf(map, "fillColor2", fillColor2);
		fillImage = MapUtil.getString(map, "fillImg", fillImage);
		gradual = MapUtil.getString(map, "gradual", gradual);
		lineColor = colorOf(map, "color", lineColor);
		lineWidth = MapUtil.getDouble(map, "strokeWidth", lineWidth);
		lineStyle = MapUtil.getString(map, "strokeStyle", lineStyle);
		imageName = MapUtil.getString(map, "strokeImg", imageName);
		borderMask = MapUtil.getString(map, "line", borderMask);
		href = MapUtil.getString(map, "href", href);
		linkTarget = MapUtil.getString(map, "target", linkTarget);
		label = MapUtil.getString(map, "label", label);
		caption = MapUtil.getString(map, "caption", caption);
		tooltip = MapUtil.getString(map, "tooltip", tooltip);
		textDirection = MapUtil.getString(map, "layoutFlow", textDirection);
		content = MapUtil.getString(map, "content", content);
		drawMode = MapUtil.getString(map, "drawMode", drawMode);
		drillHref = MapUtil.getString(map, "drillHref", drillHref);
		showRules = MapUtil.getBoolean(map, "showRules", showRules);
		flexSpec = MapUtil.getString(map, "rectLayout", flexSpec);
	}

	/**
	 * A key present with an empty value clears the color.
	 */
	static Color colorOf(HashMap map, String key, Color current) {
		if (!map.containsKey(key))
			return current;
		String s = MapUtil.getString(map, key, "");
		return s.length() == 0 ? null : ColorUtil.parseColor(s, current);
	}

	static void putColor(HashMap map, String key, Color c) {
		// a value set that no colour holds, an expression such as {%decode(...)%}, stays as set
		Object set = map.get(key);
		if (set instanceof String && ((String) set).length() > 0 && ColorUtil.parseColor((String) set, null) == null)
			return;
		map.put(key, c == null ? "" : ColorUtil.toHexString(c));
	}

	public HashMap getAttributes() {
		HashMap map = super.getAttributes();
		map.put("left", String.valueOf(x));
		map.put("top", String.valueOf(y));
		map.put("width", String.valueOf(width));
		map.put("height", String.valueOf(height));
		map.put("row", String.valueOf(row));
		map.put("col", String.valueOf(col));
		map.put("rowSpan", String.valueOf(rowSpan));
		map.put("colSpan", String.valueOf(colSpan));
		map.put("sizeType", sizeMode);
		map.put("align", align);
		map.put("valign", verticalAlign);
		map.put("margin", String.valueOf(margin));
		map.put("padding", String.valueOf(padding));
		map.put("rotate", String.valueOf(rotation));
		map.put("zPosition", layer);
		map.put("visible", visible);
		map.put("locked", String.valueOf(locked));
		putColor(map, "fillColor", fillColor);
		putColor(map, "fillColor2", fillColor2);
		map.put("fillImg", fillImage);
		map.put("gradual", gradual);
		putColor(map, "color", lineColor);
		map.put("strokeWidth", NumberUtil.format(new Double(lineWidth)));
		map.put("strokeStyle", lineStyle);
		map.put("strokeImg", imageName);
		map.put("line", borderMask);
		map.put("href", href);
		map.put("target", linkTarget);
		map.put("label", label);
		map.put("caption", caption);
		map.put("tooltip", tooltip);
		map.put("layoutFlow", textDirection);
		map.put("content", content);
		map.put("drawMode", drawMode);
		map.put("drillHref", drillHref);
		map.put("showRules", String.valueOf(showRules));
		map.put("rectLayout", flexSpec);
		return keepFields(map);
	}

	/**
	 * The fields (the map's values) win over the stored copies, which subclasses lay over their
	 * map last; a subclass calls this for its own keys before doing so.
	 */
	protected HashMap keepFields(HashMap map) {
		for (Iterator it = map.keySet().iterator(); it.hasNext();) {
			Object key = it.next();
			if (attributes.containsKey(key) && !templateAttributes.containsKey(key))
				attributes.put(key, map.get(key));
		}
		return map;
	}

	public Rectangle getBounds() {
		return new Rectangle(x, y, width, height);
	}

	public void setBounds(Rectangle r) {
		setBounds(r.x, r.y, r.width, r.height);
	}

	public void setBounds(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public Point getBoxSize() {
		return new Point(width, height);
	}

	/**
	 * Whether the cell is drawn: visible and its "condition" (but an If block's own) are "true",
	 * empty or an expression, such as "page%2=1", that holds for the document's current page; one
	 * that does not evaluate shows it.
	 */
	public boolean isVisible() {
		return holds(visible) && holds(getCondition());
	}

	private boolean holds(String s) {
		if (s.length() == 0 || s.equals("true") || s.equals("false"))
			return !s.equals("false");
		try {
			Expression e = new Expression(new QueryContext(null, context), s);
			e.evaluate(null);
			return Expression.isTrue(e.result);
		} catch (HgException ex) {
			return true;
		}
	}

	private String getCondition() {
		return this instanceof TarShapeSettings ? "" : MapUtil.getString(attributes, "condition", "").trim();
	}

	/**
	 * Whether the cell is kept when the document is rendered with data: its condition must hold,
	 * evaluated as an If block's, and the "visible" attribute, which may be an expression, must not
	 * give "false".
	 */
	public boolean shouldRender(DbConnection cn) {
		try {
			if (getCondition().length() > 0 && !Iterators.testCondition(cn, ListTextLookup.resolveQuery(cn, getCondition())))
				return false;
		} catch (HgException ex) {
		}
		Object v = attributes.get("visible");
		if (v == null)
			return true;
		String s = String.valueOf(ListTextLookup.resolveQuery(cn, (String) v)).trim();
		return !s.equalsIgnoreCase("false");
	}

	// ---- painting: the cell paints itself at the origin of g, in its own units ----

	/**
	 * Paints background and border, the content and the caption. Position and rotation are
	 * applied by the caller.
	 */
	public void paint(Graphics2D g) {
		if (!isVisible())
			return;
		Graphics2D g2 = (Graphics2D) g.create();
		try {
			String filter = viewFiltered ? "" : MapUtil.getString(attributes, "filter", "");
			if (filter.length() > 0) {
				paintFiltered(g2, filter);
			} else {
				paintVisible(g2);
				paintContent(g2);
				paintExtras(g2);
			}
		} finally {
			g2.dispose();
		}
	}

	/**
	 * As ComponentBase in the designer: the parts "filterTarget" names are painted into an image at
	 * the resolution of g and drawn through ImageFilters with "filterParam"; "shape" is the
	 * background and border, "content" the rest, "all" both, "back" both under the plain cell.
	 */
	private void paintFiltered(Graphics2D g, String filter) {
		String target = MapUtil.getString(attributes, "filterTarget", "all");
		boolean all = target.equals("all") || target.equals("back");
		double s = Math.max(1, Math.min(4, Math.sqrt(Math.abs(g.getTransform().getDeterminant()))));
		BufferedImage img = new BufferedImage((int) Math.ceil(width * s) + 1, (int) Math.ceil(height * s) + 1,
				BufferedImage.TYPE_INT_ARGB);
		Graphics2D gi = img.createGraphics();
		ImageUtil.applyRenderingHints(gi);
		gi.scale(s, s);
		if (target.equals("content"))
			paintVisible(g);
		if (all || target.equals("shape"))
			paintVisible(gi);
		if (all || target.equals("content")) {
			paintContent(gi);
			paintExtras(gi);
		}
		gi.dispose();
		Graphics2D g2 = (Graphics2D) g.create();
		g2.scale(1 / s, 1 / s);
		g2.drawImage(ImageFilters.applyFilter(img, filter, MapUtil.getString(attributes, "filterParam", "")), 0, 0, null);
		g2.dispose();
		if (target.equals("back"))
			paintVisible(g);
		if (target.equals("shape") || target.equals("back")) {
			paintContent(g);
			paintExtras(g);
		}
	}

	/**
	 * The background of the outline shape and its border.
	 */
	protected void paintVisible(Graphics2D g) {
		Shape shape = getLayoutShape(g);
		if (getBorderWidth() == 0)
			return;
		applyStroke(g);
		if (!(shape instanceof Rectangle) || borderMask.length() < 4 || borderMask.startsWith("1111")) {
			g.draw(shape);
		} else {
			if (borderMask.charAt(0) == '1')
				g.draw(new Line2D.Double(0, 0, 0, height));
			if (borderMask.charAt(1) == '1')
				g.draw(new Line2D.Double(0, 0, width, 0));
			if (borderMask.charAt(2) == '1')
				g.draw(new Line2D.Double(width, 0, width, height));
			if (borderMask.charAt(3) == '1')
				g.draw(new Line2D.Double(0, height, width, height));
		}
		DocGraphics.ensureBasicStroke(g);
	}

	/**
	 * The element's own content inside its outline, then the floating child cells of the bottom
	 * layer, the text lines and the other child cells, clipped to the outline.
	 */
	protected void paintContent(Graphics2D g) {
		Shape shape = getDistortedShape();
		paintContent(g, shape);
		Shape clip = applyClip(g);
		paintChildren(g, true);
		ArrayList lines = getLines();
		int left = getLeftPad();
		for (int i = 0; i < lines.size(); i++)
			((TextLine) lines.get(i)).draw(g, left);
		paintChildren(g);
		restoreClip(g, clip);
	}

	/**
	 * What a kind of element draws inside its outline shape; a plain cell draws nothing.
	 */
	protected void paintContent(Graphics2D g, Shape shape) {
	}

	/**
	 * The child cells that are not part of the text and not in the bottom layer, each at its position.
	 */
	protected void paintChildren(Graphics2D g) {
		paintChildren(g, false);
	}

	private void paintChildren(Graphics2D g, boolean bottom) {
		for (int i = 0; i < children.size(); i++) {
			if (!(children.get(i) instanceof Cell2) || ((Cell2) children.get(i)).layer.equals("bottom") != bottom)
				continue;
			Cell2 c = (Cell2) children.get(i);
			Graphics2D g2 = (Graphics2D) g.create();
			g2.translate(c.x + c.offsetX, c.y + c.offsetY);
			if (c.rotation != 0)
				g2.rotate(Math.toRadians(c.rotation), c.width / 2.0, c.height / 2.0);
			c.paint(g2);
			g2.dispose();
		}
	}

	/**
	 * The caption, at the top left of the content area.
	 */
	protected void paintExtras(Graphics2D g) {
		if (caption.length() == 0)
			return;
		g.setColor(lineColor == null ? Color.black : lineColor);
		g.setFont(XFont.createFont(XFont.defaultFontName, java.awt.Font.PLAIN, XFont.defaultFontSize));
		DocGraphics.drawText(g, caption, getLeftPad(), getTopPad() + g.getFontMetrics().getAscent());
	}

	/**
	 * Sets the color and stroke the lines of the rules on a ruled page are drawn with.
	 */
	public void paintRuled(Graphics2D g) {
		g.setColor(lineColor == null ? Color.lightGray : lineColor);
		g.setStroke(new BasicStroke(1));
	}

	/**
	 * The outline of the cell at the origin; shapes, barcodes and extensions give their own. A
	 * positive "arc" rounds the corners by it, -1 makes an ellipse (as ModuleShape reads it, whose
	 * arc is the corner's width).
	 */
	protected Shape getOutlineShape() {
		double arc = NumberUtil.parseDouble(MapUtil.getString(attributes, "arc", ""), 0);
		return arc == 0 ? new Rectangle(0, 0, width, height) : ModuleShape.create(width, height, String.valueOf(2 * arc));
	}

	/**
	 * The outline shape as drawn, filled and clipped: mapped by "distort" (ShapeTransformer:
	 * "invertX", "invertY" or a mask of conf/dshape) across the flow, down it for layoutFlow "v".
	 */
	public Shape getDistortedShape() {
		String distort = MapUtil.getString(attributes, "distort", "");
		Shape shape = getOutlineShape();
		return distort.length() == 0 ? shape : ShapeTransformer.applyNamedShape(shape, distort, !textDirection.equals("v"));
	}

	/**
	 * Fills the outline shape with the fill color, gradient or image and returns the shape.
	 */
	public Shape getLayoutShape(Graphics2D g) {
		Shape shape = getDistortedShape();
		if (hasBackground() || fillImage.length() > 0) {
			// "fillRatio": only that part of the box from its left edge is filled; $[page/pages]
			// and the like are worked out for the page drawn
			String ratio = MapUtil.getString(attributes, "fillRatio", "");
			double r = NumberUtil.parseDouble(context == null ? ratio : ListTextLookup.resolve(ratio, context), 1);
			Graphics2D g2 = (Graphics2D) g.create();
			if (r < 1)
				g2.clip(new Rectangle(0, 0, (int) Math.round(width * r), height));
			DocGraphics.fillShapeWithStyle(g2, context, shape, fillColor, fillImage, gradual, fillColor2);
			g2.dispose();
		}
		return shape;
	}

	/**
	 * Whether the cell has a fill color; BackgroundBlock's "no background" mark is none.
	 */
	protected boolean hasBackground() {
		return fillColor != null;
	}

	/**
	 * Sets the line color and a stroke of lineWidth in the style given by lineStyle: "~" and path
	 * data repeated along the line, a text stroke (TextStrokeDialog: "@" repeated, "#" once or "$"
	 * stretched, an optional "(font)", the text), or a dash list in line widths as LineStylePanel
	 * reads it ("5,2"; one number n is n on, n off; "0" solid); else DocGraphics.createStroke's type.
	 */
	protected void applyStroke(Graphics2D g) {
		if (lineColor != null)
			g.setColor(lineColor);
		char lead = lineStyle.length() > 0 ? lineStyle.charAt(0) : ' ';
		if (lead == '~') {
			g.setStroke(StrokeFactory.createShapeStroke(PathDataEncoder.parsePath(lineStyle.substring(1)), (float) (3 * lineWidth)));
		} else if (lead == '@' || lead == '#' || lead == '$') {
			String text = lineStyle.substring(1), font = "";
			if (text.startsWith("(") && text.indexOf(")") > 0) {
				font = text.substring(1, text.indexOf(")"));
				text = text.substring(text.indexOf(")") + 1);
			}
			ShapeStroke stroke = (ShapeStroke) StrokeFactory.createTextStroke(text,
					XFont.createFont(font, Font.PLAIN, XFont.defaultFontSize), lead == '$', true);
			stroke.repeat = lead == '@' && text.length() > 0;
			g.setStroke(stroke);
		} else if (lineStyle.indexOf(',') > 0 || NumberUtil.parseDouble(lineStyle, 0) > 0) {
			String[] parts = lineStyle.split(",");
			float[] dash = new float[parts.length];
			for (int i = 0; i < parts.length; i++)
				dash[i] = (float) (NumberUtil.parseDouble(parts[i].trim(), 1) * lineWidth);
			g.setStroke(new BasicStroke((float) lineWidth, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 20.0f, dash, 0));
		} else {
			g.setStroke(DocGraphics.createStroke(NumberUtil.toInt(lineStyle, 1), (float) lineWidth));
		}
	}

	/**
	 * Fills the band of the given width along shape with the texture.
	 */
	protected void fillWithPattern(Graphics2D g, BufferedImage texture, Shape shape, int lineWidth) {
		Shape band = new BasicStroke(lineWidth).createStrokedShape(shape);
		TexturePaint tp = new TexturePaint(texture, new Rectangle(0, 0, texture.getWidth(), texture.getHeight()));
		g.setPaint(DocGraphics.scaleTexturePaint(g, tp));
		g.fill(band);
	}

	/**
	 * Clips g to the outline shape and returns the clip before, for restoreClip.
	 */
	public Shape applyClip(Graphics2D g) {
		Shape old = g.getClip();
		g.clip(getDistortedShape());
		return old;
	}

	public void restoreClip(Graphics2D g, Shape clip) {
		g.setClip(clip);
	}

	// ---- insets ----

	/**
	 * The width of the border drawn: 0 without a line color or when borderMask turns every side
	 * off. An empty mask draws every side, "0" none, else one flag per side: left, top, right,
	 * bottom. A fractional width takes the whole unit above it.
	 */
	public int getBorderWidth() {
		if (lineColor == null || borderMask.equals("0") || borderMask.startsWith("0000"))
			return 0;
		return (int) Math.ceil(lineWidth);
	}

	/**
	 * Distance of the content from the border: padding plus the border width.
	 */
	public int getInset() {
		return padding + getBorderWidth();
	}

	public int getLeftPad() {
		return margin + getInset();
	}

	public int getTopPad() {
		return margin + getInset();
	}

	// ---- content and layout ----

	public ArrayList getParagraphs() {
		ArrayList list = new ArrayList();
		for (int i = 0; i < children.size(); i++) {
			if (children.get(i) instanceof Paragraph2)
				list.add(children.get(i));
		}
		return list;
	}

	/**
	 * The children that are not paragraphs: the cells floating over the text.
	 */
	public ArrayList getChildCells() {
		ArrayList list = new ArrayList();
		for (int i = 0; i < children.size(); i++) {
			if (!(children.get(i) instanceof Paragraph2))
				list.add(children.get(i));
		}
		return list;
	}

	/**
	 * The names of the child cells.
	 */
	protected List getChildNames() {
		List list = new ArrayList();
		for (int i = 0; i < children.size(); i++) {
			if (children.get(i) instanceof Cell2)
				list.add(((Cell2) children.get(i)).name);
		}
		return list;
	}

	/**
	 * Adds c to the child cells unless it is one already.
	 */
	public void addFloating(Cell2 c) {
		if (!children.contains(c))
			children.add(c);
	}

	/**
	 * Whether c is shown as a picture of itself rather than by its text: any cell but a plain box
	 * ("rect", "cell") that is not rotated.
	 */
	public static boolean rendersAsImage(Cell2 c) {
		return !(c.kind.equals("rect") || c.kind.equals("cell")) || c.rotation != 0;
	}

	public static boolean hasParagraphs(Cell2 c) {
		return c.getParagraphs().size() > 0;
	}

	/**
	 * The lines of the last layout; lays the cell out again when there are none or the size
	 * changed since.
	 */
	public ArrayList getLines() {
		if (layoutCache == null || layoutWidth != width || layoutHeight != height)
			measure();
		return layoutCache;
	}

	/**
	 * Drops the lines, so the next paint or measure lays the text out again.
	 */
	public void invalidate() {
		layoutCache = null;
	}

	/**
	 * Lays the paragraphs out into lines for the width inside the pads and sets extentX and
	 * extentY to the size the content needs, pads included.
	 */
	public void measure() {
		int pad = getLeftPad();
		layoutWidth = width;
		layoutHeight = height;
		for (int i = 0; i < children.size(); i++) {
			if (children.get(i) instanceof Cell2) {
				// a page's float on a later page is moved up by offsetY, so its box is moved down
				Cell2 c = (Cell2) children.get(i);
				c.dock(pad, getTopPad() - c.offsetY, width - 2 * pad, height - 2 * getTopPad());
			}
		}
		layoutCache = layoutLines(width - 2 * pad);
		Point size = measureContent(layoutCache);
		extentX = size.x + 2 * pad;
		extentY = size.y + 2 * getTopPad();
		if (!textDirection.equals("v"))
			alignLines(layoutCache, size.y);
	}

	/**
	 * Places the cell by its "dock" attribute (DockMarginChooser: position[,margin]) in the box w
	 * by h at left/top: in a corner, at the middle of an edge or in the middle keeping its size,
	 * or along an edge ("top", "bottom", "left", "right") as wide or as tall as the box. The margin
	 * is kept from the edges the cell touches.
	 */
	public void dock(int left, int top, int w, int h) {
		String[] spec = MapUtil.getString(attributes, "dock", "").split(",");
		String pos = spec[0].trim();
		if (pos.length() == 0)
			return;
		int m = spec.length > 1 ? NumberUtil.toInt(spec[1].trim(), 0) : 0;
		boolean across = pos.equals("top") || pos.equals("bottom");
		boolean down = pos.equals("left") || pos.equals("right");
		if (across)
			width = w - 2 * m;
		if (down)
			height = h - 2 * m;
		if (across || pos.startsWith("left"))
			x = left + m;
		else if (pos.startsWith("right"))
			x = left + w - width - m;
		else
			x = left + (w - width) / 2;
		if (down || pos.startsWith("top") || pos.endsWith("top"))
			y = top + m;
		else if (pos.startsWith("bottom") || pos.endsWith("bottom"))
			y = top + h - height - m;
		else
			y = top + (h - height) / 2;
	}

	/**
	 * The lines of all paragraphs for the given width, stacked from the top pad down.
	 * Paragraph2.layout(width) breaks one paragraph into TextLines whose tops are relative to the
	 * paragraph's own top.
	 */
	private ArrayList layoutLines(int w) {
		ArrayList lines = new ArrayList();
		int top = getTopPad();
		int h = height - 2 * top;
		boolean vertical = textDirection.equals("v");
		// "column": the text flows in that many columns side by side, one em apart
		int columns = vertical ? 1 : Math.max(1, MapUtil.getInt(attributes, "column", 1));
		int columnWidth = (w - (columns - 1) * COLUMN_GAP) / columns;
		// vertical lines are columns from the right edge leftwards
		int right = width - getLeftPad();
		for (int i = 0; i < children.size(); i++) {
			if (!(children.get(i) instanceof Paragraph2))
				continue;
			((Paragraph2) children.get(i)).countAfter(i > 0 ? children.get(i - 1) : null);
			ArrayList pl = ((Paragraph2) children.get(i)).layout(vertical ? h : columnWidth, vertical);
			int bottom = top;
			for (int j = 0; j < pl.size(); j++) {
				TextLine line = (TextLine) pl.get(j);
				if (vertical) {
					line.top = right;
					right -= line.lineHeight;
				} else {
					line.top += top;
				}
				bottom = Math.max(bottom, line.top + line.lineHeight);
				lines.add(line);
			}
			top = bottom;
		}
		flowColumns(lines, columns, columnWidth + COLUMN_GAP, getTopPad(), getTopPad() + h);
		return lines;
	}

	// the space between two text columns
	static final int COLUMN_GAP = XFont.defaultFontSize;

	/**
	 * Moves the lines stacked from top into columns step apart: a line that would reach below
	 * bottom starts the next column at top; the last column takes the rest.
	 */
	static void flowColumns(ArrayList lines, int columns, int step, int top, int bottom) {
		int column = 0;
		int shift = 0;
		for (int i = 0; i < lines.size() && columns > 1; i++) {
			TextLine line = (TextLine) lines.get(i);
			if (column < columns - 1 && line.top - shift > top && line.top - shift + line.lineHeight > bottom) {
				column++;
				shift = line.top - top;
			}
			line.top -= shift;
			line.start += column * step;
		}
	}

	/**
	 * Width and height of the text and of the floating child cells, without the pads.
	 */
	private Point measureContent(ArrayList lines) {
		int w = 0;
		int h = 0;
		int top = getTopPad();
		for (int i = 0; i < lines.size(); i++) {
			TextLine line = (TextLine) lines.get(i);
			w = Math.max(w, line.indent + line.textWidth + (line.paragraph == null ? 0 : line.paragraph.rightIndent));
			h = Math.max(h, line.top + line.lineHeight - top);
		}
		int left = getLeftPad();
		for (int i = 0; i < children.size(); i++) {
			if (children.get(i) instanceof Cell2) {
				Cell2 c = (Cell2) children.get(i);
				w = Math.max(w, c.x + c.offsetX + c.width - left);
				h = Math.max(h, c.y + c.offsetY + c.height - top);
			}
		}
		return new Point(w, h);
	}

	/**
	 * Moves the lines down for a "center" or "bottom" vertical alignment.
	 */
	private void alignLines(ArrayList lines, int contentHeight) {
		int free = height - 2 * getTopPad() - contentHeight;
		int dy = 0;
		if (verticalAlign.equals("center") || verticalAlign.equals("middle"))
			dy = free / 2;
		else if (verticalAlign.equals("bottom"))
			dy = free;
		if (dy <= 0)
			return;
		for (int i = 0; i < lines.size(); i++)
			((TextLine) lines.get(i)).top += dy;
	}

	/**
	 * The size the content needs, pads included.
	 */
	public Point getContentSize() {
		measure();
		return new Point(extentX, extentY);
	}

	/**
	 * Sizes the cell to its content as sizeMode asks: "autosize" both ways, "autowidth" the width
	 * (text on one line) and "autoheight" the height at the current width.
	 */
	public void autoSize() {
		fitFont();
		if (isSizeFixed(this))
			return;
		boolean w = sizeMode.equals("autosize") || sizeMode.equals("autowidth");
		boolean h = sizeMode.equals("autosize") || sizeMode.equals("autoheight");
		if (w) {
			width = Integer.MAX_VALUE / 4;
			measure();
			width = Math.max(1, extentX);
		}
		if (h) {
			measure();
			height = Math.max(1, extentY);
		}
	}

	/**
	 * "autofont" keeps the size and draws the text at the largest size, never above its own, at
	 * which all of it fits; the other size modes draw it at its own.
	 */
	private void fitFont() {
		ArrayList runs = new ArrayList();
		ArrayList paras = getParagraphs();
		for (int i = 0; i < paras.size(); i++) {
			ArrayList items = ((Paragraph2) paras.get(i)).children;
			for (int j = 0; j < items.size(); j++) {
				if (items.get(j) instanceof TextRun2)
					runs.add(items.get(j));
			}
		}
		int size = TextRun2.fitRuns(runs, 0);
		if (!sizeMode.equals("autofont"))
			return;
		measure();
		while (size > 1 && extentY > height) {
			TextRun2.fitRuns(runs, --size);
			measure();
		}
	}

	/**
	 * Applies the size mode and lays the content out for the resulting size.
	 */
	public void layout() {
		autoSize();
		measure();
	}

	/**
	 * Whether the size of the cell must not follow its content: a locked cell keeps its size.
	 */
	public static boolean isSizeFixed(Cell2 c) {
		return c.locked;
	}

	/**
	 * Width and height the cell takes in a line of text; for a rotated cell, those of the box
	 * around the turned cell.
	 */
	public Point getOffset() {
		if (rotation == 0)
			return new Point(width, height);
		Rectangle r = AffineTransform.getRotateInstance(Math.toRadians(rotation), width / 2.0, height / 2.0)
				.createTransformedShape(new Rectangle(0, 0, width, height)).getBounds();
		return new Point(r.width, r.height);
	}

	/**
	 * Moves the child cells so that their top left corner is the origin and the cell takes their
	 * place and size.
	 */
	public void normalize() {
		ArrayList cells = getChildCells();
		if (cells.size() == 0)
			return;
		Rectangle r = null;
		for (int i = 0; i < cells.size(); i++) {
			if (cells.get(i) instanceof Cell2) {
				Rectangle b = ((Cell2) cells.get(i)).getBounds();
				r = r == null ? b : r.union(b);
			}
		}
		if (r == null)
			return;
		for (int i = 0; i < cells.size(); i++) {
			if (cells.get(i) instanceof Cell2) {
				((Cell2) cells.get(i)).x -= r.x;
				((Cell2) cells.get(i)).y -= r.y;
			}
		}
		x += r.x;
		y += r.y;
		width = r.width;
		height = r.height;
		invalidate();
	}

	public void clearContent() {
		children.clear();
		invalidate();
	}

	// ---- text ----

	/**
	 * Replaces the content by one paragraph holding text, in the style of the first run there
	 * was.
	 */
	protected void setValue(String value) {
		TextRun2 style = null;
		for (int i = 0; i < children.size() && style == null; i++) {
			if (children.get(i) instanceof Paragraph2) {
				Paragraph2 p = (Paragraph2) children.get(i);
				for (int j = 0; j < p.children.size() && style == null; j++) {
					if (p.children.get(j) instanceof TextRun2)
						style = (TextRun2) p.children.get(j);
				}
			}
		}
		Paragraph2 p = new Paragraph2(context);
		p.children.add(style == null ? new TextRun2(context) : new TextRun2(style, ""));
		((TextRun2) p.children.get(0)).setText(value);
		children.clear();
		children.add(p);
		invalidate();
	}

	/**
	 * Sets the text (or the expression) the cell shows; each kind of cell keeps it in its own
	 * way.
	 */
	public static void setText(Cell2 c, String text) {
		c.setValue(text);
	}

	/**
	 * The text of the paragraphs, one line each; the exporters write it as the cell's value.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		ArrayList paras = getParagraphs();
		for (int i = 0; i < paras.size(); i++) {
			if (i > 0)
				sb.append('\n');
			sb.append(paras.get(i).toString());
		}
		return sb.toString();
	}

	/**
	 * Wraps the children that are not paragraphs, as an import left them, into paragraphs, so the
	 * content is a list of paragraphs; an empty cell gets one empty paragraph.
	 */
	public static void finish(Cell2 c) {
		ArrayList list = new ArrayList();
		Paragraph2 p = null;
		for (int i = 0; i < c.children.size(); i++) {
			Object child = c.children.get(i);
			if (child instanceof Paragraph2) {
				p = null;
				list.add(child);
			} else {
				if (p == null) {
					p = new Paragraph2(c.context);
					list.add(p);
				}
				p.children.add(child);
			}
		}
		if (list.size() == 0)
			list.add(new Paragraph2(c.context));
		c.children.clear();
		c.children.addAll(list);
		c.invalidate();
	}

	/**
	 * Whether the content of the cell is only text, which the cell's own text replaces when it
	 * is rendered.
	 */
	public static boolean shouldReset(Cell2 c) {
		return c.getChildCells().size() == 0;
	}

	/**
	 * Whether the cell's text is a numbered item: a text element at the start of its first
	 * paragraph.
	 */
	public static boolean isNumbered(Cell2 c) {
		return c.children.size() > 0 && c.children.get(0) instanceof Paragraph2
				&& ((Paragraph2) c.children.get(0)).children.size() > 0
				&& ((Paragraph2) c.children.get(0)).children.get(0) instanceof TextRun2;
	}

	/**
	 * Whether the cell has a fill or a border of its own.
	 */
	public static boolean isBoxed(Cell2 c) {
		return c.fillColor != null || c.getBorderWidth() > 0;
	}

	/**
	 * The cell laid out and painted into an image of its size in pixels.
	 */
	public static BufferedImage toImage(Cell2 c) {
		double scale = c.context == null ? 1 : c.context.scale;
		c.layout();
		BufferedImage img = new BufferedImage(Math.max(1, (int) Math.ceil(c.width * scale)),
				Math.max(1, (int) Math.ceil(c.height * scale)), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.scale(scale, scale);
		c.paint(g);
		g.dispose();
		return img;
	}

	/**
	 * Lays the child cells out inside the cell's bounds by flexSpec and returns the outline of the
	 * cell with those of its children, in the cell's own coordinates.
	 */
	public static Shape toShape(Cell2 cell) {
		ArrayList cells = new ArrayList();
		for (int i = 0; i < cell.children.size(); i++) {
			if (cell.children.get(i) instanceof Cell2)
				cells.add(cell.children.get(i));
		}
		new AlignmentLayout(cell.flexSpec.substring(cell.flexSpec.indexOf(':') + 1)).layout(cells, cell.width, cell.height);
		GeneralPath path = new GeneralPath(cell.getOutlineShape());
		for (int i = 0; i < cells.size(); i++)
			path.append(((Cell2) cells.get(i)).getBounds(), false);
		return new BasicStroke(2).createStrokedShape(path);
	}
}
