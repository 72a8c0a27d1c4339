package com.hg.data;

import java.util.ArrayList;
import java.util.List;

/**
 * In-memory table: a list of Fields and the Rows over them. The field list passed in is kept,
 * not copied, so fields added to it later belong to the RowSet.
 */
public class RowSet {
	List fields;
	ArrayList rows = new ArrayList();

	public RowSet() {
		this(new ArrayList());
	}

	public RowSet(List fields) {
		this.fields = fields;
	}

	public int size() {
		return rows.size();
	}

	public Row get(int i) {
		return (Row) rows.get(i);
	}

	public int fieldSize() {
		return fields.size();
	}

	public Field fieldAt(int i) {
		return (Field) fields.get(i);
	}

	public int fieldIndex(String name) {
		return new Row(fields).indexOf(name);
	}

	public ArrayList cloneFields() {
		return new ArrayList(fields);
	}

	/**
	 * Appends and returns a new empty row.
	 */
	public Row add() {
		Row row = new Row(fields);
		rows.add(row);
		return row;
	}

	public void add(Row row) {
		add(rows.size(), row);
	}

	/**
	 * The row is put over this RowSet's fields, its values matched by field name.
	 */
	public void add(int index, Row row) {
		Row r = row;
		if (row.fields != fields) {
			r = new Row(fields);
			r.rowno = row.rowno;
			for (int i = 0; i < fields.size(); i++) {
				r.set(i, row.get(fieldAt(i).name));
			}
		}
		rows.add(index, r);
	}

	public void addAll(RowSet other) {
		for (int i = 0; i < other.size(); i++) {
			add(other.get(i));
		}
	}

	public void remove(int i) {
		rows.remove(i);
	}

	public void clear() {
		rows.clear();
	}

	public Object getCellValue(int row, int col) {
		return get(row).get(col);
	}

	public void setCellValue(int row, int col, Object value) {
		get(row).set(col, value);
	}
}
