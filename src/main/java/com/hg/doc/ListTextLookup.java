package com.hg.doc;

import java.util.Date;

import com.hg.data.RowSet;
import com.hg.sql.DbConnection;
import com.hg.sql.Expression;
import com.hg.sql.SqlEscaper;
import com.hg.util.DateUtil;
import com.hg.util.NumberUtil;

/**
 * Resolves the templates in attribute and text values. With data (resolveQuery) ${name} gives the
 * value of a parameter, row field or $m. property and {%expr%} the value of an expression; $[expr]
 * is left for layout, where resolve evaluates it with the page numbers known. A template that does
 * not resolve stays as it is.
 */
public class ListTextLookup {

	public static boolean hasValue(String value) {
		return value != null && value.length() > 0;
	}

	public static boolean isTemplate(String value) {
		return value != null && value.indexOf("$[") >= 0;
	}

	/**
	 * Replaces each $[expr] or $[expr,format] by the value of expr in doc; the format is not
	 * applied.
	 */
	public static String resolve(String text, Document2 doc) {
		return expand(text, "$[", "]", null, doc);
	}

	public static String resolveQuery(DbConnection cn, String text) {
		DocContext2 ctx = cn == null ? null : DocContext2.getContext(cn);
		Document2 doc = ctx == null ? null : ctx.getDoc();
		return expand(expand(text, "${", "}", cn, doc), "{%", "%}", cn, doc);
	}

	private static String expand(String text, String open, String close, DbConnection cn, Document2 doc) {
		if (text == null || text.indexOf(open) < 0)
			return text;
		StringBuffer sb = new StringBuffer();
		int pos = 0;
		int start;
		while ((start = text.indexOf(open, pos)) >= 0) {
			int end = text.indexOf(close, start + open.length());
			if (end < 0)
				break;
			sb.append(text.substring(pos, start));
			String expr = text.substring(start + open.length(), end).trim();
			Object value;
			try {
				QueryContext scope = new QueryContext(null, doc);
				if (open.equals("${")) {
					value = scope.resolve(cn, expr);
				} else {
					if (open.equals("$["))
						expr = SqlEscaper.split(expr, ',')[0];
					Expression e = new Expression(scope, expr);
					e.evaluate(cn);
					value = e.result;
				}
			} catch (Exception ex) {
				value = null;
			}
			if (value == null)
				sb.append(text.substring(start, end + close.length()));
			else
				sb.append(toText(value));
			pos = end + close.length();
		}
		sb.append(text.substring(pos));
		return sb.toString();
	}

	static String toText(Object value) {
		if (value instanceof Date)
			return DateUtil.formatDateTime((Date) value);
		if (value instanceof RowSet) {
			RowSet rs = (RowSet) value;
			return rs.size() > 0 && rs.fieldSize() > 0 ? NumberUtil.format(rs.getCellValue(0, 0)) : "";
		}
		return NumberUtil.format(value);
	}
}
