/*
 * Builds a tree model whose empty hidden root holds one DirNode for the server home. That node is
 * a FileBrowser with an empty path, and its first level is loaded right away. An HgException from
 * that first load is ignored, so the model is still created.
 */
package com.hg.doc.dialog.files;

import com.hg.doc.DocClient;
import com.hg.util.HgException;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

public class DocTreeModel extends DefaultTreeModel {

    /**
     * Constructor.
     * 
     * @param fr the window
     */
    public DocTreeModel(DocClient fr) {
        super(new DefaultMutableTreeNode(""));
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) getRoot();
        DirNode node = new DirNode(new FileBrowser(fr, "", false));
        root.add(node);
        try {
            node.load();
        } catch (HgException ex) {
        }
    }
}
