/*
 * Evaluates Expression against three kinds of input: a context block, a single Row, or nothing. It
 * checks aggregates over a row set found by name in the context, operator precedence and logic,
 * the type of a whole-number literal, and that bad input raises HgException. The result is read
 * from result after evaluate.
 */
package com.hg.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.util.HgException;

import java.sql.Types;
import java.util.ArrayList;

import org.junit.Test;

public class ExpressionTest {

	/**
	 * Four rows of REGION, CITY and AMT, all held as strings; AMT totals 65.
	 */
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

	/** A template expression as DocxConverter evaluates it: names come from the context, SUM goes through ParamFunction. */
	@Test
	public void templateExpressionWithAggregateOverNamedRowSet() throws HgException {
		final RowSet ds = sales();
		// The anonymous QueryBlock resolves only the name $s.ds to the row set and passes every
		// other name to the default lookup.
		QueryBlock ctx = new QueryBlock(null) {
			public Object resolve(DbConnection conn, String name) throws HgException {
				return name.equals("$s.ds") ? ds : super.resolve(conn, name);
			}
		};
		// sum gives 65, and 65 / 5 = 13; adding the count of 4 rows gives 17, held as a Long.
		Expression e = new Expression(ctx, "sum($s.ds, AMT) / 5 + count($s.ds)");
		e.evaluate(null);
		assertEquals(Long.valueOf(17), e.result);

		// max over CITY picks c from a, c, b and a, so the joined text is xc.
		e = new Expression(ctx, "'x' || max($s.ds, CITY)");
		e.evaluate(null);
		assertEquals("xc", e.result);
	}

	@Test
	public void rowExpressionWithPrecedenceAndLogic() throws HgException {
		// Row 1 is S, c, 5. Then -5 + 2 * 4 = 3 is true and NOT region <> 'S' is true, so AND
		// gives true, and OR with the false 1 > 2 keeps it true.
		Expression e = new Expression(null, "-AMT + 2 * (3 + 1) = 3 AND NOT region <> 'S' OR 1 > 2");
		e.data = sales().get(1);
		e.evaluate(null);
		assertEquals(Boolean.TRUE, e.result);
	}

	/** A whole-number literal is a BIGINT, so text joined to it shows no fraction. */
	@Test
	public void wholeNumberLiteralIsBigint() throws HgException {
		Expression e = new Expression(null, "'No. ' || 7");
		e.evaluate(null);
		assertEquals("No. 7", e.result);
		e = new Expression(null, "7");
		e.evaluate(null);
		assertEquals(Types.BIGINT, e.resDataType);
	}

	@Test
	public void malformedExpressionsRaiseHgException() {
		// The inputs are, in order: an open bracket, a dangling operator, an open quote, an
		// unknown function, an unknown name, and division by zero.
		String[] bad = {"1 + (2", "AMT +", "'open", "NOFUNC(1)", "NOSUCH + 1", "1 / 0"};
		for (int i = 0; i < bad.length; i++) {
			try {
				Expression e = new Expression(null, bad[i]);
				e.data = sales().get(0);
				e.evaluate(null);
				// The AssertionError from fail is not an HgException, so it escapes the catch and
				// the test fails for any input that evaluates.
				fail(bad[i]);
			} catch (HgException expected) {
			}
		}
	}
}
