package com.hg.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * JSON text to Map/List and back.
 */
public class JsonUtil {

	/**
	 * Maps and Lists nest; numbers and booleans are written bare, null as null, anything else as
	 * a string. Pretty output puts each entry on its own line, indented by two spaces.
	 */
	public static String toJson(Map map, boolean pretty) {
		StringBuffer sb = new StringBuffer();
		write(sb, map, pretty ? "\n" : null);
		return sb.toString();
	}

	// indent is null for compact output, else a newline and the current indentation
	private static void write(StringBuffer sb, Object value, String indent) {
		if (value instanceof Map || value instanceof List) {
			boolean isMap = value instanceof Map;
			Iterator it = isMap ? ((Map) value).entrySet().iterator() : ((List) value).iterator();
			String inner = indent == null ? null : indent + "  ";
			sb.append(isMap ? '{' : '[');
			boolean first = true;
			while (it.hasNext()) {
				if (!first) sb.append(',');
				first = false;
				if (inner != null) sb.append(inner);
				Object v = it.next();
				if (isMap) {
					Map.Entry e = (Map.Entry) v;
					quote(sb, String.valueOf(e.getKey()));
					sb.append(inner == null ? ":" : ": ");
					v = e.getValue();
				}
				write(sb, v, inner);
			}
			if (indent != null && !first) sb.append(indent);
			sb.append(isMap ? '}' : ']');
		} else if (value instanceof Number || value instanceof Boolean) {
			sb.append(value);
		} else if (value == null) {
			sb.append("null");
		} else {
			quote(sb, value.toString());
		}
	}

	private static void quote(StringBuffer sb, String s) {
		sb.append(JsUtil.quote(s));
	}

	/**
	 * Parses a JSON object. Keys may also be bare words, as in {body:{items:[...]}}.
	 */
	public static Map parse(String json) throws HgException {
		Object value = parseValue(json);
		if (!(value instanceof Map)) {
			throw new HgException("JSON object expected");
		}
		return (Map) value;
	}

	/**
	 * Objects become LinkedHashMaps (key order kept), arrays ArrayLists. Numbers, true and false
	 * come back as their text, null as null.
	 */
	static Object parseValue(String json) throws HgException {
		Parser p = new Parser(json);
		Object value = p.value();
		p.skipSpace();
		if (p.pos < json.length()) {
			throw p.error("end of text expected");
		}
		return value;
	}

	private static class Parser {
		String s;
		int pos;

		Parser(String s) {
			this.s = s;
		}

		HgException error(String msg) {
			return new HgException("JSON: " + msg + " at " + pos);
		}

		void skipSpace() {
			while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) pos++;
		}

		char peek() throws HgException {
			skipSpace();
			if (pos >= s.length()) throw error("unexpected end");
			return s.charAt(pos);
		}

		void expect(char c) throws HgException {
			if (peek() != c) throw error("'" + c + "' expected");
			pos++;
		}

		Object value() throws HgException {
			char c = peek();
			if (c == '{') {
				pos++;
				Map map = new LinkedHashMap();
				if (peek() == '}') {
					pos++;
					return map;
				}
				do {
					String key = peek() == '"' ? string() : word();
					expect(':');
					map.put(key, value());
				} while (more('}'));
				return map;
			}
			if (c == '[') {
				pos++;
				List list = new ArrayList();
				if (peek() == ']') {
					pos++;
					return list;
				}
				do {
					list.add(value());
				} while (more(']'));
				return list;
			}
			if (c == '"') return string();
			String w = word();
			return w.equals("null") ? null : w;
		}

		// after an item: true on ',', false on the closing bracket
		boolean more(char close) throws HgException {
			char c = peek();
			pos++;
			if (c == ',') return true;
			if (c == close) return false;
			pos--;
			throw error("',' or '" + close + "' expected");
		}

		String word() throws HgException {
			int start = pos;
			while (pos < s.length() && (Character.isLetterOrDigit(s.charAt(pos)) || "+-._$".indexOf(s.charAt(pos)) >= 0)) pos++;
			if (pos == start) throw error("value expected");
			return s.substring(start, pos);
		}

		String string() throws HgException {
			StringBuffer sb = new StringBuffer();
			pos++;
			while (true) {
				if (pos >= s.length()) throw error("unterminated string");
				char c = s.charAt(pos++);
				if (c == '"') return sb.toString();
				if (c == '\\') {
					if (pos >= s.length()) throw error("unterminated string");
					c = s.charAt(pos++);
					switch (c) {
					case 'n': c = '\n'; break;
					case 'r': c = '\r'; break;
					case 't': c = '\t'; break;
					case 'b': c = '\b'; break;
					case 'f': c = '\f'; break;
					case 'u':
						try {
							c = (char) Integer.parseInt(s.substring(pos, pos + 4), 16);
						} catch (Exception e) {
							throw error("bad \\u escape");
						}
						pos += 4;
						break;
					}
				}
				sb.append(c);
			}
		}
	}
}
