package com.hg.swing;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Accepts directories and files of one extension. toString gives the suffix, e.g. ".xdoc", which
 * a save dialog appends to a name typed without one.
 */
public class TypeFileFilter extends FileFilter {

	private String ext;
	private String description;

	public TypeFileFilter(String ext, String description) {
		this.ext = ext;
		this.description = description;
	}

	public boolean accept(File file) {
		return file.isDirectory() || file.getName().toLowerCase().endsWith("." + ext.toLowerCase());
	}

	public String getDescription() {
		return description + " (*." + ext + ")";
	}

	public String toString() {
		return "." + ext;
	}
}
