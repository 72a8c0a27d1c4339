/*
 * Shows the SheetEditorPanel's popup menu at the pointer when the source component gets a single
 * right-button click.
 */
package com.hg.doc;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Right mouse button clicked on tab
 */
class RightClickMenuListener extends MouseAdapter {
    final SheetEditorPanel parent;
    
    RightClickMenuListener(SheetEditorPanel parent) {
        this.parent = parent;
    }

    public void mouseClicked(MouseEvent e) {
        super.mouseClicked(e);
        if (e.getClickCount() == 1 && e.getButton() == MouseEvent.BUTTON3) {
            // The menu is shown on the clicked component itself, at the event's coordinates.
            parent.popupMenu.show((Component)e.getSource(), e.getX(), e.getY());
        }
    }
    
}
