/*
 * Tree node for one of three document resource groups, parameters, database connections or row
 * sets, chosen by the key string stored as its user object. Children load lazily: the constructor
 * adds an empty placeholder child, and the first call to load replaces it with entries read from
 * the document. save adds a new entry and update edits an existing one, each through a dialog
 * created on first use; both reject duplicate names and refresh the current page.
 */
package com.hg.doc;

import com.hg.util.MapUtil;
import com.hg.util.ConnectionInfo;
import com.hg.util.HgException;
import com.hg.util.Messages;

import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.tree.DefaultMutableTreeNode;

public class DocTreeNode extends DefaultMutableTreeNode {
	/** 是否已经加载了子项 */
	private boolean loaded = false;
	private Document2 doc;
	/**
	 * Holds the same group key that the constructor stores as the user object.
	 */
	public String kind;
	private DocBuilder frame;
	private ParamDialog paramDialog;
	/**
	 * Package-visible; created on first use by getConnDialog and getRowSetDialog.
	 */
	ConnectionDialog connDialog;
	RowSetDialog rowSetDialog;

	public DocTreeNode(DocBuilder frame, Document2 doc, String key) {
		super(key);
		this.frame = frame;
		this.kind = key;
		this.doc = doc;
		// The placeholder child makes the node non-leaf, so the tree shows an expand handle before
		// the real children are loaded.
		add(new DefaultMutableTreeNode());
	}

	public boolean isLoaded() {
		return loaded;
	}

	/**
	 * Only the first call loads; call loadChildren directly to rebuild the list.
	 */
	public void load() throws HgException {
		if (!loaded) {
			loadChildren();
			loaded = true;
		}
	}

	/**
	 * 加载子项
	 * @throws HgException
	 */
	public void loadChildren() throws HgException {
		String key = (String) getUserObject();
		// Clears the placeholder or earlier entries first, so repeated calls do not duplicate
		// children.
		removeAllChildren();
		if (key.equals("params")) {
			// Parameters are read from the current page's document data, while connections and row
			// sets come from doc.
			List params = frame.getCurrentPage().getDocumentData().params;
			for (int i = 0; i < params.size(); i++) {
				ExtAttribute data = (ExtAttribute) params.get(i);
				add(new DefaultMutableTreeNode(data));
			}
		} else if (key.equals("dbconns")) {
			// Entries are added in sorted key order, and each child's user object is the stored
			// map value itself.
			String[] names = MapUtil.sortedKeys(doc.connections);
			for (int i = 0; i < names.length; i++) {
				add(new DefaultMutableTreeNode(doc.connections.get(names[i])));
			}
		} else if (key.equals("rowsets")) {
			String[] names = MapUtil.sortedKeys(doc.rowSets);
			for (int i = 0; i < names.length; i++) {
				add(new DefaultMutableTreeNode(doc.rowSets.get(names[i])));
			}
		}
	}

	/**
	 * The tree label is a localized message; any other key gives an empty label.
	 */
	public String toString() {
		String key = (String) getUserObject();
		String result = "";
		if (key.equals("params"))
			result = Messages.getText("doc.Param");
		else if (key.equals("dbconns"))
			result = Messages.getText("doc.Conn");
		else if (key.equals("rowsets"))
			result = Messages.getText("doc.RowSet");
		return result;
	}
	
	/**
	 * Created once and reused, placed relative to the frame's parameter panel.
	 */
	public ParamDialog getParamDialog() {
		if (paramDialog == null) {
			paramDialog = new ParamDialog(frame);
			paramDialog.setLocationRelativeTo(frame.paramPanel);
		}
		return paramDialog;
	}
	
	public ConnectionDialog getConnDialog() {
		if (connDialog == null) {
			connDialog = new ConnectionDialog(frame);
			connDialog.setLocationRelativeTo(frame.paramPanel);
		}
		return connDialog;
	}
	
	public RowSetDialog getRowSetDialog() {
		if (rowSetDialog == null) {
			rowSetDialog = new RowSetDialog(frame);
			rowSetDialog.setLocationRelativeTo(frame.paramPanel);
		}
		return rowSetDialog;
	}
	
	public void save() {
		String key = (String) getUserObject();
		if (key.equals("params")) {
			// The loop runs at least once and repeats while the dialog reports addedContinue; a
			// name already in doc.params is reported and not added.
			boolean loop = true;
			while (loop || paramDialog.addedContinue) {
				loop = false;
				getParamDialog().reset();
				if (paramDialog.confirmed) {
					boolean exists = false;
					for (int i = 0; i < doc.params.size(); i++) {
						if (((ExtAttribute) doc.params.get(i)).name.equals(paramDialog.item.name)) {
							JOptionPane
									.showMessageDialog(null, Messages
											.getText("doc.ParamExists",
													paramDialog.item.name));
							exists = true;
						}
					}
					if (!exists) {
						doc.params.add(paramDialog.item);
						doc.updateParams();
	
						frame.refreshCurrentPage();
					}
				}
			}
		} else if (key.equals("dbconns")) {
			getConnDialog().showNew();
			if (connDialog.confirmed) {
				// Names are map keys, so an existing name is refused rather than overwritten.
				if (doc.connections.get(connDialog.connInfo.name) != null) {
					JOptionPane.showMessageDialog(null, Messages.getText(
							"doc.ConnExists", connDialog.connInfo.name));
				} else {
					doc.connections.put(connDialog.connInfo.name,
							connDialog.connInfo);
					frame.refreshCurrentPage();
				}
			}
		} else if (key.equals("rowsets")) {
			getRowSetDialog().showNew(doc);
			if (rowSetDialog.confirmed) {
				if (doc.rowSets.get(rowSetDialog.rowSet.name) != null) {
					JOptionPane
					.showMessageDialog(null, Messages.getText(
									"doc.RowSetExists", rowSetDialog.rowSet.name));
				} else {
					doc.rowSets.put(rowSetDialog.rowSet.name, rowSetDialog.rowSet);
					frame.refreshCurrentPage();
				}
			}
		}
	}

	/**
	 * The runtime type of data picks which dialog edits the entry.
	 */
	public void update(Object data) {
		if (data instanceof ExtAttribute) {
			String oldParamName = ((ExtAttribute)data).name;
			getParamDialog().item = (ExtAttribute)data;
			getParamDialog().editItem();
			doc.updateParams();
			// On a rename, a clash with another parameter reverts the name and calls updateParams
			// again; otherwise the old paramMap entry is dropped and page items are renamed with
			// mode 0.
			if (!oldParamName.equals(paramDialog.item.name)) {
				for (int i = 0; i < doc.params.size(); i++) {
					if (!((ExtAttribute) doc.params.get(i)).equals(paramDialog.item) && ((ExtAttribute) doc.params.get(i)).name.equals(paramDialog.item.name)) {
						paramDialog.item.name = oldParamName;
						doc.updateParams();
						JOptionPane
								.showMessageDialog(null, Messages
										.getText("doc.ParamExists",
												paramDialog.item.name));
						return;
					}
				}
				doc.paramMap.remove(oldParamName);
				frame.getCurrentPage()
						.setItemAttribute(oldParamName,
								paramDialog.item.name,
								0);
			}
			frame.refreshCurrentPage();
		} else if (data instanceof ConnectionInfo) {
			getConnDialog().connInfo = (ConnectionInfo)data;
			// The name is captured before showEdit, so a rename can be detected afterwards.
			String oldConnName = getConnDialog().connInfo.name;
			getConnDialog().showEdit();
			if (!oldConnName.equals(getConnDialog().connInfo.name)) {
				if (doc.connections.get(getConnDialog().connInfo.name) != null) {
					String newConnName = getConnDialog().connInfo.name;
					// A clashing rename is reverted on the object, and doc.reset still runs before
					// the warning.
					getConnDialog().connInfo.name = oldConnName;
					doc.reset();
					JOptionPane.showMessageDialog(null, Messages.getText(
							"doc.ConnExists", newConnName));
					return;
				}
				doc.connections.remove(oldConnName);
				doc.connections.put(getConnDialog().connInfo.name,getConnDialog().connInfo);
			}
			doc.reset();
			// Page items that use the old connection name are renamed with mode 2; row sets use
			// mode 1 and parameters mode 0.
			if (!oldConnName.equals(getConnDialog().connInfo.name)) {
				frame.getCurrentPage().setItemAttribute(oldConnName,
						getConnDialog().connInfo.name,
						2);
			}
			frame.refreshCurrentPage();
		} else if (data instanceof RowSetDef) {
			getRowSetDialog().rowSet = (RowSetDef)data;
			String oldRowSetName = getRowSetDialog().rowSet.name;
			getRowSetDialog().showEdit();
			if (!oldRowSetName.equals(getRowSetDialog().rowSet.name)) {
				if (doc.rowSets.get(getRowSetDialog().rowSet.name) != null) {
					String newRowSetName = getRowSetDialog().rowSet.name;
					// A clashing row-set rename is reverted without calling doc.reset.
					getRowSetDialog().rowSet.name = oldRowSetName;
					JOptionPane.showMessageDialog(null, Messages.getText(
							"doc.RowSetExists", newRowSetName));
					return;
				}
				doc.rowSets.remove(oldRowSetName);
				doc.rowSets.put(getRowSetDialog().rowSet.name,getRowSetDialog().rowSet);
				frame.getCurrentPage().setItemAttribute(oldRowSetName,
						getRowSetDialog().rowSet.name,
						1);
			}
			frame.refreshCurrentPage();
		}
	}

}
