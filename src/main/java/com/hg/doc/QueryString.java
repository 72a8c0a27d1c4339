/*
 * Parses a query string into a map of decoded names to decoded values.
 */
package com.hg.doc;

import com.hg.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

public class QueryString {
	
	private Map params;

	/**
	 * 
	 * @param queryPart The query part, without leading question mark
	 */
	public QueryString(String queryPart) {
		String[] pairs = queryPart.split("&");
		this.params = new HashMap();
		for (int i=0; i<pairs.length; i++) {
			int p = pairs[i].indexOf('=');
			// Pairs with no '=' or an empty name are dropped; a repeated name keeps its last
			// value.
			if (p > 0) {
				params.put(StringUtil.decode(pairs[i].substring(0, p)), StringUtil.decode(pairs[i].substring(p+1)));
			}
		}
	}
}
