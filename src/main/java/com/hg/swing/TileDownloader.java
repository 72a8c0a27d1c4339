/*
 * Background job that saves one map tile from the tile server to a file, then clears its pending
 * key on the panel and repaints; on any failure it only clears the key.
 */
package com.hg.swing;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import com.hg.util.FileHandle;
import com.hg.util.SysMgr;

class TileDownloader implements Runnable {

	private TileMapPanel mapPanel;
	private int x;
	private int y;
	private int zoom;
	private File file;

	public TileDownloader(TileMapPanel mapPanel, File file, int x, int y,
			int zoom) {

		this.mapPanel = mapPanel;
		this.x = x;
		this.y = y;
		this.file = file;
		this.zoom = zoom;
	}

	public void run() {
		try {
			// the tile address is the setting doc.tileUrl (when empty the public map), x, y and z appended
			String url = SysMgr.getProperty("doc.tileUrl");
			// getProperty must return non-null here, since length() is called on it.
			url = (url.length() > 0 ? url : "http://mt1.google.cn/vt/lyrs=m@146000000&hl=zh-CN") + "&x="
					+ x + "&y=" + y + "&z=" + zoom;
			FileHandle handle = new FileHandle(url);
			InputStream input = handle.openStream();
			try {
				FileOutputStream out = new FileOutputStream(file);
				try {
					byte[] buffer = new byte[4096];
					int len;
					// read returns -1 at end of stream, which ends the loop.
					while ((len = input.read(buffer)) > 0) {
						out.write(buffer, 0, len);
					}
					out.flush();
				} finally {
					out.close();
				}
			} finally {
				input.close();
			}
			// Key format is x,y,zoom: tile 3,5 at zoom 4 is "3,5,4".
			mapPanel.pending.remove(x + "," + y + "," + zoom);
			mapPanel.repaint();
		} catch (Exception e) {
			mapPanel.pending.remove(x + "," + y + "," + zoom);
		}
	}
}
