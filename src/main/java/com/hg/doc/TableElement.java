package com.hg.doc;

import java.util.HashMap;

import com.hg.util.MapUtil;

/**
 * A table: its children are the DataCells, placed on a grid whose row heights and column widths
 * are kept as comma-separated lists.
 */
public class TableElement extends Cell2 {
	public String rowHeights;
	public String colWidths;
	public int headerRows;
	public String options;
	// with dynamic set, the rows come from data: inline rows or an expression such as "${name}"
	public boolean dynamic;
	public String data;
	public int statRows;
	public boolean hasTextFrame;
	public boolean freeForm;
	public int columnCount;
	public int totalWidth;
	public int totalHeight;

	public TableElement(Document2 document) {
		super(document);
	}

	public TableElement(Document2 document, HashMap map) {
		super(document, map);
	}

	protected void initDefaults() {
		super.initDefaults();
		kind = "table";
		rowHeights = "";
		colWidths = "";
		options = "";
		data = "";
	}

	public void setAttributes(HashMap map) {
		super.setAttributes(map);
		rowHeights = MapUtil.getString(map, "rows", rowHeights);
		colWidths = MapUtil.getString(map, "cols", colWidths);
		headerRows = MapUtil.getInt(map, "headerRows", headerRows);
		options = MapUtil.getString(map, "options", options);
		dynamic = MapUtil.getBoolean(map, "dynamic", dynamic);
		data = MapUtil.getString(map, "data", data);
		statRows = MapUtil.getInt(map, "statRows", statRows);
		hasTextFrame = MapUtil.getBoolean(map, "textFrame", hasTextFrame);
		freeForm = MapUtil.getBoolean(map, "freeForm", freeForm);
	}

	public HashMap getAttributes() {
		HashMap map = super.getAttributes();
		map.put("rows", rowHeights);
		map.put("cols", colWidths);
		map.put("headerRows", String.valueOf(headerRows));
		map.put("options", options);
		map.put("dynamic", String.valueOf(dynamic));
		map.put("data", data);
		map.put("statRows", String.valueOf(statRows));
		map.put("textFrame", String.valueOf(hasTextFrame));
		map.put("freeForm", String.valueOf(freeForm));
		return map;
	}
}
