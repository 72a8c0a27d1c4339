package com.hg.doc;

import com.hg.sql.DbConnection;
import com.hg.sql.QueryBlock;
import com.hg.util.HgException;
import com.hg.util.MapUtil;

/**
 * The names an expression in a document may use: page and pages, the document properties as
 * $m.name, the fields of the current row, the parameters, the innermost loop's values (i, n, ...)
 * and XPaths into the XML data.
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
		}
		return super.resolve(conn, name);
	}
}
