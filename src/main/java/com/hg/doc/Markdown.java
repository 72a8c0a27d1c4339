/*
 * Converts Markdown text to an HTML string with the txtmark processor.
 */
package com.hg.doc;

import com.github.rjeschke.txtmark.Processor;

public class Markdown {

	public static String toHtml(String md) {
		return Processor.process(md);
	}
	
}
