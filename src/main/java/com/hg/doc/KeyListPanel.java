/*
 * Icon item whose getKeys reports the row-set names of the builder's current page, read again on
 * each call.
 */
package com.hg.doc;

import com.hg.swing.IconItem2;
import com.hg.swing.Resource;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the keys of the current page's document data.
 */

public class KeyListPanel extends IconItem2 {
    private DocBuilder source;

    public KeyListPanel(DocBuilder source) {
        super(Resource.getIcon("table"));
        this.source = source;
    }

    public List getKeys() {
        ArrayList list = new ArrayList();
        // Copies the keys into a new list, so callers get a snapshot instead of the live key set;
        // the order follows the map's key set.
        for (Object obj: source.getCurrentPage().getDocumentData().rowSets.keySet()) {
            list.add(obj);
        }
        return list;
    }
}
