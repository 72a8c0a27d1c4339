package com.hg.util;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * RowSet from and to text. The text form is CSV: the first line holds the field names.
 */
public class RowSetUtil {

	/**
	 * Text starting with '<' is read as XML (each child of the root is a row), with '[' or '{' as
	 * JSON (an array of objects, or one object), anything else as CSV.
	 */
	public static RowSet parse(String text) throws HgException {
		String t = text.trim();
		if (t.startsWith("<")) {
			try {
				return toRowSet(XmlUtil.parseText(t).getRootElement().elements());
			} catch (DocumentException e) {
				throw new HgException(e);
			}
		}
		if (t.startsWith("[") || t.startsWith("{")) {
			Object value = JsonUtil.parseValue(t);
			return toRowSet(value instanceof List ? (List) value : Collections.singletonList(value));
		}
		return parseCsv(text);
	}

	/**
	 * As parse, but text that cannot be read gives an empty RowSet.
	 */
	public static RowSet toRowSet(String text) {
		try {
			return parse(text);
		} catch (HgException e) {
			return new RowSet();
		}
	}

	/**
	 * One row per item. A Map gives its entries; an Element its attributes and the text of its
	 * child elements, or its own text when it has neither; another node its text under its name;
	 * any other value a single VALUE field. The fields are all names met, in order.
	 */
	public static RowSet toRowSet(List items) {
		List fields = new ArrayList();
		HashSet names = new HashSet();
		List maps = new ArrayList();
		for (Iterator it = items.iterator(); it.hasNext();) {
			Map map = toMap(it.next());
			for (Iterator keys = map.keySet().iterator(); keys.hasNext();) {
				String name = (String) keys.next();
				if (names.add(name)) {
					fields.add(new Field(name));
				}
			}
			maps.add(map);
		}
		RowSet rs = new RowSet(fields);
		for (int i = 0; i < maps.size(); i++) {
			rs.add().setData((Map) maps.get(i));
		}
		return rs;
	}

	private static Map toMap(Object item) {
		Map map = new LinkedHashMap();
		if (item instanceof Map) {
			for (Iterator it = ((Map) item).entrySet().iterator(); it.hasNext();) {
				Map.Entry e = (Map.Entry) it.next();
				map.put(String.valueOf(e.getKey()), e.getValue());
			}
		} else if (item instanceof Element) {
			Element el = (Element) item;
			for (int i = 0; i < el.attributeCount(); i++) {
				map.put(el.attribute(i).getName(), el.attribute(i).getValue());
			}
			for (Iterator it = el.elementIterator(); it.hasNext();) {
				Element child = (Element) it.next();
				map.put(child.getName(), child.getText());
			}
			if (map.isEmpty()) {
				map.put(el.getName(), el.getText());
			}
		} else if (item instanceof Node && ((Node) item).getName() != null) {
			map.put(((Node) item).getName(), ((Node) item).getText());
		} else {
			map.put("VALUE", item instanceof Node ? ((Node) item).getText() : item);
		}
		return map;
	}

	/**
	 * CSV whatever the text starts with. Blank lines are skipped; cells beyond the header are
	 * dropped.
	 */
	public static RowSet parseCsv(String text) {
		List lines = StringUtil.parseCsv(text);
		List fields = new ArrayList();
		RowSet rs = new RowSet(fields);
		for (int i = 0; i < lines.size(); i++) {
			List cells = (List) lines.get(i);
			if (cells.isEmpty() || (cells.size() == 1 && "".equals(cells.get(0)))) {
				continue;
			}
			if (fields.isEmpty()) {
				for (int j = 0; j < cells.size(); j++) {
					fields.add(new Field((String) cells.get(j)));
				}
			} else {
				Row row = rs.add();
				for (int j = 0; j < cells.size() && j < fields.size(); j++) {
					row.set(j, cells.get(j));
				}
			}
		}
		return rs;
	}

	/**
	 * The CSV text that parse reads back.
	 */
	public static String format(RowSet rs) throws HgException {
		String[][] table = new String[rs.size() + 1][rs.fieldSize()];
		for (int j = 0; j < rs.fieldSize(); j++) {
			table[0][j] = rs.fieldAt(j).name;
		}
		for (int i = 0; i < rs.size(); i++) {
			for (int j = 0; j < rs.fieldSize(); j++) {
				Object v = rs.getCellValue(i, j);
				table[i + 1][j] = v == null ? "" : v.toString();
			}
		}
		return toText(table);
	}

	/**
	 * CSV lines, row 0 being the header.
	 */
	public static String toText(String[][] rows) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < rows.length; i++) {
			if (i > 0) {
				sb.append('\n');
			}
			for (int j = 0; j < rows[i].length; j++) {
				if (j > 0) {
					sb.append(',');
				}
				sb.append(StringUtil.quoteCsv(rows[i][j]));
			}
		}
		return sb.toString();
	}
}
