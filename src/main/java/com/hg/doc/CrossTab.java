/*
 * Builds a cross-tabulation report component. render queries the data set, passes the rows and the
 * left, top and statistic expressions to FuncCross, then lays the pivoted result out as absolutely
 * positioned cells inside one container cell. Template cells are found by name among the children
 * (lt for the corner, lgN/lsN and tgN/tsN for groups and subtotals, dN for data) and are built
 * with defaults when absent. While layout runs, cellText, rowIndex and colIndex hold the current
 * position, so evaluate and lookupComputed can answer the expressions inside those template cells.
 */
package com.hg.doc;

import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.sql.DbConnection;
import com.hg.sql.func.FuncCross;
import com.hg.util.HgException;
import com.hg.util.MapUtil;

import java.util.HashMap;

/**
 * 交叉报表
 * 
 */
public class CrossTab extends DataSetComponent {
	public String leftGroupItems;
	public String topGroupItems;
	public String statItems;
	private String[] yItems, xItems;

	private String cellText = "";
	private int rowIndex = 0, colIndex = 0;
	public CrossTab(Document2 document, HashMap ads) {
		super(document, ads);
	}

	public CrossTab(Document2 document) {
		super(document);
	}

	protected void initDefaults() {
		super.initDefaults();
		kind = "cross";
		leftGroupItems = topGroupItems = statItems = "";
	}

	/**
	 * Maps each child Cell2 by its name. When two children share a name, the later child wins.
	 */
	private HashMap adsByName() {
		HashMap map = new HashMap();
		for (int i = 0; i < children.size(); i++) {
			Element3 e = (Element3) children.get(i);
			if (e instanceof Cell2) {
				map.put(e.name, e);
			}
		}
		return map;
	}

	/**
	 * Returns the named template cell, or else a new 40 by 20 centered cell showing text. When
	 * text is null, the new cell holds an expression that reads this cross table's own value,
	 * which evaluate answers with cellText. A created cell is not put into the map, so every call
	 * for a missing name builds a fresh one.
	 */
	public static Cell2 findOrCreateAd(HashMap map, String s, CrossTab cross, String text) {
		Cell2 t = (Cell2) map.get(s);
		if (t == null) {
			t = new Cell2(cross.context);
			t.setAttribute("width", String.valueOf(40));
			t.setAttribute("height", String.valueOf(20));
			if (text != null) {
				Cell2.setText(t, text);
			} else {
				Cell2.setText(t, new StringBuffer("{%v('").append(cross.name).append("')%}").toString());
			}
			t.align = "center";
			((Paragraph2) t.children.get(0)).align = "center";
		}
		return t;
	}

	/**
	 * Lays out the cross table from the FuncCross result. Rows below xItems.length hold left-group
	 * headers, the row at exactly xItems.length is never rendered, and later rows are data. Each
	 * data row advances y to the right.
	 */
	public Element3 render(DbConnection con) throws HgException {
		FuncCross func = new FuncCross();
		HashMap attr = new HashMap();
		queryAll(con);
		attr.put("pRowSet", rowSet);
		// the matrix is laid out transposed: its header rows (x) go down the left, its rows (y) across the top
		attr.put("xExpStr", leftGroupItems);
		attr.put("yExpStr", topGroupItems);
		// With no statistic items, each cross cell counts rows.
		attr.put("valExpStr", statItems.length() == 0 ? "count()" : statItems);
		rowSet = (RowSet) func.calculate(attr);
		yItems = func.yItems;
		xItems = func.xItems;

		HashMap map = adsByName();
		Cell2 lt = findOrCreateAd(map, "lt", this, null);
		// There is one group cell and one subtotal cell per left-group level; the subtotal at
		// level 0 is labelled as the grand total.
		Cell2[] lg = new Cell2[func.yItems.length];
		Cell2[] ls = new Cell2[func.yItems.length];
		for (int i = 0; i < lg.length; i++) {
			lg[i] = findOrCreateAd(map, new StringBuffer("lg").append(i + 1).toString(), this, null);
			ls[i] = findOrCreateAd(map, new StringBuffer("ls").append(i + 1).toString(), this, i == 0 ? "合计" : "小计");
		}
		Cell2[] tg = new Cell2[func.xItems.length];
		Cell2[] ts = new Cell2[func.xItems.length];
		for (int i = 0; i < tg.length; i++) {
			tg[i] = findOrCreateAd(map, new StringBuffer("tg").append(i + 1).toString(), this, null);
			ts[i] = findOrCreateAd(map, new StringBuffer("ts").append(i + 1).toString(), this, i == 0 ? "合计" : "小计");
		}
		Cell2[] d = new Cell2[func.valItems.length];
		for (int i = 0; i < d.length; i++) {
			d[i] = findOrCreateAd(map, new StringBuffer("d").append(i + 1).toString(), this, null);
		}
		Cell2 result = new Cell2(DocContext2.getOuterDoc(con), getAttributes());
		applyAttributes(con, result);
		// the corner shows no value, not the last cell of an earlier run
		cellText = "";
		Cell2 cell = (Cell2) lt.render(con);
		// The corner is only added when both dimensions exist. Its size is still computed, because
		// header and data positions start from cell.height and cell.width.
		if (yItems.length > 0 && xItems.length > 0) {
			result.children.add(cell);
		}
		cell.y = 0;
		cell.x = 0;
		cell.height = 0;
		for (int i = 0; i < lg.length; i++) {
			cell.height += lg[i].height;
		}
		cell.width = 0;
		for (int i = 0; i < tg.length; i++) {
			cell.width += tg[i].width;
		}

		int rest = 0;
		String sameText = "";
		int height = 0;
		for (int j = 0; j < d.length; j++) {
			height += d[j].height;
		}
		int[] rest_x = new int[func.yItems.length];
		String[] lastText = new String[func.yItems.length];
		for (int i = 0; i < rest_x.length; i++) {
			rest_x[i] = 0;
			lastText[i] = "";
		}
		int y = 0;
		// Uses the inherited index field, which lookupComputed("i") reports.
		for (index = 0; index < rowSet.size(); index++) {
			rowIndex = index;
			Row row = rowSet.get(index);
			if (index < func.xItems.length) { // tg项
				rest = 0;
				// Header cells stack from below the corner along the running x, while y is the
				// offset of this header level.
				int x = cell.height;
				String s = "";
				for (int f = func.yItems.length; f < row.fieldSize(); f++) {
					colIndex = f;
					String text = row.getString(new StringBuffer("F").append(f + 1).toString());
					if (s.length() > 0) {
						if (!text.equals(s)) {
							cellText = s;
							// the finished group belongs to the previous column
							colIndex--;
							Cell2 item = (Cell2) tg[index].render(con);
							colIndex++;
							// rest counts the repeated fields of the finished group, and dividing
							// by valItems.length turns that into extra value columns. For example,
							// with 2 value items a group spanning 4 fields has rest 3 and gets
							// 3/2+1 = 2 times the data height.
							item.height = height * (rest / func.valItems.length + 1);
							item.y = x;
							item.x = y;
							x += item.height;
							result.children.add(item);
							rest = 0;
						} else {
							rest++;
						}
					}
					if (text.length() == 0) {
						if (s.length() > 0) {
							cellText = "";
							Cell2 item = (Cell2) ts[index].render(con);
							item.width = cell.width - y;
							item.height = height;
							item.y = x;
							item.x = y;
							result.children.add(item);
							rest = 0;
							// A subtotal spans all of its value fields, so the loop skips the rest
							// of them; with 3 data templates, f moves on 2 more.
							f += d.length - 1;
						}
						x += ts[index].height;
					}
					s = text;
				}
				y += tg[index].width;
			} else if (index > func.xItems.length) { // lg项
				int top = 0;
				for (int f = 0; f < func.yItems.length; f++) {
					colIndex = f;
					String text = row.getString(new StringBuffer("F").append(f + 1).toString());
					// rest_x[f] counts how many data rows repeated level f's text. When the text
					// changes, the finished group is drawn spanning rest_x[f]+1 data widths and
					// ending at the current y. For example, 3 rows of width 40 give a cell 120
					// wide placed at y - 120.
					if (lastText[f].length() > 0) {
						if (!text.equals(lastText[f])) {
							cellText = lastText[f];
							// the finished group belongs to the previous row
							rowIndex--;
							Cell2 item = (Cell2) lg[f].render(con);
							rowIndex++;
							item.width = d[0].width * (rest_x[f] + 1);
							item.y = top;
							item.x = y - d[0].width * (rest_x[f] + 1);
							result.children.add(item);

							rest_x[f] = 0;
						} else {
							rest_x[f]++;
						}
					}
					// An empty value after a non-empty one starts a subtotal for level f, which
					// fills from this level down to the bottom of the header area.
					if (text.length() == 0 && lastText[f].length() > 0) {
						cellText = "";
						Cell2 item = (Cell2) ls[f].render(con);
						item.width = d[0].width;
						item.y = top;
						item.x = y;
						item.height = cell.height - top;

						result.children.add(item);
						rest_x[f] = 0;
					}
					lastText[f] = text;
					top += lg[f].height;
				}
				int x = cell.height;
				// Data cells stack from below the corner at the current y, one per value field.
				for (int f = func.yItems.length; f < row.fieldSize(); f++) {
					colIndex = f;
					cellText = row.getString(new StringBuffer("F").append(f + 1).toString());
					// Value fields cycle through the data templates, so with 2 value items the
					// fields alternate d1, d2.
					Cell2 item = (Cell2) d[(f - func.yItems.length) % func.valItems.length].render(con);
					item.y = x;
					x += item.height;
					item.x = y;
					item.width = d[0].width;

					result.children.add(item);
				}
				y += d[0].width;
			}
		}
		// Released after layout, so lookupComputed("n") then returns "0".
		rowSet = null;
		// Autosize lets layout grow the container to fit the placed cells; normal mode is restored
		// before the result is returned.
		result.sizeMode = "autosize";
		result.layout();
		result.sizeMode = "normal";
		return result;
	}

	public void setAttributes(HashMap ads) {
		super.setAttributes(ads);
		leftGroupItems = MapUtil.getString(ads, "leftGroupItems", leftGroupItems);
		topGroupItems = MapUtil.getString(ads, "topGroupItems", topGroupItems);
		statItems = MapUtil.getString(ads, "statItems", statItems);
	}

	public HashMap getAttributes() {
		HashMap attr = super.getAttributes();
		attr.put("leftGroupItems", leftGroupItems);
		attr.put("topGroupItems", topGroupItems);
		attr.put("statItems", statItems);
		// Raw attributes are put last, so they override the three cross-table keys set above.
		attr.putAll(attributes);
		return attr;
	}

	/**
	 * An empty subName yields the current cell text. A yItems name reads that column in the
	 * current row, and an xItems name reads that header row in the current column. A failed
	 * lookup, for example after render has cleared rowSet, is swallowed and yields "".
	 */
	public Object evaluate(DbConnection con, String subName) {
		Object result = "";
		if (subName.length() == 0) {
			result = cellText;
		} else {
			try {
				for (int i = 0; i < yItems.length; i++) {
					if (subName.equals(yItems[i])) {
						return rowSet.getCellValue(rowIndex, i);
					}
				}
				for (int i = 0; i < xItems.length; i++) {
					if (subName.equals(xItems[i])) {
						return rowSet.getCellValue(i, colIndex);
					}
				}
			} catch (Exception e) {
			}
		}
		return result;
	}

	protected Object lookupComputed(String s) {
		if (s.equals("n")) {
			return rowSet != null ? String.valueOf(rowSet.size()) : "0";
		} else if (s.equals("i")) {
			// Reported as 1-based, so the first row gives 1.
			return new Long(index + 1);
		} else {
			return super.lookupComputed(s);
		}
	}

	public Object clone() {
		// The copy is rebuilt only from the attribute map, not from the layout state.
		return new CrossTab(context, getAttributes());
	}
}
