/*
 * A `java.awt.Rectangle` for floating regions. `findAt` returns the leftmost rectangle at or right
 * of x that overlaps the band from y to y+height, and drops rectangles ending above y from the
 * list.
 */
package com.hg.doc;

import java.awt.Rectangle;
import java.util.ArrayList;

public class FloatRect extends Rectangle {
	public FloatRect(Rectangle r) {
		super(r);
	}
	
	public static boolean isBlocked(ArrayList list, Rectangle rect) {
		return false;
	}
	
	public static FloatRect findAt(ArrayList list, int x, int y, int height) {
		FloatRect f = null;
		FloatRect r;
		for ( int i=0; i<list.size(); i++ ) {
			r = (FloatRect)list.get(i);
			if ( r.x >= x && r.y < y + height && r.y + r.height > y
			 && (f == null || f.x > r.x) ) {
				f = r;
			}
			if ( r.y + r.height < y ) {
				list.remove(i);
				i--;
			}
		}
		return f;
	}
}
