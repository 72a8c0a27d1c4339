/*
 * Wraps any Shape and forwards every geometry query (bounds, containment, intersection and path
 * iteration) to it unchanged. It also carries an outline color that callers can read and replace.
 * Drawing code can therefore keep a per-shape stroke color next to the geometry without
 * subclassing the wrapped shape type.
 */
package com.hg.doc;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

public class ColoredShape implements Shape {
	public ColoredShape(Shape shape) {
		// With no color given, getOutlineColor returns null until a color is set.
		this(shape, null);
	}

	public ColoredShape(Shape shape, Color color) {
		this.shape = shape;
		setOutlineColor(color);
	}

	/**
	 * Every Shape method dereferences this field, so a null shape fails at the first query rather
	 * than in the constructor.
	 */
	private Shape shape;
	private Color outlineColor;

	public Rectangle getBounds() {
		return shape.getBounds();
	}

	public Rectangle2D getBounds2D() {
		return shape.getBounds2D();
	}

	public boolean contains(double x, double y) {
		return shape.contains(x, y);
	}

	public boolean contains(Point2D p) {
		return shape.contains(p);
	}

	public boolean intersects(double x, double y, double w, double h) {
		return shape.intersects(x, y, w, h);
	}

	public boolean intersects(Rectangle2D r) {
		return shape.intersects(r);
	}

	public boolean contains(double x, double y, double w, double h) {
		return shape.contains(x, y, w, h);
	}

	public boolean contains(Rectangle2D r) {
		return shape.contains(r);
	}

	public PathIterator getPathIterator(AffineTransform at) {
		return shape.getPathIterator(at);
	}

	public PathIterator getPathIterator(AffineTransform at, double flatness) {
		return shape.getPathIterator(at, flatness);
	}

	public Color getOutlineColor() {
		return outlineColor;
	}

	public void setOutlineColor(Color outlineColor) {
		this.outlineColor = outlineColor;
	}
}
