/*
 * Draws an analogue clock with numerals, ticks and three hands, showing either the current time or
 * an h:m:s value from the value attribute. All drawing uses a 200 by 200 virtual square stretched
 * to the element, and each hand's rotation is undone before the next hand is drawn.
 */
package com.hg.doc;

import com.hg.xdoc.ExtEle;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.util.Calendar;

// 插入一个时钟
public class EleClock extends ExtEle {
	public void paint(Graphics2D g) {
		Calendar now = Calendar.getInstance();
		// Calendar.HOUR runs 0 to 11, matching the 12-hour dial.
		double hour = now.get(Calendar.HOUR);	// 时
		double minute = now.get(Calendar.MINUTE);	// 分
		double second = now.get(Calendar.SECOND);	// 秒
		
		// 检查指定时间
		String value = getAttribute("value");
		if (value.length() > 0) {
			// Each part is parsed on its own, and a missing or non-numeric part keeps the current
			// time's value. So "9" shows 9 o'clock at the present minute and second.
			String[] p = value.split(":");
			try {
				hour = Integer.parseInt(p[0]);
			} catch (Exception e) {
			}
			try {
				minute = Integer.parseInt(p[1]);
			} catch (Exception e) {
			}
			try {
				second = Integer.parseInt(p[2]);
			} catch (Exception e) {
			}
		}
		
		Graphics2D g0 = (Graphics2D)g.create(0, 0, this.getWidth(), this.getHeight());

		double r = 200;
		// After scaling, every coordinate below is in the 200-unit square.
		g0.scale(this.getWidth() / r, this.getHeight() / r);

		Color color = this.getColor();
    	if (color == null) color = Color.BLACK;	// 默认为黑色
    	g0.setColor(color);
    	String fontName = getAttribute("fontName");
    	if (fontName.length() == 0) fontName = XFont.defaultFontName;
    	g0.setFont(XFont.createFont(fontName, Font.PLAIN, 20.0F));
    	Font font1 = g0.getFont();
    	
		for (int i = 0; i < 12; i++) {
	    	int k = i + 1;
	    	String s = String.valueOf(k);
			Rectangle2D bounds = font1.getStringBounds(s, g0.getFontRenderContext());
			// Bounds shorter than the font size are raised to size + 1, which keeps vertical
			// centering from drifting.
			if (bounds.getHeight() < font1.getSize()) bounds.setFrame(bounds.getX(), bounds.getY(), bounds.getWidth(), font1.getSize() + 1); 
			// Numeral k sits k*30 degrees from 12 o'clock on a radius of 3/8 of (200 - 2*stroke).
			// With stroke 1, numeral 3 lands at x = 74.25 + 100 minus half its width.
			DocGraphics.drawText(g0, s, 
					(int)(Math.cos(k * 2 * Math.PI / 12 - Math.PI / 2) * 
							(r - this.getStrokeWidth() * 2) * 3 / 8 + r / 2 - bounds.getWidth() / 2),
					(int)(Math.sin(k * 2 * Math.PI / 12 - Math.PI / 2) * 
							(r - this.getStrokeWidth() * 2) * 3 / 8 + r / 2 + bounds.getHeight() / 2 - 4)
					);
		}
		
		g0.setStroke(new BasicStroke(2));
    	// Twelve 30-degree turns make a full turn, leaving the transform unchanged for the hands.
    	// Ticks at 12, 3, 6 and 9 are 4 units wide.
    	for (int i = 0; i < 12; i++) {
        	g0.setStroke(new BasicStroke((i % 3) == 0 ? 4 : 1));
        	g0.drawLine((int)(r / 2), 0, (int)(r / 2), (int)(r / 20 + this.getStrokeWidth()));
        	g0.rotate(2 * Math.PI / 12, r / 2, r / 2);
    	}
    	
    	// 绘制hour
    	double hourValue = (hour + (minute + second / 60) / 60) / 12;
    	g0.setStroke(new BasicStroke(4));
    	// Hands point up from the center and turn clockwise by their fraction of a turn. For
    	// 3:30:00 that is (3 + 0.5) / 12 = 0.2917, or 105 degrees.
    	g0.rotate(hourValue * Math.PI * 2, r / 2, r / 2);
    	g0.drawLine((int)(r / 2), (int)(r / 2), (int)(r / 2), (int)(r * 3 / 10));
    	g0.rotate(-(hourValue * Math.PI * 2), r / 2, r / 2);
    	
    	// 绘制minute
    	double minuteValue = (minute + second / 60) / 60;
    	g0.setStroke(new BasicStroke(2));
    	g0.rotate(minuteValue * Math.PI * 2, r / 2, r / 2);
    	g0.drawLine((int)(r / 2), (int)(r / 2), (int)(r / 2), (int)(r * 2 / 10));
    	g0.rotate(-(minuteValue * Math.PI * 2), r / 2, r / 2);
    	
    	// 绘制second
    	double secondValue = second / 60;
    	g0.setStroke(new BasicStroke(1));
    	double secondRing = r / 60;
    	g0.fill(new Ellipse2D.Double(r / 2 - secondRing, r / 2 - secondRing, secondRing * 2, secondRing * 2));
    	g0.rotate(secondValue * Math.PI * 2, r / 2, r / 2);
    	// The second hand has a tail 20 units below the center and ends 20 units from the top.
    	g0.drawLine((int)(r / 2), (int)(r * 3 / 5), (int)(r / 2), (int)(r / 10));
    	g0.rotate(-(secondValue * Math.PI * 2), r / 2, r / 2);
    	
		g0.dispose();
	}

	// 容器范围
	public Shape getShape() {
		// The element's outline is the ellipse inscribed in its box.
		return new Ellipse2D.Double(0, 0, this.getWidth(), this.getHeight());
	}
}
