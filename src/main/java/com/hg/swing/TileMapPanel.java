package com.hg.swing;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.Point2D;
import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.swing.JPanel;

import com.hg.util.SysMgr;

/**
 * Map of 256-pixel tiles addressed by x, y and zoom. Tiles are kept as files in the temp
 * directory; a missing one is fetched by a TileDownloader while its "x,y,zoom" key is pending.
 * Dragging moves the map, the mouse wheel zooms.
 */
public class TileMapPanel extends JPanel {

	private static final int TILE = 256;

	/**
	 * Keys "x,y,zoom" of the tiles being fetched.
	 */
	public Set pending = Collections.synchronizedSet(new HashSet());

	private File dir = new File(SysMgr.getTmpPath() + "map");
	private HashMap images = new HashMap();
	// view centre in map pixels at the current zoom
	private double centerX;
	private double centerY;
	private int zoom;
	private Point dragPoint;

	public TileMapPanel() {
		dir.mkdirs();
		MouseAdapter mouse = new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				dragPoint = e.getPoint();
			}

			public void mouseDragged(MouseEvent e) {
				centerX -= e.getX() - dragPoint.x;
				centerY -= e.getY() - dragPoint.y;
				dragPoint = e.getPoint();
				repaint();
			}

			public void mouseWheelMoved(MouseWheelEvent e) {
				int z = Math.max(0, Math.min(18, zoom - e.getWheelRotation()));
				if (z != zoom) {
					double f = Math.pow(2, z - zoom);
					centerX *= f;
					centerY *= f;
					zoom = z;
					images.clear();
					repaint();
				}
			}
		};
		addMouseListener(mouse);
		addMouseMotionListener(mouse);
		addMouseWheelListener(mouse);
	}

	/**
	 * Centres the map on center (x latitude, y longitude, in degrees) at the given zoom.
	 */
	public void setView(Point2D center, int zoom) {
		this.zoom = zoom;
		double size = TILE * Math.pow(2, zoom);
		double lat = Math.toRadians(center.getX());
		centerX = (center.getY() + 180) / 360 * size;
		centerY = (1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * size;
		images.clear();
		repaint();
	}

	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		int n = 1 << zoom;
		int left = (int) Math.round(centerX - getWidth() / 2.0);
		int top = (int) Math.round(centerY - getHeight() / 2.0);
		for (int ty = Math.max(0, Math.floorDiv(top, TILE)); ty <= Math.min(n - 1, Math.floorDiv(top + getHeight(), TILE)); ty++) {
			for (int tx = Math.floorDiv(left, TILE); tx <= Math.floorDiv(left + getWidth(), TILE); tx++) {
				Image image = getTile(Math.floorMod(tx, n), ty);
				if (image != null) {
					g.drawImage(image, tx * TILE - left, ty * TILE - top, null);
				}
			}
		}
	}

	private Image getTile(int x, int y) {
		String key = x + "," + y + "," + zoom;
		Image image = (Image) images.get(key);
		if (image == null && !pending.contains(key)) {
			File file = new File(dir, zoom + "_" + x + "_" + y + ".png");
			if (file.exists()) {
				try {
					image = ImageIO.read(file);
				} catch (Exception e) {
				}
				if (image == null) {
					// a broken download is fetched again
					file.delete();
				} else {
					images.put(key, image);
				}
			} else if (pending.add(key)) {
				new Thread(new TileDownloader(this, file, x, y, zoom)).start();
			}
		}
		return image;
	}
}
