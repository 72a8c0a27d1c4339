/*
 * Table model over a list of maps: column i reads and writes key columnKeys[i] in each row's map
 * and is titled columnNames[i]. Every column reports String and every cell is editable whenever
 * editable is true.
 */
package com.hg.swing;

import java.util.List;
import java.util.Map;

import javax.swing.event.TableModelListener;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableModel;

public class MapTableModel implements TableModel {

	public TableCellEditor[] cellEditors;
	public String[] columnKeys;
	public String[] columnNames;
	public List rows;
	public boolean editable = true;

	public MapTableModel(String[] columnKeys, String[] columnNames, TableCellEditor[] cellEditors, List rows) {

		this.columnKeys = columnKeys;
		this.columnNames = columnNames;
		this.rows = rows;
		this.cellEditors = cellEditors;

	}

	public int getRowCount() {
		return rows.size();
	}

	public int getColumnCount() {
		return columnKeys.length;
	}

	public String getColumnName(int columnIndex) {
		return columnNames[columnIndex];
	}

	/**
	 * Listeners are not kept, so no change events are ever sent.
	 */
	public void addTableModelListener(TableModelListener l) {

	}

	public Class getColumnClass(int columnIndex) {
		return String.class;
	}

	public boolean isCellEditable(int rowIndex, int columnIndex) {		
		return editable;
	}

	public void removeTableModelListener(TableModelListener l) {

	}

	public Object getValueAt(int rowIndex, int columnIndex) {

		// A missing key reads as null; each row must be a Map.
		return ((Map) rows.get(rowIndex)).get(columnKeys[columnIndex]);
	}

	/**
	 * Puts the value under the column's key, replacing any earlier one.
	 */
	public void setValueAt(Object value, int rowIndex, int columnIndex) {

		((Map) rows.get(rowIndex)).put(columnKeys[columnIndex], value);
	}

}
