package com.hg.sql.func;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.sql.ColumnList;
import com.hg.sql.Expression;
import com.hg.sql.ParamDef;
import com.hg.sql.SqlEscaper;
import com.hg.util.HgException;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * Cross table of a row set. The result has fields F1..Fn: the first yItems.length columns hold the
 * row groups, then one column per top-group combination and value item. Rows 0 to xItems.length-1
 * hold the top-group values of each column, row xItems.length the value item names, then one row
 * per row-group combination. Each group is followed by its subtotal (blank group value) and the
 * whole by the total.
 */
public class FuncCross extends Function {
	public String[] xItems, yItems, valItems;

	/** Blank group value marking a subtotal; compared by identity, so a blank group stays distinct */
	private static final String TOTAL = new String("");

	public FuncCross() {
		minParam = 4;
		maxParam = 4;
		defParams.add(new ParamDef("pRowSet", Expression.ROWSET));
		defParams.add(new ParamDef("xExpStr", Types.VARCHAR));
		defParams.add(new ParamDef("yExpStr", Types.VARCHAR));
		defParams.add(new ParamDef("valExpStr", Types.VARCHAR));
	}

	public Object calculate(HashMap params) throws HgException {
		RowSet src = (RowSet) params.get("pRowSet");
		xItems = SqlEscaper.split((String) params.get("xExpStr"), ',');
		yItems = SqlEscaper.split((String) params.get("yExpStr"), ',');
		valItems = SqlEscaper.split((String) params.get("valExpStr"), ',');
		ColumnList vals = new ColumnList(blkExp, (String) params.get("valExpStr"));

		// group values of every source row, as text
		String[][] xv = groupValues(src, xItems);
		String[][] yv = groupValues(src, yItems);
		ArrayList xTuples = new ArrayList();
		tuples(xv, xItems.length, new String[0], xTuples);
		ArrayList yTuples = new ArrayList();
		tuples(yv, yItems.length, new String[0], yTuples);

		ArrayList fields = new ArrayList();
		int width = yItems.length + xTuples.size() * valItems.length;
		for (int i = 0; i < width; i++) {
			fields.add(new Field("F" + (i + 1)));
		}
		RowSet result = new RowSet(fields);
		for (int i = 0; i < xItems.length; i++) {
			Row row = result.add();
			for (int f = 0; f < yItems.length; f++) {
				row.set(f, "");
			}
			for (int t = 0; t < xTuples.size(); t++) {
				for (int v = 0; v < valItems.length; v++) {
					row.set(yItems.length + t * valItems.length + v, ((String[]) xTuples.get(t))[i]);
				}
			}
		}
		Row names = result.add();
		for (int f = 0; f < yItems.length; f++) {
			names.set(f, yItems[f]);
		}
		for (int t = 0; t < xTuples.size(); t++) {
			for (int v = 0; v < valItems.length; v++) {
				names.set(yItems.length + t * valItems.length + v, vals.names[v]);
			}
		}
		for (int y = 0; y < yTuples.size(); y++) {
			String[] yt = (String[]) yTuples.get(y);
			Row row = result.add();
			for (int f = 0; f < yItems.length; f++) {
				row.set(f, yt[f]);
			}
			for (int t = 0; t < xTuples.size(); t++) {
				String[] xt = (String[]) xTuples.get(t);
				RowSet cell = new RowSet(src.cloneFields());
				for (int r = 0; r < src.size(); r++) {
					if (matches(yv[r], yt) && matches(xv[r], xt)) {
						cell.add(src.get(r));
					}
				}
				for (int v = 0; v < valItems.length; v++) {
					Object value = "";
					if (cell.size() > 0) {
						Expression e = vals.expressions[v];
						e.data = cell;
						e.dataStyle = 2;
						e.evaluate(conn);
						value = e.result;
						if (value instanceof List) {
							value = ((List) value).get(0);
						}
					}
					row.set(yItems.length + t * valItems.length + v, value);
				}
			}
		}
		return result;
	}

	private String[][] groupValues(RowSet src, String[] items) throws HgException {
		Expression[] exps = new Expression[items.length];
		for (int i = 0; i < items.length; i++) {
			exps[i] = new Expression(blkExp, items[i]);
		}
		String[][] values = new String[src.size()][items.length];
		for (int r = 0; r < src.size(); r++) {
			for (int i = 0; i < items.length; i++) {
				exps[i].data = src.get(r);
				exps[i].dataStyle = 1;
				exps[i].evaluate(conn);
				values[r][i] = exps[i].result == null ? "" : exps[i].result.toString();
			}
		}
		return values;
	}

	/**
	 * The combinations below the prefix in sorted order, each group followed by its subtotal
	 * (the prefix padded with blanks)
	 */
	private static void tuples(String[][] values, int levels, String[] prefix, ArrayList out) {
		int n = prefix.length;
		if (n == levels) {
			out.add(prefix);
			return;
		}
		ArrayList distinct = new ArrayList();
		for (int r = 0; r < values.length; r++) {
			if (matches(values[r], prefix) && !distinct.contains(values[r][n])) {
				distinct.add(values[r][n]);
			}
		}
		Collections.sort(distinct, new Comparator() {
			public int compare(Object a, Object b) {
				return Expression.compare(a, b);
			}
		});
		for (int i = 0; i < distinct.size(); i++) {
			String[] p = new String[n + 1];
			System.arraycopy(prefix, 0, p, 0, n);
			p[n] = (String) distinct.get(i);
			tuples(values, levels, p, out);
		}
		String[] total = new String[levels];
		for (int i = 0; i < levels; i++) {
			total[i] = i < n ? prefix[i] : TOTAL;
		}
		out.add(total);
	}

	/**
	 * Whether the row's group values start with the tuple's values other than subtotal markers
	 */
	private static boolean matches(String[] values, String[] tuple) {
		for (int i = 0; i < tuple.length && i < values.length; i++) {
			if (tuple[i] != TOTAL && !tuple[i].equals(values[i])) {
				return false;
			}
		}
		return true;
	}

}
