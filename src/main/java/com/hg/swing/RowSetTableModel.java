/*
 * Table model showing a RowSet as strings. Column titles come from field names, cells are read as
 * text, and edits are optionally passed to a CellUpdater before being written back; editing can be
 * switched off for the whole model or per column.
 */
package com.hg.swing;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.util.NumberUtil;

import java.util.HashMap;

import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

public class RowSetTableModel implements TableModel {

	public RowSet rowSet;
	public boolean editable = true;
	public int[] readOnlyColumns;
	public HashMap displayNames;
	public CellUpdater cellUpdater;

	public RowSetTableModel(RowSet rowSet) {
		this.rowSet = rowSet;
	}

	public int getColumnCount() {
		return rowSet.fieldSize();
	}

	public String getColumnName(int columnIndex) {

		Field field = rowSet.fieldAt(columnIndex);
		String name;
		// Only the part after the last dot is shown, so "ORDERS.TOTAL" becomes "TOTAL", which is
		// also the key looked up in displayNames.
		if (field.name.indexOf(".") >= 0)
			name = field.name.substring(field.name.lastIndexOf(".") + 1);
		else
			name = field.name;
		if (displayNames != null && displayNames.get(name) != null)
			return (String) displayNames.get(name);
		else
			return name;

	}

	public int getRowCount() {
		return rowSet.size();
	}

	public Object getValueAt(int rowIndex, int columnIndex) {
		return NumberUtil.asString(rowSet.getCellValue(rowIndex, columnIndex));
	}

	/**
	 * Listeners are dropped, so no change events are sent.
	 */
	public void addTableModelListener(TableModelListener l) {

	}

	public Class getColumnClass(int columnIndex) {
		return String.class;
	}

	public boolean isCellEditable(int rowIndex, int columnIndex) {

		if (editable) {
			// Read-only columns are model indexes; any match blocks editing.
			if (readOnlyColumns != null) {
				for (int i = 0; i < readOnlyColumns.length; i++)
					if (readOnlyColumns[i] == columnIndex)
						return false;
				return true;
			} else
				return true;
		} else
			return false;

	}

	public void removeTableModelListener(TableModelListener l) {

	}

	public void setValueAt(Object obj, int rowIndex, int columnIndex) {

		Field field = rowSet.fieldAt(columnIndex);
		String value;

		// Chart type items are stored as their value field.
		if (obj != null && obj instanceof ChartTypeItem)
			value = ((ChartTypeItem) obj).value;
		else
			value = NumberUtil.asString(obj);
		if (cellUpdater != null) {
			try {
				Row row = rowSet.get(rowIndex);
				// The cell is written only if the updater returns normally; any exception is
				// reported and the cell is left unwritten.
				cellUpdater.update(row, field, value);
				rowSet.setCellValue(rowIndex, columnIndex, value);
			} catch (Exception e) {
				ErrorReporter.report(null, e);
			}
		}
		else
			try {
				rowSet.setCellValue(rowIndex, columnIndex, value);
			} catch (Exception e) {
				ErrorReporter.report(null, e);
			}
	}

}
