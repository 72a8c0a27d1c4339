/*
 * Point with double coordinates and a smooth flag, which the two-argument constructor leaves
 * false.
 */
package com.hg.doc;

class Vertex {
	public boolean smooth = false; // 是否平滑
	public double x = 0;
	public double y = 0;

	public Vertex(double x, double y) {
		this(x, y, false);
	}

	public Vertex(double x, double y, boolean smooth) {
		this.x = x;
		this.y = y;
		this.smooth = smooth;
	}
}
