package com.hg.doc.dialog.files;

import java.awt.Component;

/**
 * An entry of the server tree: its label and the panel shown beside the tree when it is selected.
 */
public abstract class DocItem {
    public String name;
    private boolean checked = false;

    public abstract Component buildPanel();

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    /**
     * The tree shows the name.
     */
    public String toString() {
        return name;
    }
}
