/*
 * Opens a one-field form dialog to edit a default value, and on confirmation writes the entered
 * value into the toolbar's second text.
 */
package com.hg.doc;

import com.hg.swing.LabeledToolBar;
import com.hg.util.Messages;

import java.util.ArrayList;

/**
 * Edits a default value through a form dialog.
 */
public class DefaultValueAction extends LabeledToolBar {
    private ParamDialog document;
    private DocBuilder application;
    
    /**
     * Creates a new instance of DefaultValueAction
     */
    public DefaultValueAction(final ParamDialog document, final DocBuilder application) {
        this.document = document;
        this.application = application;
    }
    
    protected void onButton () {
        // create form dialog
        ArrayList attributes = new ArrayList();
        // The form's single field comes from the parameter dialog, and its name is used afterwards
        // to read back the entered value.
        ExtAttribute attr = document.buildItem();
        attributes.add(attr);
        FormDialog dlg = new FormDialog(attributes, application);
        dlg.setTitle(Messages.getText("doc.DefaultValue"));
        // Fixes the width at 300 and keeps whatever height the dialog computed for itself.
        dlg.setSize(300, dlg.getHeight());
        dlg.setLocationRelativeTo(this);
        dlg.setVisible(true);
        // commit changes
        if (dlg.confirmed) {
            setText2(dlg.getItemValue(attr.name));
        }
    }
}
