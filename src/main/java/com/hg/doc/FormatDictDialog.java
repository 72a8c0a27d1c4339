/*
 * Lets the user edit a format dictionary held as a string of the form dict:value=name;value=name,
 * shown in a two-column table. edit loads the string into table rows and shows the dialog. If the
 * dialog was confirmed, it rebuilds the string from the rows; a cancel returns null. The toolbar
 * buttons insert, append and delete rows directly in the model's row list, then call updateUI to
 * redraw the table.
 */
package com.hg.doc;

import com.hg.swing.FormField;
import com.hg.swing.InputField;
import com.hg.swing.MapTableModel;
import com.hg.swing.Resource;
import com.hg.util.MapUtil;
import com.hg.util.Messages;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToolBar;

public class FormatDictDialog extends DialogBase
{
	private JTable table;
	private MapTableModel tableModel;
	
	/**
	 * 创建格式字典编辑对话框
	 * @param parent 父控件
	 */
	public FormatDictDialog(Component parent)
	{
		super(parent);
		setTitle(Messages.getText("doc.FormatDict"));
		
		JToolBar toolBar = new OverflowToolBar();
		toolBar.setRollover(true);
		
		JButton btn;
		btn = new JButton(Resource.getIcon("appendRow"));
		btn.setToolTipText(Messages.getText("swing.Add"));
		btn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            	appendRow();
            }
        });
		toolBar.add(btn);
		
		btn = new JButton(Resource.getIcon("addRow"));
		btn.setToolTipText(Messages.getText("swing.Insert"));
		btn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            	insertRow();
            }
        });
		toolBar.add(btn);
		
		btn = new JButton(Resource.getIcon("delRow"));
		btn.setToolTipText(Messages.getText("swing.Delete"));
		btn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            	deleteRow();
            }
        });
		toolBar.add(btn);
		
		JPanel contentPane = new JPanel(new BorderLayout());
		
		// Starts with one empty row, so the table has a row to edit even when loadDict leaves the
		// rows alone.
		List rows = new ArrayList();
		rows.add(new HashMap());
		tableModel = new MapTableModel(
			new String[]{"val", "attVal"},
			new String[]{Messages.getText("doc.a.DataItem"), Messages.getText("swing.Name")},
			null,
			rows
			);
		table = new JTable(tableModel);
		table.setRowHeight(24);
		table.getColumnModel().getColumn(0).setCellEditor(new CellEditor(new FormField("", "", new InputField())));
		table.getColumnModel().getColumn(1).setCellEditor(new CellEditor(new FormField("", "", new InputField())));
		
		contentPane.add(toolBar, BorderLayout.NORTH);
		contentPane.add(new JScrollPane(table), BorderLayout.CENTER);
		contentPane.add(super.createButtonPanel(), BorderLayout.SOUTH);
		getContentPane().add(contentPane, BorderLayout.CENTER);
		
		setSize(240, 300);
		setLocationRelativeTo(parent);
	}
	
	/**
	 * 从默认格式字符串中读入格式字典的各项到表格
	 * @param defaultFormat 格式字符串
	 */
	private void loadDict(String defaultFormat)
	{
		// A string without the dict: prefix leaves the current rows as they are. For
		// dict:1=Yes;0=No the rows become {val 1, attVal Yes} and {val 0, attVal No}. An item
		// without = fills only val, and any text after a second = is dropped.
		if (! defaultFormat.startsWith("dict:")) {
			return;
		}
		String[] items = defaultFormat.substring(5).split(";");
		tableModel.rows.clear();
		Map row;
		String[] parts;
		for (int i = 0; i < items.length; i++) {
			row = new HashMap();
			parts = items[i].split("=");
			if (parts.length > 0) {
				row.put("val", parts[0]);
			}
			if (parts.length > 1) {
				row.put("attVal", parts[1]);
			}
			tableModel.rows.add(row);
		}
	}
	
	/**
	 * 在当前行插入一行新行
	 */
	protected void insertRow()
	{
		int i = table.getSelectedRow();
		if (i < 0) {
			i = 0;
		}
		// The new row goes before the selected one, or at the top when nothing is selected. The
		// selection then moves to i + 1, which is the row that was selected before.
		tableModel.rows.add(i, new HashMap());
		if (tableModel.rows.size() > 1) {
			table.setRowSelectionInterval(i + 1, i + 1);
		}
		table.updateUI();
	}
	
	/**
	 * 删除表格中当前选中的各行
	 */
	protected void deleteRow()
	{
		int[] sel = table.getSelectedRows();
		// Removing from the last selected row backwards keeps the indices of the earlier selected
		// rows valid.
		for (int j = sel.length - 1; j >= 0; j--) {
			if (tableModel.rows.size() > 0) {
				tableModel.rows.remove(sel[j]);
			}
		}
		// Selection is reset to the first row whenever any rows remain.
		if (tableModel.rows.size() > 0) {
			table.setRowSelectionInterval(0, 0);
		}
		table.updateUI();
	}

	/**
	 * 在当前选中行之后追加一行空行
	 */
	protected void appendRow()
	{
		// With no selection getSelectedRow is -1, so the new row lands at index 0; with row 2
		// selected it lands at index 3.
		if (tableModel.rows.size() == 0) {
			tableModel.rows.add(new HashMap());
		} else {
			tableModel.rows.add(table.getSelectedRow() + 1, new HashMap());
		}
		table.updateUI();
	}

	/**
	 * 开始编辑，如果用户点击“确定”则返回编辑后的格式字典字符串
	 * @param defaultFormat 当前格式字典字符串
	 * @return 编辑后格式字典字符串
	 */
	public String edit(String defaultFormat)
	{
		loadDict(defaultFormat);
		setVisible(true);
		if (confirmed) {
			return buildDict();
		} else {
			return null;
		}
	}
	
	/**
	 * 根据表格中的各项，构造新的格式字典字符串
	 * @return 格式字典字符串
	 */
	private String buildDict()
	{
		// Stops any cell edit that is still open, so the value being typed reaches the model
		// before the rows are read.
		table.editCellAt(-1, -1);
		List items = tableModel.rows;
		StringBuffer sb = new StringBuffer("dict:");
		// An empty table yields just dict:, and a row with no name yields value= with nothing
		// after the equals sign.
		if (items.size() > 0) {
			for (int i = 0; i < items.size(); i++) {
				HashMap item = (HashMap)items.get(i);
				if (i > 0) {
					sb.append(";");
				}
				sb.append(MapUtil.getString(item, "val", ""));
				sb.append("=");
				sb.append(MapUtil.getString(item, "attVal", ""));
			}
		}
		return sb.toString();
	}
}
