/*
 * Holds a registry from upper-case function names to implementing class names, and a factory that
 * builds a function by name. create finds a name whatever its case, instantiates the class through
 * its no-argument constructor and stores the upper-cased name on the new object. eval gives each
 * argument expression this function's data and dataStyle, evaluates it and keys its result by the
 * declared parameter name at the same position. It then passes that map to calculate, whose base
 * version returns null.
 */
package com.hg.sql.func;

import com.hg.sql.DbConnection;
import com.hg.sql.Expression;
import com.hg.sql.ParamDef;
import com.hg.sql.QueryBlock;
import com.hg.util.HgException;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A function of the expression language. eval evaluates the parameters over the data and passes
 * them by their declared names to calculate.
 */
public abstract class Function {

	/**
	 * Function class names by upper-case name
	 */
	private static final HashMap functions = new HashMap();

	static {
		// Several names share one class; the name field that create sets is what differs between
		// their instances.
		functions.put("COUNT", "com.hg.sql.func.FuncAggregate");
		functions.put("SUM", "com.hg.sql.func.FuncAggregate");
		functions.put("AVG", "com.hg.sql.func.FuncAggregate");
		functions.put("MIN", "com.hg.sql.func.FuncAggregate");
		functions.put("MAX", "com.hg.sql.func.FuncAggregate");
		functions.put("DICTIONARY", "com.hg.sql.func.DictionaryFunction");
		functions.put("XQUERY", "com.hg.sql.func.XQueryFunction");
		functions.put("DECODE", "com.hg.sql.func.FuncScalar");
		functions.put("MOD", "com.hg.sql.func.FuncScalar");
		functions.put("DATE", "com.hg.sql.func.FuncScalar");
		functions.put("TO_INT", "com.hg.sql.func.FuncScalar");
		functions.put("LENGTH", "com.hg.sql.func.FuncScalar");
		functions.put("T", "com.hg.sql.func.FuncScalar");
		functions.put("V", "com.hg.doc.ValueFunction");
		functions.put("A", "com.hg.doc.ValueFunction");
		functions.put("S", "com.hg.doc.ValueFunction");
		functions.put("P", "com.hg.doc.ValueFunction");
		functions.put("XS", "com.hg.doc.ValueFunction");
	}

	public String name;
	public DbConnection conn;
	public int minParam = 0;
	/**
	 * -1: any number
	 */
	public int maxParam = -1;
	public ArrayList defParams = new ArrayList();
	/**
	 * The arguments, as Expressions
	 */
	public ArrayList params = new ArrayList();
	public Object result;
	public int resDataType;
	public int resDataStyle;
	public Object data;
	public int dataStyle;
	public QueryBlock blkExp;

	public static Function create(String name) throws HgException {
		// The lookup upper-cases the name, so "sum" and "Sum" both find "SUM"; an unregistered
		// name throws HgException.
		String cls = (String) functions.get(name.toUpperCase());
		if (cls == null) {
			throw new HgException("Unknown function: " + name);
		}
		try {
			// A missing class, a class with no public no-argument constructor or a class that is
			// not a Function all fail here and are wrapped in HgException.
			Function f = (Function) Class.forName(cls).newInstance();
			f.name = name.toUpperCase();
			return f;
		} catch (Exception e) {
			throw new HgException(e);
		}
	}

	public void eval(DbConnection conn) throws HgException {
		this.conn = conn;
		HashMap paramValues = new HashMap();
		// Every argument is evaluated in order, but only the first defParams.size() results are
		// passed on: with 3 arguments and 2 definitions the third is evaluated and dropped.
		for (int i = 0; i < params.size(); i++) {
			Expression exp = (Expression) params.get(i);
			exp.data = data;
			exp.dataStyle = dataStyle;
			exp.evaluate(conn);
			if (i < defParams.size())
				paramValues.put(((ParamDef) defParams.get(i)).name, exp.result);
		}
		// This is set before calculate runs, so an override of calculate may replace it.
		resDataStyle = 3;
		result = calculate(paramValues);
	}

	protected Object calculate(HashMap params) throws HgException {
		return null;
	}
}
