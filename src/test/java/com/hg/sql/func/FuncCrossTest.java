package com.hg.sql.func;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.hg.data.Field;
import com.hg.data.RowSet;
import com.hg.util.HgException;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Test;

public class FuncCrossTest {

	/** Pivots REGION across, CITY down and sum(AMT) from the rows of data; gives the result's rows, cells joined by commas. */
	private static String pivot(FuncCross func, String[][] data) throws HgException {
		HashMap attr = new HashMap();
		ArrayList fields = new ArrayList();
		fields.add(new Field("REGION"));
		fields.add(new Field("CITY"));
		fields.add(new Field("AMT"));
		RowSet sales = new RowSet(fields);
		for (int i = 0; i < data.length; i++)
			for (int j = 0; j < 3; j++) (j == 0 ? sales.add() : sales.get(i)).set(j, data[i][j]);
		attr.put("pRowSet", sales);
		attr.put("xExpStr", "REGION");
		attr.put("yExpStr", "CITY");
		attr.put("valExpStr", "sum(AMT) AMT");
		RowSet rs = (RowSet) func.calculate(attr);
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < rs.size(); i++) {
			for (int j = 0; j < rs.fieldSize(); j++) b.append(j > 0 ? "," : "").append(rs.get(i).getString("F" + (j + 1)));
			b.append(";");
		}
		return b.toString();
	}

	/** The crosstab report's data, requested as doc/CrossTab.build requests it. */
	@Test
	public void pivotsWithSubtotalsAndTotals() throws HgException {
		FuncCross func = new FuncCross();
		String rows = pivot(func, new String[][] { {"N", "a", "10"}, {"S", "c", "5"}, {"N", "b", "20"}, {"N", "a", "30"} });
		assertArrayEquals(new String[] {"REGION"}, func.xItems);
		assertArrayEquals(new String[] {"CITY"}, func.yItems);
		assertEquals(1, func.valItems.length);
		// header row (top groups, then their total), value names, one row per city, the total row
		assertEquals(",N,S,;CITY,AMT,AMT,AMT;a,40,,40;b,20,,20;c,,5,5;,60,5,65;", rows);
	}

	/** Rows without a city form their own blank group, apart from the total row. */
	@Test
	public void blankGroupHoldsOnlyItsOwnRows() throws HgException {
		assertEquals(",N,S,;CITY,AMT,AMT,AMT;,5,,5;a,10,7,17;,15,7,22;", pivot(new FuncCross(), new String[][] { {"N", "a", "10"}, {"N", null, "5"}, {"S", "a", "7"} }));
	}
}
