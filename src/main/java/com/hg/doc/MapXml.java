package com.hg.doc;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.dom4j.DocumentException;
import org.dom4j.Element;

import com.hg.util.HgException;
import com.hg.util.XmlUtil;

/**
 * Data values kept as XML (an .xdat file): each child element of the root is a value under its
 * name.
 */
public class MapXml {

	public static Map fromXml(String xml) throws HgException {
		Map map = new HashMap();
		try {
			for (Iterator it = XmlUtil.parseText(xml).getRootElement().elementIterator(); it.hasNext();) {
				Element e = (Element) it.next();
				map.put(e.getName(), e.getText());
			}
		} catch (DocumentException e) {
			throw new HgException(e);
		}
		return map;
	}
}
