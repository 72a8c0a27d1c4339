/*
 * Drawing calls on a page graphics, or on any copy from create(), all reach record(). record()
 * appends a state record only where this graphics' transform, clip, paint, composite, hints,
 * stroke or font differ from what the page last recorded, then appends the operation itself. The
 * display lists and the last-recorded state live on the root object, so every copy writes into one
 * shared sequence while keeping its own current state. replay() applies that sequence to a
 * Graphics2D. writeOps() and readOps() walk it in the same order, which lets a repeated image be
 * stored once and later named by its position.
 */
package com.hg.jpd;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.LinearGradientPaint;
import java.awt.MultipleGradientPaint;
import java.awt.Paint;
import java.awt.Polygon;
import java.awt.RadialGradientPaint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.TexturePaint;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.text.AttributedCharacterIterator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

/**
 * A Graphics2D that records one page of a Jpd as a display list, together with the page's links,
 * anchors, form widgets, items and overlays. The display list is a list of state changes and draw
 * operations in page units; replay draws it onto any Graphics2D and write/read keep it in a .jpd.
 */
public class JpdPageGraphics extends Graphics2D {

	/**
	 * State record kinds are numbered from 1, so writeOps can end a page with a 0 byte that no
	 * record uses.
	 */
	static final int TRANSFORM = 1, CLIP = 2, PAINT = 3, COMPOSITE = 4, STROKE = 5, FONT = 6, HINTS = 7;
	/**
	 * Drawing kinds start at 10, above every state kind, so replay can tell them apart with a
	 * single kind >= FILL test when it skips the back page.
	 */
	static final int FILL = 10, DRAW = 11, IMAGE = 12, TEXT = 13;

	/**
	 * One record of the display list.
	 */
	static class Op {
		/**
		 * One of the kind constants above; it decides which of the other fields hold data.
		 */
		int kind;
		/**
		 * The payload: a Shape for FILL, DRAW and CLIP, a BufferedImage for IMAGE, a String for
		 * TEXT, or the new Paint, Composite, Stroke, Font or Integer hint mask for a state record.
		 */
		Object value;
		/**
		 * For TRANSFORM, the whole page transform to set; for IMAGE, the image's own placement,
		 * applied on top of the current transform.
		 */
		AffineTransform at;
		/**
		 * Baseline position of a TEXT record in user units; other kinds leave these at 0.
		 */
		float x, y;

		Op(int kind, Object value, AffineTransform at) {
			this.kind = kind;
			this.value = value;
			this.at = at;
		}
	}

	/**
	 * A 1x1 image graphics shared by every page; it gives font metrics and a device configuration
	 * to code that measures text before drawing.
	 */
	private static Graphics2D scratch = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();

	/** the page that holds the records; this for the page itself, the page for graphics from create() */
	private JpdPageGraphics root;
	/**
	 * drawString checks this for null before it reads embedFont.
	 */
	Jpd jpd;
	/**
	 * The display list, in drawing order; only the root's list is filled, since add() always
	 * writes to root.ops.
	 */
	ArrayList ops = new ArrayList();
	/** {href, Shape} */
	ArrayList links = new ArrayList();
	/** {name, Shape} */
	ArrayList anchors = new ArrayList();
	/** {tip text, Shape} */
	ArrayList tips = new ArrayList();
	/** Item */
	ArrayList widgets = new ArrayList();
	/** {name, value} */
	ArrayList items = new ArrayList();
	/** {name, value} */
	ArrayList overlays = new ArrayList();

	// the state last written to the display list
	private AffineTransform lastTransform;
	/**
	 * Starts as this object, which no clip can be, so the first operation always writes a CLIP
	 * record, even when the clip is null.
	 */
	private Object lastClip = this;
	private Paint lastPaint;
	private Composite lastComposite;
	private Stroke lastStroke;
	private Font lastFont;
	/**
	 * -1 never matches a mask built from the 1, 2 and 4 bits, so the first operation always writes
	 * a HINTS record. The other last* fields start as null, and an equals() test against null
	 * fails, which forces their first record in the same way.
	 */
	private int lastHints = -1;

	// this graphics' own state; the clip is in page units
	private AffineTransform transform = new AffineTransform();
	/**
	 * Null means no clip. Otherwise it is in page units, so it stays put when the transform
	 * changes afterwards.
	 */
	private Shape clip;
	private Paint paint = Color.black;
	private Color color = Color.black;
	private Color background = Color.white;
	private Composite composite = AlphaComposite.SrcOver;
	private Stroke stroke = new BasicStroke();
	/**
	 * Paint, stroke, font and composite are only ever replaced by the setters, never changed in
	 * place, so a copy from create() can share them.
	 */
	private Font font = new Font("Dialog", Font.PLAIN, 12);
	private RenderingHints hints = new RenderingHints(null);

	/**
	 * Makes a graphics that is its own root; its lists hold the page.
	 */
	JpdPageGraphics(Jpd jpd) {
		this.root = this;
		this.jpd = jpd;
	}

	/**
	 * Copy for create(): shares root and jpd so its drawing lands on the same page. The transform
	 * is copied and the hints cloned because both are changed in place. The clip is shared because
	 * clip() always builds a new shape rather than editing the old one.
	 */
	private JpdPageGraphics(JpdPageGraphics src) {
		root = src.root;
		jpd = src.jpd;
		transform = new AffineTransform(src.transform);
		clip = src.clip;
		paint = src.paint;
		color = src.color;
		background = src.background;
		composite = src.composite;
		stroke = src.stroke;
		font = src.font;
		hints = (RenderingHints) src.hints.clone();
	}

	/**
	 * A link stored as "href\ntarget\nmethod" is kept by its first line, the link.
	 */
	public void addLink(String href, Shape bounds) {
		// For example, "a.html\n_blank\nget" is stored as "a.html", paired with the bounds as
		// given.
		root.links.add(new Object[] {href.split("\n")[0], bounds});
	}

	public void addAnchor(String name, Shape bounds) {
		// Anchors, tips, widgets, items and overlays go to root, so calls made on a copy from
		// create() still belong to the page.
		root.anchors.add(new Object[] {name, bounds});
	}

	public void addTip(String text, Shape bounds) {
		root.tips.add(new Object[] {text, bounds});
	}

	public void addWidget(String type, Rectangle bounds, String name, Map attrs) {
		// The bounds and attribute map are copied, so later changes by the caller do not reach the
		// stored widget.
		root.widgets.add(new Item(name, new Rectangle(bounds), type, new HashMap(attrs)));
	}

	public void addItem(String name, String value) {
		root.items.add(new String[] {name, value});
	}

	public void addOverlay(String name, String value) {
		root.overlays.add(new String[] {name, value});
	}

	/**
	 * Marks the end of the back page's drawing (item "backEnd"), which print leaves out when the
	 * document does not print its back page.
	 */
	public void endBack() {
		// The value is the number of records so far. For example, if 40 records precede the call,
		// replay without the back page skips the drawing records at positions 0 to 39.
		addItem("backEnd", String.valueOf(root.ops.size()));
	}

	// ---- recording

	private void add(Op op) {
		root.ops.add(op);
	}

	/**
	 * Writes the state records that differ from the state last recorded, then the operation.
	 */
	private void record(int kind, Object value, AffineTransform at, boolean withStroke) {
		// Each graphics compares its own state with the root's last-recorded state. Interleaved
		// drawing from several copies therefore still gets the records it needs before each
		// operation.
		JpdPageGraphics r = root;
		// equals() is false against null, so the first operation always records its transform; the
		// copy keeps later in-place changes from altering the record.
		if (!transform.equals(r.lastTransform)) {
			r.lastTransform = new AffineTransform(transform);
			add(new Op(TRANSFORM, null, r.lastTransform));
		}
		// Compared by reference: every clip change installs a new shape object, so a changed
		// reference means a changed clip.
		if (clip != r.lastClip) {
			r.lastClip = clip;
			add(new Op(CLIP, clip, null));
		}
		if (!paint.equals(r.lastPaint)) {
			r.lastPaint = paint;
			add(new Op(PAINT, paint, null));
		}
		if (!composite.equals(r.lastComposite)) {
			r.lastComposite = composite;
			add(new Op(COMPOSITE, composite, null));
		}
		// Only three hints are kept, packed as bits. For example, shape antialiasing on, text
		// antialiasing off and fractional metrics on give 1 | 4 = 5.
		int h = (RenderingHints.VALUE_ANTIALIAS_ON.equals(hints.get(RenderingHints.KEY_ANTIALIASING)) ? 1 : 0)
				| (RenderingHints.VALUE_TEXT_ANTIALIAS_ON.equals(hints.get(RenderingHints.KEY_TEXT_ANTIALIASING)) ? 2 : 0)
				| (RenderingHints.VALUE_FRACTIONALMETRICS_ON.equals(hints.get(RenderingHints.KEY_FRACTIONALMETRICS)) ? 4 : 0);
		if (h != r.lastHints) {
			r.lastHints = h;
			add(new Op(HINTS, Integer.valueOf(h), null));
		}
		// A stroke matters only to DRAW, and a font only to TEXT, so other operations do not emit
		// those records.
		if (withStroke && !stroke.equals(r.lastStroke)) {
			r.lastStroke = stroke;
			add(new Op(STROKE, stroke, null));
		}
		if (kind == TEXT && !font.equals(r.lastFont)) {
			r.lastFont = font;
			add(new Op(FONT, font, null));
		}
		add(new Op(kind, value, at));
	}

	public void fill(Shape s) {
		// The shape is copied into a GeneralPath in user units, so the caller may reuse or change
		// it; the transform record places it on the page.
		record(FILL, new GeneralPath(s), null, false);
	}

	public void draw(Shape s) {
		// writeOps can store only a BasicStroke, so any other stroke is turned into its filled
		// outline here.
		if (stroke instanceof BasicStroke) {
			record(DRAW, new GeneralPath(s), null, true);
		} else {
			fill(stroke.createStrokedShape(s));
		}
	}

	public void drawString(String str, float x, float y) {
		if (str == null || str.length() == 0) {
			return;
		}
		// With embedded fonts, the outline is taken in user units and filled, so the text shows at
		// replay whatever fonts are installed.
		if (jpd != null && jpd.embedFont) {
			// embedded text is kept as glyph outlines, so it needs no font to show
			fill(font.createGlyphVector(getFontRenderContext(), str).getOutline(x, y));
		} else {
			record(TEXT, str, null, false);
			// record() appends the TEXT operation last, so the final element of the list is the
			// one that gets the position.
			Op op = (Op) root.ops.get(root.ops.size() - 1);
			op.x = x;
			op.y = y;
		}
	}

	public void drawString(String str, int x, int y) {
		drawString(str, (float) x, (float) y);
	}

	public void drawString(AttributedCharacterIterator iterator, float x, float y) {
		if (iterator.getEndIndex() > iterator.getBeginIndex()) {
			// An empty iterator draws nothing. Otherwise the styled text becomes an outline placed
			// at (x, y) and is filled, so no TEXT record is made.
			fill(new TextLayout(iterator, getFontRenderContext()).getOutline(AffineTransform.getTranslateInstance(x, y)));
		}
	}

	public void drawString(AttributedCharacterIterator iterator, int x, int y) {
		drawString(iterator, (float) x, (float) y);
	}

	public void drawGlyphVector(GlyphVector g, float x, float y) {
		// Glyph vectors are always recorded as filled outlines.
		fill(g.getOutline(x, y));
	}

	public boolean drawImage(Image img, AffineTransform xform, ImageObserver obs) {
		// Returns false, recording nothing, when the image cannot be turned into pixels.
		BufferedImage bi = toBufferedImage(img);
		if (bi == null) {
			return false;
		}
		// The placement is copied, and a null one becomes the identity. At replay it is applied on
		// top of the page transform current at this point.
		record(IMAGE, bi, xform == null ? new AffineTransform() : new AffineTransform(xform), false);
		return true;
	}

	public void drawImage(BufferedImage img, BufferedImageOp op, int x, int y) {
		// The filter writes into a new image, so the source image is not changed.
		drawImage(op == null ? img : op.filter(img, null), x, y, null);
	}

	public void drawRenderedImage(RenderedImage img, AffineTransform xform) {
		BufferedImage bi;
		if (img instanceof BufferedImage) {
			bi = (BufferedImage) img;
		} else {
			// A RenderedImage that is not a BufferedImage is wrapped around a copy of its raster,
			// using the same colour model.
			bi = new BufferedImage(img.getColorModel(), img.copyData(null), img.getColorModel().isAlphaPremultiplied(), null);
		}
		drawImage(bi, xform, null);
	}

	public void drawRenderableImage(RenderableImage img, AffineTransform xform) {
		drawRenderedImage(img.createDefaultRendering(), xform);
	}

	public boolean drawImage(Image img, int x, int y, ImageObserver observer) {
		return drawImage(img, AffineTransform.getTranslateInstance(x, y), observer);
	}

	public boolean drawImage(Image img, int x, int y, int width, int height, ImageObserver observer) {
		BufferedImage bi = toBufferedImage(img);
		if (bi == null) {
			return false;
		}
		AffineTransform at = AffineTransform.getTranslateInstance(x, y);
		// The image is scaled to the requested box. For example, a 100x50 image drawn at (10, 20)
		// with size 200x100 becomes translate(10, 20), then scale(2, 2).
		at.scale((double) width / bi.getWidth(), (double) height / bi.getHeight());
		return drawImage(bi, at, observer);
	}

	public boolean drawImage(Image img, int x, int y, Color bgcolor, ImageObserver observer) {
		BufferedImage bi = toBufferedImage(img);
		if (bi == null) {
			return false;
		}
		// Draws at the image's own size so the background fill covers exactly the image.
		return drawImage(bi, x, y, bi.getWidth(), bi.getHeight(), bgcolor, observer);
	}

	public boolean drawImage(Image img, int x, int y, int width, int height, Color bgcolor, ImageObserver observer) {
		// The background is recorded as a separate FILL before the image, so transparent pixels
		// show it.
		fillBackground(bgcolor, new Rectangle(x, y, width, height));
		return drawImage(img, x, y, width, height, observer);
	}

	public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, ImageObserver observer) {
		BufferedImage bi = toBufferedImage(img);
		if (bi == null) {
			return false;
		}
		// An empty source rectangle draws nothing but still counts as done.
		if (sx1 == sx2 || sy1 == sy2) {
			return true;
		}
		// The source rectangle is clamped to the image so that getSubimage stays within bounds.
		int x0 = Math.max(0, Math.min(sx1, sx2));
		int y0 = Math.max(0, Math.min(sy1, sy2));
		int x1 = Math.min(bi.getWidth(), Math.max(sx1, sx2));
		int y1 = Math.min(bi.getHeight(), Math.max(sy1, sy2));
		if (x1 <= x0 || y1 <= y0) {
			return true;
		}
		// Maps source (sx1, sy1) to destination (dx1, dy1), scaled by the ratio of the two
		// rectangles. The extra translate puts the clamped subimage at its offset within the
		// source. For example, with sx1 = -10, sx2 = 50, dx1 = 0 and dx2 = 120, the scale is 2, x0
		// is 0, and the subimage starts at destination x = 2 * 10 = 20.
		AffineTransform at = AffineTransform.getTranslateInstance(dx1, dy1);
		at.scale((double) (dx2 - dx1) / (sx2 - sx1), (double) (dy2 - dy1) / (sy2 - sy1));
		at.translate(x0 - sx1, y0 - sy1);
		return drawImage(bi.getSubimage(x0, y0, x1 - x0, y1 - y0), at, observer);
	}

	public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, Color bgcolor, ImageObserver observer) {
		// The background covers the destination rectangle, whichever corners are given first.
		fillBackground(bgcolor, new Rectangle(Math.min(dx1, dx2), Math.min(dy1, dy2), Math.abs(dx2 - dx1), Math.abs(dy2 - dy1)));
		return drawImage(img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, observer);
	}

	private void fillBackground(Color color, Shape s) {
		// Swaps in the colour for one fill only and then restores the paint. The color field is
		// left alone, so getColor is unaffected; a null colour draws nothing.
		if (color != null) {
			Paint p = paint;
			paint = color;
			fill(s);
			paint = p;
		}
	}

	private static BufferedImage toBufferedImage(Image img) {
		if (img == null) {
			return null;
		}
		if (img instanceof BufferedImage) {
			return (BufferedImage) img;
		}
		// Passing through ImageIcon waits for the image to finish loading, so its width and height
		// are known. If they are still unknown or zero, the result is null and the caller draws
		// nothing.
		img = new ImageIcon(img).getImage();
		int w = img.getWidth(null), h = img.getHeight(null);
		if (w <= 0 || h <= 0) {
			return null;
		}
		BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bi.createGraphics();
		g.drawImage(img, 0, 0, null);
		g.dispose();
		return bi;
	}

	// ---- Graphics shapes

	public void drawLine(int x1, int y1, int x2, int y2) {
		draw(new Line2D.Float(x1, y1, x2, y2));
	}

	public void fillRect(int x, int y, int width, int height) {
		fill(new Rectangle(x, y, width, height));
	}

	public void drawRect(int x, int y, int width, int height) {
		draw(new Rectangle(x, y, width, height));
	}

	public void clearRect(int x, int y, int width, int height) {
		Composite c = composite;
		// Src makes the background replace what lies beneath instead of blending with it; with a
		// null background nothing is recorded.
		composite = AlphaComposite.Src;
		fillBackground(background, new Rectangle(x, y, width, height));
		composite = c;
	}

	public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
		draw(new RoundRectangle2D.Float(x, y, width, height, arcWidth, arcHeight));
	}

	public void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
		fill(new RoundRectangle2D.Float(x, y, width, height, arcWidth, arcHeight));
	}

	public void drawOval(int x, int y, int width, int height) {
		draw(new Ellipse2D.Float(x, y, width, height));
	}

	public void fillOval(int x, int y, int width, int height) {
		fill(new Ellipse2D.Float(x, y, width, height));
	}

	public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
		// Drawn arcs are open curves and filled arcs are pie slices, as the Graphics contract
		// requires.
		draw(new Arc2D.Float(x, y, width, height, startAngle, arcAngle, Arc2D.OPEN));
	}

	public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
		fill(new Arc2D.Float(x, y, width, height, startAngle, arcAngle, Arc2D.PIE));
	}

	public void drawPolyline(int[] xPoints, int[] yPoints, int nPoints) {
		// Zero points draw nothing; one point gives a path with only a move.
		if (nPoints > 0) {
			GeneralPath p = new GeneralPath();
			p.moveTo(xPoints[0], yPoints[0]);
			for (int i = 1; i < nPoints; i++) {
				p.lineTo(xPoints[i], yPoints[i]);
			}
			draw(p);
		}
	}

	public void drawPolygon(int[] xPoints, int[] yPoints, int nPoints) {
		draw(new Polygon(xPoints, yPoints, nPoints));
	}

	public void fillPolygon(int[] xPoints, int[] yPoints, int nPoints) {
		fill(new Polygon(xPoints, yPoints, nPoints));
	}

	public void copyArea(int x, int y, int width, int height, int dx, int dy) {
		// a display list has no pixels to copy
	}

	// ---- state

	public Graphics create() {
		// The copy shares this page's root, so its drawing and links go to the same page.
		return new JpdPageGraphics(this);
	}

	/**
	 * Nothing to release; the records are held by the root page, not by this graphics.
	 */
	public void dispose() {
	}

	public Color getColor() {
		return color;
	}

	public void setColor(Color c) {
		if (c != null) {
			// A null colour is ignored; a colour also becomes the paint.
			paint = color = c;
		}
	}

	public void setPaint(Paint paint) {
		// A non-colour paint leaves color unchanged, so getColor still returns the last colour
		// set, and a null paint is ignored.
		if (paint instanceof Color) {
			setColor((Color) paint);
		} else if (paint != null) {
			this.paint = paint;
		}
	}

	public Paint getPaint() {
		return paint;
	}

	/**
	 * XOR mode is not recorded; drawing always stays in paint mode.
	 */
	public void setPaintMode() {
	}

	public void setXORMode(Color c1) {
	}

	public Font getFont() {
		return font;
	}

	public void setFont(Font font) {
		if (font != null) {
			this.font = font;
		}
	}

	public FontMetrics getFontMetrics(Font f) {
		// scratch is shared by every page, so setting its hints and measuring must happen together
		// under its lock.
		synchronized (scratch) {
			scratch.setRenderingHints(hints);
			return scratch.getFontMetrics(f);
		}
	}

	public FontRenderContext getFontRenderContext() {
		// Built from the current transform and the text hints, so text measured here matches how
		// it will be outlined or drawn.
		return new FontRenderContext(transform,
				RenderingHints.VALUE_TEXT_ANTIALIAS_ON.equals(hints.get(RenderingHints.KEY_TEXT_ANTIALIASING)),
				RenderingHints.VALUE_FRACTIONALMETRICS_ON.equals(hints.get(RenderingHints.KEY_FRACTIONALMETRICS)));
	}

	public GraphicsConfiguration getDeviceConfiguration() {
		return scratch.getDeviceConfiguration();
	}

	public void setComposite(Composite comp) {
		// writeOps stores only an AlphaComposite, so any other composite, or null, becomes
		// SrcOver.
		composite = comp instanceof AlphaComposite ? comp : AlphaComposite.SrcOver;
	}

	public Composite getComposite() {
		return composite;
	}

	public void setStroke(Stroke s) {
		if (s != null) {
			stroke = s;
		}
	}

	public Stroke getStroke() {
		return stroke;
	}

	public void setBackground(Color color) {
		// Null is accepted; clearRect then records nothing.
		background = color;
	}

	public Color getBackground() {
		return background;
	}

	public void setRenderingHint(RenderingHints.Key hintKey, Object hintValue) {
		// Any hint is kept and returned, but record() uses only shape and text antialiasing and
		// fractional metrics.
		hints.put(hintKey, hintValue);
	}

	public Object getRenderingHint(RenderingHints.Key hintKey) {
		return hints.get(hintKey);
	}

	public void setRenderingHints(Map hints) {
		this.hints = new RenderingHints(hints);
	}

	public void addRenderingHints(Map hints) {
		this.hints.putAll(hints);
	}

	public RenderingHints getRenderingHints() {
		return (RenderingHints) hints.clone();
	}

	public void translate(int x, int y) {
		transform.translate(x, y);
	}

	public void translate(double tx, double ty) {
		transform.translate(tx, ty);
	}

	public void rotate(double theta) {
		transform.rotate(theta);
	}

	public void rotate(double theta, double x, double y) {
		transform.rotate(theta, x, y);
	}

	public void scale(double sx, double sy) {
		transform.scale(sx, sy);
	}

	public void shear(double shx, double shy) {
		transform.shear(shx, shy);
	}

	public void transform(AffineTransform tx) {
		transform.concatenate(tx);
	}

	public void setTransform(AffineTransform tx) {
		// Copied so that later changes by the caller do not move recorded drawing.
		transform = new AffineTransform(tx);
	}

	public AffineTransform getTransform() {
		return new AffineTransform(transform);
	}

	public Shape getClip() {
		if (clip == null) {
			return null;
		}
		try {
			// The clip is kept in page units and is returned in the caller's current user space.
			// For example, under a scale of 2, the page clip (0, 0, 200, 100) comes back as (0, 0,
			// 100, 50). A transform with no inverse gives null.
			return transform.createInverse().createTransformedShape(clip);
		} catch (NoninvertibleTransformException e) {
			return null;
		}
	}

	public Rectangle getClipBounds() {
		Shape c = getClip();
		return c == null ? null : c.getBounds();
	}

	public void setClip(Shape s) {
		clip = s == null ? null : toPage(s);
	}

	public void setClip(int x, int y, int width, int height) {
		setClip(new Rectangle(x, y, width, height));
	}

	public void clip(Shape s) {
		// A null shape clears the clip, as Graphics2D.clip specifies.
		if (s == null) {
			clip = null;
		} else if (clip == null) {
			setClip(s);
		} else {
			Shape c = toPage(s);
			// Two rectangles intersect directly. When they do not overlap, the result is a
			// zero-size rectangle rather than null, because null would mean no clip and allow
			// drawing everywhere.
			if (c instanceof Rectangle2D && clip instanceof Rectangle2D) {
				Rectangle2D r = ((Rectangle2D) c).createIntersection((Rectangle2D) clip);
				clip = r.isEmpty() ? new Rectangle2D.Double(r.getX(), r.getY(), 0, 0) : r;
			} else {
				// Other shapes intersect as Areas, which are reduced back to a rectangle when the
				// result is one.
				Area a = new Area(clip);
				a.intersect(new Area(c));
				clip = toPageClip(a);
			}
		}
	}

	public void clipRect(int x, int y, int width, int height) {
		clip(new Rectangle(x, y, width, height));
	}

	/**
	 * A clip in page units; rectangles stay rectangles where the transform keeps them so.
	 */
	private Shape toPage(Shape s) {
		// A transform without shear keeps an axis-aligned rectangle axis-aligned, so its
		// transformed bounds are exact. A rotation sets the shear terms, so a rotated rectangle
		// goes through Area instead.
		if (s instanceof Rectangle2D && transform.getShearX() == 0 && transform.getShearY() == 0) {
			return transform.createTransformedShape(s).getBounds2D();
		}
		return toPageClip(new Area(transform.createTransformedShape(s)));
	}

	private static Shape toPageClip(Area a) {
		// Keeps rectangular clips as Rectangle2D so later clip() calls can take the cheaper
		// rectangle path.
		return a.isRectangular() ? (Shape) a.getBounds2D() : a;
	}

	public boolean hit(Rectangle rect, Shape s, boolean onStroke) {
		if (onStroke) {
			// The test runs in page units: the shape, or its stroked outline, goes through the
			// current transform and is checked against rect.
			s = stroke.createStrokedShape(s);
		}
		return transform.createTransformedShape(s).intersects(rect);
	}

	// ---- replay

	/**
	 * Draws the recorded page onto g, in g's current coordinates and within g's current clip.
	 */
	void replay(Graphics2D g) {
		// Replays the back page too.
		replay(g, true);
	}

	/**
	 * Without the back page, its drawing operations are skipped (its state changes still apply).
	 */
	void replay(Graphics2D g, boolean withBack) {
		// backEnd stays 0, so nothing is skipped, when the back page is wanted or no "backEnd"
		// item exists; if several exist, the last one wins.
		int backEnd = 0;
		for (int i = 0; !withBack && i < items.size(); i++) {
			String[] item = (String[]) items.get(i);
			if (item[0].equals("backEnd")) {
				backEnd = Integer.parseInt(item[1]);
			}
		}
		// Works on a copy so the caller's graphics keeps its state. base and baseClip are the
		// origin and limit that every recorded transform and clip are measured from.
		Graphics2D g2 = (Graphics2D) g.create();
		AffineTransform base = g2.getTransform();
		Shape baseClip = g2.getClip();
		try {
			for (int i = 0; i < ops.size(); i++) {
				Op op = (Op) ops.get(i);
				// State records before backEnd still run, so the state after the back page matches
				// what the later drawing expects.
				if (i < backEnd && op.kind >= FILL) {
					continue;
				}
				switch (op.kind) {
				case TRANSFORM:
					// TRANSFORM records hold the full page transform rather than a change, so each
					// one starts again from base.
					g2.setTransform(base);
					g2.transform(op.at);
					break;
				case CLIP:
					// The recorded clip is in page units, so it is applied under base and
					// intersected with the caller's clip. The current transform is then put back;
					// a null clip restores the caller's clip alone.
					AffineTransform at = g2.getTransform();
					g2.setTransform(base);
					g2.setClip(baseClip);
					if (op.value != null) {
						g2.clip((Shape) op.value);
					}
					g2.setTransform(at);
					break;
				case PAINT:
					g2.setPaint((Paint) op.value);
					break;
				case COMPOSITE:
					g2.setComposite((Composite) op.value);
					break;
				case STROKE:
					g2.setStroke((Stroke) op.value);
					break;
				case FONT:
					g2.setFont((Font) op.value);
					break;
				case HINTS:
					int h = ((Integer) op.value).intValue();
					g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, (h & 1) != 0 ? RenderingHints.VALUE_ANTIALIAS_ON : RenderingHints.VALUE_ANTIALIAS_OFF);
					g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, (h & 2) != 0 ? RenderingHints.VALUE_TEXT_ANTIALIAS_ON : RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
					g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, (h & 4) != 0 ? RenderingHints.VALUE_FRACTIONALMETRICS_ON : RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
					break;
				case FILL:
					g2.fill((Shape) op.value);
					break;
				case DRAW:
					g2.draw((Shape) op.value);
					break;
				case IMAGE:
					// The image's own placement is combined with the current transform by
					// drawImage.
					g2.drawImage((BufferedImage) op.value, op.at, null);
					break;
				case TEXT:
					g2.drawString((String) op.value, op.x, op.y);
					break;
				}
			}
		} finally {
			g2.dispose();
		}
	}

	// ---- the page's drawing in a .jpd: the records one after another, images as PNG

	byte[] writeOps() throws IOException {
		// Each record is written as its kind byte followed by its fields in a fixed order; readOps
		// must read them in exactly that order.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// Keyed by object identity, so only the same image instance is shared, even across
		// separate IMAGE and texture paint records.
		IdentityHashMap images = new IdentityHashMap();
		for (int i = 0; i < ops.size(); i++) {
			Op op = (Op) ops.get(i);
			out.writeByte(op.kind);
			switch (op.kind) {
			case TRANSFORM:
				writeTransform(out, op.at);
				break;
			case CLIP:
				out.writeBoolean(op.value != null);
				if (op.value != null) {
					writeShape(out, (Shape) op.value);
				}
				break;
			case PAINT:
				writePaint(out, (Paint) op.value, images);
				break;
			case COMPOSITE:
				AlphaComposite ac = (AlphaComposite) op.value;
				out.writeByte(ac.getRule());
				out.writeFloat(ac.getAlpha());
				break;
			case STROKE:
				BasicStroke bs = (BasicStroke) op.value;
				out.writeFloat(bs.getLineWidth());
				out.writeByte(bs.getEndCap());
				out.writeByte(bs.getLineJoin());
				out.writeFloat(bs.getMiterLimit());
				// A null dash array is written as length -1 so that it reads back as null, meaning
				// a solid line.
				writeFloats(out, bs.getDashArray());
				out.writeFloat(bs.getDashPhase());
				break;
			case FONT:
				Font f = (Font) op.value;
				// The size is written as a float, so fractional sizes such as 10.5 survive.
				out.writeUTF(f.getName());
				out.writeByte(f.getStyle());
				out.writeFloat(f.getSize2D());
				break;
			case HINTS:
				out.writeByte(((Integer) op.value).intValue());
				break;
			case FILL:
			case DRAW:
				writeShape(out, (Shape) op.value);
				break;
			case IMAGE:
				writeImage(out, (BufferedImage) op.value, images);
				writeTransform(out, op.at);
				break;
			case TEXT:
				out.writeUTF((String) op.value);
				out.writeFloat(op.x);
				out.writeFloat(op.y);
				break;
			}
		}
		// The 0 kind byte marks the end of the page.
		out.writeByte(0);
		out.flush();
		return bytes.toByteArray();
	}

	/**
	 * Appends to the existing list; it does not clear it first.
	 */
	void readOps(byte[] data) throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		// Images are numbered in the order they first appear, matching the numbers writeImage
		// assigned.
		ArrayList images = new ArrayList();
		int kind;
		// readByte hits end of stream with an EOFException if the 0 end marker is missing.
		while ((kind = in.readByte()) != 0) {
			Op op = new Op(kind, null, null);
			switch (kind) {
			case TRANSFORM:
				op.at = readTransform(in);
				break;
			case CLIP:
				op.value = in.readBoolean() ? readShape(in) : null;
				break;
			case PAINT:
				op.value = readPaint(in, images);
				break;
			case COMPOSITE:
				// Java evaluates arguments left to right, so the rule byte is read before the
				// alpha, matching the write order.
				op.value = AlphaComposite.getInstance(in.readByte(), in.readFloat());
				break;
			case STROKE:
				float width = in.readFloat();
				int cap = in.readByte(), join = in.readByte();
				float miter = in.readFloat();
				float[] dash = readFloats(in);
				op.value = new BasicStroke(width, cap, join, miter, dash, in.readFloat());
				break;
			case FONT:
				// The font is made at size 1, then deriveFont sets the stored float size, keeping
				// fractional sizes.
				op.value = new Font(in.readUTF(), in.readByte(), 1).deriveFont(in.readFloat());
				break;
			case HINTS:
				op.value = Integer.valueOf(in.readByte());
				break;
			case FILL:
			case DRAW:
				op.value = readShape(in);
				break;
			case IMAGE:
				op.value = readImage(in, images);
				op.at = readTransform(in);
				break;
			case TEXT:
				op.value = in.readUTF();
				op.x = in.readFloat();
				op.y = in.readFloat();
				break;
			default:
				throw new IOException("bad page record " + kind);
			}
			ops.add(op);
		}
	}

	private static void writeTransform(DataOutputStream out, AffineTransform at) throws IOException {
		double[] m = new double[6];
		// getMatrix gives the six values in the same order the AffineTransform(double[])
		// constructor takes them back.
		at.getMatrix(m);
		for (int i = 0; i < 6; i++) {
			out.writeDouble(m[i]);
		}
	}

	private static AffineTransform readTransform(DataInputStream in) throws IOException {
		double[] m = new double[6];
		for (int i = 0; i < 6; i++) {
			m[i] = in.readDouble();
		}
		return new AffineTransform(m);
	}

	private static void writeFloats(DataOutputStream out, float[] a) throws IOException {
		// -1 stands for null, 0 for an empty array.
		out.writeInt(a == null ? -1 : a.length);
		for (int i = 0; a != null && i < a.length; i++) {
			out.writeFloat(a[i]);
		}
	}

	private static float[] readFloats(DataInputStream in) throws IOException {
		int n = in.readInt();
		if (n < 0) {
			return null;
		}
		float[] a = new float[n];
		for (int i = 0; i < n; i++) {
			a[i] = in.readFloat();
		}
		return a;
	}

	private static void writeColors(DataOutputStream out, Color[] colors) throws IOException {
		out.writeInt(colors.length);
		for (int i = 0; i < colors.length; i++) {
			// getRGB includes alpha, and readColors restores it with hasAlpha true.
			out.writeInt(colors[i].getRGB());
		}
	}

	private static Color[] readColors(DataInputStream in) throws IOException {
		Color[] colors = new Color[in.readInt()];
		for (int i = 0; i < colors.length; i++) {
			colors[i] = new Color(in.readInt(), true);
		}
		return colors;
	}

	static void writeShape(DataOutputStream out, Shape s) throws IOException {
		PathIterator it = s.getPathIterator(null);
		// The winding rule byte comes first. Each segment is then its type byte and as many floats
		// as it uses: 2 for a move or line, 4 for a quadratic, 6 for a cubic and none for a close.
		// -1 ends the path, since segment types are never negative. Coordinates are stored as
		// floats.
		out.writeByte(it.getWindingRule());
		float[] c = new float[6];
		while (!it.isDone()) {
			int type = it.currentSegment(c);
			out.writeByte(type);
			int n = type == PathIterator.SEG_CUBICTO ? 6 : type == PathIterator.SEG_QUADTO ? 4 : type == PathIterator.SEG_CLOSE ? 0 : 2;
			for (int i = 0; i < n; i++) {
				out.writeFloat(c[i]);
			}
			it.next();
		}
		out.writeByte(-1);
	}

	static Shape readShape(DataInputStream in) throws IOException {
		// The stored winding rule comes back as the path's rule.
		GeneralPath p = new GeneralPath(in.readByte());
		int type;
		while ((type = in.readByte()) != -1) {
			switch (type) {
			case PathIterator.SEG_MOVETO:
				p.moveTo(in.readFloat(), in.readFloat());
				break;
			case PathIterator.SEG_LINETO:
				p.lineTo(in.readFloat(), in.readFloat());
				break;
			case PathIterator.SEG_QUADTO:
				p.quadTo(in.readFloat(), in.readFloat(), in.readFloat(), in.readFloat());
				break;
			case PathIterator.SEG_CUBICTO:
				p.curveTo(in.readFloat(), in.readFloat(), in.readFloat(), in.readFloat(), in.readFloat(), in.readFloat());
				break;
			default:
				// The only remaining segment type is a close.
				p.closePath();
			}
		}
		return p;
	}

	/**
	 * An image drawn several times on a page is stored once; later uses refer to its number.
	 */
	private static void writeImage(DataOutputStream out, BufferedImage img, IdentityHashMap images) throws IOException {
		Integer index = (Integer) images.get(img);
		if (index != null) {
			out.writeInt(index.intValue());
			return;
		}
		// The next number is the count of images already stored, so numbers follow first
		// appearance: 0, 1, 2 and so on.
		images.put(img, Integer.valueOf(images.size()));
		out.writeInt(-1);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// ImageIO.write returns false when no PNG writer accepts this image type; the image is
		// then redrawn as ARGB and written again. The length is written before the bytes so that
		// readImage knows how much to read.
		if (!ImageIO.write(img, "png", png)) {
			BufferedImage argb = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = argb.createGraphics();
			g.drawImage(img, 0, 0, null);
			g.dispose();
			png.reset();
			ImageIO.write(argb, "png", png);
		}
		out.writeInt(png.size());
		png.writeTo(out);
	}

	private static BufferedImage readImage(DataInputStream in, ArrayList images) throws IOException {
		int index = in.readInt();
		if (index >= 0) {
			return (BufferedImage) images.get(index);
		}
		// -1, or any negative value, means the image data follows inline.
		byte[] png = new byte[in.readInt()];
		in.readFully(png);
		BufferedImage img = ImageIO.read(new ByteArrayInputStream(png));
		// Added in reading order, which matches the numbers writeImage gave, so later references
		// resolve to this image.
		images.add(img);
		return img;
	}

	private static void writePaint(DataOutputStream out, Paint p, IdentityHashMap images) throws IOException {
		if (p instanceof GradientPaint) {
			GradientPaint gp = (GradientPaint) p;
			// The tag byte says which paint follows: 1 GradientPaint, 2 linear, 3 radial, 4
			// texture and 0 a plain colour.
			out.writeByte(1);
			out.writeFloat((float) gp.getPoint1().getX());
			out.writeFloat((float) gp.getPoint1().getY());
			out.writeInt(gp.getColor1().getRGB());
			out.writeFloat((float) gp.getPoint2().getX());
			out.writeFloat((float) gp.getPoint2().getY());
			out.writeInt(gp.getColor2().getRGB());
			out.writeBoolean(gp.isCyclic());
		} else if (p instanceof LinearGradientPaint) {
			LinearGradientPaint lp = (LinearGradientPaint) p;
			out.writeByte(2);
			out.writeFloat((float) lp.getStartPoint().getX());
			out.writeFloat((float) lp.getStartPoint().getY());
			out.writeFloat((float) lp.getEndPoint().getX());
			out.writeFloat((float) lp.getEndPoint().getY());
			writeGradient(out, lp);
		} else if (p instanceof RadialGradientPaint) {
			RadialGradientPaint rp = (RadialGradientPaint) p;
			out.writeByte(3);
			out.writeFloat((float) rp.getCenterPoint().getX());
			out.writeFloat((float) rp.getCenterPoint().getY());
			out.writeFloat(rp.getRadius());
			out.writeFloat((float) rp.getFocusPoint().getX());
			out.writeFloat((float) rp.getFocusPoint().getY());
			writeGradient(out, rp);
		} else if (p instanceof TexturePaint) {
			TexturePaint tp = (TexturePaint) p;
			out.writeByte(4);
			// A texture's image shares the page's image numbering, so a texture reused elsewhere
			// on the page is stored once.
			writeImage(out, tp.getImage(), images);
			Rectangle2D r = tp.getAnchorRect();
			out.writeDouble(r.getX());
			out.writeDouble(r.getY());
			out.writeDouble(r.getWidth());
			out.writeDouble(r.getHeight());
		} else {
			// a paint of another kind is kept as its colour, or gray
			out.writeByte(0);
			out.writeInt((p instanceof Color ? (Color) p : Color.gray).getRGB());
		}
	}

	private static void writeGradient(DataOutputStream out, MultipleGradientPaint p) throws IOException {
		writeFloats(out, p.getFractions());
		writeColors(out, p.getColors());
		// The cycle method and colour space are stored by ordinal, and readPaint turns them back
		// with values().
		out.writeByte(p.getCycleMethod().ordinal());
		out.writeByte(p.getColorSpace().ordinal());
		writeTransform(out, p.getTransform());
	}

	private static Paint readPaint(DataInputStream in, ArrayList images) throws IOException {
		// Anything other than tags 1 to 4, including 0, reads back as a plain colour with alpha.
		switch (in.readByte()) {
		case 1:
			return new GradientPaint(in.readFloat(), in.readFloat(), new Color(in.readInt(), true), in.readFloat(), in.readFloat(),
					new Color(in.readInt(), true), in.readBoolean());
		case 2:
			Point2D start = new Point2D.Float(in.readFloat(), in.readFloat());
			Point2D end = new Point2D.Float(in.readFloat(), in.readFloat());
			float[] fractions = readFloats(in);
			Color[] colors = readColors(in);
			return new LinearGradientPaint(start, end, fractions, colors, MultipleGradientPaint.CycleMethod.values()[in.readByte()],
					MultipleGradientPaint.ColorSpaceType.values()[in.readByte()], readTransform(in));
		case 3:
			Point2D center = new Point2D.Float(in.readFloat(), in.readFloat());
			float radius = in.readFloat();
			Point2D focus = new Point2D.Float(in.readFloat(), in.readFloat());
			fractions = readFloats(in);
			colors = readColors(in);
			return new RadialGradientPaint(center, radius, focus, fractions, colors, MultipleGradientPaint.CycleMethod.values()[in.readByte()],
					MultipleGradientPaint.ColorSpaceType.values()[in.readByte()], readTransform(in));
		case 4:
			BufferedImage img = readImage(in, images);
			return new TexturePaint(img, new Rectangle2D.Double(in.readDouble(), in.readDouble(), in.readDouble(), in.readDouble()));
		default:
			return new Color(in.readInt(), true);
		}
	}
}
