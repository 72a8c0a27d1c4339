package com.hg.doc.dialog.files;

import com.hg.util.HgException;

import java.awt.Component;
import java.util.ArrayList;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Tree node of one server folder. Its subfolders are fetched only when first needed.
 */
public class DirNode extends DefaultMutableTreeNode {
    private boolean loaded = false;

    public DirNode(DocItem item) {
        super(item);
        // placeholder, so the folder can be expanded before its subfolders are fetched
        add(new DefaultMutableTreeNode());
    }

    public void load() throws HgException {
        if (!loaded) {
            loadChildren();
        }
    }

    /**
     * Fetches the subfolders again and replaces the children.
     */
    public void loadChildren() throws HgException {
        removeAllChildren();
        ArrayList children = ((FileBrowser) getUserObject()).getChildren();
        for (int i = 0; i < children.size(); i++) {
            add((DirNode) children.get(i));
        }
        loaded = true;
    }

    public Component getDetailComponent() throws HgException {
        load();
        return ((DocItem) getUserObject()).buildPanel();
    }
}
