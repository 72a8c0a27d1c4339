package com.hg.doc;

import java.util.ArrayList;

import com.hg.data.RowSet;
import com.hg.sql.DbConnection;
import com.hg.sql.QueryBlock;
import com.hg.util.HgException;
import com.hg.util.MapUtil;
import com.hg.util.NumberUtil;
import com.hg.util.RowSetUtil;

/**
 * The names an expression in a document may use: page and pages, a heading's page $hp.n, the document properties as
 * $m.name, the fields of the current row, the parameters, the innermost loop's values (i, n, ...),
 * XPaths into the XML data and the names of elements (T.F, $a.T.A, $s.T, $p.A).
 */
public class QueryContext extends QueryBlock {
	private Document2 doc;

	public QueryContext(QueryBlock parent, Document2 doc) {
		super(parent);
		this.doc = doc;
	}

	public Object resolve(DbConnection conn, String name) throws HgException {
		if (doc != null) {
			if (name.equalsIgnoreCase("page") || name.equalsIgnoreCase("pageno"))
				return new Integer(doc.currentPage);
			if (name.equalsIgnoreCase("pages") || name.equalsIgnoreCase("pagecount"))
				return new Integer(doc.pageCount);
			// $hp.n: the page of the n-th heading, once laid out
			if (name.startsWith("$hp.")) {
				ArrayList h = doc.getHeadingList();
				int n = NumberUtil.toInt(name.substring(4));
				return n > 0 && n <= h.size() ? new Integer(((OutlineNode2) h.get(n - 1)).pageIndex + 1) : null;
			}
			if (name.startsWith("$m."))
				return doc.getAttribute(name.substring(3));
			if (doc.currentRow != null && doc.currentRow.get(name) != null)
				return doc.currentRow.get(name);
			String key = MapUtil.findKeyIgnoreCase(doc.paramMap, name);
			if (doc.paramMap.containsKey(key))
				return doc.paramMap.get(key);
			// the values of the innermost loop: i, n, ...
			if (doc.loopStack.size() > 0) {
				Object value = ((Element3) doc.loopStack.get(doc.loopStack.size() - 1)).lookupComputed(name);
				if (value != null)
					return value;
			}
			// an XPath, such as /order/customer or count(/order/item), reads the XML data
			if (doc.xdata != null && name.indexOf('/') >= 0)
				return doc.xdata.valueOf(name);
			// T.F, $a.T.A, $s.T and $p.A, as the guides write them (v, a, s and p for other names)
			if (name.indexOf('.') > 0) {
				boolean form = name.startsWith("$") && name.indexOf('.') == 2;
				String[] part = name.substring(form ? 3 : 0).split("\\.", 2);
				Object value = element(conn, form ? name.substring(1, 2) : "v", part[0], part.length > 1 ? part[1] : "");
				if (value != null)
					return value;
			}
		}
		return super.resolve(conn, name);
	}

	/**
	 * What element target gives: kind "v" its value of item (evaluate), "a" its value of attribute
	 * item, "s" its current rows (or the rows of the row set target); "p" is the parameter target;
	 * "xs" the rows of the XML data at the path target. Null when there is none.
	 */
	public Object element(DbConnection conn, String kind, String target, String item) throws HgException {
		if (kind.equalsIgnoreCase("p"))
			return doc.paramMap.get(MapUtil.findKeyIgnoreCase(doc.paramMap, target));
		if (kind.equalsIgnoreCase("xs"))
			return doc.xdata == null ? new RowSet() : RowSetUtil.toRowSet(doc.xdata.selectNodes(target));
		Element3 e = doc.findByName(target);
		if (kind.equalsIgnoreCase("s"))
			return e instanceof DataSetComponent ? ((DataSetComponent) e).query(conn, false)
					: e instanceof DataCell ? ((DataCell) e).getRowSet(conn)
					: e instanceof TableElement ? ((TableElement) e).queryRows(conn)
					: doc.queryRowSet(conn, target, "", "", "", true);
		if (e == null)
			return null;
		Object value = kind.equalsIgnoreCase("a") ? e.lookupComputed(item) : e.evaluate(conn, item);
		return value == null && kind.equalsIgnoreCase("a") ? e.getAttribute(item, null) : value;
	}
}
