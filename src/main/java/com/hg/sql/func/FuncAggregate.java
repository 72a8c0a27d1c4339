/*
 * Folds a value, or a list of values, into one result chosen by the function's name: COUNT, SUM,
 * AVG, MIN, or the largest value for MAX. Null values are skipped in every case.
 */
package com.hg.sql.func;

import com.hg.data.RowSet;
import com.hg.sql.Expression;
import com.hg.sql.ParamDef;
import com.hg.util.HgException;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * COUNT, SUM, AVG, MIN and MAX over the values of the data (a group's RowSet), or over a row set
 * given as first argument.
 */
public class FuncAggregate extends ParamFunction {

	public FuncAggregate() {
		minParam = 0;
		maxParam = 2;
		defParams.add(new ParamDef("value", Types.OTHER));
	}

	protected Object calculate(HashMap params) throws HgException {
		// Without a value, COUNT gives the size of data when it is a RowSet, else 0; every other
		// name gives null.
		if (!params.containsKey("value")) {
			// COUNT() counts the rows
			if (name.equals("COUNT"))
				return Long.valueOf(data instanceof RowSet ? ((RowSet) data).size() : 0);
			return null;
		}
		Object v = params.get("value");
		List values;
		if (v instanceof List) {
			// A single value is wrapped as a list of one.
			values = (List) v;
		} else {
			values = new ArrayList();
			values.add(v);
		}
		int count = 0;
		double sum = 0;
		Object best = null;
		for (int i = 0; i < values.size(); i++) {
			Object o = values.get(i);
			if (o == null)
				continue;
			count++;
			Double d = Expression.toNumber(o);
			// A value for which toNumber gives null still counts, and can be MIN or MAX, but adds
			// nothing to the sum. For example, 2, null, 4 gives COUNT 2, SUM 6 and AVG 3.
			if (d != null)
				sum += d.doubleValue();
			if (best == null || (name.equals("MIN") ? Expression.compare(o, best) < 0 : Expression.compare(o, best) > 0))
				best = o;
		}
		if (name.equals("COUNT"))
			return Long.valueOf(count);
		if (name.equals("SUM"))
			return Expression.number(sum);
		if (name.equals("AVG"))
			return count == 0 ? null : Expression.number(sum / count);
		return best;
	}

}
