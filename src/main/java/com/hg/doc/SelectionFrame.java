/*
 * Rectangle that paints itself as a dashed selection frame on its owning editor and reports its
 * position and size, in application units, through the application's message area. Mode none
 * paints nothing, bounds mode draws the frame, and snap mode rounds the rectangle to the pixel
 * step and draws guide lines across the whole editor.
 */
package com.hg.doc;

import com.hg.swing.SwingUtil;

import java.awt.BasicStroke;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

/**
 * 选框。
 */
public class SelectionFrame extends Rectangle {
	public static int MODE_NONE = 0; // 不显示
	public static int MODE_BOUNDS = 1; // 显示边框
	public static int MODE_SNAP = 2; // 捕捉网格
	private int mode = MODE_NONE;
	/**
	 * When set, the drawn frame is shrunk by the grid size on every side.
	 */
	private boolean inset = false;
	private DocumentEditor owner;

	/**
	 * 设置显示模式。
	 */
	public void setMode(int mode) {
		this.mode = mode;
	}

	public SelectionFrame(DocumentEditor paper, boolean inset) {
		owner = paper;
		this.inset = inset;
	}

	/**
	 * 绘制选框，并显示其位置和大小。
	 * 
	 * @param g
	 *            画笔
	 */
	protected void paintSelection(Graphics g) {
		if (mode != MODE_NONE) {
			Rectangle bounds = getBounds();
			int margin = inset ? owner.app.getGridSize() : 0;
			if (margin > 0) {
				bounds.setFrame(bounds.getX() + margin, bounds.getY() + margin,
						bounds.getWidth() - margin * 2, bounds.getHeight()
								- margin * 2);
			}
			Graphics2D g2 = (Graphics2D) g;
			g2.setStroke(new BasicStroke(1.0f, BasicStroke.CAP_SQUARE,
					BasicStroke.JOIN_BEVEL, 0, new float[] { 4 }, 0));
			StringBuffer buf = new StringBuffer();
			DocBuilder app = owner.app;
			// Subtracting the margin makes x and y describe the outer rectangle, while w and h
			// give the shrunken size; e.g. grid 10 and bounds 0,0,100,50 report x 0, y 0, w 80 and
			// h 30 before unit conversion.
			buf.append("x:").append(app.toUnits((int) bounds.getX() - margin))
					.append(",");
			buf.append("y:").append(app.toUnits((int) bounds.getY() - margin))
					.append(",");
			buf.append("w:").append(app.toUnits((int) bounds.getWidth()))
					.append(",");
			buf.append("h:").append(app.toUnits((int) bounds.getHeight()));
			app.showMessage(buf.toString());
			g2.setColor(SwingUtil.getSelectionBackground());

			if (mode == MODE_BOUNDS) {
				g2.draw(bounds);
			} else if (mode == MODE_SNAP) {
				// Snap mode changes this rectangle itself, not the local copy, rounding each field
				// to a multiple of the pixel step, and the guide lines then use the snapped
				// values.
				setBounds((int) ((Math.round(x / app.getPixelStep()) * app
						.getPixelStep())),
						(int) (Math.round(y / app.getPixelStep()) * app
								.getPixelStep()),
						(int) ((Math.round(width / app.getPixelStep()) * app
								.getPixelStep())),
						(int) ((Math.round(height / app.getPixelStep()) * app
								.getPixelStep())));
				int w = owner.getWidth(), h = owner.getHeight();
				g.drawLine(0, y, w, y);
				g.drawLine(0, y + height, w, y + height);
				g.drawLine(x, 0, x, h);
				g.drawLine(x + width, 0, x + width, h);
			}
		}
	}
}
