package com.hg.doc;

import java.util.Iterator;
import java.util.Map;

import org.dom4j.DocumentException;

import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.sql.DbConnection;
import com.hg.sql.Expression;
import com.hg.util.HgException;
import com.hg.util.NumberUtil;
import com.hg.util.XmlUtil;

/**
 * Rendering a document with data: the connection a render runs on, the expressions and conditions
 * of the data elements, and the guard on loop length.
 */
public class Iterators {
	// a loop stops with an error after this many passes
	private static final int MAX_ITERATIONS = 100000;

	/**
	 * A connection whose context is doc, both as the template and as the document being built.
	 */
	public static DbConnection openConnection(Document2 doc) {
		DbConnection cn = new DbConnection();
		DocContext2.attach(cn, doc, doc);
		return cn;
	}

	/**
	 * Called with the number of passes a loop has made so far.
	 */
	public static void advance(int count) throws HgException {
		if (count >= MAX_ITERATIONS)
			throw new HgException("Too many iterations: " + count);
	}

	/**
	 * The value of text: a "{%expr%}" or plain expression is evaluated, text with templates among
	 * other text is resolved to a string.
	 */
	public static Object evaluate(DbConnection cn, String text) throws HgException {
		String s = text.trim();
		if (s.startsWith("{%") && s.endsWith("%}") && s.indexOf("{%", 2) < 0)
			s = s.substring(2, s.length() - 2).trim();
		else if (s.indexOf("{%") >= 0 || s.indexOf("${") >= 0)
			return ListTextLookup.resolveQuery(cn, s);
		if (s.length() == 0)
			return "";
		DocContext2 ctx = DocContext2.getContext(cn);
		Expression e = new Expression(new QueryContext(null, ctx == null ? null : ctx.getDoc()), s);
		e.evaluate(cn);
		return e.result;
	}

	public static boolean testCondition(DbConnection cn, String condition) throws HgException {
		return Expression.isTrue(evaluate(cn, condition));
	}

	/**
	 * The rows of rows for which condition is true; a condition that does not evaluate keeps all
	 * rows.
	 */
	public static RowSet filterRows(Document2 doc, RowSet rows, String condition) {
		RowSet result = new RowSet(rows.cloneFields());
		try {
			for (int i = 0; i < rows.size(); i++) {
				Row row = rows.get(i);
				Expression e = new Expression(new QueryContext(null, doc), condition);
				e.data = row;
				e.dataStyle = 1;
				e.evaluate(null);
				if (Expression.isTrue(e.result))
					result.add(row);
			}
		} catch (HgException ex) {
			return rows;
		}
		return result;
	}

	/**
	 * Renders template with the parameter values params into a new document. The values are set
	 * on the template; an "_xdata" value in XML becomes its data. The connection's context is left
	 * on the new document; without a connection one is made.
	 */
	public static Document2 run(DbConnection cn, Document2 template, Map params) throws HgException {
		if (cn == null)
			cn = new DbConnection();
		for (Iterator it = params.keySet().iterator(); it.hasNext();) {
			String key = (String) it.next();
			template.setParam(key, NumberUtil.asString(params.get(key)));
		}
		String xdata = NumberUtil.asString(params.get("_xdata")).trim();
		if (xdata.startsWith("<")) {
			try {
				template.xdata = XmlUtil.parseText(xdata);
			} catch (DocumentException ex) {
				throw new HgException(ex);
			}
		}
		Document2 result = new Document2();
		result.properties.putAll(template.properties);
		result.setPageSetup(template.getPageSetup());
		result.params.addAll(template.params);
		result.paramMap.putAll(template.paramMap);
		result.xdata = template.xdata;
		result.fontResources = template.fontResources;
		DocContext2.attach(cn, template, result);
		result.body = (Cell2) template.body.render(cn);
		result.backElement = (Cell2) template.backElement.render(cn);
		result.frontElement = (Cell2) template.frontElement.render(cn);
		for (int i = 0; i < template.paragraphs.size(); i++) {
			Element3 e = ((Element3) template.paragraphs.get(i)).render(cn);
			if (e != null)
				result.paragraphs.add(e);
		}
		for (int i = 0; i < template.elements.size(); i++) {
			Element3 e = ((Element3) template.elements.get(i)).render(cn);
			if (e instanceof DictionaryElement)
				((DictionaryElement) e).mapCellValues();
			if (e != null)
				result.elements.add(e);
		}
		// a table of contents lists the headings of the whole result, so it renders last
		if (result.tocRequested) {
			DocContext2.attach(cn, result, result);
			renderTocs(cn, result.elements);
			for (int i = 0; i < result.paragraphs.size(); i++)
				renderTocs(cn, ((Element3) result.paragraphs.get(i)).children);
		}
		return result;
	}

	private static void renderTocs(DbConnection cn, java.util.ArrayList list) throws HgException {
		for (int i = 0; i < list.size(); i++)
			if (list.get(i) instanceof TocDocument)
				list.set(i, ((TocDocument) list.get(i)).render(cn));
	}
}
