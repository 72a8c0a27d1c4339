/*
 * Wraps a two-row RowSet in ResultSetWrapper and reads it through the JDBC ResultSet interface:
 * column count, names and types from the metadata, getObject with 1-based indexes, a null value,
 * and next staying false after the last row.
 */
package com.hg.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.hg.data.Field;
import com.hg.data.RowSet;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Test;

public class ResultSetWrapperTest {

	/** A remote query result, built as doc/QueryConnection builds it, read as doc/QueryRunner reads it. */
	@Test
	public void readsRowsAndColumnsOfTheRowSet() throws Exception {
		ArrayList fields = new ArrayList();
		fields.add(new Field("ID", Types.INTEGER));
		// NAME gets no SQL type; only ID's type is checked below.
		fields.add(new Field("NAME"));
		RowSet r = new RowSet(fields);
		HashMap row = new HashMap();
		row.put("ID", Integer.valueOf(7));
		row.put("NAME", "seven");
		r.add().setData(row);
		// The map is changed after the first setData, yet the first row still reads 7 and "seven"
		// below, so each row must hold its own values.
		row.put("ID", Integer.valueOf(8));
		row.put("NAME", null);
		r.add().setData(row);

		ResultSet rs = new ResultSetWrapper(r);
		ResultSetMetaData meta = rs.getMetaData();
		assertEquals(2, meta.getColumnCount());
		assertEquals("NAME", meta.getColumnName(2));
		assertEquals(Types.INTEGER, meta.getColumnType(1));

		assertTrue(rs.next());
		assertEquals(Integer.valueOf(7), rs.getObject(1));
		assertEquals("seven", rs.getObject(2));
		assertTrue(rs.next());
		assertEquals(null, rs.getObject(2));
		assertFalse(rs.next());
		// A second next past the end must also return false, not throw.
		assertFalse(rs.next());
		rs.close();
	}
}
