package com.hg.sql.func;

import com.hg.sql.DbConnection;
import com.hg.sql.Expression;
import com.hg.util.DateUtil;
import com.hg.util.HgException;

/**
 * DECODE(value, match, result, ..., default), MOD(a, b), DATE() (today), TO_INT(x), LENGTH(x) and
 * T(text) (text marked for translation, given as it is), as the designer's expressions use them.
 * A name that resolves to nothing stands for itself, as in decode(x,1,red,blue).
 */
public class FuncScalar extends Function {

	public void eval(DbConnection conn) throws HgException {
		this.conn = conn;
		resDataStyle = 3;
		if (name.equals("DATE")) {
			result = DateUtil.nowDate();
			return;
		}
		if (params.size() == 0)
			throw new HgException(name + " needs an argument");
		Object a = arg(0);
		if (name.equals("DECODE")) {
			int i = 1;
			while (i + 1 < params.size() && Expression.compare(a, arg(i)) != 0)
				i += 2;
			result = i + 1 < params.size() ? arg(i + 1) : i < params.size() ? arg(i) : "";
		} else if (name.equals("MOD")) {
			Double x = Expression.toNumber(a), y = params.size() > 1 ? Expression.toNumber(arg(1)) : null;
			result = x == null || y == null || y.doubleValue() == 0 ? null : Expression.number(x.doubleValue() % y.doubleValue());
		} else if (name.equals("TO_INT")) {
			Double x = Expression.toNumber(a);
			result = Long.valueOf(x == null ? 0 : x.longValue());
		} else if (name.equals("LENGTH")) {
			result = Long.valueOf(a == null ? 0 : a.toString().length());
		} else {
			result = a == null ? "" : a.toString();
		}
	}

	private Object arg(int i) throws HgException {
		Expression exp = (Expression) params.get(i);
		exp.data = data;
		exp.dataStyle = dataStyle;
		try {
			exp.evaluate(conn);
		} catch (HgException e) {
			if (!exp.getText().matches("(?U)[\\w.$#]+"))
				throw e;
			return exp.getText();
		}
		return exp.result;
	}
}
