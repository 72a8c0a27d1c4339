/*
 * Shows a component's element attributes in a two-column table of name and value, where only the
 * value column can be edited. On OK, confirm copies every row into a map, hands it to the
 * element's setAttributes, repaints the component and then runs FormDialog's confirm.
 */
package com.hg.swing;

import java.awt.BorderLayout;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import com.hg.doc.ComponentBase;
import com.hg.util.Messages;

/**
 * Modal table of the attributes of a component's element. OK writes the values back into the
 * element and repaints the component.
 */
public class FastEditDialog extends FormDialog {

	private ComponentBase component;
	private DefaultTableModel model;
	private JTable table;

	public FastEditDialog(ComponentBase component) {
		super();
		this.component = component;
		setModal(true);
		setTitle(Messages.getText("doc.StateFastEdit"));
		model = new DefaultTableModel(new Object[] { Messages.getText("swing.Name"), Messages.getText("swing.Text") }, 0) {
			public boolean isCellEditable(int row, int column) {
				return column == 1;
			}
		};
		// The TreeMap sorts the rows by attribute name, and each name appears in only one row.
		TreeMap attributes = new TreeMap(component.element.getAttributes());
		for (Iterator it = attributes.keySet().iterator(); it.hasNext();) {
			Object name = it.next();
			model.addRow(new Object[] { name, attributes.get(name) });
		}
		table = new JTable(model);
		getContentPane().add(new JScrollPane(table), BorderLayout.CENTER);
		getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
		setSize(400, 500);
		setLocationRelativeTo(component);
	}

	protected void confirm() {
		// An open cell editor holds its text outside the model until it is stopped; skipping this
		// would lose the last typed value.
		if (table.isEditing()) {
			table.getCellEditor().stopCellEditing();
		}
		HashMap map = new HashMap();
		for (int i = 0; i < model.getRowCount(); i++) {
			map.put(model.getValueAt(i, 0), model.getValueAt(i, 1));
		}
		component.element.setAttributes(map);
		component.repaint();
		super.confirm();
	}
}
