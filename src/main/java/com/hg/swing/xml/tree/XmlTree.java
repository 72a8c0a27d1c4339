package com.hg.swing.xml.tree;

import java.awt.Component;

import javax.swing.DefaultCellEditor;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellEditor;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import com.hg.swing.edit.text.EditPane;

/**
 * Tree of an XML element. An edited node's text goes to the listener (the node is the selection),
 * not into the node; the node's children are then read again.
 */
public class XmlTree extends EditPane {

	public XmlTreeListener listener;

	public XmlTree(XmlTreeNode root) {
		super(null);
		setModel(new DefaultTreeModel(root) {
			public void valueForPathChanged(TreePath path, Object newValue) {
				if (listener != null) {
					listener.setNodeText(XmlTree.this, String.valueOf(newValue));
				}
				XmlTreeNode node = (XmlTreeNode) path.getLastPathComponent();
				if (node.isLeaf() && node.getParent() != null) {
					node = (XmlTreeNode) node.getParent();
				}
				node.reload();
				nodeStructureChanged(node);
			}
		});
		setEditable(false);
		DefaultTreeCellRenderer renderer = new DefaultTreeCellRenderer();
		setCellRenderer(renderer);
		// The editor starts from the element's text or the attribute's value, not the node label.
		setCellEditor(new DefaultTreeCellEditor(this, renderer, new DefaultCellEditor(new JTextField()) {
			public Component getTreeCellEditorComponent(JTree tree, Object value, boolean isSelected,
					boolean expanded, boolean leaf, int row) {
				Component c = super.getTreeCellEditorComponent(tree, value, isSelected, expanded, leaf, row);
				Object o = ((XmlTreeNode) value).getUserObject();
				((JTextField) c).setText(o instanceof XmlElementObject ? ((XmlElementObject) o).element.getText()
						: ((XmlAttributeObject) o).attribute.getValue());
				return c;
			}
		}));
	}
}
