package com.hg.doc;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;

import net.sourceforge.barbecue.twod.pdf417.PDF417Barcode2;

public class BarcodeRenderer {
  private String text;

  public BarcodeRenderer(String text) {
    this.text = text;
  }

  public void draw(Graphics2D g, Color foreground, int width, int height, String align) throws Exception {
    PDF417Barcode2 bb = createBarcode();
    // The background is fully transparent so underlying content shows through.
    Image image = bb.createAwtImage(foreground != null ? foreground : Color.BLACK, new Color(255, 255, 255, 0));
    int x = 0;
    // align must not be null. Any value other than "right" or "center" draws at x 0. An image
    // wider than width gives a negative x.
    if (align.equals("right")) {
      x = width - image.getWidth(null);
    }
    else if (align.equals("center")) {
      x = (width - image.getWidth(null)) / 2;
    }
    g.drawImage(image, x, 0, null);
  }

  private PDF417Barcode2 createBarcode() {
    PDF417Barcode2 b = new PDF417Barcode2();
    b.setText(text);
    return b;
  }

  /**
   * A full image is rendered just to measure it.
   */
  public Dimension getImageSize() {
    PDF417Barcode2 b = createBarcode();
    Image image = b.createAwtImage(Color.black, Color.white);
    return new Dimension(image.getWidth(null), image.getHeight(null));
  }
}
