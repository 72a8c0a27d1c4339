package com.hg.doc;

import com.hg.util.ClsUtil;
import com.hg.util.ColorUtil;
import com.hg.util.HgLogger;
import com.hg.util.Messages;
import com.hg.util.NumberUtil;
import com.hg.util.SysMgr;
import com.hg.xdoc.XImgFilter;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

/**
 * A class providing some image filters.
 */

public class ImageFilters {

  /**
    * Optional image filters from external manufacturers.
    */
  public static ArrayList filters;

  static {
    //--- Optional image filters of external manufactures.
    String filterNsS = SysMgr.getProperty("doc.xImgFilter", "");
    String[] a = filterNsS.split(",");
    filters = new ArrayList();
    for (int i = 0; i < a.length; i++) {
      if (a[i].length() > 0) {
        try {
          // Each class needs a public no-arg constructor and must implement XImgFilter. A failing
          // cast or constructor is caught below like any other error.
          filters.add((XImgFilter)Class.forName(a[i]).newInstance());
        }
        catch (Throwable e) {
          // One bad entry is logged and skipped; the remaining classes are still loaded.
          HgLogger.error(Messages.getText("doc.InitExtFilterError", a[i]), e);
        }
      }
    }
  }

  /**
   * Returns a modified image with a defined filter applied.
   * @param image the image to that the filter should be applied
   * @param filterName the name of the filter to apply
   * @param filterParam the additional parameter string for the filter
   */
  public static BufferedImage applyFilter(
      BufferedImage image,
      String filterName,
      String filterParam) {
    // This blank transparent canvas is returned as is when "scale" gets an empty parameter or a
    // non-positive factor.
    BufferedImage img = new BufferedImage(
        image.getWidth(),
        image.getHeight(),
        BufferedImage.TYPE_INT_ARGB);
    try {
      // External filters are checked first, so one named like a built-in filter takes its place.
      XImgFilter extFilter = findFilter(filterName);
      if (extFilter != null) {
        img = extFilter.filter(image, filterParam);
      }
      else if (filterName.equals("gradual")
        ||  filterName.equals("alpha"))  {
        //--- Make shape partially transparent.
        int n = NumberUtil.toInt(filterParam, 1);
        img = applyPatternMask(image, n);
      }
      else if (filterName.equals("transparent"))  {
        //--- Apply a constant alpha value to the shape.
        int alpha = NumberUtil.toInt(filterParam, 128);
        // Alpha outside 0-255 makes the Color constructor throw, and the catch below returns the
        // original image.
        img = makeTransparent(image, alpha);
      }
      else if (filterName.equals("rotate")) {
        //--- Rotate shape.
        int angle = NumberUtil.toInt(filterParam, 45);
        img = rotateImage(image, angle);
      }
      else if (filterName.equals("shear")) {
        //--- Shear shape.
        float angle = (float)(NumberUtil.parseDouble(filterParam, 30.0) * Math.PI / 180);
        img = shearImage(image, angle);
      }
      else if (filterName.equals("3d")) {
        // Parameter "count,dx,dy". The offsets default to 1, so "5" alone means five layers moving
        // right and down.
        String[] a = filterParam.split(",");
        int count = NumberUtil.toInt(a[0], 10);
        int dx = 1;
        int dy = 1;
        if (a.length > 1) {
          dx = NumberUtil.toInt(a[1], dx);
        }
        if (a.length > 2) {
          dy = NumberUtil.toInt(a[2], dy);
        }
        img = offsetLayers(image, count, dx, dy);
      }
      else if (filterName.equals("scale")) {
        //--- Scales shapes.
        if (filterParam.length() > 0) {
          String[] a = filterParam.split(",");
          double scaleX = 1.0;
          double scaleY = 1.0;
          if (a.length > 0) {
            scaleX = NumberUtil.parseDouble(a[0], scaleX);
            if (scaleX > 1.0) {
              // Only the fractional part of a factor above 1 is kept, e.g. 1.5 becomes 0.5. 2.0
              // becomes 0.0, and nothing is drawn.
              scaleX -= (int)scaleX;
            }
            // A single factor scales both axes alike.
            scaleY = scaleX;
          }
          if (a.length > 1) {
            scaleY = NumberUtil.parseDouble(a[1], scaleY);
            if (scaleY > 1.0) {
              scaleY -= (int)scaleY;
            }
          }

          String anchor = "c";
          if (a.length > 2) {
            anchor = a[2].toLowerCase();
          }

          // The scaled image is placed inside the unchanged canvas size, at the position chosen by
          // the anchor.
          if ((scaleX > 0.0) && (scaleY > 0.0)) {
            double newWidth = image.getWidth() * scaleX;
            double newHeight = image.getHeight() * scaleY;

            double newX, newY;
            if (anchor.equals("nw")) {
              newX = 0.0;
              newY = 0.0;
            }
            else if (anchor.equals("n")) {
              newX = (image.getWidth() - newWidth) / 2.0;
              newY = 0.0;
            }
            else if (anchor.equals("ne")) {
              newX = image.getWidth() - newWidth;
              newY = 0.0;
            }
            else if (anchor.equals("w")) {
              newX = 0.0;
              newY = (image.getHeight() - newHeight) / 2.0;
            }
            else if (anchor.equals("e")) {
              newX = image.getWidth() - newWidth;
              newY = (image.getHeight() - newHeight) / 2.0;
            }
            else if (anchor.equals("sw")) {
              newX = 0.0;
              newY = image.getHeight() - newHeight;
            }
            else if (anchor.equals("s")) {
              newX = (image.getWidth() - newWidth) / 2.0;
              newY = image.getHeight() - newHeight;
            }
            else if (anchor.equals("se")) {
              newX = image.getWidth() - newWidth;
              newY = image.getHeight() - newHeight;
            }
            else {
              //--- Anchor defines center point.
              newX = (image.getWidth() - newWidth) / 2.0;
              newY = (image.getHeight() - newHeight) / 2.0;
            }

            Graphics g = img.getGraphics();
            g.drawImage(image,
               (int)newX, (int)newY, (int)newWidth, (int)newHeight, null);
            g.dispose();
          }
        }
      }
      else if (filterName.equals("edge")) {
        //--- Get parameter t=threshold, l=outline color, f=fill color
        String[] a = filterParam.split(",");
        int threshold = NumberUtil.toInt(a[0], 128);
        Color outlineColor = Color.BLACK;
        Color fillColor = Color.WHITE;
        if (a.length > 1) {
          outlineColor = ColorUtil.parseColor(
            a[1], outlineColor);
        }
        if (a.length > 2) {
          fillColor = ColorUtil.parseColor(
            a[2], fillColor);
        }
        img = outlineEdge(image, threshold,
          outlineColor, fillColor);
      }
      else if (filterName.equals("replace")) {
        //--- Get parameter t=threshold, color to replace, replacement color.
        String[] a = filterParam.split(",");
        int threshold = NumberUtil.toInt(a[0], 128);
        Color outlineColor = Color.WHITE;
        Color fillColor = new Color(255, 255, 255, 0);
        if (a.length > 1) {
          outlineColor = ColorUtil.parseColor(
            a[1], outlineColor);
        }
        if (a.length > 2) {
          fillColor = ColorUtil.parseColor(
            a[2], fillColor);
        }
        img = ImageUtil.replaceColor(
            image, outlineColor, fillColor, threshold);
      }
      else if (filterName.equals("bin")) {
        //--- Get parameter t=threshold, c1=dark color, c2=light color.
        String[] a = filterParam.split(",");
        int threshold = NumberUtil.toInt(a[0], 128);
        Color c1 = Color.BLACK;
        Color c2 = Color.WHITE;
        if (a.length > 1) {
          c1 = ColorUtil.parseColor(
            a[1], c1);
        }
        if (a.length > 2) {
          c2 = ColorUtil.parseColor(
            a[2], c2);
        }
        img = binarize(image, threshold, c1, c2);
      }
      else {
        // Names not handled above go to "filters.jar" when present. Otherwise a notice is painted
        // over the source image itself.
        if (ClsUtil.hasLib("filters")) {
          //--- Apply additional filters offered by "filters.jar".
          img = LibraryFilters.apply(
            image, filterName, filterParam);
        }
        else {
          img = overlayText(image, Messages.getText("doc.LibraryNotFound", "filters.jar"));
        }
      }
    }
    catch (Throwable e) {
      // Any failure, including a null name or parameter, falls back to the unmodified source
      // image.
      img = image;
    }
    return img;
  }

  /**
   * Makes the specified image transparent by applying the specified
   * alpha parameter.
   * @param image the image to make transparent
   * @param alpha the alpha value: 0=fully transparent, 255=fully opaque
   * @return the produced transparent overlay image
   */
  private static BufferedImage makeTransparent(
      BufferedImage image,
      int alpha) {
    BufferedImage img = new BufferedImage(
        image.getWidth(),
        image.getHeight(),
        BufferedImage.TYPE_INT_ARGB);
    // y runs over the width and is passed as the x coordinate, so every pixel is visited exactly
    // once.
    for (int y = 0; y < image.getWidth(); y++) {
      for (int x = 0; x < image.getHeight(); x++) {
        // Color(int) drops the source alpha, so the given alpha replaces it rather than scaling
        // it.
        Color color = new Color(
          image.getRGB(y, x));
        Color overlayColor = new Color(
          color.getRed(), color.getGreen(), color.getBlue(), alpha);
        img.setRGB(y, x, overlayColor.getRGB());
      }
    }
    return img;
  }

  /**
   * Draws the input shape repeatedly as offset layers.
   * @param shape the input shape
   * @param distance the number of layers
   * @param dx distance of offset in x-axis
   * @param dy distance of offset in y-axis
   * @return the layered shape
   */
  private static BufferedImage offsetLayers(
      BufferedImage shape,
      int distance,
      int dx,
      int dy) {
    BufferedImage img = new BufferedImage(
        shape.getWidth(),
        shape.getHeight(),
        BufferedImage.TYPE_INT_ARGB);
    // With no offset, a positive distance draws that many layers, each inset one pixel per side.
    // For 100x100 and distance 3 they are 100, 98 and 96 wide. A negative distance draws
    // |distance|+1 layers, innermost first.
    if ((dx == 0) && (dy == 0)) {
      //--- No offset direction: layers shrink towards the center.
      BufferedImage whiteShape = ImageUtil.tintImage(
        shape, Color.WHITE);
      Graphics g = img.getGraphics();
      if (distance > 0) {
        //--- Draw from the outer layer inwards.
        for (int i = 0; i < distance; i++) {
          g.drawImage(whiteShape,
            i,
            i,
            whiteShape.getWidth() - (i * 2),
            whiteShape.getHeight() - (i * 2),
            null);
        }
      }
      else {
        //--- Draw from the inner layer outwards.
        for (int i = Math.abs(distance); i >= 0; i--) {
          g.drawImage(whiteShape,
            i,
            i,
            whiteShape.getWidth() - (i * 2),
            whiteShape.getHeight() - (i * 2),
            null);
        }
      }
      g.dispose();
    }
    else {
      //--- Create a shrunken copy of the shape.
      BufferedImage s = new BufferedImage(
          shape.getWidth() - Math.abs(distance * dx),
          shape.getHeight() - Math.abs(distance * dy),
          BufferedImage.TYPE_INT_ARGB);
      Graphics g = s.getGraphics();
      g.drawImage(shape, 0, 0, s.getWidth(), s.getHeight(), null);
      g.dispose();
      BufferedImage whiteShape = ImageUtil.tintImage(
        s, Color.WHITE);
      g = img.getGraphics();
      int lastX = 0;
      if (dx > 0) {
        lastX = 0;
      }
      else {
        // A negative step starts at the far side, so the layers stay on the canvas. For dx = -1
        // and distance 10, x runs 10, 9, ... 1.
        lastX = Math.abs(distance * dx);
      }
      int lastY = 0;
      if (dy > 0) {
        lastY = 0;
      }
      else {
        lastY = Math.abs(distance * dy);
      }
      if (distance > 0) {
        //--- Draw layers with increasing offset.
        for (int i = 0; i < distance; i++) {
          g.drawImage(whiteShape,
            lastX + (i * dx),
            lastY + (i * dy),
            null);
        }
      }
      else {
        //--- Draw layers with decreasing offset.
        for (int i = Math.abs(distance); i >= 0; i--) {
          g.drawImage(whiteShape,
            lastX + (i * dx),
            lastY + (i * dy),
            null);
        }
      }
      g.dispose();
    }
    return img;
  }

  /**
   * Overlays the specified text over the input image.
   * @param text the text that should be overlayed
   */
  public static BufferedImage overlayText(
      BufferedImage image,
      String text) {
    // Draws into the passed image itself, so the caller's image is changed and the same object is
    // returned.
    Graphics2D g = (Graphics2D)image.getGraphics();
    ImageUtil.applyRenderingHints(g);
    DocGraphics.drawMessage(g, text);
    g.dispose();
    return image;
  }

  /**
   * Returns Custom filter instance for filter name.
   * @param filterName filter name to search filter instance for
   * @return filter instance or null if not found
   */
  public static XImgFilter findFilter(String filterName) {
    if (filters != null) {
      for (int i = 0; i < filters.size(); i++) {
        // The first filter whose name matches wins. A null filterName throws here.
        if (filterName.equals(
            ((XImgFilter)filters.get(i)).getName())) {
          return (XImgFilter)filters.get(i);
        }
      }
      return null;
    }
    else {
      return null;
    }
  }


  /**
   * Makes input image binary, that means only two colors remain.
   * The grayscale is used. All colors brighter than the specified
   * threshold value are transformed into the light color and all darker colors
   * into the dark color.
   * @param inputImage input image
   * @param threshold default threshold for the binary decision
   * @param blackColor color to substitute black
   * @param whiteColor color to substitute white
   * @return binary image
   */
  private static BufferedImage binarize(
      BufferedImage inputImage,
      int threshold,
      Color blackColor,
      Color whiteColor) {
    BufferedImage outputImage = new BufferedImage(
      inputImage.getWidth(),
      inputImage.getHeight(),
      BufferedImage.TYPE_INT_ARGB);

    int width = inputImage.getWidth();
    int height = inputImage.getHeight();
    for (int y = 0; y < width; y++) {
      for (int x = 0; x < height; x++) {
        //Calc grayscale by using simple NTSC conversion.
        int rgb = inputImage.getRGB(y, x);
        // The weights 77 + 151 + 28 add up to 256, so ">> 8" divides by 256. White (255,255,255)
        // gives 255.
        int gray = (((0xff & (rgb >> 16)) * 77)
                  + ((0xff & (rgb >> 8)) * 151)
                  + ((0xff & rgb) * 28)) >> 8;
        // A value equal to the threshold counts as dark. The source alpha is ignored, so the
        // output is fully covered by the two colors.
        if (gray > threshold) {
          outputImage.setRGB(y, x, whiteColor.getRGB());
        }
        else {
          outputImage.setRGB(y, x, blackColor.getRGB());
        }
      }
    }
    return outputImage;
  }

  /**
   * Applies the edge filter to the shape.
   * @param originalImage the shape to outline
   * @param threshold default threshold for the binary decision
   * @param outlineColor the color to use as the outline
   * @param fillColor the color used as the fill
   * @return the outlined shape
   */
  private static BufferedImage outlineEdge(
      BufferedImage originalImage,
      int threshold,
      Color outlineColor,
      Color fillColor) {

    return ImageUtil.detectEdges(
      originalImage, threshold, outlineColor, fillColor);
  }



  /**
   * Rotates image by the given number of degrees.
   * @param image the image to be rotated
   * @param angle the angle in degrees to rotate the image
   * @return the rotated image
   */
  private static BufferedImage rotateImage(BufferedImage image, int angle) {
    // The canvas side is the diagonal, so any rotation fits, e.g. 300x400 gives 500.
    int largestSide = (int)Math.ceil(
                      Math.pow(Math.pow(image.getWidth(), 2) +
                               Math.pow(image.getHeight(), 2), 0.5));
    //--- Create square canvas that can fit the entire rotated image.
    BufferedImage original = new BufferedImage(
                               largestSide, largestSide,
                               BufferedImage.TYPE_INT_ARGB);
    //--- Create a graphics object that can be used to draw into the
    //--- original image.
    Graphics2D g2d = (Graphics2D)original.getGraphics();
    //--- rotate around the center point
    g2d.rotate(Math.toRadians(angle), largestSide/2, largestSide/2);
    int x = (largestSide - image.getWidth()) / 2;
    int y = (largestSide - image.getHeight()) / 2;
    // The translation is composed after the rotation, so the image is first centered on the canvas
    // and then turned about the canvas center.
    g2d.translate(x, y);
    g2d.drawImage(image, 0, 0, null);
    g2d.dispose();

    BufferedImage rotatedImage = new BufferedImage(
                                   image.getWidth(), image.getHeight(),
                                   BufferedImage.TYPE_INT_ARGB);
    //--- Find the square edge that fits the smaller image side.
    double cropEdgeRatio = Math.min(
      image.getWidth(), image.getHeight()) / (double)largestSide;
    // The whole canvas is shrunk to a square of the smaller side, so the result is never clipped
    // but gets smaller. For 300x400: side 300, drawn at (0, 50).
    int side = (int)(largestSide * cropEdgeRatio);
    //--- Draw the rotated canvas scaled to that square.
    g2d = (Graphics2D)rotatedImage.getGraphics();
    //--- Initialize coordinates to draw from, so that extra space is equal on
    //--- all 4 sides.
    x = (image.getWidth() - side) / 2;
    y = (image.getHeight() - side) / 2;
    g2d.drawImage(original, x, y, side, side, null);
    g2d.dispose();
    return rotatedImage;
  }

  /**
   * Shears image shape.
   * @param image image shape to shear
   * @param shear shearing 
   * @return sheared image
   */
  private static BufferedImage shearImage(
      BufferedImage image,
      double shear) {
    if (shear != 0.0d) {
      AffineTransform originalTransform = new AffineTransform();
      AffineTransform shearTransform = new AffineTransform();
      shearTransform.setToShear(shear, 0);
      BufferedImage newImage = new BufferedImage(
                                 image.getWidth(), image.getHeight(),
                                 BufferedImage.TYPE_INT_ARGB);
      Graphics2D g2D = (Graphics2D)newImage.getGraphics();
      g2D.setTransform(originalTransform);
      g2D.drawImage(image, shearTransform, null);
      g2D.dispose();
      return newImage;
    }
    else {
      // A zero shear returns the input object itself, not a copy.
      return image;
    }
  }

  /**
   * Applies a gradient of PaintFactory as alpha mask to the specified shape.
   * @param shape the base shape
   * @param patternNo the no of the gradient, 4 directions per type (taken modulo 21)
   * @return the resulting image
   */
  private static BufferedImage applyPatternMask(
      BufferedImage shape,
      int patternNo) {
    //--- Create a mask for transparency
    BufferedImage mask = new BufferedImage(
        shape.getWidth(),
        shape.getHeight(),
        BufferedImage.TYPE_INT_ARGB);
    Graphics2D g2 = (Graphics2D)mask.getGraphics();
    //--- Construct paint.
    int p = (patternNo % 21);
    g2.setPaint(
      PaintFactory.createPaint(
        new Rectangle(0, 0, shape.getWidth(), shape.getHeight()),
        (p - 1) / 4,
        (p - 1) % 4,
        Color.BLACK,
        Color.WHITE));
    g2.fillRect(0, 0, shape.getWidth(), shape.getHeight());
    g2.dispose();
    //--- Apply alpha mask to image.
    for (int y = 0; y < shape.getWidth(); y++) {
      for (int x = 0; x < shape.getHeight(); x++) {
        Color color = new Color(
          shape.getRGB(y, x));
        Color maskColor = new Color(
          mask.getRGB(y, x));
        // Each mask pixel is read before it is overwritten. Black pattern pixels become opaque
        // image pixels; white ones become transparent.
        mask.setRGB(y, x, 
          (new Color(
            color.getRed(), color.getGreen(), color.getBlue(),
                       255 - maskColor.getRed())).getRGB());
      }
    }
    //--- Fill up with white background.
    BufferedImage img = new BufferedImage(
        shape.getWidth(), shape.getHeight(), BufferedImage.TYPE_INT_RGB);
    // The result is an RGB image with no alpha, so transparent parts end up white.
    g2 = (Graphics2D)img.getGraphics();
    g2.setColor(Color.WHITE);
    g2.fillRect(0, 0, shape.getWidth(), shape.getHeight());
    g2.drawImage(mask, 0, 0, shape.getWidth(), shape.getHeight(), null);
    g2.dispose();
    return img;
  }
}
