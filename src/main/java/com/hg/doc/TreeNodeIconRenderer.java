/*
 * Picks tree icons by the node's user object. ExtAttribute, RowSetDef and ConnectionInfo nodes get
 * bundled icons. Other nodes use the look-and-feel open or closed folder icon, falling back to
 * bundled ones when none is set.
 */
package com.hg.doc;

import com.hg.swing.Resource;
import com.hg.util.ConnectionInfo;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * 定义用于在数据库、表等树节点控件中显示图标的渲染器类。
 * 
 */
class TreeNodeIconRenderer extends DefaultTreeCellRenderer
{
	public TreeNodeIconRenderer()
	{
		super();
	}
	
	public Component getTreeCellRendererComponent(JTree tree,
            Object value, boolean selected, boolean expanded,
            boolean leaf, int row, boolean hasFocus)
	{
		DefaultTreeCellRenderer renderer = (DefaultTreeCellRenderer)super.getTreeCellRendererComponent(
				tree, value, selected, expanded, leaf, row, hasFocus);
		// Every value is expected to be a DefaultMutableTreeNode, since the cast here does not
		// check the type.
		DefaultMutableTreeNode node = (DefaultMutableTreeNode)value;
		Object obj = node.getUserObject();
		String iconName = null;
		if (obj instanceof ExtAttribute) {
			iconName = "xparam";
		} else if (obj instanceof RowSetDef) {
			iconName = "table&database";
		} else if (obj instanceof ConnectionInfo) {
			iconName = "database";
		} else {
			// Leaves get the open icon just as expanded nodes do; only collapsed branches get the
			// closed one.
			if (expanded || leaf) {
				Object icon = UIManager.get("Tree.openIcon");
				if (icon != null && icon instanceof Icon) {
					renderer.setIcon((Icon)icon);
				} else {
					iconName = "open";
				}
			} else {
				Object icon = UIManager.get("Tree.closedIcon");
				if (icon != null && icon instanceof Icon) {
					renderer.setIcon((Icon)icon);
				} else {
					iconName = "close";
				}
			}
		}
		if (iconName != null) {
			renderer.setIcon(Resource.getIcon(iconName));
		}
		renderer.setDisabledIcon(Resource.getIcon(iconName));
		return renderer;
	}
}
