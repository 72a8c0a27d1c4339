package com.hg.swing;

import java.awt.BorderLayout;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.dom4j.Element;

import com.hg.sql.SqlEscaper;
import com.hg.util.Messages;

/**
 * Modal query designer: a list of tables beside the SQL text. The tables are those of the
 * connection, or without one the element paths of the captured XML data. Choosing a table writes
 * its query into the text: "select * from T" for a database table, "from xs('/a/b')" for XML data.
 */
public class QueryDesigner extends FormDialog implements DataCapture {

	public QueryModel query;
	JList tableList;
	private DefaultListModel tables = new DefaultListModel();
	private TextComponent sqlArea = new TextComponent();
	private Element dataRoot;

	public QueryDesigner(QueryModel query) {
		super();
		this.query = query;
		setModal(true);
		setTitle(Messages.getText("doc.QueryDesigner"));
		tableList = new JList(tables);
		tableList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		tableList.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				if (!e.getValueIsAdjusting() && tableList.getSelectedValue() != null) {
					sqlArea.setText(sqlFor((String) tableList.getSelectedValue()));
				}
			}
		});
		JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(tableList), new JScrollPane(sqlArea));
		split.setDividerLocation(180);
		getContentPane().add(split, BorderLayout.CENTER);
		getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
		setSize(640, 420);
		setLocationRelativeTo(null);
		listTables();
	}

	/**
	 * Takes the XML data the tables are read from when there is no connection (null for none).
	 */
	public void capture(Element root) {
		dataRoot = root;
		listTables();
	}

	/**
	 * Opens the designer on the given SQL; confirmed tells whether it was accepted.
	 */
	public void showSql(String sql) {
		sqlArea.setText(sql);
		confirmed = false;
		setVisible(true);
	}

	public String getSql() {
		return sqlArea.getText();
	}

	private String sqlFor(String table) {
		if (query != null) {
			return "select * from " + table;
		}
		return "from xs(" + SqlEscaper.quote(table) + ")";
	}

	private void listTables() {
		tables.clear();
		if (query != null) {
			try {
				// the tables and views of the connection's current catalog and schema
				Connection conn = query.getConnection();
				ResultSet rs = conn.getMetaData().getTables(conn.getCatalog(), conn.getSchema(), "%", new String[] { "TABLE", "VIEW" });
				while (rs.next()) {
					tables.addElement(rs.getString("TABLE_NAME"));
				}
				rs.close();
			} catch (SQLException e) {
				ErrorReporter.report(this, e);
			}
		} else if (dataRoot != null) {
			addPaths(dataRoot, "/" + dataRoot.getName());
		}
	}

	// paths of the elements that hold fields (attributes or child elements), each once
	private void addPaths(Element element, String path) {
		if ((element.attributeCount() > 0 || element.elements().size() > 0) && !tables.contains(path)) {
			tables.addElement(path);
		}
		for (Iterator it = element.elementIterator(); it.hasNext();) {
			Element child = (Element) it.next();
			addPaths(child, path + "/" + child.getName());
		}
	}
}
