/*
 * Holds parameters and moves them to and from XML, with each entry as an attribute of a single
 * value element under result. toXml returns the result element itself, while fromXml expects
 * result as a child of the parsed root, so text must wrap result in an outer element to
 * round-trip. Keys and values travel as their toString text, so fromXml always yields String
 * values.
 */
package com.hg.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Attribute;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Parameter map carried in XML as &lt;result dataType="map"&gt;&lt;value name="text" .../&gt;&lt;/result&gt;,
 * the form doc/RemoteClient reads.
 */
public class ParamMap extends HashMap {

	public void putString(String name, String value) {
		put(name, value);
	}

	public String getString(String name) {
		Object value = get(name);
		return value == null ? null : value.toString();
	}

	public Element toXml() throws HgException {
		Element result = DocumentHelper.createElement("result");
		result.addAttribute("dataType", "map");
		Element value = result.addElement("value");
		for (Iterator it = entrySet().iterator(); it.hasNext();) {
			Map.Entry e = (Map.Entry) it.next();
			// Null values are skipped, so they come back as absent keys rather than null entries.
			if (e.getValue() != null) {
				value.addAttribute(e.getKey().toString(), e.getValue().toString());
			}
		}
		return result;
	}

	/**
	 * Adds the entries of the result/value element under the root of xml.
	 */
	public void fromXml(String xml) throws HgException {
		Element result;
		try {
			result = XmlUtil.parseText(xml).getRootElement().element("result");
		} catch (DocumentException e) {
			throw new HgException(e);
		}
		// A missing result or value element leaves the map unchanged; existing entries stay and
		// same-named ones are overwritten.
		Element value = result == null ? null : result.element("value");
		if (value != null) {
			List atts = value.attributes();
			for (int i = 0; i < atts.size(); i++) {
				Attribute att = (Attribute) atts.get(i);
				put(att.getName(), att.getValue());
			}
		}
	}
}
