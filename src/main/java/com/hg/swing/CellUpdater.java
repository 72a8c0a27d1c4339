/*
 * Callback RowSetTableModel calls before writing an edited cell; throwing stops the cell from
 * being written.
 */
package com.hg.swing;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.util.HgException;

public interface CellUpdater {

	public void update(Row row, Field field, Object newValue) throws HgException;

}
