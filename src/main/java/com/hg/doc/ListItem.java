package com.hg.doc;

import java.util.ArrayList;

/** 
 * List item
 */
public class ListItem {
	public String name;
	public String label;
	public String value;
	public String hint;
	public String code;
	/**
	 * Nested items. The list is untyped.
	 */
	public ArrayList children;

	/**
	 * Returns the name of the item.
	 */
	public String toString() {
		// Returns null if no name is set.
		return name;
	}
};
