/*
 * Converts documents to and from JSON by way of a dom4j element tree. Writing turns
 * AttributeUtil's XML form into nested ordered maps that JsonUtil serialises; reading parses JSON
 * into maps and rebuilds elements for AttributeUtil.fromElement. Element attributes become string
 * entries, and child elements go into an "items" list whose maps name their tag under "Class". The
 * root's params, rowsets and conns wrappers collapse into lists under the singular key, which
 * addValue expands again on reading. An xdata element keeps its child as a generic
 * name/attribute/element/text map.
 */
package com.hg.doc;

import com.hg.util.HgException;
import com.hg.util.JsonUtil;
import com.hg.util.StreamUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Attribute;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Reads and writes XDOC in JSON format.
 */
public class XdocCodec {
	
	private static final String ROOT_TAG_NAME = "xdoc";
	private static final String DATA_TAG_NAME = "xdata";
	private static final String classKey = "Class";
	private static final String textKey = "text";
	private static final String encoding = "UTF-8";
	
	/**
	 * Output is always pretty-printed and encoded as UTF-8; IO failures are wrapped in
	 * HgException.
	 */
	public static void writeXdoc(Document2 doc, OutputStream os)
		throws HgException {
		try {
			os.write(JsonUtil.toJson(
				toRootMap(doc), true).getBytes(encoding));
			os.flush();
		}
		catch (IOException ex) {
			throw new HgException(ex);
		}
	}
	
	/**
	 * clsName null marks a child of the root, which gets no Class entry; ROOT_TAG_NAME marks the
	 * root itself, whose result is wrapped as an "xdoc" entry that toRootMap unwraps.
	 */
	private static Map elementToMap(Element el, String clsName) {
		Map result = new LinkedHashMap();
		if (clsName != null && !clsName.equals(ROOT_TAG_NAME)) {
			result.put(classKey, clsName);
		}
		Iterator atts = el.attributeIterator();
		while (atts.hasNext()) {
			Attribute att = (Attribute) atts.next();
			result.put(att.getName(), att.getValue());
		}
		Iterator iter = el.elementIterator();
		if (clsName != null && clsName.equals(ROOT_TAG_NAME)) {
			// omit intermediate tags for param, rowset and conn lists
			while (iter.hasNext()) {
				Element child = (Element) iter.next();
				Map childMap = elementToMap(child, null);
				if (child.getName().equals("params") ||
					child.getName().equals("rowsets") ||
					child.getName().equals("conns")) {
					// omit
					if (childMap.containsKey("items") &&
						childMap.get("items") instanceof List) {
						// Example: a params element with param children becomes "param":
						// [{"Class": "param", ...}]; a wrapper with no children adds nothing.
						result.put(child.getName().substring(0,
							child.getName().length() - 1), childMap.get("items"));
					}
				}
				else {
					result.put(child.getName(), childMap);
				}
			}
		}
		else if (!el.getName().equals(DATA_TAG_NAME)) {
			ArrayList children = new ArrayList();
			while (iter.hasNext()) {
				Element child = (Element) iter.next();
				Map childMap = null;
				if (child.getName().equals(ROOT_TAG_NAME)) {
					// just take over the values from sub document
					childMap = elementToMap(child, child.getName());
					if (childMap.containsKey(ROOT_TAG_NAME)) {
						result.put(ROOT_TAG_NAME, childMap.get(ROOT_TAG_NAME));
					}
				}
				else {
					children.add(elementToMap(child, child.getName()));
				}
			}
			if (children.size() > 0) {
				result.put("items", children);
			}
			// put text value of text or char element
			if (clsName != null && isTextTag(clsName)) {
				if (el.getText().length() > 0) {
					result.put(textKey, el.getText());
				}
			}
		}
		else {
			// get the only child element
			if (iter.hasNext()) {
				// Only the first child is converted; any further children of xdata are not
				// written.
				result.put(DATA_TAG_NAME, elementToNodeMap((Element) iter.next()));
			}
		}
		if (clsName != null && clsName.equals(ROOT_TAG_NAME)) {
			LinkedHashMap doc = new LinkedHashMap();
			doc.put(ROOT_TAG_NAME, result);
			return doc;
		}
		return result;
	}
	
	/**
	 * Generic form with the keys name, attribute, element and text; the last three are present
	 * only when non-empty. addElementFromMap reverses it.
	 */
	private static Map elementToNodeMap(Element el) {
		Map result = new LinkedHashMap();
		result.put("name", el.getName());
		Iterator atts = el.attributeIterator();
		if (atts.hasNext()) {
			Map attMap = new LinkedHashMap();
			result.put("attribute", attMap);
			while (atts.hasNext()) {
				Attribute att = (Attribute) atts.next();
				attMap.put(att.getName(), att.getValue());
			}
		}
		Iterator iter = el.elementIterator();
		if (iter.hasNext()) {
			List children = new ArrayList();
			result.put("element", children);
			while (iter.hasNext()) {
				Element child = (Element) iter.next();
				children.add(elementToNodeMap(child));
			}
		}
		String text = el.getText();
		if (text.length() > 0) {
			result.put("text", text);
		}
		return result;
	}
	
	private static boolean isTextTag(String name) {
		if (name.equals("text") || name.equals("char")) {
			return true;
		}
		return false;
	}

	/**
	 * The whole stream is read as UTF-8 before parsing.
	 */
	public static Document2 readXdoc(InputStream stream)
		throws HgException {
		try {
			return parseXdoc(StreamUtils.readAll(new InputStreamReader(stream,
				encoding)));
		}
		catch (IOException ex) {
			throw new HgException(ex);
		}
	}
	
	public static Document2 parseXdoc(String json)
		throws HgException {
		// if json begins with [, we add the additional surrounding
		// properties
		if (json.startsWith("[")) {
			// wrap the array into a map entry
			json = "{" + "body" + ":{" + "items" + ":" + json + "}}";
		}
		Map mp = JsonUtil.parse(json);
		// expect a Class attribute
		if (!mp.containsKey(classKey) && mp.containsKey(textKey)) {
			// a map with text only is wrapped as text
			mp.put(classKey, "text");
		}
		// For a map with a Class key, elements are built under a scratch body element and its
		// first child becomes the document root.
		if (mp.containsKey(classKey)) {
			// build document from given class name as root element
			Element bodyElement = DocumentHelper.createElement("body");
			addValue(bodyElement, mp.get(classKey).toString(), mp);
			return AttributeUtil.fromElement(bodyElement.elements().get(0));
		}
		else {
			// build the xdoc root from all entries
			Element root = DocumentHelper.createElement(ROOT_TAG_NAME);
			// Without Class, every top-level entry becomes an attribute or child of a new xdoc
			// root.
			Set kSet = mp.keySet();
			Iterator kIter = kSet.iterator();
			while (kIter.hasNext()) {
				String key = (String) kIter.next();
				addValue(root, key, mp.get(key));
			}
			return AttributeUtil.fromElement(root);
		}
	}
	
	private static void addValue(Element parent, String tagName, Object value) {
		// Strings become attributes; values that are not a String, Map or List, such as numbers,
		// booleans or null, add nothing.
		if (value instanceof String) {
			parent.addAttribute(tagName, (String) value);
		}
		else if (value instanceof Map) {
			Map mp = (Map) value;
			Element childEl = null;
			// The element is named by Class when present, otherwise by the key the map was stored
			// under.
			if (mp.containsKey(classKey)) {
				childEl = parent.addElement(mp.get(classKey).toString());
			}
			else {
				childEl = parent.addElement(tagName);
			}
			Set kSet = mp.keySet();
			Iterator kIter = kSet.iterator();
			while (kIter.hasNext()) {
				String key = (String) kIter.next();
				// text becomes element content only on text and char elements; elsewhere it is an
				// ordinary attribute.
				if (key.equals(textKey) && isTextTag(childEl.getName())) {
					childEl.setText(mp.get(key).toString());
				}
				else if (childEl.getName().equals(DATA_TAG_NAME) &&
					key.equals(DATA_TAG_NAME) &&
					mp.get(key) instanceof Map) {
					addElementFromMap(childEl, (Map) mp.get(key));
				}
				else if (!key.equals(classKey)) {
					addValue(childEl, key, mp.get(key));
				}
			}
		}
		else if (value instanceof List) {
			List list = (List) value;
			Element listEl = parent;
			// determine a wrapping element
			// e.g. for params, conns, rowsets
			if (tagName != null) {
				// Plural keys get their own wrapper element. Singular keys are the form
				// elementToMap writes, and they get a wrapper named after the key plus "s".
				if (tagName.equals("params") ||
					tagName.equals("conns") ||
					tagName.equals("rowsets")) {
					// create own element
					listEl = parent.addElement(tagName);
				}
				else if (tagName.equals("param") ||
					tagName.equals("conn") ||
					tagName.equals("rowset") ||
					tagName.equals("style")) {
					// create own element and pass class attribute to each item
					listEl = parent.addElement(tagName + "s");
					// Overwrites each item map's Class with the singular name, so "param": [{...}]
					// becomes a params element holding param elements; the parsed maps are changed
					// in place.
					for (int i = 0; i < list.size(); i++) {
						Object item = list.get(i);
						if (item instanceof Map) {
							((Map) item).put(classKey, tagName);
						}
					}
				}
			}
			// else add directly to parent
			for (int i = 0; i < list.size(); i++) {
				Object item = list.get(i);
				// A bare string becomes a text element with that string as content; a map item
				// without Class also gets the tag name "text".
				if (item instanceof String) {
					Map maybeXml = new HashMap();
					maybeXml.put(classKey, "text");
					maybeXml.put(textKey, (String) item);
					addValue(listEl, tagName, maybeXml);
				}
				else {
					addValue(listEl, "text", item);
				}
			}
		}
	}
	
	private static void addElementFromMap(Element parent, Map mp) {
		Object nameObj = mp.get("name");
		// Maps without a String name are skipped, together with their attributes and children.
		if (nameObj != null && nameObj instanceof String) {
			Element el = parent.addElement((String) nameObj);
			Object attObj = mp.get("attribute");
			if (attObj != null && attObj instanceof Map) {
				Map attMap = (Map) attObj;
				Iterator keys = attMap.keySet().iterator();
				while (keys.hasNext()) {
					String key = (String) keys.next();
					Object value = attMap.get(key);
					// Null attribute values are skipped; others are stored via toString.
					if (value != null) {
						el.addAttribute(key, value.toString());
					}
				}
			}
			Object sudObj = mp.get("element");
			if (sudObj != null && sudObj instanceof List) {
				List sub = (List) sudObj;
				for (int i = 0; i < sub.size(); i++) {
					if (sub.get(i) instanceof Map) {
						addElementFromMap(el, (Map) sub.get(i));
					}
				}
			}
			Object textObj = mp.get("text");
			if (textObj != null && textObj instanceof String) {
				el.setText((String) textObj);
			}
		}
	}

	/**
	 * Converts a cell to JSON text.
	 *
	 * @param el the cell
	 * @return the string
	 */
	public static String toXmlString(Cell2 el) {
		// The cell's kind becomes the top-level Class, so parseXdoc rebuilds a cell root from this
		// text; pretty printing follows BuildInfo.prettyPrint.
		return JsonUtil.toJson(elementToMap(
			AttributeUtil.toElement(el), el.kind), BuildInfo.prettyPrint);
	}

	public static String toJsonText(Document2 doc) {
		return JsonUtil.toJson(
			toRootMap(doc), BuildInfo.prettyPrint);
	}

	private static Map toRootMap(Document2 doc) {
		Map valueMap = elementToMap(
			AttributeUtil.toXmlDocument(doc).getRootElement(), ROOT_TAG_NAME);
		return (Map) valueMap.get(ROOT_TAG_NAME);
	}

	/**
	 * Same as toJsonText, but always pretty-printed.
	 */
	public static String toFormattedJson(Document2 doc) {
		return JsonUtil.toJson(toRootMap(doc), true);
	}
}
