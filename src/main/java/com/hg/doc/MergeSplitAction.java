/*
 * Context-menu action that calls insertCells on the owner's active component, which must be a
 * SheetPanel for the cast to succeed.
 */
package com.hg.doc;

import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;

import com.hg.swing.ActionBase;

class MergeSplitAction extends ActionBase
{

final DocContextMenu menu;

MergeSplitAction(DocContextMenu menu, String name, ImageIcon icon)
{
	super(name, icon);
	this.menu = menu;
}


public void actionPerformed(ActionEvent e)
{
	((SheetPanel)menu.owner.getActiveComponent()).insertCells();
}


}
