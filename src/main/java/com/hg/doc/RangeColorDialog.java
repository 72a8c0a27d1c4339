/*
 * Dialog that edits a list of value and colour pairs in a two-column table, exchanged as text
 * shaped like "v1,c1;v2,c2". showDialog loads the text into the model's row list and shows the
 * dialog; when it is confirmed, the rows are written back to text. The toolbar buttons append,
 * insert and delete rows by changing model.rows directly, then refresh the table with updateUI.
 * Each row is a map with the keys val and attVal.
 */
package com.hg.doc;

import com.hg.swing.ColorField;
import com.hg.swing.FormField;
import com.hg.swing.InputField;
import com.hg.swing.MapTableModel;
import com.hg.swing.Resource;
import com.hg.util.MapUtil;
import com.hg.util.Messages;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public class RangeColorDialog extends DialogBase {
	private JTable table;
	private MapTableModel model;
	
	public RangeColorDialog(Component owner) {
		super(owner);
		setTitle(Messages.getText("doc.RangeColor"));
		
		JToolBar toolBar = new JToolBar(Messages.getText("swing.ToolBar"));
		toolBar.setRollover(true);
		JButton button = new JButton(Resource.getIcon("appendRow"));
		button.setToolTipText(Messages.getText("swing.Add"));
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				appendRow();
			}
		});
		toolBar.add(button);
		button = new JButton(Resource.getIcon("addRow"));
		button.setToolTipText(Messages.getText("swing.Insert"));
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				insertRow();
			}
		});
		toolBar.add(button);
		button = new JButton(Resource.getIcon("delRow"));
		button.setToolTipText(Messages.getText("swing.Delete"));
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				deleteRows();
			}
		});
		toolBar.add(button);
		
		JPanel mainPanel = new JPanel(new BorderLayout());
		
		// Starts with one empty row, which loadRanges replaces when the dialog is shown.
		ArrayList rows = new ArrayList();
		rows.add(new HashMap());
		model = new MapTableModel(
				new String[]{"val", "attVal"}, 
				new String[]{Messages.getText("doc.a.Value"), Messages.getText("doc.a.Color")}, 
				null,
				rows);
		table = new JTable(model);
		table.setRowHeight(24);
		// The value column edits through a plain input field; the colour column edits through a
		// ColorField and paints its background from the cell text.
		table.getColumnModel().getColumn(0).setCellEditor(
				new CellEditor(new FormField("", "", new InputField())));
		TableColumn col = table.getColumnModel().getColumn(1);
		col.setCellRenderer(new ColorCellRenderer());
		col.setCellEditor(new CellEditor(
				new FormField("", "", new ColorField(Color.BLACK))));
		
		mainPanel.add(toolBar, BorderLayout.NORTH);
		mainPanel.add(new JScrollPane(table), BorderLayout.CENTER);
		mainPanel.add(super.createButtonPanel(), BorderLayout.SOUTH);
		
		getContentPane().add(mainPanel, BorderLayout.CENTER);
		setSize(240, 300);
		setLocationRelativeTo(owner);
	}
	
	private void loadRanges(String ranges) {
		// Each ;-separated entry becomes one row, and a missing part leaves its key out; for
		// example, "5;7,x" gives rows {val 5} and {val 7, attVal x}, and empty text gives one row
		// whose val is empty.
		String[] arr = ranges.split(";");
		model.rows.clear();
		for (int i=0; i<arr.length; i++) {
			Map map = new HashMap();
			String[] rng = arr[i].split(",");
			if (rng.length > 0) {
				map.put("val", rng[0]);
			}
			if (rng.length > 1) {
				map.put("attVal", rng[1]);
			}
			model.rows.add(map);
		}
	}
	/**
	 * Inserts an empty row above the selected row, or at the top when nothing is selected, then
	 * selects the row below the new one.
	 */
	protected void insertRow(){
		int selRow=table.getSelectedRow();
		if (selRow < 0) {
			selRow = 0;
		}
		model.rows.add(selRow, new HashMap());
		if (model.rows.size() > 1) {
			table.setRowSelectionInterval(selRow+1, selRow+1);
		}
		table.updateUI();
	}
	
	/**
	 * Removes the selected rows from the last to the first, so the indexes still to be removed
	 * stay valid. With nothing selected, nothing is removed.
	 */
	protected void deleteRows(){
		int[] selRows=table.getSelectedRows();
		for (int i=selRows.length-1; i>=0; i--){
			// The size check stops removal once the list is empty.
			if (model.rows.size() > 0) {
				model.rows.remove(selRows[i]);
			}
		}
		// Reselects the first row so that later insert and append calls have a selection.
		if (model.rows.size() > 0) {
			table.setRowSelectionInterval(0,0);
		}
		table.updateUI();
	}
	
	/**
	 * Adds an empty row below the selection; with nothing selected, getSelectedRow gives -1, so
	 * the row goes to index 0.
	 */
	protected void appendRow(){
		if (model.rows.size()==0){
			model.rows.add(new HashMap());
		}
		else {
			int selRow=table.getSelectedRow();
			model.rows.add(selRow+1,new HashMap());
		}
		table.updateUI();
	}
	
	/**
	 * Returns null when not confirmed, so callers can tell a cancel from an empty list, which
	 * serializes to "".
	 */
	public String showDialog(String ranges) {
		loadRanges(ranges);
		setVisible(true);
		if (confirmed) {
			return serializeRanges();
		}
		return null;
	}
	
	private String serializeRanges() {
		// JTable stops any running cell edit before rejecting the invalid cell, so a value still
		// being typed is stored in the model first.
		table.editCellAt(-1, -1);
		List rows = model.rows;
		StringBuffer buf = new StringBuffer();
		if (rows.size() > 0) {
			for (int i=0; i<rows.size(); i++) {
				HashMap map = (HashMap)rows.get(i);
				if (i>0) {
					buf.append(";");
				}
				// Missing keys are written as empty text; for example, rows {val 5} and {val 7,
				// attVal x} give "5,;7,x".
				buf.append(MapUtil.getString(map,"val",""));
				buf.append(",");
				buf.append(MapUtil.getString(map,"attVal",""));
			}
		}
		return buf.toString();
	}
	
	class ColorCellRenderer implements TableCellRenderer {
		public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column)
		{
			JLabel cellValue = new JLabel();
			cellValue.setOpaque(true);
			// The cell shows only a colour swatch parsed from its text, with white when the text
			// cannot be parsed.
			cellValue.setBackground(com.hg.util.ColorUtil.parseColor(String.valueOf(value), Color.WHITE));
			return cellValue;
		}
	}

}
