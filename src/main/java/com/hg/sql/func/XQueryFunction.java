/*
 * SQL function taking a url and an xpath, both read as strings that default to empty, and
 * returning XmlUtil.xquery's result as a rowset.
 */
package com.hg.sql.func;

import com.hg.sql.Expression;
import com.hg.sql.ParamDef;
import com.hg.util.HgException;
import com.hg.util.MapUtil;
import com.hg.util.XmlUtil;

import java.sql.Types;
import java.util.HashMap;

public class XQueryFunction extends Function {

	public XQueryFunction() {
		minParam = 2;
		// Up to three arguments are accepted, but only two are named here.
		maxParam = 3;
		defParams.add(new ParamDef("url", Types.VARCHAR));
		defParams.add(new ParamDef("xpath", Types.VARCHAR));
	}

	protected Object calculate(HashMap params) throws HgException {

		resDataType = Expression.ROWSET;

		return XmlUtil.xquery(MapUtil.getString(params, "url", ""), MapUtil
				.getString(params, "xpath", ""));

	}

}
