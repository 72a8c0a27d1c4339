/*
 * Exercises DataSetComponent.query over three sources: a named row set read through the document's
 * connection map from an in-memory H2 table, an XPath over xdata, and inline CSV text cut to
 * rowCount rows. The first test shows that fetched rows are reused until query is called with its
 * reload flag set.
 */
package com.hg.doc;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.DriverManager;

import org.junit.Test;

import com.hg.data.RowSet;
import com.hg.util.ConnectionInfo;
import com.hg.util.XmlUtil;

public class DocumentQueryTest {

	@Test
	public void listReadsNamedRowSetOnceUnlessReloaded() throws Exception {
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections, so the
		// connection the document opens from its ConnectionInfo sees the table made here.
		String url = "jdbc:h2:mem:docquery;DB_CLOSE_DELAY=-1";
		Connection c = DriverManager.getConnection(url, "sa", "");
		c.createStatement().execute("create table t(a int)");
		c.createStatement().execute("insert into t values (1), (2)");
		Document2 doc = new Document2();
		doc.connections.put("db", new ConnectionInfo("db", "org.h2.Driver", url, "sa", "", 0, 0));
		doc.rowSets.put("r", new RowSetDef(doc, "r", "db", "select a from t order by a", ""));
		DataSetComponent list = new DataSetComponent(doc);
		list.rowsetName = "r";
		assertEquals(2, list.query(null, false).size());
		c.createStatement().execute("insert into t values (3)");
		// Still 2 after clearing this field: the rows are held past the component's rowSet field,
		// and only query(null, true) reads the new row.
		list.rowSet = null;
		assertEquals(2, list.query(null, false).size());
		RowSet rows = list.query(null, true);
		assertEquals(3, rows.size());
		// H2 upper-cases unquoted column names, so the key is "A".
		assertEquals("3", String.valueOf(rows.get(2).get("A")));
		c.close();
	}

	@Test
	public void rowsFromXmlDataOrInlineText() throws Exception {
		Document2 doc = new Document2();
		doc.xdata = XmlUtil.parseText("<xdata><row><a>1</a></row><row><a>2</a></row></xdata>");
		DataSetComponent list = new DataSetComponent(doc);
		list.sqlText = "/xdata/row";
		assertEquals("2", String.valueOf(list.query(null, true).get(1).get("a")));
		list.sqlText = "";
		// A header line and three data rows; rowCount 2 limits the result to two rows.
		list.dataText = "a,b\n1,2\n3,4\n5,6";
		list.rowCount = 2;
		assertEquals(2, list.query(null, true).size());
	}
}
