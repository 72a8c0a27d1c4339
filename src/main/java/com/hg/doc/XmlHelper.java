package com.hg.doc;

import java.util.HashMap;
import java.util.Map;

import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * XML helpers of the definition files.
 */
public class XmlHelper {

	/**
	 * The attributes of the element, name to value.
	 */
	public static Map attributeMap(Element element) {
		Map map = new HashMap();
		for (int i = 0; i < element.attributeCount(); i++) {
			Attribute att = element.attribute(i);
			map.put(att.getName(), att.getValue());
		}
		return map;
	}
}
