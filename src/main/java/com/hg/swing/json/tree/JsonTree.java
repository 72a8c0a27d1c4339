package com.hg.swing.json.tree;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

import com.hg.util.HgException;
import com.hg.util.JsonUtil;

/**
 * Read-only tree of a JSON object: objects and arrays are branches, other values show as
 * "key: value" leaves.
 */
public class JsonTree extends JScrollPane {

	private JTree tree;

	public JsonTree() {
		tree = new JTree(new DefaultTreeModel(new DefaultMutableTreeNode("")));
		setViewportView(tree);
	}

	/**
	 * The root is labelled with the title. Text that is no JSON object shows the parse error under the root.
	 */
	public void setJson(String title, String json) {
		DefaultMutableTreeNode root = new DefaultMutableTreeNode(title);
		try {
			addChildren(root, JsonUtil.parse(json));
		} catch (HgException e) {
			root.add(new DefaultMutableTreeNode(e.getMessage()));
		}
		tree.setModel(new DefaultTreeModel(root));
		tree.expandRow(0);
	}

	private void addChildren(DefaultMutableTreeNode node, Object value) {
		if (value instanceof Map) {
			for (Iterator it = ((Map) value).entrySet().iterator(); it.hasNext();) {
				Map.Entry e = (Map.Entry) it.next();
				node.add(createNode(String.valueOf(e.getKey()), e.getValue()));
			}
		} else if (value instanceof List) {
			List list = (List) value;
			for (int i = 0; i < list.size(); i++) {
				node.add(createNode("[" + i + "]", list.get(i)));
			}
		}
	}

	private DefaultMutableTreeNode createNode(String key, Object value) {
		if (value instanceof Map || value instanceof List) {
			DefaultMutableTreeNode node = new DefaultMutableTreeNode(key);
			addChildren(node, value);
			return node;
		}
		return new DefaultMutableTreeNode(key + ": " + value);
	}
}
