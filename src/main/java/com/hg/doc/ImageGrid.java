package com.hg.doc;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JToolBar;

/**
 * Shows an image enlarged gridSize times with a pixel grid and four guide lines that the user
 * drags to set the nine-grid margins. getCanvas() previews the image stretched by those margins.
 */
public class ImageGrid extends JComponent
{
	private BufferedImage image;
	private int gridSize = 1;
	/** left, top, right and bottom margin in image pixels */
	private int[] margins = new int[4];
	private int dragged = -1;
	private JToolBar toolBar;
	private JLabel info = new JLabel();
	private JComponent canvas;

	public ImageGrid(BufferedImage image)
	{
		this.image = image;
		margins[0] = margins[2] = image.getWidth() / 3;
		margins[1] = margins[3] = image.getHeight() / 3;
		MouseAdapter ma = new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				dragged = nearestGuide(e.getX(), e.getY());
				moveGuide(e.getX(), e.getY());
			}
			public void mouseDragged(MouseEvent e) {
				moveGuide(e.getX(), e.getY());
			}
			public void mouseReleased(MouseEvent e) {
				dragged = -1;
			}
		};
		addMouseListener(ma);
		addMouseMotionListener(ma);
		updateInfo();
	}

	public BufferedImage getImage()
	{
		return image;
	}

	public int getGridSize()
	{
		return gridSize;
	}

	public void setGridSize(int size)
	{
		gridSize = Math.max(1, size);
		revalidate();
		repaint();
	}

	public Dimension getPreferredSize()
	{
		return new Dimension(image.getWidth() * gridSize + 1, image.getHeight() * gridSize + 1);
	}

	/** The guide positions in view pixels: left x, top y, right x, bottom y. */
	private int[] guides()
	{
		return new int[] { margins[0] * gridSize, margins[1] * gridSize,
				(image.getWidth() - margins[2]) * gridSize, (image.getHeight() - margins[3]) * gridSize };
	}

	private int nearestGuide(int x, int y)
	{
		int[] g = guides();
		int best = 0;
		int dist = Integer.MAX_VALUE;
		for (int i = 0; i < 4; i++) {
			int d = Math.abs((i % 2 == 0 ? x : y) - g[i]);
			if (d < dist) {
				dist = d;
				best = i;
			}
		}
		return best;
	}

	private void moveGuide(int x, int y)
	{
		if (dragged < 0)
			return;
		int w = image.getWidth();
		int h = image.getHeight();
		int px = Math.max(0, Math.min(w, Math.round((float) x / gridSize)));
		int py = Math.max(0, Math.min(h, Math.round((float) y / gridSize)));
		// Opposite guides never cross.
		if (dragged == 0)
			margins[0] = Math.min(px, w - margins[2]);
		else if (dragged == 1)
			margins[1] = Math.min(py, h - margins[3]);
		else if (dragged == 2)
			margins[2] = Math.min(w - px, w - margins[0]);
		else
			margins[3] = Math.min(h - py, h - margins[1]);
		updateInfo();
		repaint();
		if (canvas != null)
			canvas.repaint();
	}

	private void updateInfo()
	{
		info.setText(getSelectedName());
	}

	/** The nine-grid prefix of an image name, "#(left,top,right,bottom)" (see TilePattern). */
	public String getSelectedName()
	{
		return "#(" + margins[0] + "," + margins[1] + "," + margins[2] + "," + margins[3] + ")";
	}

	public JToolBar getToolBar()
	{
		if (toolBar == null) {
			toolBar = new JToolBar();
			toolBar.setFloatable(false);
			toolBar.add(info);
		}
		return toolBar;
	}

	/** A component that paints the image stretched to its own size with the current margins. */
	public JComponent getCanvas()
	{
		if (canvas == null) {
			canvas = new JComponent() {
				protected void paintComponent(Graphics g) {
					if (getWidth() > 0 && getHeight() > 0)
						g.drawImage(TilePattern.parse(getSelectedName()).tileImage(image, getWidth(), getHeight()), 0, 0, null);
				}
			};
		}
		return canvas;
	}

	protected void paintComponent(Graphics g)
	{
		Graphics2D g2 = (Graphics2D) g;
		int w = image.getWidth() * gridSize;
		int h = image.getHeight() * gridSize;
		g2.drawImage(image, 0, 0, w, h, null);
		if (gridSize > 1) {
			g2.setColor(new Color(128, 128, 128, 96));
			for (int x = 0; x <= w; x += gridSize)
				g2.drawLine(x, 0, x, h);
			for (int y = 0; y <= h; y += gridSize)
				g2.drawLine(0, y, w, y);
		}
		int[] gd = guides();
		g2.setColor(Color.RED);
		g2.drawLine(gd[0], 0, gd[0], h);
		g2.drawLine(gd[2], 0, gd[2], h);
		g2.drawLine(0, gd[1], w, gd[1]);
		g2.drawLine(0, gd[3], w, gd[3]);
	}
}
