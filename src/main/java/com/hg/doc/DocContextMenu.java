/*
 * Builds the document's right-click popup: three sheet actions created and cached by this menu
 * come first, then cut, copy, a copy-as submenu, paste, delete, select-all and search taken from
 * the owner's edit action map. The constructor stores the owner before building the items because
 * the item list reads the owner's edit actions. After adding the items, it inserts a separator
 * after the sheet entries.
 */
package com.hg.doc;

import com.hg.swing.ActionBase;
import com.hg.swing.Resource;
import com.hg.util.Messages;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;

public class DocContextMenu extends JPopupMenu
{

private HashMap actions;
DocBuilder owner;

/*
 * constructor
 */
public DocContextMenu(DocBuilder owner)
{
	// Must be set before buildMenuItems runs, since that method dereferences owner.editActions.
	this.owner = owner;
	
	// The first three items are the sheet actions, so the separator added at index 3 sits between
	// them and the edit items; changing the key count in buildMenuItems moves that boundary.
	ArrayList<JMenuItem> items = buildMenuItems();
	for (int i=0; i<items.size(); i++)
	{
		
		add(items.get(i));
	}
	
	// separate the table actions from the edit actions
	add(new Separator(), 3);
	
}


/**
 * Creates the sheet-action map on the first call and returns the same instance afterwards, so
 * every caller shares these action objects.
 */
public HashMap getActions()
{
	if (actions == null)
	{
		actions = new HashMap();
		
		actions.put("insertRow", new InsertRowAction(this, 
				Messages.getText("doc.InsertRow"), 
				Resource.getIcon("addRow")));
		
		actions.put("insertCol", new InsertColAction(this, 
				Messages.getText("doc.InsertCol"), 
				Resource.getIcon("addCol")));
		

		actions.put("merge", new MergeSplitAction(this, 
				Messages.getText("doc.MergeSplitCell"), 
				Resource.getIcon("merge")));
		
	}
	return actions;
}


private ArrayList buildMenuItems()
{
	ArrayList<JMenuItem> items = new ArrayList<JMenuItem>();
	HashMap actions = getActions();
  
  // Fixed order of the sheet entries at the top of the menu.
  String[] keys = new String[] {"insertRow", "insertCol", "merge"};
  for (int i=0; i<keys.length; i++)
  {
  	items.add(new JMenuItem((ActionBase)actions.get(keys[i])));
  }
	
	// The local variable now holds the owner's edit action map, so the keys below are looked up
	// there rather than in this menu's map.
	actions = owner.editActions.actions();

  JMenuItem mi;
  mi = new JMenuItem((ActionBase)actions.get("cut"));
  mi.setAccelerator(
  		KeyStroke.getKeyStroke(KeyEvent.VK_X, ActionEvent.CTRL_MASK));
  items.add(mi);
  mi = new JMenuItem((ActionBase)actions.get("copy"));
  mi.setAccelerator(
  		KeyStroke.getKeyStroke(KeyEvent.VK_C, ActionEvent.CTRL_MASK));
  items.add(mi);
	JMenu sub = new JMenu(Messages.getText("doc.CopyAs"));
	sub.setIcon(Resource.getIcon("copy"));
	sub.add(new JMenuItem((ActionBase)actions.get("copyXml")));
	sub.add(new JMenuItem((ActionBase)actions.get("copyXmlFile")));
	sub.add(new JMenuItem((ActionBase)actions.get("copySvg")));
	sub.add(new JMenuItem((ActionBase)actions.get("copyTxt")));
	sub.add(new JMenuItem((ActionBase)actions.get("copyImg")));
	sub.add(new JMenuItem((ActionBase)actions.get("copyImgUri")));
  items.add(sub);

  mi = new JMenuItem((ActionBase)actions.get("paste"));
  mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, ActionEvent.CTRL_MASK));
  items.add(mi);

  mi = new JMenuItem((ActionBase)actions.get("delete"));
  // Delete key with no modifier.
  mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
  items.add(mi);

  mi = new JMenuItem((ActionBase)actions.get("selectAll"));
  mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_A, ActionEvent.CTRL_MASK));
  items.add(mi);

  mi = new JMenuItem((ActionBase)actions.get("search"));
  mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F, ActionEvent.CTRL_MASK));
  items.add(mi);

	return items;
}



}
