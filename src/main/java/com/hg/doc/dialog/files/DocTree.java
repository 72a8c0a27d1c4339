/*
 * Shows the server folder tree from DocTreeModel with the root hidden, dragging enabled and only
 * one node selectable at a time. Each DirNode fetches its children in treeWillExpand, just before
 * it opens. A failed load is reported, and the expansion still goes ahead because nothing throws
 * ExpandVetoException. handleClick flips the checked flag of the clicked node's DocItem.
 */
package com.hg.doc.dialog.files;

import com.hg.doc.DocClient;
import com.hg.swing.ErrorReporter;

import java.awt.event.MouseEvent;

import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreePath;

/**
 * Tree for displaying server content.
 */
public class DocTree extends JTree {

    /**
     * Constructor.
     * 
     * @param frame owner window
     */
    public DocTree(DocClient frame) {
        super(new DocTreeModel(frame));
        setDragEnabled(true);
        setRootVisible(false);
        DefaultTreeSelectionModel sm = new DefaultTreeSelectionModel();
        sm.setSelectionMode(DefaultTreeSelectionModel.SINGLE_TREE_SELECTION);
        setSelectionModel(sm);
        // Row 0 is the first visible node, which is the connection folder under the hidden root.
        setSelectionRow(0);
        addTreeWillExpandListener(new TreeWillExpandListener() {

            public void treeWillExpand(TreeExpansionEvent event)
                    throws ExpandVetoException {
                DirNode node = (DirNode) event.getPath().getLastPathComponent();
                try {
                    // Loading here, before the node opens, lets the expanded node show that
                    // folder's current children from the server.
                    node.load();
                } catch (Exception ex) {
                    ErrorReporter.report(ex);
                }
            }

            public void treeWillCollapse(TreeExpansionEvent event)
                    throws ExpandVetoException {
            }
        });
    }

    protected void handleClick(MouseEvent e) {
        int row = getRowForLocation(e.getX(), e.getY());
        // getRowForLocation returns -1 when the click misses every row, so such clicks change
        // nothing.
        if (row >= 0) {
            TreePath path = getPathForRow(row);
            DirNode node = (DirNode) path.getLastPathComponent();
            DocItem item = (DocItem) node.getUserObject();
            item.setChecked(!item.isChecked());
            // repaint makes the toggled check state visible at once.
            repaint();
        }
    }
}
