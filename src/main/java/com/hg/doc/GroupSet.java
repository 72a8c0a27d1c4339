/*
 * Renders a grouped report section: rows loaded by queryAll are rolled up over the first
 * groupItems expression with the first statItems expression (COUNT() by default), and the result
 * is laid out as a vertical stack of rendered child cells used as templates. Cells are picked by
 * name: gh once at the top, ghK as a header for a row whose first K grouping columns are filled, d
 * for each source row under a fully grouped row, gfK as a footer when a level's value changes and
 * at the end, and gf last. The field currentRow is set before each template renders because
 * evaluate reads from it.
 */
package com.hg.doc;

import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.sql.ColumnList;
import com.hg.sql.DbConnection;
import com.hg.sql.GroupBy;
import com.hg.sql.OrderClause;
import com.hg.sql.SqlEscaper;
import com.hg.sql.SqlQuery;
import com.hg.sql.Condition;
import com.hg.util.HgException;
import com.hg.util.MapUtil;

import java.util.HashMap;

/**
	Set of groups describes how a data set should be broken up into groups.
*/
public class GroupSet extends DataSetComponent {
	
	public String groupItems;
	public String statItems;
	/**
	 * Row that template cells see through evaluate while they render; render moves it between
	 * rollup rows and source rows.
	 */
	private Row currentRow;

	public GroupSet(Document2 context, HashMap attrs) {
		super(context, attrs);
	}
	
	public GroupSet(Document2 context) {
		super(context);
	}
	
	protected void initDefaults() {
		super.initDefaults();
		kind = "groupset";
		groupItems = "";
		statItems = "";
	}

	/**
	 * Only Cell2 children count; when two share a name, the later child wins.
	 */
	private HashMap mapElementsByName() {
		HashMap names = new HashMap();
		for (int i = 0; i < children.size(); i++) {
			Element3 elem = (Element3)children.get(i);
			if (elem instanceof Cell2) {
				names.put(elem.name, elem);
			}
		}
		return names;
	}

	/**
		Returns the named cell; if there is none, a new centered 40x20 cell
		is created (but not added to the map).
	*/
	public static Cell2 getOrCreateCell(HashMap cells, String name, GroupSet groupSet, String text) {
		Cell2 cell = (Cell2)cells.get(name);
		if (cell == null) {
			cell = new Cell2(groupSet.context);
			cell.setAttribute("width", String.valueOf(40));
			cell.setAttribute("height", String.valueOf(20));
			if (text != null) {
				Cell2.setText(cell, text);
			}
			else {
				Cell2.setText(cell, "{%v('" + groupSet.name + "')%}");
			}
			cell.align = "center";
			((Paragraph2)cell.children.get(0)).align = "center";
		}
		return cell;
	}
	
	public Element3 render(DbConnection conn) throws HgException {
		// rowSet is read right after this call and set to null when rendering ends, so
		// lookupComputed reports n as 0 outside a render.
		queryAll(conn);
		String groupItemsSql = "";
		if (groupItems.length() > 0) {
			// Only the text before the first ';' is used, both for grouping and for statistics.
			groupItemsSql = SqlEscaper.split(groupItems, ';')[0];
		}
		String statItemsSql = "COUNT()";
		if (statItems.length() > 0) {
			statItemsSql = SqlEscaper.split(statItems, ';')[0];
		}
		RowSet rset = rollup(conn, rowSet, groupItemsSql, statItemsSql);
		// Rollup rows carry these grouping columns first and in this order, so column g of a row
		// is grouping level g.
		String[] groupingSet = SqlEscaper.splitNames(groupItemsSql);
		
		HashMap namedElements = mapElementsByName();
		
		Cell2 result = new Cell2(DocContext2.getOuterDoc(conn), getAttributes());
		// Per level, the rset index of the row that last opened a group and its value; an empty
		// value means no group is open at that level.
		int rowIndex[] = new int[groupingSet.length];
		String rowValue[] = new String[groupingSet.length];
		for (int i = 0; i < rowIndex.length; i++) {
			rowIndex[i] = 0;
			rowValue[i] = "";
		}
		int y = 0;
		Element3 ghTemplate = (Element3)namedElements.get("gh");
		if (ghTemplate != null) {
			Cell2 gh = (Cell2)ghTemplate.render(conn);
			gh.offsetX = 0;
			gh.offsetY = y;
			// Every rendered cell is placed at x 0 directly below the previous one, y growing by
			// each height.
			y += gh.height;
			result.children.add(gh);
		}
		String oldValue = "";
		int startId = 0;
		for (int i = 0; i < rset.size(); i++) {
			currentRow = rset.get(i);
			
			// number of leading grouping columns that are filled in this row
			int skipIndex = groupingSet.length;
			// Walking back from the last column, skipIndex drops past each empty value until a
			// filled one; with columns region and city, a row (N, empty) gives 1, (N, X) gives 2
			// and the grand total row gives 0.
			for (int g = groupingSet.length - 1; g >= 0; g--) {
				String val = currentRow.get(g).toString();
				if (val.length() != 0) {
					break;
				}
				skipIndex = g;
			}
			
			
			if (skipIndex > 0) {
				String value = currentRow.get(skipIndex - 1).toString();
				// A changed value at this level closes the open group and every deeper one:
				// footers from the deepest level up to this one render against the row that opened
				// each, then currentRow is restored for the header.
				if (rowValue[skipIndex-1].length() > 0 && !value.equals(rowValue[skipIndex-1])) {
					for (int g = groupingSet.length; g >= skipIndex; g--) {
						Element3 footerTemplate = (Element3)namedElements.get("gf"+g);
						if (footerTemplate != null) {
							currentRow = rset.get(rowIndex[g-1]);
							Cell2 gf = (Cell2)footerTemplate.render(conn);
							currentRow = rset.get(i);
							gf.offsetX = 0;
							gf.offsetY = y;
							y += gf.height;
							result.children.add(gf);
						}
						rowValue[g-1] = "";
					}
				}
				rowIndex[skipIndex-1] = i;
				rowValue[skipIndex-1] = value;
			}
			Element3 ghTemplate2 = (Element3)namedElements.get("gh" + skipIndex);
			// a group set with no cells of its own shows each group's row (values and stats) across its width
			if (namedElements.isEmpty() && skipIndex > 0) {
				// getOrCreateCell does not store the cell, so the map stays empty and a fresh cell
				// is built for every row.
				ghTemplate2 = getOrCreateCell(namedElements, "gh" + skipIndex, this, null);
				((Cell2)ghTemplate2).width = width;
			}
			if (ghTemplate2 != null) {
				Cell2 gh = (Cell2)ghTemplate2.render(conn);
				gh.offsetX = 0;
				gh.offsetY = y;
				y += gh.height;
				result.children.add(gh);
			}
			
			// Only fully grouped rows get detail lines; with no grouping columns both sides are 0
			// and every source row is listed.
			if (skipIndex == groupingSet.length) {
				Element3 dTemplate = (Element3)namedElements.get("d");
				if (dTemplate != null) {
					RowSet filtered;
					// The filter pins every grouping column to this row's values; it is empty, and
					// all rows are used, only when there are no grouping columns.
					if (buildWhereClause(currentRow, groupingSet.length - 1).length() > 0) {
						filtered = SqlQuery.filter(conn, rowSet, new Condition(null, buildWhereClause(currentRow, groupingSet.length - 1)));
					}
					else {
						filtered = rowSet;
					}
					for (int ii = 0; ii < filtered.size(); ii++) {
						currentRow = filtered.get(ii);
						Cell2 d = (Cell2)dTemplate.render(conn);
						d.offsetX = 0;
						d.offsetY = y;
						y += d.height;
						result.children.add(d);
					}
				}
			}
		}
		// Closes whatever is still open, deepest level first, then renders gf with the first
		// rollup row; a level never opened uses row 0 because rowIndex starts at 0.
		for (int g = groupingSet.length; g >= 0; g--) {
			Element3 footerTemplate = (Element3)namedElements.get("gf"+(g>0?String.valueOf(g):"")); // gf is mapped to depth=0
			if (namedElements.isEmpty() && g == 0) {
				footerTemplate = getOrCreateCell(namedElements, "gf", this, null);
				((Cell2)footerTemplate).width = width;
			}
			// An empty rollup renders no footers, since there is no row to evaluate them against.
			if (footerTemplate != null && rset.size() > 0) {
				if (g > 0) {
					currentRow = rset.get(rowIndex[g-1]);
				}
				else {
					currentRow = rset.get(0); // gf is mapped to depth=0: use first row for evaluating cell
				}
				Cell2 gf = (Cell2)footerTemplate.render(conn);
				gf.offsetX = 0;
				gf.offsetY = y;
				y += gf.height;
				result.children.add(gf);
			}
		}
		
		rowSet = null;
		return result;
	}
	
	/**
	 * Builds field=quoted value pairs joined by AND for columns 0 through depth, such as region
	 * and city for depth 1; the cast requires these values to be strings.
	 */
	private String buildWhereClause(Row row, int depth) throws HgException {
		StringBuffer result = new StringBuffer();
		for (int i = 0; i <= depth; i++) {
			if (i > 0) result.append(" AND ");
			result.append(row.fieldAt(i).name).append("=");
			result.append(SqlEscaper.quote((String)row.get(i)));
		}
		return result.toString();
	}

	public void setAttributes(HashMap attrs) {
		super.setAttributes(attrs);
		groupItems = MapUtil.getString(attrs, "groupItems", groupItems);
		statItems = MapUtil.getString(attrs, "statItems", statItems);
	}
	
	public HashMap getAttributes() {
		HashMap result = super.getAttributes();
		result.put("groupItems", groupItems);
		result.put("statItems", statItems);
		// The inherited attributes map is merged last, so any groupItems or statItems entry of its
		// own overrides the fields.
		result.putAll(attributes);
		return result;
	}

	/**
	 * A name reads that field of the current row; an empty name joins all values with spaces, so
	 * N, X and 3 give "N X 3", while empty values vanish in the trim.
	 */
	public Object evaluate(DbConnection provider, String name) {
		String value = "";
		if (currentRow != null && name.length() > 0) {
			value = currentRow.getString(name);
		}
		// v('name') alone: the whole row, as the cells getOrCreateCell makes show it
		for (int i = 0; currentRow != null && name.length() == 0 && i < currentRow.fieldSize(); i++) {
			value = (value + " " + currentRow.getString(currentRow.fieldAt(i).name)).trim();
		}
		return value;
	}
	
	protected Object lookupComputed(String name) {
		if (name.equals("n")) {
			// n counts the source rows, or 0 when rowSet is null as it is after render; i is the
			// inherited index plus one.
			if (rowSet != null) {
				return String.valueOf(rowSet.size());
			}
			else {
				return "0";
			}
		}
		else if (name.equals("i")) {
			return new Long(index+1);
		}
		else {
			return super.lookupComputed(name);
		}
	}
	
	public Object clone() {
		return new GroupSet(context, getAttributes());
	}
	
	/**
	 * Concatenates one select per grouping set of ROLLUP over the group items, each returning the
	 * group columns then the stats, and sorts the union by the group items when there are any.
	 */
	public static RowSet rollup(DbConnection provider, RowSet source, String groupItemsSql, String statItemsSql) throws HgException {
		GroupBy groupExpr = new GroupBy(null, "ROLLUP("+groupItemsSql+")");
		groupExpr.parse();
		
		RowSet result = null;
		ColumnList cols = new ColumnList(null, groupItemsSql+","+statItemsSql);
		for (int i = 0; i < groupExpr.groupingSets.length; i++) {
			RowSet groupedSet = SqlQuery.select(provider, source, 
					(String[])groupExpr.groupingSets[i], cols, null, null, null);
			
			if (i == 0) {
				result = groupedSet;
			}
			else {
				result.addAll(groupedSet);
			}
		}
		
		if (groupItemsSql.length() > 0) {
			OrderClause order = new OrderClause(null, groupItemsSql);
			order.parse();
			
			SqlQuery.sort(provider, result, order, false);
		}
		return result;
	}
}
