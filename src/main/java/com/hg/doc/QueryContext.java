package com.hg.doc;

import com.hg.sql.DbConnection;
import com.hg.sql.QueryBlock;
import com.hg.util.HgException;
import com.hg.util.MapUtil;

/**
 * The names an expression in a document may use: page and pages, the document properties as
 * $m.name, the fields of the current row and the parameters.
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
		}
		return super.resolve(conn, name);
	}
}
