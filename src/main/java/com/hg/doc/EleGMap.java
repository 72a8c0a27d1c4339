/*
 * Renders a tiled map by projecting the value attribute's latitude and longitude to Mercator
 * pixels at the given zoom. It downloads the 256-pixel tiles covering the element and caches the
 * stitched result in tileImage. setCenter stores zoomLevel and centerPixel, which toPixel and the
 * point loops depend on, so it must run first. Marker labels and links from the points attribute
 * are redrawn over the cached tiles on each paint.
 */
package com.hg.doc;

import com.hg.util.ColorUtil;
import com.hg.util.FileHandle;
import com.hg.util.NumberUtil;
import com.hg.xdoc.ExtEle;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.InputStream;

import javax.imageio.ImageIO;

// 渲染一个地图
public class EleGMap extends ExtEle {
	private BufferedImage tileImage = null;	// 缓存图片
	/**
	 * Latitude, longitude, zoom, width and height behind tileImage, compared one by one with the
	 * new values.
	 */
	private double[] lastParams = new double[] { 0, 0, 0, 0, 0 };
	/**
	 * World pixel of the view's top-left corner at zoomLevel.
	 */
	private Point centerPixel = new Point(0, 0);
	private int zoomLevel = 10;
	
    private Point2D parseLatLng(String text) {
    	// Expects "lat,lng": x holds latitude and y holds longitude. A missing part parses as "0".
    	String[] p = text.split(",");
    	return new Point2D.Double(NumberUtil.parseDouble(p.length > 0 ? p[0] : "0"), NumberUtil.parseDouble(p.length > 1 ? p[1] : "0"));
    }
    
	public void paint(Graphics2D g) {
	    Point2D pt = parseLatLng(getAttribute("value"));
    	
		// 缓存图片
    	double[] params = new double[] { pt.getX(), pt.getY(),
    			NumberUtil.parseDouble(getAttribute("zoom")), this.getWidth(), this.getHeight() };
    	
    	boolean sameParams = true;
    	for (int i = 0; i < params.length; i++) {
    		if (lastParams[i] != params[i]) {
    			sameParams = false;
    			break;
    		}
    	}
		// lastParams is replaced only after the redraw, so a change triggers one redraw.
		if (tileImage == null || !sameParams) {
			setCenter(new Point2D.Double(params[0], params[1]), (int)params[2]);
			
			// 把检索结果绘制到图片上
			tileImage = new BufferedImage(this.getWidth(), this.getHeight(), BufferedImage.TYPE_INT_RGB);
			Graphics2D graphics = (Graphics2D)tileImage.getGraphics();
			
			graphics.setRenderingHints(g.getRenderingHints());
			graphics.setColor(Color.WHITE);
			graphics.fillRect(0, 0, this.getWidth(), this.getHeight());

			// A corner at x = 600 gives tile 2 and offset 88, so each tile is drawn 88 pixels left
			// of its grid slot.
			Point offsetPixel = new Point(centerPixel.x % 256, centerPixel.y % 256);
			int tilePixelX0 = centerPixel.x / 256;	// 瓦片坐标
			int tilePixelY0 = centerPixel.y / 256;	// 瓦片坐标
			// The loops run to tileNum inclusive, covering width/256 + 2 tiles. A 600-pixel
			// element fetches 4 columns (1024 pixels), which is enough for any offset up to 255.
			int tileNumX = (int)Math.ceil(this.getWidth()) / 256 + 1;
			int tileNumY = (int)Math.ceil(this.getHeight()) / 256 + 1;

			String server = getAttribute("server");
			if (server.length() == 0) server = "http://mt1.google.cn";
			
			String language = getAttribute("language");
			if (language.length() == 0) language = "zh-CN";
			for (int h = 0; h <= tileNumY; h++) {
				for (int w = 0; w <= tileNumX; w++) {
					// A tile that fails to load is skipped, and its area stays white.
					BufferedImage image = fetchTile(server, language, tilePixelX0 + w, tilePixelY0 + h, zoomLevel);
					if (image != null)
						graphics.drawImage(image, w * 256 - offsetPixel.x, h * 256 - offsetPixel.y, null);
				}
			}
			
			// 绘制点对象
			String[] points = getAttribute("points").split("\n");
			for (int i = 0; i < points.length; i++) {
				String[] pd = points[i].split(",");	// 点描述
				if (pd.length > 1) {
					Point pixel = toPixel(parseLatLng(pd[0] + "," + pd[1]));
					pixel.x -= centerPixel.x;
					pixel.y -= centerPixel.y;
					if (pixel.x > 0 && pixel.x < this.getWidth() && pixel.y > 0 && pixel.y < this.getHeight()) {
					}
				}
			}
			graphics.dispose();
			lastParams = params;
		}
		
		// 绘制最终结果
		g.drawImage(tileImage, 0, 0, this.getWidth(), this.getHeight(), null);
		
		// 绘制标记点
		String[] points = getAttribute("points").split("\n");
		g.setFont(XFont.createFont(XFont.defaultFontName, Font.BOLD, XFont.defaultFontSize));
		// Each line is "lat,lng[,label[,color[,href]]]". Only labelled points whose pixel lies
		// strictly inside the element produce output.
		for (int i = 0; i < points.length; i++) {
			String[] pd = points[i].split(",");	// 点描述
			if (pd.length > 1) {
				Point pixel = toPixel(parseLatLng(pd[0] + "," + pd[1]));
				pixel.x -= centerPixel.x;
				pixel.y -= centerPixel.y;
				if (pixel.x > 0 && pixel.x < this.getWidth() && pixel.y > 0 && pixel.y < this.getHeight()) {
					if (pd.length > 2) {
						Color color = Color.BLACK;
						if (pd.length > 3) {
							color = ColorUtil.parseColor(pd[3], Color.BLACK);	// 文字颜色
						}
						g.setColor(color);
						Point offset = new Point(pixel.x, pixel.y + 6);
						DocGraphics.drawStrokedText(g, pd[2], offset.x, offset.y);

						// 添加链接
						if (pd.length > 4) {
							Rectangle2D bounds = g.getFont().getStringBounds(pd[2], g.getFontRenderContext());
							// The string bounds' getY is negative (the ascent), so the link
							// rectangle starts at the top of the text rather than at its baseline.
							bounds.setFrame(offset.x, offset.y + bounds.getY(), bounds.getWidth(), bounds.getHeight());
							addHref(g, bounds, pd[4]);
						}
					}
				}
			}
		}
	}
	
	// 加载一个tile
	private BufferedImage fetchTile(String server, String language, int pixelX, int pixelY, int zoom) {
		BufferedImage image = null;
		InputStream input = null;

		try {
			// Any failure to open or decode the tile is swallowed and yields null.
			input = new FileHandle(server + "/vt/lyrs=m@146000000&hl=" + language + 
					"&x=" + pixelX + "&y=" + pixelY + "&z=" + zoom)
				.openStream();
			image = ImageIO.read(input);
		} catch (Exception e) {
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (Exception e) {
				}
			}
		}
		return image;
	}

	private void setCenter(Point2D center, int zoom) {
		zoomLevel = zoom;

		centerPixel = toPixel(center);
		// Subtracting half the element size turns the center pixel into the top-left pixel.
		centerPixel.translate(-this.getWidth() / 2, -this.getHeight() / 2);
	}
	private Point toPixel(Point2D center) {
		return new Point(tileX(center.getY(), zoomLevel), tileY(center.getX(), zoomLevel));
	}
	private static int tileX(double lon, int z) {
		// The world is 256 << z pixels wide. Longitude 0 at z = 1 gives 180 * 512 / 360 = 256, the
		// middle.
		return (int)(((lon + 180) * (256 << z)) / 360);
	}
	private static int tileY(double lat, int z) {
		double f = Math.sin(lat * Math.PI/180);
		// Latitude 0 gives f = 0 and log(1) = 0, so y = 128 << z, the vertical middle. Northern
		// latitudes give smaller y.
		return (int)(((128 << z) * (1 - (Math.log((1+f)/(1-f)) / (2*Math.PI)))));
	}
}
