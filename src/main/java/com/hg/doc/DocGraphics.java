/*
 * Static helpers that draw text, fills and strokes onto a Graphics2D, each choosing a path by
 * runtime and by the class of the target graphics. A static initializer detects an OpenJDK runtime
 * and then switches text to outline filling. drawText, drawStrokedText and the message helpers all
 * end in drawTextSpaced, which either calls drawString or fills the shape from getTextOutline. The
 * fill helpers choose between tiling a parsed element into the shape, using a loaded image as a
 * texture, blending two colors, a numbered pattern from PaintFactory, or a plain color. Texture
 * paints pass through scaleTexturePaint. The public static flags are shared by all callers.
 */
package com.hg.doc;

import com.hg.util.ClsUtil;
import com.hg.util.ColorUtil;
import com.hg.util.NumberUtil;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.TexturePaint;
import java.awt.font.GlyphVector;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

/**
 * Static drawing helpers for text, fills, patterns and strokes.
 */
public class DocGraphics {

  /**
   * Set by the static initializer; getTextOutline also reads it, to lay text out with TextLayout
   * instead of a glyph vector.
   */
  public static boolean openJdk = false;
  public static boolean useOutlineText = false;
  /**
   * Only consulted for the PDF graphics class: when true, non-bold text goes through drawString
   * instead of being filled as outlines.
   */
  public static boolean drawPlainText = true;
  public static boolean legacyFlag = false;

  static {
    // Reading a system property can throw a SecurityException; any failure is swallowed and leaves
    // both flags false.
    try {
      openJdk = System.getProperty("java.runtime.name", "").startsWith("OpenJDK");
      if (openJdk) {
        useOutlineText = true;
      }
    } catch (Throwable t) {}
  }

  /**
   * Draws a string at the specified coordinates without letter spacing.
   */
  public static void drawText(Graphics2D g, String s, int x, int y) {
    drawTextSpaced(g, s, x, y, 0);
  }

  /**
   * Draws a string with a fixed letter spacing.
   * The letter rendering may be performed by using Graphics2D.fill or Graphics2D.drawString,
   * depending on environment settings.
   * 
   * @param spacing allows letter offsets in pixels.
   */
  public static void drawTextSpaced(Graphics2D g, String s, int x, int y, int spacing) {
    // Outlines are required whenever letters are spaced, outline mode is on, or XFont returns no
    // font file for the current font; only otherwise may drawString be used.
    if (spacing != 0 || useOutlineText || XFont.getFontFilePath(g.getFont()) == null) {
      fillTextOutline(g, s, x, y, spacing);
    } else {
      // On the PDF graphics class, bold text is always filled as outlines, and all text is when
      // drawPlainText is false; every other target draws the string directly.
      if (isPdfGraphics(g)) {
        if (drawPlainText && !g.getFont().isBold()) {
          // use Graphics2D
          g.drawString(s, x, y);
        } else {
          fillTextOutline(g, s, x, y, 0);
        }
      } else {
        g.drawString(s, x, y);
      }
    }
  }

  private static boolean isPdfGraphics(Graphics2D g) {
    // Matches the exact class name, so a subclass of that class is not recognised.
    return g.getClass().getName().equals("com.lowagie.text.pdf.PdfGraphics2D");
  }

  private static void fillTextOutline(Graphics2D g, String s, int x, int y, int spacing) {
    g.fill(getTextOutline(s, g.getFont(), x, y, spacing));
  }

  public static Shape getTextOutline(String s, Font font) {
    return getTextOutline(s, font, 0, 0, 0);
  }

  public static Shape getTextOutline(String s, Font font, int x, int y) {
    return getTextOutline(s, font, x, y, 0);
  }

  /**
   * Provides a shape containing the rendered glyphs of a given string.
   * This shape may be filled or drawn using Graphics2D.
   * @param spacing allows letter offsets in pixels. If positive, the string is rendered glyph by glyph;
   *          if negative, the outline is compressed horizontally.
   */
  public static Shape getTextOutline(String s, Font font, int x, int y, int spacing) {
    Shape shape;
    // Three cases: positive spacing places each glyph separately; zero takes the outline of the
    // whole string; negative takes that outline and then squeezes it horizontally.
    if (spacing > 0) {
      if (openJdk) {
        int sLen = s.length();
        GeneralPath dst = new GeneralPath();
        AffineTransform at = new AffineTransform();
        // Each character is laid out on its own. The next one starts after the current character's
        // advance plus spacing. The whole run is shifted right by half the spacing; for
        // example, spacing 4 and x 10 put the first glyph at 12.
        at.translate(x + spacing / 2, y);
        for (int i = 0; i < sLen; i++) {
          // Each character gets its own TextLayout, so the advance used for the next position is
          // that character's alone.
          TextLayout tl = new TextLayout(s.substring(i, i + 1), font, TextRendering.R);
          Shape charShape = tl.getOutline(at);
          dst.append(charShape, false);
          double adv = tl.getAdvance();
          at.translate(spacing + adv, 0);
        }
        shape = dst;
      } else {
        GlyphVector gv = font.createGlyphVector(TextRendering.R, s);
        int n = gv.getNumGlyphs();
        GeneralPath dst = new GeneralPath();
        for (int i = 0; i < n; i++) {
          // getGlyphOutline keeps each glyph's own position in the vector and shifts it by the
          // given offset, so glyph i moves right by x + i*spacing + spacing/2; with x 10 and
          // spacing 4, glyph 2 moves 20 pixels.
          int gx = x + i * spacing;
          Shape charShape = gv.getGlyphOutline(i, gx + spacing / 2, y);
          dst.append(charShape, false);
        }
        shape = dst;
      }
    } else {
      // no positive spacing; TextLayout takes no empty string, the glyph vector gives it an empty outline
      if (openJdk && s.length() > 0) {
        TextLayout tl = new TextLayout(s, font, TextRendering.R);
        // With no offset, a null transform is passed, which returns the outline untransformed.
        if (x != 0 || y != 0) {
          AffineTransform at = new AffineTransform();
          at.translate(x, y);
          shape = tl.getOutline(at);
        } else {
          shape = tl.getOutline(null);
        }
      } else {
        GlyphVector gv = font.createGlyphVector(TextRendering.R, s);
        shape = gv.getOutline(x, y);
      }
      // Narrows the outline by n*|spacing| with an x-scale about its left edge; for example, width
      // 100, 5 characters and spacing -2 give scale 0.9, and bounds x 20 gives translate 20 - 18 =
      // 2, so the left edge stays at 20.
      if (spacing < 0) {
        Rectangle2D bounds = shape.getBounds2D();
        int n = s.length();
        double scale = (bounds.getWidth() + n * spacing) / bounds.getWidth();
        if (scale > 0.0) {
          double translate = bounds.getX() - bounds.getX() * scale;
          AffineTransform at = new AffineTransform();
          at.scale(scale, 1.0);
          // The translation is applied after the scale, because it was computed in already scaled
          // coordinates.
          if (translate != 0) {
            shape = at.createTransformedShape(shape);
            at = new AffineTransform();
            at.translate(translate, 0);
          }
          shape = at.createTransformedShape(shape);
        } else {
          // If chars would be to small to be drawn, do not draw them.
          shape = new GeneralPath();
        }
      }
    }
    return shape;
  }
  
  /**
   * Prints the message on the first line and the exception class name in red one font height
   * lower, both haloed in white; drawMessage has already set the default font that the second line
   * is measured with.
   */
  public static void drawError(Graphics2D g, Throwable t) {
    drawMessage(g, String.valueOf(t.getMessage()));
    g.setColor(Color.RED);
    drawStrokedText(g, t.getClass().getName(), 2, g.getFont().getSize() * 2 + 2, Color.WHITE);
  }
  
  /**
   * Replaces the graphics' font and color, and leaves them set afterwards.
   */
  public static void drawMessage(Graphics2D g, String s) {
    g.setFont(XFont.createDefaultFont());
    g.setColor(Color.RED);
    drawStrokedText(g, s, 2, g.getFont().getSize() + 2, Color.WHITE);
  }

  public static void drawStrokedText(Graphics2D g, String s, int x, int y) {
    drawStrokedText(g, s, x, y, null);
  }

  public static void drawStrokedText(Graphics2D g, String s, int x, int y, int spacing) {
    drawStrokedText(g, s, x, y, null, spacing);
  }

  /**
   * Fills the specified String with color after stroking it with color
   * dependent to {@link ColorUtil#invert}.
   */
  public static void drawStrokedText(Graphics2D g, String s, int x, int y, Color strokeColor) {
    drawStrokedText(g, s, x, y, strokeColor, 0);
  }

  /**
   * Fills the specified String with color after stroking it with color
   * dependent to {@link ColorUtil#invert}.
   */
  public static void drawStrokedText(Graphics2D g, String s, int x, int y, Color strokeColor, int spacing) {
    // Draws a halo first: the outline is stroked a quarter of the font size wide (4 pixels for a
    // 16-point font) in the stroke color, then the text is drawn over it in the original color.
    // The stroke is reset to a default BasicStroke, not the previous one.
    Color color = g.getColor();
    Font font = g.getFont();
    g.setColor(strokeColor != null ? strokeColor : ColorUtil.invert(color));
    g.setStroke(new BasicStroke(font.getSize2D() / 4, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
    g.draw(getTextOutline(s, font, x, y, spacing));
    g.setStroke(new BasicStroke());
    g.setColor(color);
    drawTextSpaced(g, s, x, y, spacing);
  }

  /**
   * Strokes the given path with color dependent to {@link ColorUtil#invert}.
   */
  public static void strokePath(Graphics2D graphics, GeneralPath path) {
    // Unlike drawStrokedText, this restores the previous stroke; the halo is a fixed 8 pixels
    // wide.
    Stroke stroke = graphics.getStroke();
    Color color = graphics.getColor();
    graphics.setColor(ColorUtil.invert(color));
    graphics.setStroke(new BasicStroke(8.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
    graphics.draw(path);

    graphics.setStroke(stroke);
    graphics.setColor(color);
    graphics.fill(path);
  }

  /**
   * Sets the textured fill paint obtained from the specified background image.
   */
  public static void fillWithImagePaint(Graphics2D g, Document2 context, Color color, String image) {
    BufferedImage img = ImageUtil.loadImage(context, image, color,
        Color.WHITE, false);
    // When no image loads, the paint falls back to the color, or stays unchanged if the color is
    // null too.
    if (img != null) {
      TexturePaint tp = new TexturePaint(img, new Rectangle(0, 0, img.getWidth(), img.getHeight()));
      tp = scaleTexturePaint(g, tp);
      g.setPaint(tp);
    } else {
      if (color != null) {
        g.setPaint(color);
      }
    }
  }

  /**
   * Fills the shape with color.
   */
  public static void fillShape(Graphics2D g, Document2 context, Shape shape, Color color, String backgroundImg) {
    fillShapeWithStyle(g, context, shape, color, backgroundImg, "", null);
  }

  /**
   * Fills the shape with color, gradient, image or pattern.
   */
  public static void fillShapeWithStyle(Graphics2D g, Document2 context, Shape shape, Color color,
      String backgroundImg, String style, Color color2) {
    // A background starting with '<' or '[' is parsed as an element and tiled, unless the
    // graphics' simple class name starts with Sun or GCodeGraphics; once this branch is taken the
    // method returns, even when parsing yields null.
    if ((backgroundImg.startsWith("<") || backgroundImg.startsWith("[")) && !ClsUtil.getSimpleName(g)
        .startsWith("Sun") && !ClsUtil.getSimpleName(g).startsWith("GCodeGraphics")) {
      Cell2 ve = BuildInfo.parseElement(context, backgroundImg);
      if (ve != null) {
        Rectangle bRect = shape.getBounds();
        // The child graphics has its origin at the bounds' corner, so the shape is shifted back by
        // that corner to clip in local coordinates.
        Graphics imgg = g.create(bRect.x, bRect.y, bRect.width, bRect.height);
        // translate the clip shape...
        AffineTransform at = new AffineTransform();
        at.translate(-bRect.x, -bRect.y);
        imgg.setClip(at.createTransformedShape(shape));
        // ...and the tiled image
        int xCount = (int) Math.round((double) bRect.width / ve.width);
        int yCount = (int) Math.round((double) bRect.height / ve.height);
        if (xCount <= 0) {
          xCount = 1;
        }
        if (yCount <= 0) {
          yCount = 1;
        }
        double xScale = bRect.width / (((double) xCount) * ve.width);
        double yScale = bRect.height / (((double) yCount) * ve.height);
        for (int ix = 0; ix < xCount; ix++) {
          for (int iy = 0; iy < yCount; iy++) {
            Graphics2D children2D = (Graphics2D) imgg.create((int) (ix * ve.width * xScale),
                (int) (iy * ve.height * yScale), (int) (ve.width * xScale), (int) (ve.height * yScale));
            children2D.scale(xScale, yScale);
            ve.paint(children2D);
            children2D.dispose();
          }
        }
        imgg.dispose();
      }
      return;
    }
    // Otherwise the background is treated as an image reference; if no image loads, the color and
    // the style decide the fill.
    BufferedImage img = ImageUtil.loadImage(context, backgroundImg, color,
        color2, false);
    if (img != null) {
      TilePattern tp = TilePattern.parse(backgroundImg);
      fillShapeWithImage(g, img, shape, tp, ImageUtil.isTiledImage(backgroundImg));
    } else if (color != null) {
      // A style of "" or "0" means plain color; a value ending in % blends toward color2 (white
      // when null); any other value is a pattern number counted from 1 in rows of four, so 6 gives
      // group 1, variant 1.
      if (style.length() > 0 && !style.equals("0")) {
        // color + pattern
        if (color2 == null) {
          color2 = Color.WHITE;
        }
        if (style.endsWith("%")) {
          // blend color towards the second color by the given percentage
          String perc_s = style.substring(0, style.length() - 1);
          double perc = NumberUtil.parseDouble(perc_s, 100);
          Color paintColor = ColorUtil.blend(color, color2, perc / 100);
          g.setColor(paintColor);
          g.fill(shape);
        } else {
          int nr = NumberUtil.toInt(style);
          fillShapeWithPattern(g, (nr - 1) / 4, (nr - 1) % 4, shape, color, color2);
        }
      } else {
        g.setColor(color);
        g.fill(shape);
      }
    }
  }

  public static void fillShapeWithImage(Graphics2D graphics, BufferedImage img, Shape shape, TilePattern tp,
      boolean draw) {
    Rectangle bRect = shape.getBounds();
    TexturePaint painters;
    // Without a tile pattern, draw chooses between one natural-size tile anchored at the bounds'
    // corner and a tile stretched so a whole number of copies fits: bounds 250 wide and image 100
    // wide give 3 copies, xScale 300/250 = 1.2, and a tile width of 83.3.
    if (tp == null) {
      // draw image at left top position
      if (!draw) {
        painters = new TexturePaint(img, new Rectangle2D.Double(bRect.x, bRect.y, img.getWidth(), img.getHeight()));
      } else {
        int xCount = (int) Math.round(bRect.width / (double) img.getWidth());
        if (xCount <= 0) {
          xCount = 1;
        }
        double xScale = (double) (xCount * img.getWidth()) / bRect.width;

        int yCount = (int) Math.round(bRect.height / (double) img.getHeight());
        if (yCount <= 0) {
          yCount = 1;
        }
        double yScale = (double) (yCount * img.getHeight()) / bRect.height;

        painters = new TexturePaint(img, new Rectangle2D.Double(bRect.x, bRect.y, img.getWidth() / xScale, img
            .getHeight()
            / yScale));
      }
    } else {
      // placement given by the tile pattern
      painters = tp.createRectPaint(img, bRect);
    }
    painters = DocGraphics.scaleTexturePaint(graphics, painters);
    graphics.setPaint(painters);
    graphics.fill(shape);
  }

  public static void fillShapeWithPattern(Graphics2D g, int grNumber, int coNumber, Shape shape, Color color,
      Color color2) {
    // The child graphics is clipped to the shape's bounds and then translated back by their
    // corner, so the shape is filled at its own coordinates; a null paint from PaintFactory draws
    // nothing.
    Rectangle shapeBounds = shape.getBounds();
    Graphics2D graphics = (Graphics2D) g.create(shapeBounds.x, shapeBounds.y, shapeBounds.width, shapeBounds.height);
    double rectX = shapeBounds.x;
    double rectY = shapeBounds.y;
    Paint paint = PaintFactory.createPaint(shapeBounds, grNumber, coNumber, color, color2);
    if (paint != null) {
      // On the PDF graphics class, groups below 4 with variants 2 or 3 are first rasterized into
      // an antialiased image the size of the bounds, then used as a texture anchored at the
      // bounds.
      if (grNumber < 4 && (coNumber == 2 || coNumber == 3) && isPdfGraphics(g)) {
        // rasterize to image
        BufferedImage tiledImage = new BufferedImage(shapeBounds.width, shapeBounds.height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D gg2 = (Graphics2D) tiledImage.getGraphics();
        gg2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        gg2.setPaint(paint);
        gg2.fillRect(0, 0, shapeBounds.width, shapeBounds.height);
        gg2.dispose();
        paint = new TexturePaint(tiledImage, shapeBounds);
      }
      graphics.translate(-rectX, -rectY);
      graphics.setPaint(paint);
      graphics.fill(shape);
      graphics.dispose();
    }
  }

  public static void ensureBasicStroke(Graphics2D g) {
    // An existing BasicStroke is kept as it is, width included; any other stroke is replaced by a
    // default one-unit BasicStroke.
    if (!(g.getStroke() instanceof BasicStroke)) {
      g.setStroke(new BasicStroke());
    }
  }

  /**
   * Enlarges small texture images for SWF graphics.
   */
  public static TexturePaint scaleTexturePaint(Graphics2D g, TexturePaint tp) {
    return scaleTexturePaint(g, tp, false);
  }

  /**
   * Enlarges small texture images for SWF graphics, or always if forced.
   */
  public static TexturePaint scaleTexturePaint(Graphics2D g, TexturePaint tp, boolean force) {
    // Applies only when forced or on a graphics whose simple class name is SWFGraphics2D. An image
    // under 48 pixels on either side is redrawn at whole multiples of its size: 10 by 30 gives
    // factors 5 and 2, so 50 by 60. The anchor rectangle stays the same, so the paint keeps its
    // on-screen tile size.
    if (force || ClsUtil.getSimpleName(g).equals("SWFGraphics2D")) {
      int mins = 48;
      if (tp.getImage().getWidth() < mins || tp.getImage().getHeight() < mins) {
        int xs = (int) Math.ceil(mins / (double) tp.getImage().getWidth());
        int ys = (int) Math.ceil(mins / (double) tp.getImage().getHeight());
        BufferedImage bi = new BufferedImage(
            tp.getImage().getWidth() * xs, tp.getImage().getHeight() * ys,
            BufferedImage.TYPE_INT_ARGB);
        Graphics bigg = bi.getGraphics();
        bigg.drawImage(tp.getImage(), 0, 0, bi.getWidth(), bi.getHeight(), null);
        bigg.dispose();
        tp = new TexturePaint(bi, tp.getAnchorRect());
      }
    }
    return tp;
  }

  /**
   * Creates a stroke of the given type and width.
   */
  public static Stroke createStroke(int type, float width) {
    final Stroke stroke;
    // Type 1 and unknown types give the same solid stroke. Type 3 doubles the width. Types 4 to 7
    // are dash patterns in multiples of the width with a phase of one width; for example, type 6
    // at width 2 gives 20 on, 4 off, 4 on, 4 off, and type 7 adds a second short dash. Types 2, 8,
    // 9 and 10 repeat a path shape through StrokeFactory.
    if (type == 1) {
      stroke = new BasicStroke(width, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER, 20.0f);
    } else if (type == 2) {
      GeneralPath gp = PathDataEncoder.parsePath("M 0 0 L 10 0 L 10 5 L 0 5 L 0 0 Z M 0 25 L 10 25 L 10 30 L 0 30 L 0 25 Z");
      stroke = StrokeFactory.createShapeStroke(gp, 4 * width);
    } else if (type == 3) {
      stroke = new BasicStroke(width*2);
    } else if (type == 4) {
      stroke = new BasicStroke(width, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER, 20.0f,
          new float[] { width*2 }, width);
    } else if (type == 5) {
      stroke = new BasicStroke(width, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER, 20.0f,
          new float[] { width*5 }, width);
    } else if (type == 6) {
      stroke = new BasicStroke(width, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER, 20.0f,
          new float[] { width*10, width*2, width*2, width*2 }, width);
    } else if (type == 7) {
      stroke = new BasicStroke(width, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER, 20.0f,
          new float[] { width*10, width*2, width*2, width*2, width*2, width*2 }, width);
    } else if (type == 8) {
      GeneralPath gp = PathDataEncoder.parsePath("M 0 0 L 15 20 L 30 0 L 30 10 L 15 30 L 0 10 Z");
      stroke = StrokeFactory.createShapeStroke(gp, 3 * width);
    } else if (type == 9) {
      GeneralPath gp = PathDataEncoder.parsePath("M 0 0 L 10 0 L 10 15 L 0 15 L 0 0 Z M 0 25 L 10 25 L 10 30 L 0 30 L 0 25 Z");
      stroke = StrokeFactory.createShapeStroke(gp, 4 * width);
    } else if (type == 10) {
      GeneralPath gp = PathDataEncoder.parsePath("M 0 0 L 10 0 L 10 5 L 0 5 L 0 0 Z M 0 15 L 10 15 L 10 30 L 0 30 L 0 15 Z");
      stroke = StrokeFactory.createShapeStroke(gp, 4 * width);
    } else {
      stroke = new BasicStroke(width, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER, 20.0f);
    }
    return stroke;
  }

}
