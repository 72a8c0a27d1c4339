/*
 * Tree model whose root shows a localized label. Its children are rebuilt by loadSources for one
 * builder and document: a params node, a rowsets node, and a dbconns node only when database
 * features are enabled.
 */
package com.hg.doc;

import com.hg.util.Messages;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

/**
 * Tree model of the document's parameters, row sets and database
 * connections.
 */

public class DocTreeModel extends DefaultTreeModel {
    public DocTreeNode paramsNode, connsNode, rowsetsNode;

    public DocTreeModel() {
        super(new DefaultMutableTreeNode(
            Messages.getText("doc.ParamAndData")));
    }

    public void loadSources(DocBuilder builder, Document2 document) {
        DefaultMutableTreeNode root = (DefaultMutableTreeNode)this.root;
        // Clearing first lets loadSources run again without duplicating nodes.
        root.removeAllChildren();
        root.add(paramsNode = new DocTreeNode(builder, document, "params"));
        root.add(rowsetsNode = new DocTreeNode(builder, document, "rowsets"));
        // When the feature is off, connsNode keeps its previous value, or null if it was never
        // set.
        if (Features.isDbEnabled()) {
            root.add(connsNode = new DocTreeNode(builder, document, "dbconns"));
        }
    }
}
