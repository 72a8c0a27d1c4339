package com.hg.doc;

import java.util.HashMap;
import java.util.Iterator;

import com.hg.util.MapUtil;
import com.hg.util.StrUtil;
import com.hg.util.XmlUtil;

/**
 * A document parameter or an extension element's attribute: its name and value, the input type
 * and options of its editor, a caption and a tooltip.
 */
public class ExtAttribute {
	public String name = "";
	// the current (default) value
	public String value = "";
	// the input type: text, textarea, list, combo, check, radio, date, data, xdata, image, ...
	public String type = "text";
	public String caption = "";
	// the editor's options, e.g. the items of a list
	public String option = "";
	// tooltip of the editor
	public String alias = "";

	public ExtAttribute() {
	}

	public ExtAttribute(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public ExtAttribute(String name, String value, String caption) {
		this(name, value);
		this.caption = caption;
	}

	/**
	 * The caption, or the name when there is none.
	 */
	public String getLabel() {
		return caption.length() > 0 ? caption : name;
	}

	/**
	 * Outside a Chinese locale: an English caption made from the name, when there is no caption.
	 */
	public void localize() {
		if (caption.length() == 0)
			caption = StrUtil.toCaption(name);
	}

	public ExtAttribute copy() {
		ExtAttribute a = new ExtAttribute(name, value, caption);
		a.type = type;
		a.option = option;
		a.alias = alias;
		return a;
	}

	public String toString() {
		return getLabel();
	}

	/**
	 * The values of map as "key=value" lines with the values attribute-encoded, the form
	 * ImageItem.parseParams reads.
	 */
	public static String toParamString(HashMap map) {
		StringBuffer sb = new StringBuffer();
		for (Iterator it = map.keySet().iterator(); it.hasNext();) {
			String key = (String) it.next();
			if (sb.length() > 0)
				sb.append("\n");
			sb.append(key).append("=").append(XmlUtil.attEncode(MapUtil.getString(map, key, "")));
		}
		return sb.toString();
	}
}
