/*
 * File chooser filter accepting directories and files whose lowercased name ends in one of the
 * given extensions, described by a pattern list.
 */
package com.hg.swing;

import java.io.File;

import javax.swing.filechooser.FileFilter;

public class ExtensionFileFilter extends FileFilter {

	private String[] extensions;
	private String description;

	public ExtensionFileFilter(String[] extensions) {

		this.extensions = extensions;
		StringBuffer sb = new StringBuffer();
		sb.append("(");
		for (int i = 0; i < extensions.length; i++) {
			// Only the first six extensions are listed: with eight extensions a to h the
			// description is "(*.a;*.b;*.c;*.d;*.e;*.f;...)".
			if (i > 5) {
				sb.append("...");
				break;
			}
			if (i > 0)
				sb.append(";");
			sb.append("*.").append(extensions[i]);
		}
		sb.append(")");
		description = sb.toString();
	}

	public boolean accept(File file) {

		for (int i = 0; i < extensions.length; i++) {
			// A directory passes on the first check, whatever its name.
			if (file.isDirectory()
					|| file.getName().toLowerCase().endsWith(
							"." + extensions[i]))
				return true;
		}
		return false;

	}

	public String[] getExtensions() {
		return extensions;
	}

	public String getDescription() {
		
		return description;
	}
	
	public String toString() {
		
		return description;
	}
	
	
	/**
	 * Equal when both hold the same extensions in the same order; the description is not compared.
	 */
	public boolean equals(Object obj) {
		
		if(obj instanceof ExtensionFileFilter) {
			String[] exts = ((ExtensionFileFilter)obj).getExtensions();
			if(extensions.length != exts.length)
				return false;
			else {
				for(int i = 0; i < extensions.length; i++) {
					if(!extensions[i].equals(exts[i]))
						return false;
				}
				return true;
			}
		}
		else
			return false;
		
	}
	
}
