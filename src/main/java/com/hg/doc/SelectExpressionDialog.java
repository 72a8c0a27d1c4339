/*
 * Shows an expression field above the builder's document tree. Selecting a tree node writes that
 * node's label, as the tree panel renders it, into the field and replaces what was typed.
 * showExpressionPanel adds the kind to the title, sets the starting text (null gives an empty
 * field) and shows the dialog; getSelected then reads the field.
 */
package com.hg.doc;

import com.hg.doc.tree.DocTreeNode;
import com.hg.doc.tree.DocumentTreePanel;
import com.hg.swing.InputField;
import com.hg.util.Messages;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Asks for an expression; choosing a node of the data tree puts its value in the field.
 */
public class SelectExpressionDialog extends DialogBase {

	private InputField exprField = new InputField();
	private DocumentTreePanel treePanel;

	public SelectExpressionDialog(DocBuilder builder) {
		super(builder);
		setTitle(Messages.getText("swing.Select"));
		treePanel = new DocumentTreePanel(builder, -6);
		treePanel.tree.addTreeSelectionListener(new TreeSelectionListener() {
			public void valueChanged(TreeSelectionEvent e) {
				// The guard skips selection events that carry no path.
				if (e.getPath() != null) {
					// The casts assume each tree node is a DefaultMutableTreeNode whose user
					// object is a DocTreeNode; any other kind would throw ClassCastException.
					Object item = ((DefaultMutableTreeNode) e.getPath().getLastPathComponent()).getUserObject();
					exprField.setText(treePanel.nodeLabel((DocTreeNode) item));
				}
			}
		});
		JPanel content = new JPanel(new BorderLayout(0, 4));
		content.add(exprField, BorderLayout.NORTH);
		content.add(treePanel, BorderLayout.CENTER);
		getContentPane().add(content, BorderLayout.CENTER);
		getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
		setSize(360, 420);
	}

	/**
	 * Opens the dialog on the current expression of the named property kind ("table", "input").
	 */
	public void showExpressionPanel(String expr, String kind) {
		setTitle(Messages.getText("swing.Select") + " - " + kind);
		exprField.setText(expr == null ? "" : expr);
		setVisible(true);
	}

	public String getSelected() {
		return exprField.getText();
	}
}
