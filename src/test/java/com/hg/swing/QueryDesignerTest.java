/*
 * Checks QueryDesigner in two modes. With a JDBC connection, it lists the database's tables and
 * builds a select for the chosen one. With none, it offers element paths from captured XML and
 * builds an xs() source for the chosen path.
 */
package com.hg.swing;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Arrays;

import org.dom4j.DocumentHelper;
import org.junit.Test;

public class QueryDesignerTest {

	@Test
	public void listsTablesOfConnectionAndBuildsSql() throws Exception {
		// An H2 in-memory database named qd lasts only while this connection is open.
		Connection conn = DriverManager.getConnection("jdbc:h2:mem:qd");
		try {
			conn.createStatement().execute("create table ORDERS(ID int, AMOUNT int)");
			conn.createStatement().execute("create table CUSTOMER(ID int, NAME varchar(20))");
			QueryDesigner designer = new QueryDesigner(new QueryModel(conn));
			Object[] tables = new Object[designer.tableList.getModel().getSize()];
			for (int i = 0; i < tables.length; i++) tables[i] = designer.tableList.getModel().getElementAt(i);
			// The two tables are listed in name order.
			assertEquals(Arrays.asList("CUSTOMER", "ORDERS"), Arrays.asList(tables));
			designer.tableList.setSelectedValue("ORDERS", false);
			assertEquals("select * from ORDERS", designer.getSql());
			designer.dispose();
		} finally {
			conn.close();
		}
	}

	@Test
	public void withoutConnectionOffersPathsOfCapturedXml() throws Exception {
		QueryDesigner designer = new QueryDesigner(null);
		designer.capture(DocumentHelper.parseText("<xdata><row a='1'/><row a='2'/><note>x</note></xdata>").getRootElement());
		// Two paths are offered, one of them /xdata/row.
		assertEquals(2, designer.tableList.getModel().getSize());
		designer.tableList.setSelectedValue("/xdata/row", false);
		assertEquals("from xs('/xdata/row')", designer.getSql());
		designer.dispose();
	}
}
