package com.hg.doc;

import com.google.zxing.EncodeHintType;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;
import com.google.zxing.qrcode.encoder.QRCode;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.util.Hashtable;

public class QrCodeRenderer {
	/**
	 * Margin of empty modules on each side of the matrix.
	 */
	private static final int quietZone = 4;

	/** Return a QR code as a drawable Shape. */
	public static Shape buildShape(String content, int width, int height, String alignment, String stylePathArg) throws Exception {
		Object styleObj = null;
		ErrorCorrectionLevel ecLevel = ErrorCorrectionLevel.M;
		Hashtable hints = new Hashtable();
		hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
		// Error correction level M, with content encoded as UTF-8.
		QRCode code = Encoder.encode(content, ecLevel, hints);
		ByteMatrix matrix = code.getMatrix();
		// Total matrix size
		int w = matrix.getWidth();
		int h = matrix.getHeight();
		// A 21-module matrix becomes 29 including the quiet zone.
		w += 2 * quietZone;
		h += 2 * quietZone;
		// Scale and translation
		int afterWidth = Math.max(width, w);
		int afterHeight = Math.max(height, h);
		// Integer pixels per module. Width 100 with w 29 gives 3.
		int scale = Math.min((afterWidth / w), (afterHeight / h));
		// Centers the data modules without the quiet zone. (100 - 21*3) / 2 = 18.
		int tx = (afterWidth - (w - 2 * quietZone) * scale) / 2;
		int ty = (afterHeight - (h - 2 * quietZone) * scale) / 2;

		GeneralPath quickresponse = new GeneralPath();
		// Go through the matrix inside the quiet area
		for (int y = 0, yy = ty; y < h - 2 * quietZone; y++, yy += scale) {
			for (int x = 0, xx = tx; x < w - 2 * quietZone; x++, xx += scale) {
				if (1 == matrix.get(x, y)) {
					// Append the styled module shape at its position to the total path
					AffineTransform moduleAt = new AffineTransform();
					moduleAt.translate(xx, yy);
					quickresponse.append(moduleAt.createTransformedShape(ModuleShape.create(scale, scale, stylePathArg)), false);
				}
			}
		}
		// Align to the origin, scale up, and align to the document coordinates
		AffineTransform alignOrigin = new AffineTransform();
		alignOrigin.translate(-tx, -ty);
		Shape aoFigure = alignOrigin.createTransformedShape(quickresponse);
		Shape scaledFigure;
		AffineTransform scaleUp = new AffineTransform();
		double widthFspec = Math.min(width, height);
		// Stretches the modules over the smaller side minus the margins. (100 - 36) gives k =
		// 1.5625.
		double k = widthFspec / (widthFspec - 2 * Math.min(tx, ty));
		scaleUp.scale(k, k);
		scaledFigure = scaleUp.createTransformedShape(aoFigure);
		AffineTransform alignDoc = new AffineTransform();
		// Shift according to the alignment
		int docAlignX = 0;
		// Keeps any vertical surplus beyond the smaller margin.
		int docAlignY = ty - Math.min(tx, ty);
		if (alignment.equals("right")) {
			docAlignX = (tx - Math.min(tx, ty)) * 2;
		} else if (alignment.equals("center")) {
			docAlignX = tx - Math.min(tx, ty);
		}
		// Keeps the shape from shifting left.
		if (docAlignX < 0) {
			docAlignX = 0;
		}
		alignDoc.translate(docAlignX, docAlignY);
		return alignDoc.createTransformedShape(scaledFigure);
	}

	/**
	 * Render the content as a square QR code image on a white background,
	 * with an optional logo drawn in the center.
	 */
	public static BufferedImage toImage(String content, int width, BufferedImage logo) {
		//  Create the image
		BufferedImage img = new BufferedImage(width, width, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = (Graphics2D) img.getGraphics();
		// White background rectangle
		g.setColor(Color.white);
		g.fillRect(0, 0, width, width);
		try {
			// Leaves room for the quiet zone on each side. Encoding errors are printed and leave a
			// blank white image.
			int qwidth = width - 2 * quietZone;
			Shape qrshape = buildShape(content, qwidth, qwidth, "center", "");
			// Offset by the quiet zone
			AffineTransform untranslate = new AffineTransform();
			untranslate.translate(quietZone, quietZone);
			Shape drawnShape = untranslate.createTransformedShape(qrshape);
			// Fill the QR Code in black.
			g.setColor(Color.black);
			g.fill(drawnShape);
			if (logo != null) {
				int w = logo.getWidth();
				int h = logo.getHeight();
				// Centers the logo over the code. A logo wider than the image gets a negative
				// offset and is clipped.
				int x = (width - w) / 2;
				int y = (width - h) / 2;
				g.drawImage(logo, x, y, null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		g.dispose();
		return img;
	}
}
