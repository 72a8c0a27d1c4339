package com.hg.util;

/**
 * An item known by its name.
 */
public class NamedItem {
	public String name;
}
