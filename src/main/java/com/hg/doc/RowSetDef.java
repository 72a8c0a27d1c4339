package com.hg.doc;

/**
 * A named row set of a document: a query over a connection of the document, or over its XML data
 * when the connection name is empty.
 */
public class RowSetDef {
	public String name;
	// name of the connection in the document's connections; "" for the XML data
	public String conn;
	public String sql;
	// query parameters
	public String params;

	public RowSetDef(Document2 doc, String name, String conn, String sql, String params) {
		this.name = name;
		this.conn = conn;
		this.sql = sql;
		this.params = params;
	}

	public String toString() {
		return name;
	}
}
