/*
 * Mouse input draws free-hand lines into a fixed-size transparent image, which the component
 * paints over its background. A press records the start point in last, each drag draws one segment
 * from last to the current point and moves last on, and a release ends the stroke.
 */
package com.hg.doc;

import java.awt.AlphaComposite;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;

/**
 * Free-hand drawing area of a LineStylePanel: dragging the mouse draws lines with the panel's
 * colour and stroke into a transparent image.
 */
public class SketchCanvas extends JComponent
{
	public static final int WIDTH = 320;
	public static final int HEIGHT = 240;

	/**
	 * Fixed at WIDTH by HEIGHT: resizing the component does not resize the image, and strokes
	 * outside it are clipped.
	 */
	public BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_ARGB);
	private LineStylePanel panel;
	private Point last;

	public SketchCanvas(LineStylePanel panel)
	{
		this.panel = panel;
		setPreferredSize(new Dimension(WIDTH, HEIGHT));
		MouseAdapter ma = new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				last = e.getPoint();
			}
			public void mouseDragged(MouseEvent e) {
				drawLine(last, e.getPoint());
				last = e.getPoint();
			}
			public void mouseReleased(MouseEvent e) {
				last = null;
			}
		};
		addMouseListener(ma);
		// Both registrations are needed: presses and releases come through the mouse listener,
		// drags only through the motion listener.
		addMouseMotionListener(ma);
	}

	private void drawLine(Point from, Point to)
	{
		// With no recorded press, last is null and the drag draws nothing.
		if (from == null)
			return;
		Graphics2D g = image.createGraphics();
		ImageUtil.applyRenderingHints(g);
		// Colour and stroke are read for each segment, so panel changes apply from the next
		// segment on.
		g.setColor(panel.getColor());
		g.setStroke(panel.getStroke());
		g.drawLine(from.x, from.y, to.x, to.y);
		g.dispose();
		repaint();
	}

	/** Makes the whole image transparent again. */
	public void clear()
	{
		Graphics2D g = image.createGraphics();
		// The Clear composite sets every pixel to zero alpha; a normal fill would paint over the
		// image instead.
		g.setComposite(AlphaComposite.Clear);
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		g.dispose();
		repaint();
	}

	protected void paintComponent(Graphics g)
	{
		g.setColor(getBackground());
		g.fillRect(0, 0, getWidth(), getHeight());
		g.drawImage(image, 0, 0, null);
	}
}
