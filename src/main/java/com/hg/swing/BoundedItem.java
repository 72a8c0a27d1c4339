package com.hg.swing;

import java.awt.Shape;

/**
 * A text bound to an area of a rendered page: a link target, tip, anchor, sign area or widget.
 */
public class BoundedItem {

	public String value;
	public Shape shape;
	/**
	 * The page index of the area.
	 */
	public int page;

	public BoundedItem(String value, Shape shape) {
		this(value, shape, 0);
	}

	public BoundedItem(String value, Shape shape, int page) {
		this.value = value;
		this.shape = shape;
		this.page = page;
	}

}
