/*
 * Draws combo-box entries with a small line sample beside the default label. sample draws one
 * horizontal line with a given stroke into a transparent 32x12 image. Each renderer parses the
 * entry text into a width or a dash array and builds the stroke from it. An entry that does not
 * parse gets no icon.
 */
package com.hg.doc;

import java.awt.BasicStroke;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.image.BufferedImage;

import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JList;

/**
 * Combo renderers showing a sample line beside a stroke width or a dash pattern ("5,2").
 */
public class LineRenderers {

	static ImageIcon sample(Stroke stroke) {
		// The line runs along row 6, the middle of the 12-pixel height, with one pixel of margin
		// at each end.
		BufferedImage img = new BufferedImage(32, 12, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(java.awt.Color.black);
		g.setStroke(stroke);
		g.drawLine(1, 6, 31, 6);
		g.dispose();
		return new ImageIcon(img);
	}

	public static class WidthRenderer extends DefaultListCellRenderer {
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			try {
				float w = Float.parseFloat(String.valueOf(value));
				// The width is capped at 10 so a thick stroke still fits the 12-pixel height; zero
				// or a negative width shows no icon.
				setIcon(w > 0 ? sample(new BasicStroke(Math.min(w, 10f))) : null);
			} catch (NumberFormatException e) {
				setIcon(null);
			}
			return this;
		}
	}

	public static class StyleRenderer extends DefaultListCellRenderer {
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			try {
				String[] parts = String.valueOf(value).split(",");
				float[] dash = new float[parts.length];
				for (int i = 0; i < parts.length; i++) {
					// Each comma part must parse. One bad or empty part, as in an empty entry,
					// throws and leaves the entry without an icon.
					dash[i] = Float.parseFloat(parts[i].trim());
				}
				// "0" is a solid line; a single number n is n on, n off.
				setIcon(sample(dash[0] <= 0 ? new BasicStroke(1f)
						: new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, dash, 0f)));
			} catch (NumberFormatException e) {
				setIcon(null);
			}
			return this;
		}
	}
}
