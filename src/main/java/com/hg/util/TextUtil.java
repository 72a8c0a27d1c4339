package com.hg.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 文本辅助类
 */
public class TextUtil {

	/**
	 * Tab-separated text (as copied from a spreadsheet) to a list of rows, each a list of String
	 * cells. Lines end with \n or \r\n; a final line break adds no row.
	 */
	public static List splitRows(String text) {
		List rows = new ArrayList();
		if (text == null || text.length() == 0) {
			return rows;
		}
		String[] lines = text.split("\r?\n|\r");
		for (int i = 0; i < lines.length; i++) {
			rows.add(new ArrayList(Arrays.asList(lines[i].split("\t", -1))));
		}
		return rows;
	}
}
