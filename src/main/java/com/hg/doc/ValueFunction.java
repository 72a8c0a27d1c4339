package com.hg.doc;

import com.hg.sql.ParamDef;
import com.hg.sql.func.Function;
import com.hg.util.HgException;
import com.hg.util.MapUtil;

import java.sql.Types;
import java.util.HashMap;

/**
 * v(name[, item]): the value the named element of the document being rendered gives for item, such
 * as a field of a list's current row or a cross table's current cell.
 */
public class ValueFunction extends Function {

	public ValueFunction() {
		minParam = 1;
		maxParam = 2;
		defParams.add(new ParamDef("name", Types.VARCHAR));
		defParams.add(new ParamDef("item", Types.VARCHAR));
	}

	protected Object calculate(HashMap params) throws HgException {
		Element3 e = DocContext2.getDoc(conn).findByName(MapUtil.getString(params, "name", ""));
		return e == null ? "" : e.evaluate(conn, MapUtil.getString(params, "item", ""));
	}
}
