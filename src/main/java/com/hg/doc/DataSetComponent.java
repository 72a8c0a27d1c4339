package com.hg.doc;

import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.sql.DbConnection;
import com.hg.util.HgException;
import com.hg.util.MapUtil;
import com.hg.util.NumberUtil;

import java.util.HashMap;
import java.util.Map;

/**
A simple loop component that loops through the records of a RowSet returned by a query.
*/
public class DataSetComponent extends LoopShape
{
	public RowSet rowSet;
	public String rowsetName;
	public String connName;
	public String sqlText;
	public String dataText;
	public int rowCount;
	private Map cachedRow;

	public DataSetComponent(Document2 context, HashMap attributes) {
		super(context, attributes);
	}

	public DataSetComponent(Document2 context) {
		super(context);
	}

	/**
	Reset this loop shape's attributes to default value.
	*/
	protected void initDefaults() {
		super.initDefaults();
		kind = "list";
		connName = "";
		rowsetName = "";
		sqlText = "";
		rowCount = 0;
		dataText = "";
	}

	/**
	Execute the query expression and return the result.
	@return      the returned record set
	@throws HgException  if any error occurs
	@param noCache      if true, the query runs even when a cached RowSet exists.
	*/
	public RowSet query(DbConnection conn, boolean noCache) throws HgException {
		// The cached RowSet is reused unless noCache is set. queryAll always passes true, and
		// build clears rowSet afterwards.
		if (noCache || rowSet == null) {
			rowSet = context.queryRowSet(conn, rowsetName, connName, sqlText, dataText, noCache);
			// A positive rowCount forces exactly that many rows, and 0 keeps the result as
			// returned. For example, rowCount 3 with 5 rows removes rows 4 and 5; with 1 row it
			// appends two.
			if (rowCount > 0) {
				if (rowSet.size() > rowCount) {
					while (rowSet.size() > rowCount) rowSet.remove(rowCount);
				} else {
					while (rowSet.size() < rowCount) rowSet.add();
				}
			}
		}
		return rowSet;
	}

	/**
	Query this data set element's records
	@param conn     the connection used for the query
	@return         the returned record set
	@throws HgException if any error occurs
	*/
	public RowSet queryAll(DbConnection conn) throws HgException {
		return query(conn, true);
	}

	/**
	Builds a document element that holds one child element per record of the query result.
	@return         the generated document element.
	@throws HgException  if any error occurs.
	*/
	public Element3 render(DbConnection conn) throws HgException {
		index = 0;
		Cell2 result = new Cell2(DocContext2.getOuterDoc(conn), getAttributes());
		applyAttributes(conn, result);
		// Direction 2 places the whole result at the origin.
		if (direction == 2) {result.x = 0; result.y = 0;}
		int pos = 0;
		queryAll(conn);
		// A result whose only field is "$XPATH" holds node paths. Each row's node is pushed onto
		// pathNodes while its children render and popped afterwards.
		boolean xdoc = (rowSet.fieldSize() == 1 && rowSet.fieldAt(0).name.equals("$XPATH"));
		int count = 0;
		// Push this loop and save currentRow so that nested content and evaluate see the current
		// record. Both are restored after the loop.
		context.loopStack.add(this);
		Row current = context.currentRow;
		try {
		for (index = 0; index < rowSet.size(); index++) {
			context.currentRow = rowSet.get(index);
			// rowno is 1-based.
			context.currentRow.rowno = index + 1;
			if (xdoc) {
				context.pathNodes.add(context.findByName((String)rowSet.getCellValue(index, 0)));
			}
			Cell2 item = new Cell2(DocContext2.getOuterDoc(conn), getAttributes());
			item.name = name + "_" + (index + 1);
			applyAttributes(conn, item);
			renderChildren(conn, item);
			item.layout();
			// Direction 0 stacks items vertically and 1 stacks them horizontally; any other value
			// overlaps them at the origin. For example, heights 20 and 30 give y 0 and 20, and pos
			// ends at 50.
			if (direction == 0) {
				item.y = pos;
				item.x = 0;
				pos += item.height;
			} else if (direction == 1) {
				item.x = pos;
				item.y = 0;
				pos += item.width;
			} else {item.x = 0; item.y = 0;}
			result.children.add(item);
			if (xdoc) context.pathNodes.remove(context.pathNodes.size() - 1);
			Iterators.advance(count++);
		}
		} finally {
			context.currentRow = current;
			context.loopStack.remove(context.loopStack.size() - 1);
		}
		// With rowSet cleared, evaluate outside the loop falls back to the cached first row.
		rowSet = null;
		result.layout();
		if (sizeMode == "autoheight" || sizeMode == "autosize") {
			totalHeight = result.height;
		} else {
			// For a fixed height, a vertical loop takes the summed item height, while other
			// directions keep the declared height.
			if (direction == 0) {
				totalHeight = pos;
			} else {
				totalHeight = height;
			}
		}
		if (sizeMode == "autowidth" || sizeMode == "autosize") {
			totalWidth = result.width;
		} else {
			if (direction == 1) {
				totalWidth = pos;
			} else {
				totalWidth = width;
			}
		}
		return result;
	}

	public void setAttributes(HashMap attrs) {
		super.setAttributes(attrs);
		// A change to any query-source attribute discards the cached RowSet; a change to rowCount
		// alone does not.
		if (attrs.containsKey("rowset") || attrs.containsKey("conn") || attrs.containsKey("sql") || attrs.containsKey("data")) {
			rowsetName = MapUtil.getString(attrs, "rowset", rowsetName);
			connName = MapUtil.getString(attrs, "conn", connName);
			sqlText = MapUtil.getString(attrs, "sql", sqlText);
			dataText = MapUtil.getString(attrs, "data", dataText);
			rowSet = null;
		}
		rowCount = MapUtil.getInt(attrs, "rowCount", rowCount);
	}

	public HashMap getAttributes() {
		HashMap map = super.getAttributes();
		map.put("rowset", rowsetName);
		map.put("conn", connName);
		map.put("sql", sqlText);
		map.put("data", dataText);
		map.put("rowCount", String.valueOf(rowCount));
		// Raw attributes are applied last, so they override the keys set above.
		map.putAll(attributes);
		return map;
	}

	/**
	Returns the value of a data field.
	@param colName   the name of the column to find the value
	@param conn      the connection used when the records have to be queried
	*/
	public Object evaluate(DbConnection conn, String colName) {
		try {
			if (rowSet != null) {
				// In XPath mode the column is evaluated against the current node. If that yields
				// nothing, "i" gives the 1-based index, "n" gives the row count, and anything else
				// gives "".
				if (rowSet.fieldSize() == 1 && rowSet.fieldAt(0).name.equals("$XPATH")) {
					String xpath = (String)rowSet.get(index).get(0);
					String result = context.evaluateXPath(xpath, colName);
					if (result == null) {
						if (colName.equalsIgnoreCase("i")) return new Long(index + 1);
						else if (colName.equalsIgnoreCase("n")) return new Long(rowSet.size());
						else return "";
					} else return result;
				} else {
					if (rowSet.fieldIndex("I") < 0 && colName.equalsIgnoreCase("i"))
						return new Long(index + 1);
					else if (rowSet.fieldIndex("N") < 0 && colName.equalsIgnoreCase("n"))
						return new Long(rowSet.size());
					else if (colName.startsWith("[") && colName.endsWith("]")) {  // column by its 1-based position, e.g. [2]
						// "[2]" maps to field index 1. A position outside the fields gives "".
						int fieldIndex = NumberUtil.toInt(colName.substring(1, colName.length() - 1)) - 1;
						if (fieldIndex >= 0 && fieldIndex < rowSet.fieldSize())
							return rowSet.get(index).get(fieldIndex);
						else return "";
					}
					return rowSet.get(index).getString(colName, "");
				}
			} else {
				// Outside a loop, the first row of a fresh query is cached and reused for every
				// later lookup. With no connection or no rows the result is "".
				if (cachedRow == null && conn != null) {
					RowSet rows = queryAll(conn);
					if (rows.size() > 0) cachedRow = rows.get(0).toMap();
				}
				if (cachedRow == null) return "";
				else return cachedRow.get(colName);
			}
		} catch (Exception e) {
			// Any failure during evaluation yields "".
			return "";
		}
	}

	protected Object lookupComputed(String symbol) {
		if (symbol.equals("n")) {
			// "n" is 0 while no RowSet is held.
			if (rowSet != null) return new Long(rowSet.size());
			else return new Long(0);
		} else if (symbol.equals("i")) {
			return new Long(index + 1);
		} else {
			return super.lookupComputed(symbol);
		}
	}

	public Object clone() {
		return new DataSetComponent(context, getAttributes());
	}
}
