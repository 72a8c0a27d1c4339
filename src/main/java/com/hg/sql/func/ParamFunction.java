/*
 * Evaluates argument expressions against shared data, then hands their results, keyed by declared
 * parameter names, to calculate. Without preset data, the first argument is evaluated as a rowset
 * that becomes that data.
 */
package com.hg.sql.func;

import com.hg.data.RowSet;
import com.hg.sql.DbConnection;
import com.hg.sql.Expression;
import com.hg.sql.ParamDef;
import com.hg.util.HgException;
import com.hg.util.NumberUtil;
import com.hg.util.RowSetUtil;

import java.util.HashMap;
import java.util.List;

public class ParamFunction extends Function {

	public void eval(DbConnection conn) throws HgException {
		this.conn = conn;
		int start = 0;
		if (data == null) {
			// With no arguments the result is an empty string and calculate never runs.
			if (params.size() <= 0) {
				resDataStyle = 3;
				result = "";
				return;
			}
			Expression exp = (Expression) params.get(0);
			exp.resDataType = Expression.ROWSET;
			exp.evaluate(conn);
			data = exp.result;
			// Null becomes an empty rowset; other non-rowset values go through a list into a
			// rowset.
			if (data == null)
				data = new RowSet();
			else if (!(data instanceof RowSet)) {
				List valueList = NumberUtil.toList(data);
				RowSet rs = RowSetUtil.toRowSet(valueList);
				data = rs;
			}
			dataStyle = 2;
			// a single XPath column with no further parameters gets an implicit XV() parameter
			if (params.size() == 1
					&& ((RowSet) data).fieldSize() == 1
					&& ((RowSet) data).fieldAt(0).name.equals("$" + "XPATH")) {
				Expression exp1 = new Expression(blkExp, "XV()");
				exp1.compile();
				params.add(exp1);
			}
			start = 1;
		}
		HashMap paramValues = new HashMap();
		for (int i = start; i < params.size(); i++) {
			Expression exp = (Expression) params.get(i);
			exp.data = data;
			exp.dataStyle = dataStyle;
			exp.evaluate(conn);
			// Names come from defParams by position after start; extra arguments are still
			// evaluated but their results are dropped.
			if (i - start < defParams.size())
				paramValues.put(((ParamDef) defParams.get(i - start)).name,
						exp.result);
		}
		resDataStyle = 3;
		result = calculate(paramValues);
	}

}
