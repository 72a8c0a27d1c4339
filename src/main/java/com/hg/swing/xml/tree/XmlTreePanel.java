package com.hg.swing.xml.tree;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;

import org.dom4j.Element;

/**
 * A toolbar over an XmlTree of one element. The tree is built anew by each setRootElement and is
 * null while no element is shown; its scroll pane sits directly in this panel.
 */
public class XmlTreePanel extends JPanel {

	public XmlTree treeView;
	public XmlTreeListener listener;
	private JToolBar toolBar;
	private JScrollPane scrollPane;
	private boolean editable = false;

	public XmlTreePanel() {
		super(new BorderLayout());
		toolBar = new JToolBar();
		toolBar.setFloatable(false);
		toolBar.setRollover(true);
		add(toolBar, BorderLayout.NORTH);
	}

	public JToolBar getToolBar() {
		return toolBar;
	}

	public void setEditable(boolean flag) {
		editable = flag;
		if (treeView != null) {
			treeView.setEditable(flag);
		}
	}

	/**
	 * Shows the element as the root of a new tree; null clears the panel.
	 */
	public void setRootElement(Element root) {
		if (scrollPane != null) {
			remove(scrollPane);
			scrollPane = null;
		}
		treeView = null;
		if (root != null) {
			treeView = new XmlTree(new XmlTreeNode(new XmlElementObject(root)));
			treeView.listener = listener;
			treeView.setEditable(editable);
			scrollPane = new JScrollPane(treeView);
			add(scrollPane, BorderLayout.CENTER);
		}
		revalidate();
		repaint();
	}
}
