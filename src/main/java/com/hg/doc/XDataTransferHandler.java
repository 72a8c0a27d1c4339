package com.hg.doc;

import com.hg.swing.MultiTransferable;
import com.hg.swing.xml.tree.XmlAttributeObject;
import com.hg.swing.xml.tree.XmlElementObject;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.TransferHandler;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.dom4j.Node;

/**
 * Drags the selected XML nodes of the XDataPanel tree as elements bound to their XPath, or as a
 * binding for the drag types Bind, XData and the statistics.
 */
public class XDataTransferHandler extends TransferHandler {
	/** ElementMenu.STAT_COUNT to STAT_MIN as XPaths over the nodes at {0} */
	private static final String[] STATS = {"count({0})", "sum({0})", "sum({0}) div count({0})", "{0}[not(. < {0})]", "{0}[not(. > {0})]"};
	private XDataPanel panel;

	public XDataTransferHandler(XDataPanel panel) {
		this.panel = panel;
	}

	protected Transferable createTransferable(JComponent c) {
		TreePath[] paths = ((JTree) c).getSelectionPaths();
		if (paths == null)
			return null;
		ArrayList xml = new ArrayList();
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < paths.length; i++) {
			Object o = ((DefaultMutableTreeNode) paths[i].getLastPathComponent()).getUserObject();
			Node node = null;
			if (o instanceof XmlElementObject)
				node = ((XmlElementObject) o).element;
			else if (o instanceof XmlAttributeObject)
				node = ((XmlAttributeObject) o).attribute;
			// Text leaves have no node of their own.
			if (node != null && panel.getDragType() < 0) {
				// Bind, XData and the statistics send a binding of the first node, as TreeTransferHandler does
				int type = panel.getDragType();
				String bind = "${" + (type >= ElementMenu.STAT_MIN ? STATS[-type - 1].replace("{0}", node.getPath()) : node.getPath()) + "}";
				return new MultiTransferable(new Object[] {bind, bind}, new DataFlavor[] {BindingHelper.bindFlavor, DataFlavor.stringFlavor});
			}
			if (node != null) {
				xml.add(panel.exportData(node.getPath(), 0, node.getName()));
				text.append("${").append(node.getPath()).append("}");
			}
		}
		if (xml.size() == 0)
			return null;
		return new MultiTransferable(new Object[] {xml.toArray(new String[xml.size()]), text.toString()},
				new DataFlavor[] {BindingHelper.xdataFlavor, DataFlavor.stringFlavor});
	}

	public int getSourceActions(JComponent c) {
		return COPY;
	}
}
