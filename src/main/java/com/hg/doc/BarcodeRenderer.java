package com.hg.doc;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;

import net.sourceforge.barbecue.BarcodeException;
import net.sourceforge.barbecue.twod.pdf417.PDF417Barcode;

public class BarcodeRenderer {
  private String text;

  public BarcodeRenderer(String text) {
    this.text = text;
  }

  public void draw(Graphics2D g, Color foreground, int width, int height, String align) throws Exception {
    PDF417Barcode bb = createBarcode();
    // The background is fully transparent so underlying content shows through.
    bb.setForeground(foreground != null ? foreground : Color.BLACK);
    bb.setBackground(new Color(255, 255, 255, 0));
    int x = 0;
    // align must not be null. Any value other than "right" or "center" draws at x 0. A barcode
    // wider than width gives a negative x.
    if (align.equals("right")) {
      x = width - bb.getWidth();
    }
    else if (align.equals("center")) {
      x = (width - bb.getWidth()) / 2;
    }
    bb.draw(g, x, 0);
  }

  private PDF417Barcode createBarcode() throws BarcodeException {
    return new PDF417Barcode(text);
  }

  public Dimension getImageSize() throws BarcodeException {
    PDF417Barcode b = createBarcode();
    return new Dimension(b.getWidth(), b.getHeight());
  }
}
