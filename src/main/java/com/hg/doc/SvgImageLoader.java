package com.hg.doc;

import com.hg.util.ClsUtil;
import com.hg.util.SysMgr;
import com.hg.util.StringUtil;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.imageio.ImageIO;

/**
 * Utility class for rendering SVG images.
 */
public class SvgImageLoader {

	/**
	 * Renders an image from the given SVG string.
	 *
	 * @param s the SVG string
	 * @return the image
	 */
	public static BufferedImage renderSvgImage(String s) {
		try {
			// check if batik library class is available
			ClsUtil.checkLib("batik");
			SvgImageRenderer ren = new SvgImageRenderer(s);
			Dimension size = ren.getImageSize();
			BufferedImage result = new BufferedImage(size.width, size.height,
				BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = (Graphics2D) result.getGraphics();
			ImageUtil.applyRenderingHints(g);
			ren.paintScaled(g, "fact", result.getWidth(), result.getHeight());
			g.dispose();
			return result;
		}
		catch (Throwable th) {
			// render the error into area with fixed size
			BufferedImage result = new BufferedImage(200, 200,
				BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = (Graphics2D) result.getGraphics();
			ImageUtil.applyRenderingHints(g);
			DocGraphics.drawError(g, th);
			g.dispose();
			return result;
		}
	}
	
	/**
	 * Returns the specified size for a SVG image.
	 *
	 * @param s the SVG string
	 * @return the image dimension
	 */
	public static Dimension svgDimension(String s) {
		try {
			// With no serverUrl the size is measured locally. Otherwise the server renders the
			// whole image just to measure it.
			if (SysMgr.getProperty("serverUrl").length() == 0) {
				ClsUtil.checkLib("batik");
				return new SvgImageRenderer(s).getImageSize();
			}
			else {
				// determine size via server rendering
				BufferedImage out = fetchServerSvg(s);
				return new Dimension(out.getWidth(), out.getHeight());
			}
		}
		catch (Throwable th) {
			// Any failure, including a null from ImageIO.read, falls back to the same 200x200 size
			// as the error image.
			return new Dimension(200, 200);
		}
	}
	
	/**
	 * Renders the SVG string on the server given by system
	 * property serverUrl.
	 *
	 * @param s the SVG string
	 * @return the image rendered by the server
	 */
	public static BufferedImage fetchServerSvg(String s)
		throws IOException {
		HttpURLConnection conn = (HttpURLConnection)
			new URL(SysMgr.getProperty("serverUrl") + "/xdoc?_func=" +
				"qtgra2oku5e65kjlioy5hmiebe").openConnection();
		conn.setDoOutput(true);
		BufferedImage result;
		try {
			OutputStream out = conn.getOutputStream();
			try {
				// The SVG is sent URL-encoded as the form parameter _svg in the request body.
				out.write(("&_svg=" + StringUtil.encode(s)).getBytes());
				out.flush();
			}
			finally {
				out.close();
			}
			// For an HTTP error status this throws IOException.
			InputStream in = conn.getInputStream();
			try {
				result = ImageIO.read(in);
			}
			finally {
				in.close();
			}
		}
		finally {
			conn.disconnect();
		}
		return result;
	}

}
