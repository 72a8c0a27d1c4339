/*
 * Modal dialog that lists strings in a one-column, read-only table under a given header and
 * reports which ones the user picked; a double-click confirms. It extends the swing FormDialog and
 * overrides buildFormPanel to supply the table.
 */
package com.hg.doc;

import com.hg.swing.FormDialog;
import com.hg.swing.MapTableModel;
import com.hg.util.Messages;

import java.awt.BorderLayout;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

public class StringSelectDialog extends FormDialog {
	
	public JTable table;
	private String[] items2;
	private String header;
	
	/**
	 * items2 and header are assigned before buildFormPanel is called, because that method reads
	 * both.
	 */
	public StringSelectDialog(String[] items, String header) {
		this.items2 = items;
		this.header = header;
		JPanel contentPanel = buildFormPanel();
		contentPanel.setBorder(BorderFactory.createEtchedBorder());
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
		setSize(300, 400);
		centerOnScreen();
		setTitle(Messages.getText("swing.PleaseSelect", ""));
		setModal(true);
	}
	
    protected JPanel buildFormPanel() {
		// Each string becomes a one-entry row map under the key STR. STR is both the model's
		// column key and the key the getters read back.
		ArrayList rows = new ArrayList();
		for (int i=0; i<items2.length; i++) {
			HashMap row = new HashMap();
			row.put("STR", items2[i]);
			rows.add(row);
		}
		MapTableModel model = new MapTableModel(new String[] {"STR"}, new String[] {header}, null, rows);
		model.editable = false;
		table = new JTable(model);
		table.setRowHeight(24);
		table.addMouseListener(new MouseListener() {
		
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2) {
					confirm();
				}
			}
		
			public void mousePressed(MouseEvent e) {
			}
		
			public void mouseReleased(MouseEvent e) {
			}
		
			public void mouseEntered(MouseEvent e) {
			}
		
			public void mouseExited(MouseEvent e) {
			}
			
		});
		
	    JScrollPane spScroll = new JScrollPane(table);
	    JPanel contentPanel = new JPanel();
	    contentPanel.setLayout(new BorderLayout());
	    contentPanel.add(spScroll, BorderLayout.CENTER);
	    return contentPanel;
    }
    
    /**
     * Requires a selected row, because the selected index is used directly to index the model
     * rows.
     */
    public String getSelectedValue() {
    	MapTableModel model = (MapTableModel) table.getModel();
    	HashMap row = (HashMap) model.rows.get(table.getSelectedRow());
    	return (String) row.get("STR");
    }
    
    /**
     * Returns the strings of all selected rows in ascending row order, or an empty array when
     * nothing is selected.
     */
    public String[] getSelectedValues() {
    	MapTableModel model = (MapTableModel) table.getModel();
    	int[] rows = table.getSelectedRows();
    	String[] values;
    	if (rows != null) {
	    	values = new String[rows.length];
	    	for (int i=0; i<values.length; i++) {
	        	HashMap row = (HashMap) model.rows.get(rows[i]);
	        	values[i] = (String) row.get("STR");
	    	}
    	} else {
    		values = new String[0];
    	}
    	return values;
    }
    
}
