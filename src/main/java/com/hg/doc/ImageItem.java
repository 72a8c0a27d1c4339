package com.hg.doc;

import java.awt.image.BufferedImage;
import java.util.HashMap;

import com.hg.util.MapUtil;

/**
 * Base of the elements that embed another document (cdoc, http). They are shown as a thumbnail
 * in the editor.
 */
public class ImageItem extends Cell2 {
	// the embedded document
	// parameters passed to the embedded document, one "key=value" per line, values attribute-encoded
	public String paramString;
	// text shown as the thumbnail instead of a rendering of the document
	public String thumbValue;
	public BufferedImage thumbnail;

	public ImageItem(Document2 document) {
		super(document);
	}

	public ImageItem(Document2 document, HashMap map) {
		super(document, map);
	}

	protected void initDefaults() {
		super.initDefaults();
		paramString = "";
		thumbValue = "";
	}

	public void setAttributes(HashMap map) {
		super.setAttributes(map);
		paramString = MapUtil.getString(map, "param", paramString);
		thumbValue = MapUtil.getString(map, "thumb", thumbValue);
	}

	public HashMap getAttributes() {
		HashMap map = super.getAttributes();
		map.put("param", paramString);
		map.put("thumb", thumbValue);
		return map;
	}

	/**
	 * Puts the pairs of text ("key=value" lines, values attribute-encoded) into map. Lines without
	 * '=' are skipped.
	 */
	public static void parseParams(HashMap map, String text) {
		if (text == null)
			return;
		String[] lines = text.split("\n");
		for (int i = 0; i < lines.length; i++) {
			int k = lines[i].indexOf('=');
			if (k > 0)
				map.put(lines[i].substring(0, k).trim(), attDecode(lines[i].substring(k + 1)));
		}
	}

	private static String attDecode(String s) {
		return s.replace("&#10;", "\n").replace("&#13;", "\r").replace("&#9;", "\t").replace("&quot;", "\"")
				.replace("&gt;", ">").replace("&lt;", "<").replace("&amp;", "&");
	}
}
