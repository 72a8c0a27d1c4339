/*
 * Menu action that calls runReport, which resolves the active document, runs it and opens the
 * result in a viewer window.
 */
package com.hg.doc;

import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;

import com.hg.swing.ActionBase;

class ReportItem extends ActionBase {
    final DocDesignToolBar toolBar;

    ReportItem(DocDesignToolBar toolBar, String text, ImageIcon icon, Object owner) {
        super(text, icon, owner);
        this.toolBar = toolBar;
    }

    public void actionPerformed(ActionEvent e) {
        toolBar.runReport();
    }
}
