package com.hg.doc;

import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;

import com.hg.swing.ActionBase;

/**
 * Action inserting a row into the active sheet.
 */
class InsertRowAction extends ActionBase
{

/**
 * Gives access to the owner's active component.
 */
final DocContextMenu menu;
	

/**
 * Construct an InsertRowAction.
 * 
 * @param popup  context menu using this action
 */
InsertRowAction(DocContextMenu popup, String name, ImageIcon icon)
{
	super(name, icon);
	this.menu = popup;
}


public void actionPerformed(ActionEvent e)
{
	// Assumes the active component is a SheetPanel; otherwise the cast throws.
	SheetPanel sp = (SheetPanel)menu.owner.getActiveComponent();
	sp.undo();
}


}
