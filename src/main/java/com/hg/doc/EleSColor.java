/*
 * Fills the element's shape with colour blocks taken from the MD5 digest of the key attribute, so
 * a key always gives the same colours. Each three bytes make one colour with the clamped alpha.
 * viewType picks vertical stripes (the default), horizontal bands, nested rings or pie sectors.
 */
package com.hg.doc;

import com.hg.util.NumberUtil;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.security.MessageDigest;

// 插入一个简单色块
public class EleSColor extends ShapeElement2 {
	public void paint(Graphics2D g) {
		Graphics2D g0 = (Graphics2D)g.create(0, 0, this.getWidth(), this.getHeight());
		Shape shape = getExtShape();
		try {
			String key = getAttribute("key");
			MessageDigest md = MessageDigest.getInstance("MD5");
			// getBytes uses the platform's default charset.
			byte[] digest = md.digest(key.getBytes());
			
			int width = getWidth();
			int height = getHeight();
			
			// A 16-byte digest gives 5 blocks, and the last byte is unused.
			int n = digest.length / 3;	// 色块数
			AffineTransform mat = new AffineTransform();
	    	
			String viewType = this.getAttribute("viewType");	// 样式
			// A missing or invalid alpha gives 255.
			int alpha = Math.min(Math.max(NumberUtil.toInt(getAttribute("alpha"), 255), 0), 255);	// 透明度
	    	for (int i = 0; i < n; i++) {
	    		// 构造颜色
	    		Color c = new Color(
	    				byteAt(digest, i * 3), byteAt(digest, i * 3 + 1), byteAt(digest, i * 3 + 2), alpha
	    			);
	    		g0.setColor(c);
	    		
	    		// 使用不同的样式处理
	    		Shape elementShape = null;
	    		if (viewType.equals("hbar")) {
	    			elementShape = new Rectangle2D.Double(0, (double)i / n * height, width, (double)height / n);
	    			elementShape = intersect(shape, elementShape);
	    		} else if (viewType.equals("ring")) {	// 色环
	    			// 缩放形状
					double s = 1 - (double)i / n;
	    	    	// With n = 5, ring 1 is scaled to 80% and shifted 10%, which centres it when
	    	    	// the shape starts at 0,0. Later rings paint over earlier ones.
	    	    	AffineTransform mat2 = new AffineTransform();
	    	    	mat2.scale(s, s);
	        		elementShape = mat2.createTransformedShape(shape);
	    	    	
	    	    	// 然后平移到中间
	    	    	double t = (double)i / n;
	    	    	AffineTransform mat3 = new AffineTransform();
	    	    	mat3.translate(t * width / 2, t * height / 2);
	    	    	
	    	    	elementShape = mat3.createTransformedShape(elementShape);
	    		} else if (viewType.equals("pie")) {	// 饼图
	    			// Sectors start at 12 o'clock and run clockwise by 360/n each. The radius
	    			// max(width, height) lets them reach past the box before clipping.
	    			Arc2D arc = new Arc2D.Double();
	    			// 以中心点位置绘制一个扇形
	    			arc.setArcByCenter(width / 2, height / 2, Math.max(width, height),
	    					-360.0 / n * i + 90, -(360.0 / n), Arc2D.PIE);
	    			elementShape = intersect(shape, arc);
	    		} else {
	    			elementShape = new Rectangle2D.Double((double)i / n * width, 0, (double)width / n, height);
	    			elementShape = intersect(shape, elementShape);
    			}
	    		
	    		g0.fill(elementShape);
	    	}
		} catch (Exception e) {
			DocGraphics.drawError(g, e);
		}
		g0.dispose();
	}
	
	private Shape intersect(Shape a1, Shape a2) {
		Area overShape = new Area(a1);
		overShape.intersect(new Area(a2));
		return overShape;
	}
	/**
	 * Indexes past the digest give 0x80.
	 */
	private int byteAt(byte[] digest, int index) { return index < digest.length ? (digest[index] & 0xff) : 0x80; }
}
