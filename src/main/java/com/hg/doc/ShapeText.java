/*
 * Text run that paints one glyph-sized item instead of characters: a vector path, a cell parsed
 * from markup, or an image, falling back to an empty square. The "shape", "bounds" and "img"
 * attributes round-trip through getAttributes and setAttributes. setShape and setBoundsText parse
 * them into shape and bounds, and the image is loaded lazily and cached. computeBounds gives the
 * layout size, and measure lifts it so 80% sits above the baseline. drawText and createTextShape
 * place content with its top at y minus 0.82 of the font size.
 */
package com.hg.doc;

import com.hg.util.MapUtil;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.HashMap;

/**
 * Text run that draws a vector shape or an image in place of its text.
 */
public class ShapeText extends TextRun2 {
	/**Image source drawn in place of the text*/
	public String imageSource;
	/**Source of fixed bounds, when set*/
	private Emoji boundsSource;
	/**Shape definition: path data*/
	private String shapeData;
	/**
	 * Parsed from shapeData; null when shapeData is empty.
	 */
	private Shape shape;
	/**Fixed bounds as "x,y,width,height"*/
	private String boundsText;
	/**
	 * Parsed from boundsText, or replaced from boundsSource in computeBounds; null means the
	 * shape's own bounds drive scaling.
	 */
	private Rectangle2D bounds;
	/**cached image*/
	private BufferedImage image;
	
	public ShapeText(Document2 ctx) {
		super(ctx);
	}

	public ShapeText(Document2 ctx, HashMap map) {
		super(ctx, map);
	}

	protected void initDefaults() {
		super.initDefaults();
		kind = "char";
		shapeData = "";
		imageSource = "";
		boundsText = "";
		text = " ";
	}
	
	public boolean canContain(TextRun2 run) {
		return false;
	}
	
	protected Element3 createCopy(Document2 ctx) {
		// Copies are built from getAttributes, so the shape, bounds and img keys travel in the
		// map.
		return new ShapeText(ctx, getAttributes());
	}

	public Object clone() {
		return new ShapeText(context, getAttributes());
	}

	public HashMap getAttributes() {
		HashMap map = super.getAttributes();
		map.put("shape", shapeData);
		map.put("bounds", boundsText);
		map.put("img", imageSource);
		return map;
	}
	
	protected void drawText(Graphics2D g, String t, int x, int y, boolean textOnly) {
		
		// spaceY is the font size; half the spacing serves as left inset. At size 20 the top lands
		// at (int)(y - 16.4).
		int spaceY = g.getFont().getSize();
		int spaceX = getSpacing(spaceY) / 2;
		if (shape != null) {
			Shape s = createTextShape(t, g.getFont(), x, y, textOnly);
			g.fill(s);
			// Bold adds an outline of width size/20, e.g. 1.0 at size 20. A shape and an image can
			// both be drawn.
			if (g.getFont().isBold()) {
				g.setStroke(new BasicStroke(g.getFont().getSize() / 20f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
				g.draw(s);
			}
		}
		if (imageSource.length() > 0) {
			// Markup source is drawn as a cell scaled uniformly to the font height and returns
			// early. A null parse falls through to image loading.
			if (imageSource.startsWith("<") || imageSource.startsWith("{")) {
				Cell2 c = BuildInfo.parseElement(context, imageSource);
				if (c != null) {
					Graphics2D nc = (Graphics2D)g.create(
							x + spaceX, 
							(int)(y - spaceY * 0.82),
							(int)(c.naturalWidth * ((double) spaceY / c.naturalHeight)),
							spaceY);
					nc.scale((double) spaceY / c.naturalHeight, (double) spaceY / c.naturalHeight);
					c.paint(nc);
					nc.dispose();
					return;
				}
			}
			
			BufferedImage img = getImage();
			if (img != null) {
				// Image keeps its aspect ratio: a 40x20 image at size 10 is drawn 20x10.
				g.drawImage(img, x + spaceX, (int)(y - spaceY * 0.82), (int)(img.getWidth() * ((double) spaceY / img.getHeight())), spaceY, null);
			}
		}
	}
	
	/**
	 * Outline of the shape or image placed at x/y.
	 */
	protected Shape createTextShape(String t, Font font, int x, int y, boolean scaleRect) {
		int spaceY = font.getSize();
		int spaceX = getSpacing(font.getSize()) / 2;
		Shape s = null;
		if (shape != null) {
			if (bounds == null) {
				Shape is = shape; 
				Rectangle2D b = is.getBounds2D();
				AffineTransform tx = new AffineTransform();

				//scale small left+bottom margin
				tx.scale(spaceY / b.getHeight() - spaceY * 0.1 / b.getHeight(), spaceY * 0.9 / b.getHeight());
				is = tx.createTransformedShape(is);
				Rectangle2D bs = is.getBounds2D();
				// Italic: move to the origin, shear by -0.25 plus a size/4 shift, then place.
				// Otherwise the left edge goes to x + 0.05*spaceY + spaceX.
				if (font.isItalic()) {
					//translate to 0/0
					tx = new AffineTransform();
					tx.translate(-bs.getX(), -bs.getY());
					is = tx.createTransformedShape(is);
					//italics
					tx = new AffineTransform();
					tx.shear(-0.25, 0);
					tx.translate(font.getSize() / 4, 0);
					is = tx.createTransformedShape(is);
					//final position
					tx = new AffineTransform();
					tx.translate(x + spaceY * 0.1 + spaceX, y - spaceY * 0.82);
					s = tx.createTransformedShape(is);
				} else {
					//translate to final position: left/bottom + margin
					tx = new AffineTransform();
					tx.translate(-bs.getX() + x + spaceY * 0.05 + spaceX, -bs.getY() + y - spaceY * 0.82);
					s = tx.createTransformedShape(is);
				}

			} else {
				//special case: fixed boundaries
				y += (spaceY - 5) / 5;
				//translate to 0/0
				AffineTransform tx = new AffineTransform();
				tx.translate(-bounds.getX(), -bounds.getY());
				Shape biso = tx.createTransformedShape(shape);
				//scale to spaceY
				double scale = spaceY / (bounds.getHeight() * 0.82);
				tx = new AffineTransform();
				tx.scale(scale, scale);
				Shape b = tx.createTransformedShape(biso);
				//italics
				if (font.isItalic()) {
					tx = new AffineTransform();
					tx.shear(-0.25, 0);
					tx.translate(font.getSize() / 4, 0);
					b = tx.createTransformedShape(b);
				}
				//final position
				tx = new AffineTransform();
				tx.translate(x, y - spaceY);
				s = tx.createTransformedShape(b);		
			}
		} else if (imageSource.length() > 0) {
			BufferedImage img = getImage();
			if (img != null) {
				s = new Rectangle(x + spaceX, (int)(y - spaceY * 0.82), (int)(img.getWidth() * ((double) spaceY / img.getHeight())), spaceY);
			}
		}
		if (s == null) {
			//default empty square
			s = new Rectangle(x + spaceX, (int)(y - spaceY * 0.82), spaceY, spaceY);
		}
		return s;
	}
	
	private BufferedImage getImage() {
		// The image is loaded once and cached. setAttributes clears the cache when a new "img" value
		// arrives.
		if (image == null && imageSource.length() > 0) {
			image = ImageUtil.loadImage(context, imageSource, Color.black, Color.white, true);
		}
		return image;
	}

	public Rectangle2D getTextBounds() {
		return computeBounds(fontSize);
	}

	private Rectangle2D computeBounds(int sizeY) {
		// Full spacing is added to the width here, whereas drawing uses half of it as the left
		// inset.
		int spaceX = getSpacing(sizeY);

		if (shape != null) {
			if (boundsSource != null) {
				bounds = boundsSource.getBounds();
			}
			if (bounds == null) {
				Rectangle2D b = shape.getBounds2D();
				//no fixed bounds: keep the shape's aspect ratio
				return new Rectangle(0, 0, (int)(spaceX + sizeY * b.getWidth() / b.getHeight()), sizeY); 
			}
			
			// With fixed bounds the height becomes sizeY/0.8; 100x100 bounds at size 20 give scale
			// 0.25, width spacing + 27, height 25.
			double scale = sizeY / (bounds.getHeight() * 0.8);
			return new Rectangle(0, 0, (int)(spaceX + bounds.getWidth() * scale * 1.1), (int)(bounds.getHeight() * scale)); 
		}
		if (imageSource.length() > 0) {
			BufferedImage img = getImage();
			if (img != null) {
				return new Rectangle(0, 0, (int)(spaceX + img.getWidth() * ((double) sizeY / img.getHeight())), sizeY);
			}
		}
		return new Rectangle(0, 0, spaceX + sizeY, sizeY);
	}

	public String getDisplayText() {
		// An empty text still displays as one space.
		return text.length() > 0 ? text : " ";
	}

	public void setShape(String shapeData) {
		this.shapeData = shapeData;
		// An empty string clears the shape; any other value is reparsed on every call.
		if (shapeData.length() > 0) {
			shape = PathDataEncoder.parsePath(this.shapeData);
		} else {
			shape = null;
		}
	}
	
	public void setBoundsText(String bt) {
		boundsText = bt;
		// Expects four comma-separated numbers such as "0,0,10,20". A parse error or fewer parts
		// is caught and leaves bounds null.
		if (bt.length() > 0) {
			try {
				String[] c = bt.split(",");
				bounds = new Rectangle2D.Double(
						Double.parseDouble(c[0]), 
						Double.parseDouble(c[1]),
						Double.parseDouble(c[2]), 
						Double.parseDouble(c[3])); 
			} catch (Exception e) {
				bounds = null; 
			}
		} else {
			bounds = null;
		}
	}

	public void setAttributes(HashMap values) {
		super.setAttributes(values);
		// Shape and bounds are reparsed only when their key is present. img is always read with
		// the current value as default, but the cached image is dropped only when the key is
		// present.
		if (values.containsKey("shape")) {
			setShape(MapUtil.getString(values, "shape", shapeData));
		}
		if (values.containsKey("bounds")) {
			setBoundsText(MapUtil.getString(values, "bounds", boundsText));
		}
		imageSource = MapUtil.getString(values, "img", imageSource);
		if (values.containsKey("img")) image = null;
	}
	
	public Rectangle2D measure(Font font, String override, boolean shaped) {
		Rectangle2D r = computeBounds(font.getSize());
		// override and shaped are ignored; y = -0.8*height puts 80% above the baseline, e.g.
		// height 25 gives y -20.
		r.setFrame(r.getX(), -r.getHeight() * 0.8, r.getWidth(), r.getHeight());
		return r;
	}

	public String toString() {
		return getDisplayText();
	}
}
