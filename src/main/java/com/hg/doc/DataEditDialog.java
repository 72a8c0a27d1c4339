/*
 * Edits a RowSet in a modal JTable dialog. loadTable turns the RowSet into a MapTableModel whose
 * first row carries the field names and whose columns are keyed by generated ids. getTableData
 * reads the table back through the view into a new RowSet. Toolbar, popup and key actions change
 * tableModel.rows, the model's key and name arrays or the view's columns, and then call updateUI.
 * Clipboard actions exchange CSV text, and setDataFromText and getDataText use RowSetUtil's text
 * form.
 */
package com.hg.doc;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.swing.ActionBase;
import com.hg.swing.MapTableModel;
import com.hg.swing.Resource;
import com.hg.swing.SwingUtil;
import com.hg.swing.ToolBarPanel;
import com.hg.util.HgException;
import com.hg.util.Messages;
import com.hg.util.RowSetUtil;
import com.hg.util.StringUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.table.TableColumn;

public class DataEditDialog extends DialogBase {

	/**
	 * Empty hook called after all built-in toolbar items are added, so items a subclass adds here
	 * come last.
	 */
	protected void addToolBarItems(JToolBar ToolBar) {
	}

	/**
	 * Selected columns are removed from the last to the first, so each removal leaves the earlier
	 * view indices in place. Only the view's column model changes, and getTableData reads through
	 * the view.
	 */
	protected void deleteSelectedColumns() {
		
		int[] cols = table.getSelectedColumns();
		for(int i = cols.length - 1; i >= 0; i--) {
			table.removeColumn(table.getColumnModel().getColumn(cols[i]));
		}
		table.updateUI();
		
	}

	/**
	 * Selected rows are removed from the last to the first, so each removal leaves the earlier
	 * indices in place. The size check stops the loop once the list is empty.
	 */
	protected void deleteSelectedRows() {
		
		int[] selRows = table.getSelectedRows();
		for(int i = selRows.length - 1; i >= 0; i--) {
			
			if(tableModel.rows.size() > 0)
			tableModel.rows.remove(selRows[i]);
		}
		// Row 0 is reselected so the insert actions have a selected row; an empty list has no row
		// to select.
		if(tableModel.rows.size() > 0)
		table.setRowSelectionInterval(0, 0);
		table.updateUI();
		
	}

	/**
	 * Both model arrays are replaced by copies one element longer, with a fresh unique id as key
	 * and a blank header like the ones loadTable sets. The TableColumn takes the new last model
	 * index, so it maps to that key even after view columns were removed.
	 */
	protected void appendColumn() {
		
		String[] newColumnKeys = new String[tableModel.columnKeys.length + 1];
		System.arraycopy(tableModel.columnKeys, 0, newColumnKeys, 0, tableModel.columnKeys.length);
		newColumnKeys[newColumnKeys.length - 1] = StringUtil.uniqueId();
		tableModel.columnKeys = newColumnKeys;
		
		String[] newColumnNames = new String[tableModel.columnNames.length + 1];
		System.arraycopy(tableModel.columnNames, 0, newColumnNames, 0, tableModel.columnNames.length);
		newColumnNames[newColumnNames.length - 1] = " ";
		tableModel.columnNames = newColumnNames;
		
		table.addColumn(new TableColumn(tableModel.columnNames.length - 1));
		
	}

	/**
	 * getSelectedRow is -1 with nothing selected, so the new row then goes to index 0, ahead of
	 * the name row. Example: with row 2 selected, the new map goes in at index 3.
	 */
	protected void insertRowAfter() {
		
		tableModel.rows.add(table.getSelectedRow() + 1, new HashMap());
		table.updateUI();
		
	}

	public ToolBarPanel getToolBar() {
		return toolBar;
	}

	protected void pasteFromClipboard() {
		
		// The paste anchor is the selected cell; each index is -1 with no selection and is clamped
		// to 0.
		int rowBase = Math.max(0, table.getSelectedRow());
		int colBase = Math.max(0, table.getSelectedColumn());
		
		Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		Transferable contents = clipboard.getContents(null);
		DataFlavor[] flavors = contents.getTransferDataFlavors();
		// Only the first string-flavored entry is read; the break after it ends the scan whether
		// the read worked or its exception was swallowed.
		for(int flavor = 0; flavor < flavors.length; flavor++) {
			if(!flavors[flavor].isMimeTypeEqual(DataFlavor.stringFlavor)) {
				continue;
			}
			try {
				String s = contents.getTransferData(flavors[flavor]).toString();
				// Tabs, as in text copied from a spreadsheet, become commas so parseCsv splits the
				// cells.
				if(s.indexOf('\t') >= 0) {
					s = s.replace('\t', ',');
				}
				List rows = StringUtil.parseCsv(s);
				// Empty rows are added until the block fits. Example: anchor row 3, two pasted
				// lines and four table rows give 3 + 2 = 5 > 4, so one row is added.
				while(rowBase + rows.size() > table.getRowCount()) {
					tableModel.rows.add(new HashMap());
				}
				table.updateUI();
				for(int row = 0; row < rows.size(); row++) {
					List cols = (List)rows.get(row);
					for(int col = 0; col < cols.size(); col++) {
						while(colBase + col >= table.getColumnCount()) {
							appendColumn();
							table.updateUI();
						}
						table.setValueAt(cols.get(col), rowBase + row, colBase + col);
					}
				}
			} catch(Exception ignored) {					
			}
			break;
		}
		table.updateUI();
		
	}

	/**
	 * Each pair of a selected row and a selected column is emptied; with cell selection on, that
	 * is exactly the selected block.
	 */
	protected void clearCells() {
		
		int[] rows = table.getSelectedRows();
		int[] cols = table.getSelectedColumns();
		if((rows != null) && (cols != null)) {
			for(int i = 0; i < rows.length; i++) {
				for(int j = 0; j < cols.length; j++) {
					table.setValueAt("", rows[i], cols[j]);
				}
			}
		}
		table.updateUI();
		
	}

	protected JTable table;
	protected MapTableModel tableModel;
	
	/**
	 * Selected cells become CSV, with rows joined by newlines and cells by commas, and each value
	 * cast to String and quoted; pasteFromClipboard parses this form back.
	 */
	protected void copySelection() {
		
		StringBuffer buffer = new StringBuffer();
		int[] rows = table.getSelectedRows();
		int[] cols = table.getSelectedColumns();
		if((rows != null) && (cols != null)) {
			for(int i = 0; i < rows.length; i++) {
				if(i > 0) {
					buffer.append("\n");
				}
				for(int j = 0; j < cols.length; j++) {
					if(j > 0) {
						buffer.append(",");
					}
					buffer.append(StringUtil.quoteCsv((String)table.getValueAt(rows[i], cols[j])));
				}
			}
		}
		Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		StringSelection ss = new StringSelection(buffer.toString());
		clipboard.setContents(ss, null);
		
	}

	/**
	 * Builds five sample rows: the category is 'A' plus the index and the quantity is (index + 1)
	 * * 10, so index 2 gives C and 30.
	 */
	public RowSet createDemoData() {
		
		ArrayList fields = new ArrayList();
		fields.add(new Field(Messages.getText("doc.d.Category")));
		fields.add(new Field(Messages.getText("doc.d.Quantity")));
		RowSet rowSet = new RowSet(fields);
		for(int i = 0; i < 5; i++) {
			Row r = rowSet.add();
			r.set(0, String.valueOf((char)('A' + i)));
			r.set(1, String.valueOf((i + 1) * 10));
		}
		return rowSet;
		
	}

	public JComponent getPanel() {
		return panel;
	}

	/**
	 * initComponents must come first, since it creates panel and the toolBar field used below.
	 * Because the dialog is modal, setVisible in showData blocks until it closes.
	 */
	public DataEditDialog(Component parentComponent) {
		super(parentComponent);
		initComponents();
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(panel, BorderLayout.CENTER);
		getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
		setTitle(Messages.getText("doc.EditData"));
		setSize(460, 300);
		centerOnScreen();
		toolBar.setWindow(this);
		setModal(true);
	}

	private JPanel panel;
	private ToolBarPanel toolBar;

	/**
	 * The clipboard and select-all actions go into the table's ActionMap under the names its
	 * standard key bindings look up, so shortcuts, popup and toolbar share one action each.
	 */
	public void initComponents() {
		Map actions = new HashMap();
		actions.put("insertRow", new ActionBase(Messages.getText("doc.InsertRow"), Resource.getIcon("addRow"), this) {
			public void actionPerformed(ActionEvent e) {
				insertRowBefore();
			}
		});
		actions.put("appendRow", new ActionBase(Messages.getText("doc.AppendRow"), Resource.getIcon("appendRow"), this) {
			public void actionPerformed(ActionEvent e) {
				insertRowAfter();
			}
		});
		actions.put("appendCol", new ActionBase(Messages.getText("doc.AppendCol"), Resource.getIcon("appendCol"), this) {
			public void actionPerformed(ActionEvent e) {
				appendColumn();
			}
		});
		actions.put("delRow", new ActionBase(Messages.getText("doc.DeleteRow"), Resource.getIcon("delRow"), this) {
			public void actionPerformed(ActionEvent e) {
				deleteSelectedRows();
			}
		});
		actions.put("delCol", new ActionBase(Messages.getText("doc.DeleteCol"), Resource.getIcon("delCol"), this) {
			public void actionPerformed(ActionEvent e) {
				deleteSelectedColumns();
			}
		});
		actions.put("demo", new ActionBase(Messages.getText("doc.Example"), Resource.getIcon("gen"), this) {
			public void actionPerformed(ActionEvent e) {
				loadTable(createDemoData());
			}
		});
		// This local toolbar shadows the field, which is set only at the end to a ToolBarPanel
		// wrapping it.
		OverflowToolBar toolBar = new OverflowToolBar();
		toolBar.setRollover(true);

		// tableModel is still null here, so JTable uses a default model until loadTable below
		// installs a MapTableModel.
		table = new JTable(tableModel);
		table.getActionMap().put("cut", new ActionBase(Messages.getText("swing.Cut"), Resource.getIcon("cut"), this) {
			public void actionPerformed(ActionEvent e) {
				copySelection();
				clearCells();
			}
		});
		table.getActionMap().put("copy", new ActionBase(Messages.getText("swing.Copy"), Resource.getIcon("copy"), this) {
			public void actionPerformed(ActionEvent e) {
				copySelection();
			}
		});
		table.getActionMap().put("paste", new ActionBase(Messages.getText("swing.Paste"), Resource.getIcon("paste"), this) {
			public void actionPerformed(ActionEvent e) {
				pasteFromClipboard();
			}
		});
		table.getActionMap().put("delete", new ActionBase(Messages.getText("swing.Delete"), Resource.getIcon("delete"), this) {
			public void actionPerformed(ActionEvent e) {
				clearCells();
			}
		});
		table.getActionMap().put("selectAll", new ActionBase(Messages.getText("swing.SelectAll"), Resource.getIcon("selectall"), this) {
			public void actionPerformed(ActionEvent e) {
				table.selectAll();
			}
		});

		final JPopupMenu menu = new JPopupMenu();
		menu.add(table.getActionMap().get("cut"));
		menu.add(table.getActionMap().get("copy"));
		menu.add(table.getActionMap().get("paste"));
		menu.add(table.getActionMap().get("delete"));
		menu.addSeparator();
		menu.add(table.getActionMap().get("selectAll"));

		table.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if(e.getButton() == MouseEvent.BUTTON3) {
					menu.show(table, e.getX(), e.getY());
				}
			}
		});
		
		toolBar.add(table.getActionMap().get("cut"));
		toolBar.add(table.getActionMap().get("copy"));
		toolBar.add(table.getActionMap().get("paste"));
		toolBar.add(table.getActionMap().get("delete"));
		toolBar.addSeparator();
		toolBar.add((Action)actions.get("insertRow"));
		toolBar.add((Action)actions.get("appendRow"));
		toolBar.add((Action)actions.get("appendCol"));
		toolBar.add((Action)actions.get("delRow"));
		toolBar.add((Action)actions.get("delCol"));
		SwingUtil.addToolBarSeparator(toolBar);
		toolBar.add((Action)actions.get("demo"));
		addToolBarItems(toolBar);

		List columnKeys = new ArrayList();
		for(int i = 0; i < 5; i++) {
			columnKeys.add(new HashMap());
		}
		table.setRowHeight(24);
		// With auto-resize off, columns keep their widths and the pane scrolls sideways; cell
		// selection gives the rectangular blocks that copy and clear work on.
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		table.setCellSelectionEnabled(true);
		
		loadTable(createDemoData());
		
		panel = new JPanel(new BorderLayout());
		panel.add(this.toolBar = new ToolBarPanel(toolBar), BorderLayout.NORTH);
		panel.add(new JScrollPane(table), BorderLayout.CENTER);
	}

	/**
	 * Null data falls back to the demo set, and a RowSet with no fields gets one blank column so
	 * there is a cell to type in.
	 */
	public void showData(RowSet data) {
		confirmed = false;
		if(data == null) {
			data = createDemoData();
		}
		loadTable(data);
		if(data.fieldSize() == 0) {
			appendColumn();
		}
		setVisible(true);
	}

	/**
	 * Each field gets a fresh unique id as its model key, and each data row's map is re-keyed from
	 * field name to that id. Example: field Category with id X turns {Category=A} into {X=A}. A
	 * new model is built on every call, dropping earlier edits and removed view columns.
	 */
	protected void loadTable(RowSet data) {
		
		String[] fieldIds = new String[data.fieldSize()];
		String[] fieldNames = new String[data.fieldSize()];
		
		ArrayList rows = new ArrayList();
		
		// the first table row holds the field names
		Map nameRow = new HashMap();
		for(int i = 0; i < fieldNames.length; i++) {
			fieldIds[i] = StringUtil.uniqueId();
			fieldNames[i] = data.fieldAt(i).name;
			nameRow.put(fieldIds[i], data.fieldAt(i).name);
		}
		rows.add(nameRow);
		
		for(int i = 0; i < data.size(); i++) {
			Map row = data.get(i).toMap();
			for(int j = 0; j < fieldNames.length; j++) {
				row.put(fieldIds[j], row.remove(fieldNames[j]));
			}
			rows.add(row);
		}
		// Headers are blanked only after nameRow is filled, since row 0 shows the names instead of
		// the header.
		for(int i = 0; i < fieldNames.length; i++) {
			fieldNames[i] = " ";
		}
		tableModel = new MapTableModel(fieldIds, fieldNames, null, rows);
		table.setModel(tableModel);
		table.updateUI();
		
	}

	/**
	 * editCellAt on an invalid cell first stops any open cell editor and then returns false, so a
	 * value still being typed reaches the model before it is read.
	 */
	public RowSet getTableData() {
		if(tableModel.rows.size() > 0) {
			table.editCellAt(-1, -1);
			// field names are read from the first table row
			ArrayList newFields = new ArrayList();
			for(int i = 0; i < table.getColumnCount(); i++) {
				newFields.add(new Field((String)table.getValueAt(0, i)));
			}
			RowSet newData = new RowSet(newFields);
			// Later rows become data rows, read by view column, so the result follows the view's
			// column order and omits deleted columns; three table rows give two data rows.
			for(int i = 1; i < tableModel.rows.size(); i++) {
				Row r = newData.add();
				for(int j = 0; j < table.getColumnCount(); j++) {
					r.set(j, table.getValueAt(i, j));
				}
			}
			return newData;
		}
		return new RowSet();
	}

	/**
	 * The selection then moves to row + 1, the row that was shifted down, so it stays on the same
	 * data. Example: with row 2 selected, the new row goes in at 2 and row 3 is reselected. A list
	 * that was empty now has size 1 and gets no selection.
	 */
	protected void insertRowBefore() {
		
		int row = table.getSelectedRow();
		if(row < 0) {
			row = 0;
		}
		tableModel.rows.add(row, new HashMap());
		if(tableModel.rows.size() > 1) {
			table.setRowSelectionInterval(row + 1, row + 1);
		}
		table.updateUI();
		
	}

	/**
	 * A parse failure leaves the current table unchanged.
	 */
	public void setDataFromText(String text) {
		try {
			loadTable(RowSetUtil.parse(text));
		} catch(HgException ignored) {
		}
	}

	public String getDataText() {
		try {
			return RowSetUtil.format(getTableData());
		} catch(HgException ignored) {
		}
		return "";
	}

}
