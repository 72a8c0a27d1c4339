/*
 * Shows a modal table of a RowSet's rows and returns the row the user picks, reusing one dialog
 * instance across calls.
 */
package com.hg.doc;

import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.swing.RowSetTableModel;
import com.hg.util.HgException;
import com.hg.util.Messages;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JScrollPane;
import javax.swing.JTable;

public class RowPickerDialog extends DialogBase {
	public JTable table = new JTable();
	
	public RowPickerDialog(Component parent) {
		super(parent);
		table.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2) {
					confirm();
				}
			}
		});
		table.setRowHeight(24);
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		getContentPane().add(new JScrollPane(table), BorderLayout.CENTER);
		getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
		setSize(280, 320);
		centerOnScreen();
		setTitle(Messages.getText("swing.PleaseSelect", ""));
		setModal(true);
	}
	
	/**
	 * Created on the first call with that call's parent; later calls reuse it and ignore their
	 * parent argument.
	 */
	private static RowPickerDialog instance;
	
	public static Row selectRow(Component parent, RowSet rs) throws HgException {
		if (instance == null) {
			instance = new RowPickerDialog(parent);
		}
		RowSetTableModel model = new RowSetTableModel(rs);
		model.editable = false;
		instance.table.setModel(model);
		// Blocks until the modal dialog closes. A row is returned only when the dialog was
		// confirmed, for example by double-click, with a row selected; otherwise the result is
		// null.
		instance.setVisible(true);
		if (instance.confirmed && instance.table.getSelectedRow() >= 0) {
			return rs.get(instance.table.getSelectedRow());
		}
		return null;
	}
}
