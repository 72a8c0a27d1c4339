/*
 * Runs a query typed into a text area against a remote form-data client and shows the returned
 * rows in a table. The Query toolbar button calls runQuery, which reads the query text, sends it,
 * and replaces the table model with one built from the rows. Each row is a map, and the first row
 * also carries the column names. setQueryText can preload the text area before the dialog is
 * shown.
 */
package com.hg.doc;

import com.hg.swing.ErrorReporter;
import com.hg.swing.MapTableModel;
import com.hg.swing.TextComponent;
import com.hg.swing.ToolBarPanel;
import com.hg.util.Messages;
import com.hg.util.StringUtil;

import com.hg.swing.Resource;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;

public class QueryFormDialog extends DialogBase {
	private TextComponent queryArea;
	private JTable resultTable;
	private RemoteClient formData;
	
	public QueryFormDialog(Component owner, RemoteClient formData) {
		super(owner);
		this.formData = formData;
		setTitle(Messages.getText("doc.QueryFormData"));
		OverflowToolBar bar = new OverflowToolBar();
		JButton button = new JButton(Resource.getIcon("xselect"));
		button.setText(Messages.getText("doc.Query"));
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				runQuery();
			}
		});
		bar.add(button);
		Container contentPane = getContentPane();
		contentPane.setLayout(new BorderLayout());
		contentPane.add(new ToolBarPanel(bar, this), BorderLayout.NORTH);
		queryArea = new TextComponent();
		JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
		splitPane.setDividerLocation(160);
		splitPane.setDividerSize(6);
		splitPane.setBorder(null);
		splitPane.setLeftComponent(new JScrollPane(queryArea));
		resultTable = new JTable();
		resultTable.setRowHeight(24);
		// With auto-resize off, columns keep their own widths and the scroll pane scrolls sideways
		// when they are wider than the view.
		resultTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		splitPane.setRightComponent(new JScrollPane(resultTable));
		contentPane.add(splitPane, BorderLayout.CENTER);
		setSize(800, 600);
    centerOnScreen();
	}
	
	protected void runQuery() {
		try {
			// The first argument is always an empty string.
			List resultList = formData.query("", queryArea.getText());
			if (resultList.size() > 0) {
				// Column names come only from the first row's "$fields$" entry, split into an
				// array; rows are assumed to share these keys. The same array is passed as both
				// name arguments.
				String[] fieldNames = StringUtil.split((String)((Map)resultList.get(0)).get("$fields$"));
				resultTable.setModel(new MapTableModel(fieldNames, fieldNames, null, resultList));
			}
			else {
				// An empty result still installs an empty model, so rows from an earlier query do
				// not stay on screen.
				resultTable.setModel(new MapTableModel(new String[0], new String[0], null, new ArrayList()));
			}
		} catch (Exception e) {
			ErrorReporter.report(this, e);
		}
	}
	
	public void setQueryText(String query) {
		queryArea.setText(query);
	}
}
