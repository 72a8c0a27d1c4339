/*
 * Draws a scale over the value range from..to: a straight ruler (horizontal when width ≥ height,
 * else vertical) or a round gauge picked by tickType "circle" or "ring" followed by a sweep in
 * degrees. paint fills the coloured value bands through createRangeShape, then calls drawTickMarks
 * and/or drawTickLabels as drawType asks. All of them repeat the same gauge geometry: a sweep a
 * set symmetrically about the top, radius r, centre (w/2, h-dy). Angles are degrees for Arc2D
 * shapes and radians for the ticks and labels placed with cos/sin. getShape gives the band outline
 * over the whole scale.
 */
package com.hg.doc;

import com.hg.util.ColorUtil;
import com.hg.util.NumberUtil;
import com.hg.xdoc.ExtEle;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Arc2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;

/**
 * Element: A ruler or a tachometer
 */
public class EleTick extends ExtEle {


	/**
	 * Paint the thing
	 */
	public void paint(Graphics2D g) {
		double w = getWidth();
		double h = getHeight();
		double from = NumberUtil.parseDouble(getAttribute("from"));
		double to = NumberUtil.parseDouble(getAttribute("to"));
		String f = getAttribute("fillRange");
		
		// Nothing is drawn unless to is greater than from, which also keeps every later division
		// by (to-from) away from zero.
		if (to > from) {
			String tickType = getAttribute("tickType");
			String drawType = getAttribute("drawType").toLowerCase();
			
			if (drawType.length() == 0) 
				drawType = "ticktext";
			
			// fillRange is a ";"-separated list of "end,colour" entries. Each band runs from the
			// previous end (first from) to its own end. An entry whose end is not beyond the
			// previous one is ignored, and an empty or unparsable colour leaves that band unfilled
			// but still moves the start. Example: from=0 and "30,C1;70,;100,C2" fills 0–30 with
			// C1, leaves 30–70 bare and fills 70–100 with C2.
			if (f.length() > 0) {
				String codes[] = f.split(";");
				double pos = from;
	
				for (int i=0; i<codes.length; i++) {
					if (codes[i].length() == 0)
						continue;
					
					String params[] = codes[i].split(",");
					double to0 = NumberUtil.parseDouble(params[0]);
					
					if (to0 > pos) {
						if (params.length > 1 && params[1].length() > 0) {
							Color c0 = ColorUtil.parseColor(params[1], null);
							
							if (c0 != null) {
								g.setColor(c0);
								g.fill(createRangeShape(tickType, from, to, pos, to0));
							}
						}
					
						pos = to0;
					}
					
				}
				
			} // <-- fill range segments

			
			/* -- ticks, labels -- */
			
			double major = NumberUtil.parseDouble(getAttribute("major"));
			double minor = NumberUtil.parseDouble(getAttribute("minor"));
			String value = getAttribute("value");
			
			if (getColor() == null) 
				g.setColor(Color.BLACK);
			
			int fs = NumberUtil.toInt(getAttribute("fontSize"), XFont.defaultFontSize);
			String fn  = getAttribute("fontName", XFont.defaultFontName);
			int fs2 = fs;
			
			g.setFont(XFont.createFont(fn, Font.PLAIN, fs2));
			
			// With no positive major step the step spans the whole range, so only the two end
			// ticks and labels appear.
			if (major <= 0) 
				major = to-from;
			
			setStroke(g);
			
			// drawType is matched by substring, so the default "ticktext" draws both marks and
			// labels, while "tick" or "text" alone draws one of them. The value label gets a bold
			// font four points larger than the tick labels.
			if (drawType.indexOf("tick") >= 0) 
				drawTickMarks(g, w, h, from, to, tickType, major, minor, value, fs);
				
			if (drawType.indexOf("text") >= 0)
				drawTickLabels(g, w, h, from, to, tickType, major, value, fs, XFont.createFont(fn, Font.BOLD, fs2+4));
			
			DocGraphics.ensureBasicStroke(g);
		}

	}
	
	
	/**
	 * Builds the fill for the value band pos..to0. On a gauge it is the ring between radius r and
	 * 0.75r: the outer arc runs clockwise (negative extent) from the band start and the inner arc
	 * runs back. Example: ring180, from=0, to=100, pos=25, to0=50 gives step 1.8°, a1=45° and
	 * a0=180-45=135°, so the band spans 135° to 90°.
	 */
	private Shape createRangeShape(String tickType, double from, double to, double pos, double to0) {
		double w = getWidth();
		double h = getHeight();
		
		if (tickType.startsWith("ring") || tickType.equals("circle")) {
			double a, a0;
			
			if (tickType.equals("circle")) {
				a = 360;
				a0 = 90;
			}
			else {
				// The text after "ring" is the sweep in degrees, and a0 centres the sweep on the
				// top; ring270 starts at 225° and ends at -45°.
				a = NumberUtil.parseDouble(tickType.substring(4));
				a0 = 180+(a-180)/2;
			}
			
			// Sweeps up to 180° sit on the bottom edge with centre (w/2, h), so r may reach h.
			// Larger sweeps need a circle centred at height h-r, which limits r to half the
			// height.
			double r = (a <= 180) ? Math.min(w/2, h) : Math.min(w/2, h/2);
			double dy = (a <= 180) ? 0 : r;
			
			double step = a/(to-from);
			double a1 = step*(to0-pos);
			a0 -= step*(pos-from);
			
			Arc2D arc = new Arc2D.Double(w/2-r, h-dy-r, r*2, r*2, a0, -a1, Arc2D.OPEN);
			Arc2D arc2 = new Arc2D.Double(w/2-r*0.75, h-dy-r*0.75, r*1.5, r*1.5, a0-a1, a1, Arc2D.OPEN);
			GeneralPath path = new GeneralPath();
			path.moveTo((float) arc.getStartPoint().getX(),(float) arc.getStartPoint().getY());
			path.append(arc, false);
			
			// A full circle needs no radial edges because the two arcs already close the ring.
			if (a < 360)
				path.append(new Line2D.Double(arc.getEndPoint(), arc2.getStartPoint()), true);
			
			path.append(arc2, true);
			
			if (a < 360)
				path.append(new Line2D.Double(arc2.getEndPoint(), arc.getStartPoint()), true);
			
			path.closePath();
			
			return path;
		}
		else { // rectangle-range
			// On a horizontal ruler values grow to the right. On a vertical one they grow upward,
			// so the band top is measured down from to.
			if (w >= h) {
				double scale = w/(to-from);
				return new Rectangle2D.Double((pos-from)*scale, 0, (to0-pos)*scale, h);
			}
			else {
				double scale = h/(to-from);
				return new Rectangle2D.Double(0, (to-to0)*scale, w, (to0-pos)*scale);
			}
		}
		
	}

	
	private void drawTickLabels(Graphics2D g, double w, double h, double from, double to, String tickType, double major, String value, int fs, Font bf) {
		String unit = getAttribute("unit");
		
		g.setColor(ColorUtil.parseColor(getAttribute("fontColor"), Color.BLACK));
		
		if (tickType.startsWith("ring") || tickType.equals("circle")) {
			double a, a0;
			
			if (tickType.equals("circle")) {
				a = 360;
				a0 = Math.PI/2;
			}
			else {
				a = NumberUtil.parseDouble(tickType.substring(4));
				a0 = (180+(a-180)/2)/180*Math.PI;
			}
			
			double r = (a <= 180) ? Math.min(w/2, h) : Math.min(w/2, h/2);
			double dy = (a <= 180) ? 0 : r;
			
			double scale = (a/180*Math.PI)/(to-from);
			
			// A circle starts at 1 because with a 360° sweep the first and last labels land on the
			// same spot. The bound is the unrounded step count, so a trailing partial step gets no
			// end label; for 0..100 with major 30 the labels are 0, 30, 60 and 90.
			for (int i=((tickType.equals("circle"))?1:0); i<=(to-from)/major; i++) {
				String s = formatNumber(from + i*major);
				int dx = 0;
				int labelDy = 0;
				// alpha is the label angle brought into [0, 2π) so the octant tests below can
				// anchor the text. Labels right of centre shift left by their width, those
				// straight up or down are centred, and those in the upper half move down by up to
				// a font height, which keeps text inside the ring. Angles in [5π/4, 3π/2) match no
				// branch and keep zero offsets.
				double alpha = (a0-i*major*scale+Math.PI*2) % (Math.PI*2);

				if (alpha >= 0 && alpha < Math.PI/4) {
					dx = (int) - getTextBounds(g, s).getWidth();
					labelDy = fs/2;
					if (alpha == 0 && a == 180)
						labelDy = 0;
				}
				else if (nearlyEquals(alpha, Math.PI/2)) {
					dx = (int) - getTextBounds(g, s).getWidth()/2;
					labelDy = fs;
				}
				else if (alpha >= Math.PI/4 && alpha < Math.PI/2) {
					dx = (int) - getTextBounds(g, s).getWidth();
					labelDy = fs;
				}
				else if (alpha >= Math.PI/2 && alpha < Math.PI*3/4) {
					labelDy = fs;
				}
				else if (alpha >= Math.PI*3/4 && alpha < Math.PI) {
					labelDy = fs/2;
				}
				else if (nearlyEquals(alpha, Math.PI)) {
					dx = 1;
					labelDy = fs/2;
					if (a == 180)
						labelDy = 0;
				}
				else if (alpha >= Math.PI && alpha < Math.PI*5/4) {
					labelDy = fs/4;
				}
				else if (nearlyEquals(alpha, Math.PI*3/2)) {
					dx = (int) - getTextBounds(g, s).getWidth()/2;
				}
				else if (alpha >= Math.PI*3/2 && alpha < Math.PI*2) {
					dx = (int) - getTextBounds(g, s).getWidth();
				}
				
				// Labels sit at 75% of the radius less the stroke and a fifth of the bold font
				// size, measured from the ring centre, so they fall inside the band.
				DocGraphics.drawText(g, s, (int)(w/2+Math.cos(alpha)*(r-getStrokeWidth()-bf.getSize()/5.0)*0.75)+dx, (int)(h-dy-Math.sin(alpha)*(r-getStrokeWidth()-bf.getSize()/5.0)*0.75)+labelDy);
			}
			
			String s = value+unit;
			
			if (s.length() > 0) {
				// The value+unit text is centred horizontally. A half ring puts it 10 px above the
				// bottom edge, and a larger sweep puts it half a font below the centre height.
				double h0 = (a <= 180) ? 10 : r - fs/2;
				g.setFont(XFont.createFont(getAttribute("fontName", XFont.defaultFontName), bf.getStyle(), bf.getSize(), s));
				DocGraphics.drawStrokedText(g, s, (int) (w/2-(getTextBounds(g, s).getWidth()/2)), (int)(h-h0));
			}
			
		}
		else if (w >= h) { // horizontal
			double scale = w/(to-from);
			
			for (int i=0; i<=(to-from)/major; i++) {
				String s = formatNumber(from + i*major);
				int dx = 0;
				
				// The first label carries the unit and starts at x=0, the last whole step is
				// right-aligned so it ends on its tick, and middle labels are centred on their
				// ticks.
				if (i == 0) {
					s += unit;
				}
				else if (i == (int)((to-from)/major)) {
					dx = (int) - getTextBounds(g, s).getWidth();
				}
				else {
					dx = (int) - getTextBounds(g, s).getWidth()/2;
				}
				
				g.drawString(s, (int)(i*major*scale)+dx, (int)(h-2));
			}

			if (value.length() > 0) {
				double d = NumberUtil.parseDouble(value);
				String s = formatNumber(d) + unit;
				int dx = 0;
				g.setFont(bf);
				
				if (d == from) {
					dx = 0;
				}
				else if (d == to) {
					dx = (int) - getTextBounds(g, s).getWidth();
				}
				else {
					dx = (int) - getTextBounds(g, s).getWidth()/2;
				}
					
				// The value label is centred vertically, but its baseline stays at least fs down
				// (exactly when h ≥ fs) so the top of the text is not cut off.
				if ((h+fs)/2 >= fs)
					DocGraphics.drawStrokedText(g, s, (int)((d-from)*scale)+dx, (int)((h+fs)/2));
				else
					DocGraphics.drawStrokedText(g, s, (int)((d-from)*scale)+dx, fs);
			}
		}
		else { // vertical
			double scale = h/(to-from);
			// Labels take a right-hand column as wide as the wider of the from and to labels, and
			// marks use the remaining width w-maxWidth.
			int maxWidth = (int) Math.max(getTextBounds(g, formatNumber(from)).getWidth(), getTextBounds(g, formatNumber(to)).getWidth());
			int dy = 0;
			
			for (int i=0; i<=(to-from)/major; i++) {
				// Baselines shift by 0 at the bottom, a full font height at the top and half a
				// height elsewhere, so end labels stay inside the element and middle ones centre
				// on their ticks.
				if (i == 0)
					dy = 0;
				else if (i == (int)((to-from)/major))
					dy = fs;
				else
					dy = fs/2;
				
				g.drawString(formatNumber(from + i*major), (int)(w-maxWidth+1), (int)(h-i*major*scale)+dy);
			}

			if (unit.length() > 0) {
				// The unit is centred under the tick area, one font height above the bottom.
				g.drawString(unit, (int)((w-maxWidth)/2+1), (int)(h-fs));
			}
			
			if (value.length() > 0) {
				double d = NumberUtil.parseDouble(value);
				String s = formatNumber(d) + unit;
				dy = 0;
				
				if (d == from)
					dy = 0;
				else if (d == to)
					dy = bf.getSize();
				else
					dy = bf.getSize()/2;
					
				g.setFont(bf);
				DocGraphics.drawStrokedText(g, s, (int)((w-getTextBounds(g, s).getWidth())/2), (int)(h-(d-from)*scale+dy));
			}
		}
	}


	/**
	 * Draws major ticks at every step, minor ticks between them, and a triangular needle or marker
	 * at value.
	 */
	private void drawTickMarks(Graphics2D g, double w, double h, double from, double to, String tickType, double major, double minor, String value, int fs) {
		
		if (tickType.startsWith("ring") || tickType.equals("circle")) {
			double a, a0;
			
			if (tickType.equals("circle")) {
				a = 360;
				a0 = Math.PI/2;
			}
			else {
				a = NumberUtil.parseDouble(tickType.substring(4));
				a0 = (180+(a-180)/2)/180*Math.PI;
			}
			
			double r = (a <= 180) ? Math.min(w/2, h) : Math.min(w/2, h/2);
			double dy = (a <= 180) ? 0 : r;
			
			double scale = (a/180*Math.PI)/(to-from);
			
			// Gauge major ticks run from just inside the stroke to 0.75r, and minor ticks stop at
			// 0.875r, about half as long.
			for (int i=0; i<=(to-from)/major; i++) {
				g.draw(new Line2D.Double(w/2+Math.cos(a0-i*major*scale)*(r-getStrokeWidth()), h-dy-Math.sin(a0-i*major*scale)*(r-getStrokeWidth()), 
						w/2+Math.cos(a0-i*major*scale)*r*0.75, h-dy-Math.sin(a0-i*major*scale)*r*0.75));
						
				// Minor ticks fall at j*minor for j below major/minor, so major 10 and minor 2
				// give four per step. The to-from check drops those in a final partial step that
				// would pass the end of the scale.
				if (minor > 0 && i < (to-from)/major) {
					for (int j=1; j<major/minor; j++) {
						if (i*major+j*minor >= to-from)
							continue;
						
						g.draw(new Line2D.Double(w/2+Math.cos(a0-(i*major+j*minor)*scale)*(r-getStrokeWidth()), h-dy-Math.sin(a0-(i*major+j*minor)*scale)*(r-getStrokeWidth()), 
								w/2+Math.cos(a0-(i*major+j*minor)*scale)*r*0.875, h-dy-Math.sin(a0-(i*major+j*minor)*scale)*r*0.875));
						
					}
				}
			}
			if (value.length() > 0) {
				double d = NumberUtil.parseDouble(value);
				GeneralPath path = new GeneralPath();
				// The needle is a triangle from 0.875r along the value angle back to two base
				// points beside the centre, offset across the needle by 2 horizontally and 4
				// vertically.
				path.moveTo((float)(w/2+Math.cos(a0-(d-from)*scale)*r*0.875), (float)(h-dy-Math.sin(a0-(d-from)*scale)*r*0.875));
				path.lineTo((float)(w/2+Math.cos(a0-(d-from)*scale+Math.PI/2)*2), (float)(h-dy-Math.sin(a0-(d-from)*scale+Math.PI/2)*4));
				path.lineTo((float)(w/2+Math.cos(a0-(d-from)*scale-Math.PI/2)*2), (float)(h-dy-Math.sin(a0-(d-from)*scale-Math.PI/2)*4));
				path.closePath();
				
				// A white current colour is changed to black before the needle is filled.
				if (Color.WHITE.equals(g.getColor()))
					g.setColor(Color.BLACK);
				
				g.fill(path);
			}
			
		}
		else if (w >= h) { // horizontal
			double scale = w/(to-from);
			
			for (int i=0; i<=(to-from)/major; i++) {
				// Horizontal major ticks run from the top down to h-fs, leaving one font height
				// for labels, and minor ticks are half that length.
				g.draw(new Line2D.Double(i*major*scale, 0, i*major*scale, h-fs));
				
				if (i < (to-from)/major && minor > 0) {
					for (int j=1; j<major/minor; j++) {
						g.draw(new Line2D.Double((i*major+j*minor)*scale, 0, (i*major+j*minor)*scale, (h-fs)/2));
					}
					
				}
			}
			
			if (value.length() > 0) {
				double d = NumberUtil.parseDouble(value);
				GeneralPath path = new GeneralPath();
				// The marker is an 8-wide triangle with its tip at mid tick height and its base on
				// the tick baseline h-fs.
				path.moveTo((float)((d-from)*scale), (float)((h-fs)/2));
				path.lineTo((float)((d-from)*scale-4), (float)(h-fs));
				path.lineTo((float)((d-from)*scale+4), (float)(h-fs));
				path.closePath();
				g.fill(path);
			}
			
		}
		else { // vertical
			int maxWidth = (int) Math.max(getTextBounds(g, formatNumber(from)).getWidth(), getTextBounds(g, formatNumber(to)).getWidth());
			double scale = h/(to-from);

			for (int i=0; i<=(to-from)/major; i++) {
				// Vertical ticks reach from the left edge to the label column, minor ticks half as
				// far, and the marker tip at (w-maxWidth)/2 points left.
				g.draw(new Line2D.Double(0, h-i*major*scale, w-maxWidth, h-i*major*scale));
				
				if (i < (to-from)/major && minor > 0) {
					for (int j=1; j<major/minor; j++) {
						g.draw(new Line2D.Double(0, h-(i*major+j*minor)*scale, (w-maxWidth)/2, h-(i*major+j*minor)*scale));
						
					}
				}
			}
			
			if (value.length() > 0) {
				double d = NumberUtil.parseDouble(value);
				GeneralPath path = new GeneralPath();
				path.moveTo((float)((w-maxWidth)/2), (float)(h-(d-from)*scale));
				path.lineTo((float)(w-maxWidth), (float)(h-(d-from)*scale-4));
				path.lineTo((float)(w-maxWidth), (float)(h-(d-from)*scale+4));
				path.closePath();
				g.fill(path);
			}
		}
	}


	/**
	 * Whole numbers print without a fraction, so 20.0 gives "20" while 2.5 stays "2.5". Values
	 * beyond int range fail the cast check and keep the double form.
	 */
	private String formatNumber(double d) {
		if ((int) d == d)
			return String.valueOf((int) d);
		else 
			return String.valueOf(d);
	}
	
	
	/**
	 * Gauges use the same band as createRangeShape but over the full sweep a, and rulers use the
	 * bounding rectangle.
	 */
	public Shape getShape() {
		String tickType = getAttribute("tickType");
		double w = getWidth();
		double h = getHeight();
		
		if (tickType.startsWith("ring") || tickType.equals("circle")) {
			double a, a0;
			
			if (tickType.equals("circle")) {
				a = 360;
				a0 = 90;
			}
			else {
				a = NumberUtil.parseDouble(tickType.substring(4));
				a0 = 180+(a-180)/2;
			}
			
			double r = (a <= 180) ? Math.min(w/2, h) : Math.min(w/2, h/2);
			double dy = (a <= 180) ? 0 : r;
			
			Arc2D arc = new Arc2D.Double(w/2-r, h-dy-r, r*2, r*2, a0, -a, Arc2D.OPEN);
			Arc2D arc2 = new Arc2D.Double(w/2-r*0.75, h-dy-r*0.75, r*1.5, r*1.5, a0-a, a, Arc2D.OPEN);
			GeneralPath path = new GeneralPath();
			path.moveTo((float) arc.getStartPoint().getX(),(float) arc.getStartPoint().getY());
			path.append(arc, false);
			
			if (a < 360)
				path.append(new Line2D.Double(arc.getEndPoint(), arc2.getStartPoint()), true);
			
			path.append(arc2, true);
			
			if (a < 360)
				path.append(new Line2D.Double(arc2.getEndPoint(), arc.getStartPoint()), true);
			
			path.closePath();
			return path;
		}
		else
			return new Rectangle(0, 0, getWidth(), getHeight());
	}



	/**
	 * Treats two angles as equal when they agree after rounding to six decimal places, which
	 * absorbs floating-point error from the angle sums.
	 */
	private boolean nearlyEquals(double a, double b) {
		if (Math.round(a*1000000) == Math.round(b*1000000))
			return true;
		else
			return false;
	}

	/**
	 * Measures text in the current font; the callers here use only the width, for alignment.
	 */
	static private Rectangle2D getTextBounds(Graphics2D g, String text) {
		Font f = g.getFont();
		Rectangle2D r = f.getStringBounds(text, g.getFontRenderContext());
		
		// make the bounds at least as tall as the font size
		if (r.getHeight() < f.getSize()) {
			r.setFrame(r.getX(), r.getY(), r.getWidth(), f.getSize()+1);
		}
		
		return r;
	}
	
}
