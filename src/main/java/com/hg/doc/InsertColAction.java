package com.hg.doc;

import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;

import com.hg.swing.ActionBase;

/**
 * Action inserting a column into the active sheet.
 */
class InsertColAction extends ActionBase
{

/**
 * Gives access to the owner's active component.
 */
final DocContextMenu menu;
	

/**
 * Insert a column on the position of an existing column.
 * 
 * @param menu  context menu using this action
 */
InsertColAction(DocContextMenu menu, String name, ImageIcon icon)
{
	super(name, icon);
	this.menu = menu;
}


public void actionPerformed(ActionEvent e)
{
	// Assumes the active component is a SheetPanel; otherwise the cast throws.
	SheetPanel sp = (SheetPanel)menu.owner.getActiveComponent();
	sp.redo();
}


}
