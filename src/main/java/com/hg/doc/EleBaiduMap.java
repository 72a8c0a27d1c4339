/*
 * Renders a Baidu static map for the element. It builds a request from the center, zoom, points
 * and paths attributes and from the stroke and fill colours, downloads the image and paints it.
 * The result is drawn once into cachedImage and reused until any input in the cache key changes.
 */
package com.hg.doc;

import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.util.ColorUtil;
import com.hg.util.RowSetUtil;
import com.hg.xdoc.ExtEle;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.net.URLEncoder;

import javax.imageio.ImageIO;

// 插入一个百度地图
public class EleBaiduMap extends ExtEle {
	/**
	 * Off-screen copy of the last map, or of the error message drawn in its place.
	 */
	private BufferedImage cachedImage = null;	// 缓存图片
	private String cacheKey = "";
	
	public void paint(Graphics2D g) {
		String center = getAttribute("center");
		String zoom = getAttribute("zoom");
		String points = getAttribute("points");
		String paths = getAttribute("paths");
		
		// 缓存图片
		String cacheKey2 = center + "@@" + zoom + "@@" + getWidth() + "@@" + getHeight()
			+ "@@" + points + "@@" + paths + "@@"
			+ ColorUtil.toHexString(this.getColor()) + "@@" + ColorUtil.toHexString(this.getFillColor());
		
		// The key is updated before the download, so a failed fetch stays cached with its message
		// until an attribute, the size or a colour changes.
		if (cachedImage == null || !cacheKey2.equals(cacheKey)) {
			cacheKey = cacheKey2;
			
			// 把检索结果绘制到图片上
			cachedImage = new BufferedImage(this.getWidth(), this.getHeight(), BufferedImage.TYPE_INT_RGB);
			Graphics2D graphics = (Graphics2D)cachedImage.getGraphics();
			
			try {
				// The map is requested with height + 64 and drawn at y = -32, so a 300-pixel
				// element crops 32 pixels off each edge of a 364-pixel image.
				int top = 32;
				
				graphics.setRenderingHints(g.getRenderingHints());
				graphics.setColor(Color.WHITE);
				graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
				
				// 构造url字符串
				StringBuffer mapSrc = new StringBuffer("http://api.map.baidu.com/staticimage/v2?ak=YOUR_BAIDU_AK");
				mapSrc.append("&center=").append(URLEncoder.encode(center, "UTF-8"));
				mapSrc.append("&width=").append(this.getWidth());
				mapSrc.append("&height=").append(this.getHeight() + top * 2);
				mapSrc.append("&zoom=").append(zoom);
				
				// Each row gives a location in field 0 and an optional label in field 1. When any
				// label exists, the same locations are sent as label positions, and the names go
				// in labelStyles with a fixed style.
				if (points.length() > 0) {
					StringBuffer sPoints = new StringBuffer();
					StringBuffer sPointNames = new StringBuffer();
					RowSet pointSet = RowSetUtil.toRowSet(points);
					for (int i = 0; i < pointSet.size(); i++) {
						Row pt = pointSet.get(i);
						if (i > 0) {
							sPoints.append("|");
							if (pt.fieldSize() > 1) sPointNames.append("|");
						}
						sPoints.append(URLEncoder.encode(pt.get(0).toString(), "UTF-8"));
						if (pt.fieldSize() > 1) {
							sPointNames.append(URLEncoder.encode(pt.get(1).toString(), "UTF-8")).append(",1,16,0xff0000,0xffffff,1");
						}
					}
					if (sPoints.length() > 0) {
						mapSrc.append("&markers=").append(sPoints.toString());
						if (sPointNames.length() > 0) {
							mapSrc.append("&labels=").append(sPoints.toString());
							mapSrc.append("&labelStyles=").append(sPointNames.toString());
						}
					}
				}
				if (paths.length() > 0) {
					// Newlines become '|', so each line is a separate path.
					String s = paths.replace('\n', '|');
					mapSrc.append("&paths=").append(s);

					Color color = this.getColor();
					if (color == null) color = Color.black;
					mapSrc.append("&pathStyles=").append(colorToHex(color));
					// Width is rounded and clamped to 3..32, so 1.4 becomes 3. Opacity is fill
					// alpha / 255 (128 gives about 0.502), or 1 without a fill.
					mapSrc.append(",").append(Math.min(Math.max((int)Math.round(this.getStrokeWidth()), 3), 32));
					if (this.getFillColor() != null) {
						mapSrc.append(",").append(this.getFillColor().getAlpha() / 255.0);
						mapSrc.append(",").append(colorToHex(this.getFillColor()));
					} else {
						mapSrc.append(",").append(1);
					}
				}
				
				// 取原始数据
				URL url = new URL(mapSrc.toString());
				BufferedImage image = javax.imageio.ImageIO.read(url);
							
				// 把原始数据绘制到结果图上面
				graphics.drawImage(image, 0, -top, null);
			} catch (Exception e) {
				// Any failure from encoding to reading the image writes its message into the
				// cached image.
				DocGraphics.drawMessage(graphics, e.getMessage());
			}
			graphics.dispose();
		}

		// 绘制最终结果
		g.drawImage(cachedImage, 0, 0, this.getWidth(), this.getHeight(), null);
	}
	/**
	 * The Color is rebuilt from getRGB to drop alpha, and substring(1) removes the first character
	 * of ColorUtil's hex string before "0x" is added.
	 */
	private String colorToHex(Color color) {
		// 删除rgb中的透明度
		return new StringBuffer("0x").append(ColorUtil.toHexString(new Color(color.getRGB())).substring(1).toLowerCase()).toString();
	}
}
