/*
 * Single-argument SQL function returning, as a rowset, the lookup result of the connection's
 * dictionary named by that argument.
 */
package com.hg.sql.func;

import com.hg.sql.Expression;
import com.hg.sql.ParamDef;
import com.hg.util.HgException;
import com.hg.util.MapUtil;

import java.sql.Types;
import java.util.HashMap;

public class DictionaryFunction extends Function {

	public DictionaryFunction() {

		minParam = 1;
		maxParam = 1;
		defParams.add(new ParamDef("dicName", Types.VARCHAR));

	}

	protected Object calculate(HashMap params) throws HgException {

		// A missing name becomes empty, and names are uppercased first, so "city" and "City" ask
		// for the same dictionary.
		String dic = MapUtil.getString(params, "dicName", "").toUpperCase();
		resDataType = Expression.ROWSET;

		return conn.getDictionary(dic).lookup(conn);

	}

}
