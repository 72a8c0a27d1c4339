/*
 * Menu action for component items: passes the chosen item's text to insertComponent, which matches
 * it against the localized component names to pick a type.
 */
package com.hg.doc;

import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;
import javax.swing.JMenuItem;

import com.hg.swing.ActionBase;

class InsertAdvanceItem extends ActionBase {
    final DocDesignToolBar toolBar;

    InsertAdvanceItem(DocDesignToolBar toolBar, String text, ImageIcon icon, Object owner) {
        super(text, icon, owner);
        this.toolBar = toolBar;
    }

    public void actionPerformed(ActionEvent e) {
        toolBar.insertComponent(((JMenuItem) e.getSource()).getText());
    }
}
