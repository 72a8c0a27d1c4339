/*
 * Runs SqlQuery's select, filter and sort over a four-row sales RowSet. dump writes each row's
 * cells joined by commas and ends each row with a semicolon. One test appends one select per
 * ROLLUP grouping set to get subtotal rows; the other checks a WHERE-style condition and sorting.
 */
package com.hg.sql;

import static org.junit.Assert.assertEquals;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.util.HgException;

import java.util.ArrayList;

import org.junit.Test;

public class SqlQueryTest {

	private static RowSet sales() {
		ArrayList fields = new ArrayList();
		fields.add(new Field("REGION"));
		fields.add(new Field("CITY"));
		fields.add(new Field("AMT"));
		RowSet rs = new RowSet(fields);
		String[][] data = { {"N", "a", "10"}, {"S", "c", "5"}, {"N", "b", "20"}, {"N", "a", "30"} };
		for (int i = 0; i < data.length; i++) {
			Row r = rs.add();
			for (int j = 0; j < 3; j++) r.set(j, data[i][j]);
		}
		return rs;
	}

	private static String dump(RowSet rs) {
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < rs.size(); i++) {
			for (int j = 0; j < rs.fieldSize(); j++) b.append(j > 0 ? "," : "").append(rs.getCellValue(i, j));
			b.append(";");
		}
		return b.toString();
	}

	/** The grouped report's data, built as doc/GroupSet.rollup builds it. */
	@Test
	public void rollupGivesSubtotalRows() throws HgException {
		// ROLLUP(REGION,CITY) is parsed into grouping sets. The first set's RowSet becomes the
		// result, and the rows of each later set are appended to it.
		GroupBy groupBy = new GroupBy(null, "ROLLUP(REGION,CITY)");
		groupBy.parse();
		ColumnList cols = new ColumnList(null, "REGION,CITY,SUM(AMT) total,COUNT() n");
		RowSet result = null;
		for (int i = 0; i < groupBy.groupingSets.length; i++) {
			RowSet set = SqlQuery.select(null, sales(), (String[]) groupBy.groupingSets[i], cols, null, null, null);
			if (i == 0) result = set;
			else result.addAll(set);
		}
		// Sorting by REGION, CITY puts the grand-total row, with empty keys, first, and each
		// region's subtotal before its cities.
		SqlQuery.sort(null, result, new OrderClause(null, "REGION,CITY"), false);
		assertEquals("total", result.fieldAt(2).name);
		// N totals 10 + 20 + 30 = 60 over 3 rows, N,a totals 10 + 30 = 40 over 2, S totals 5 over
		// 1, and everything totals 65 over 4.
		assertEquals(",,65,4;N,,60,3;N,a,40,2;N,b,20,1;S,,5,1;S,c,5,1;", dump(result));
	}

	@Test
	public void whereAndOrderClauses() throws HgException {
		// AND binds tighter than OR: N,b,20 and N,a,30 pass the first part, S,c,5 passes the
		// second, and the input order is kept.
		RowSet rs = SqlQuery.filter(null, sales(), new Condition(null, "REGION='N' AND AMT>=20 OR CITY='c'"));
		assertEquals("S,c,5;N,b,20;N,a,30;", dump(rs));
		// REGION ascending, then AMT descending within N, puts 30 before 20.
		SqlQuery.sort(null, rs, new OrderClause(null, "REGION, AMT DESC"), false);
		assertEquals("N,a,30;N,b,20;S,c,5;", dump(rs));
		// With the last argument true, the CITY order comes out c, b, a, the reverse of ascending.
		SqlQuery.sort(null, rs, new OrderClause(null, "CITY"), true);
		assertEquals("S,c,5;N,b,20;N,a,30;", dump(rs));
	}
}
