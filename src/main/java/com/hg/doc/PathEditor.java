package com.hg.doc;

import com.hg.swing.ActionPanel;

/**
 * Action panel editing a path value through the document builder.
 */

public class PathEditor extends ActionPanel {
    private DocBuilder dataSource;

    public PathEditor(DocBuilder dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * A null result from findShape keeps the current value.
     */
    protected void runAction() {
        String dir = dataSource.findShape(getValue());
        if (dir != null) {
            setValue(dir);
        }
    }

    protected String getPathType() {
        return "path";
    }
}
