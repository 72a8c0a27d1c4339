package com.hg.util;

import com.hg.data.RowSet;
import com.hg.doc.AggregateFunctions;

import java.io.InputStream;
import java.io.StringReader;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * XML辅助类
 */
public class XmlUtil {

	/**
	 * A reader that fetches no DTD and no external entity: each resolves to empty input.
	 */
	public static SAXReader createSAXReader() {
		SAXReader reader = new SAXReader();
		reader.setEntityResolver(EmptyEntityResolver.INSTANCE);
		return reader;
	}

	public static Document parseText(String text) throws DocumentException {
		return createSAXReader().read(new StringReader(text));
	}

	/**
	 * Escapes a value for an XML attribute, line breaks and tabs included, so it stays on one line.
	 */
	public static String attEncode(String s) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\n': sb.append("&#10;"); break;
			case '\r': sb.append("&#13;"); break;
			case '\t': sb.append("&#9;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Makes an XML name: characters a name cannot hold become rep, and a name that cannot start
	 * with its first character gets a leading '_'. "" stays "".
	 */
	public static String fixName(String name, String rep) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			if (Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.') {
				sb.append(c);
			} else {
				sb.append(rep);
			}
		}
		if (sb.length() > 0 && !(Character.isLetter(sb.charAt(0)) || sb.charAt(0) == '_')) {
			sb.insert(0, '_');
		}
		return sb.toString();
	}

	/**
	 * Documents are returned as they are, elements are copied into a new document, XML text is
	 * parsed. A Map becomes an xdata element with one child per entry (Lists give one child per
	 * item), a RowSet one row element per row.
	 */
	public static Document fromObj(Object obj) throws DocumentException {
		if (obj instanceof Document) {
			return (Document) obj;
		}
		if (obj instanceof Element) {
			return DocumentHelper.createDocument(((Element) obj).createCopy());
		}
		if (obj instanceof String) {
			return parseText((String) obj);
		}
		Element root = DocumentHelper.createElement("xdata");
		if (obj instanceof RowSet) {
			RowSet rs = (RowSet) obj;
			for (int i = 0; i < rs.size(); i++) {
				addValue(root, "row", rs.get(i).toMap());
			}
		} else {
			addValue(root, null, obj);
		}
		return DocumentHelper.createDocument(root);
	}

	private static void addValue(Element parent, String name, Object value) {
		if (value instanceof List) {
			for (Iterator it = ((List) value).iterator(); it.hasNext();) {
				addValue(parent, name, it.next());
			}
			return;
		}
		Element el = name == null ? parent : parent.addElement(fixName(name, "_"));
		if (value instanceof Map) {
			for (Iterator it = ((Map) value).entrySet().iterator(); it.hasNext();) {
				Map.Entry e = (Map.Entry) it.next();
				addValue(el, String.valueOf(e.getKey()), e.getValue());
			}
		} else if (value != null) {
			el.setText(value.toString());
		}
	}

	/**
	 * Reads the XML at url and applies xpath. An aggregate such as "sum(/a/b)" (see
	 * AggregateFunctions) gives its text, "xpath(...)" a RowSet of node paths in one $XPATH
	 * column; a plain path gives a RowSet of the selected nodes.
	 */
	public static Object xquery(String url, String xpath) throws HgException {
		Document doc;
		try {
			InputStream in = new FileHandle(url).openStream();
			try {
				doc = createSAXReader().read(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			throw new HgException(e);
		}
		String fn = AggregateFunctions.parseFunctionName(xpath);
		if (fn == null) {
			return RowSetUtil.toRowSet(doc.selectNodes(xpath));
		}
		String value = AggregateFunctions.evaluate(fn, doc.selectNodes(xpath.substring(fn.length() + 1, xpath.length() - 1)));
		return fn.equals("xpath") ? RowSetUtil.parse(value) : value;
	}
}
