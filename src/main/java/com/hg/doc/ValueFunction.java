package com.hg.doc;

import com.hg.sql.ParamDef;
import com.hg.sql.func.Function;
import com.hg.util.HgException;
import com.hg.util.MapUtil;

import java.sql.Types;
import java.util.HashMap;

/**
 * v(name[, item]): the value the named element of the document being rendered gives for item, such
 * as a field of a list's current row or a cross table's current cell; a(name, attr) its attribute,
 * s(name) its current rows, p(name) the parameter and xs(path) the rows of the XML data at path, as
 * QueryContext.element gives them.
 */
public class ValueFunction extends Function {

	public ValueFunction() {
		minParam = 1;
		maxParam = 2;
		defParams.add(new ParamDef("name", Types.VARCHAR));
		defParams.add(new ParamDef("item", Types.VARCHAR));
	}

	protected Object calculate(HashMap params) throws HgException {
		Object value = new QueryContext(blkExp, DocContext2.getDoc(conn)).element(conn, name,
				MapUtil.getString(params, "name", ""), MapUtil.getString(params, "item", ""));
		return value == null ? "" : value;
	}
}
