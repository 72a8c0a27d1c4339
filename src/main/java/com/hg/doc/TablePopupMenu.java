/*
 * Builds the table-editing commands for a DocBuilder as Swing actions and offers them both as a
 * context menu and as a toolbar. getActions creates the nine actions once and caches them, so the
 * menu and the toolbar share the same Action objects. Every action reads the owner's active
 * component as a GridPanel and calls one table operation on it; the structural ones then refresh
 * the current page. The popup holds a table submenu followed by the general items from
 * EditPopupMenu.
 */
package com.hg.doc;

import com.hg.swing.ActionBase;
import com.hg.swing.Resource;
import com.hg.swing.SwingUtil;
import com.hg.util.Messages;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;

public class TablePopupMenu extends JPopupMenu {
  
  /**
   * DocBuilder whose active component and page refresh every action uses.
   */
  DocBuilder owner;
  
  public TablePopupMenu(DocBuilder owner) {
    
    this.owner = owner;
    
    // Create menu
    {
      // The table commands go into a submenu so the general edit items added below stay at the top
      // level.
      JMenu jMenu = new JMenu( Messages.getText("doc.CompTable") );
      jMenu.setIcon( Resource.getIcon("xtable") );
      
      ArrayList list = createMenuItems();
      for (int i=0; i < list.size(); i++) {
        // Entries that are not menu items, the empty strings from createMenuItems, become
        // separators.
        if ( list.get(i) instanceof JMenuItem ) {
          jMenu.add( (JMenuItem)list.get(i) );
        } else {
          jMenu.addSeparator();
        }
      }
      
      add(jMenu);
    }
    
    // Each entry from EditPopupMenu is cast to JMenuItem, so that list must hold only menu items;
    // a separator marker there would fail the cast.
    ArrayList list = new EditPopupMenu(owner).buildMenuItems();
    for (int i=0; i < list.size(); i++) {
      add( (JMenuItem)list.get(i) );
    }
  }
  
  /**
   * Created lazily by getActions and reused afterwards; its keys are the command names read by
   * createMenuItems and createToolBar.
   */
  private HashMap actions;
  
  public HashMap getActions() {
    // Built only on the first call, so enabling or disabling an action shows in both the menu and
    // the toolbar.
    if( actions == null ) {
      actions = new HashMap();
      actions.put("insertRow", new ActionBase(
          Messages.getText("doc.InsertRow"), 
          Resource.getIcon("addRow") ) {
        public void actionPerformed(ActionEvent e) {
          // The active component must be a GridPanel when this runs; any other type makes the cast
          // throw ClassCastException.
          GridPanel gridPanel = (GridPanel)TablePopupMenu.this.owner.getActiveComponent();
          gridPanel.insertRow();
          // Refreshing the page redraws the table after the structural change; the two style
          // actions below do not refresh.
          TablePopupMenu.this.owner.refreshCurrentPage();
        }
      });
      actions.put("appendRow", new ActionBase(
          Messages.getText("doc.AppendRow"), 
          Resource.getIcon("appendRow") ) {
        public void actionPerformed(ActionEvent e) {
          GridPanel gridPanel = (GridPanel)TablePopupMenu.this.owner.getActiveComponent();
          gridPanel.insertRowBelow();
          TablePopupMenu.this.owner.refreshCurrentPage();
        }
      });
      
      actions.put("insertCol", new ActionBase(
          Messages.getText("doc.InsertCol"), 
          Resource.getIcon("addCol") ) {
        public void actionPerformed(ActionEvent e) {
          GridPanel gridPanel = (GridPanel)TablePopupMenu.this.owner.getActiveComponent();
          gridPanel.insertColumn();
          TablePopupMenu.this.owner.refreshCurrentPage();
        }
      });
      actions.put("appendCol", new ActionBase(
          Messages.getText("doc.AppendCol"), 
          Resource.getIcon("appendCol") ) {
        public void actionPerformed(ActionEvent e) {
          GridPanel gridPanel = (GridPanel)TablePopupMenu.this.owner.getActiveComponent();
          gridPanel.insertColumnRight();
          TablePopupMenu.this.owner.refreshCurrentPage();
        }
      });
      
      actions.put("delRow", new ActionBase(
          Messages.getText("doc.DeleteRow"), 
          Resource.getIcon("delRow") ) {
        public void actionPerformed(ActionEvent e) {
          GridPanel gridPanel = (GridPanel)TablePopupMenu.this.owner.getActiveComponent();
          gridPanel.deleteRows();
          TablePopupMenu.this.owner.refreshCurrentPage();
        }
      });
      actions.put("delCol", new ActionBase(
          Messages.getText("doc.DeleteCol"), 
          Resource.getIcon("delCol") ) {
        public void actionPerformed(ActionEvent e) {
          GridPanel gridPanel = (GridPanel)TablePopupMenu.this.owner.getActiveComponent();
          gridPanel.deleteColumns();
          TablePopupMenu.this.owner.refreshCurrentPage();
        }
      });
      
      actions.put("merge", new ActionBase(
          Messages.getText("doc.MergeSplitCell"), 
          Resource.getIcon("merge") ) {
        public void actionPerformed(ActionEvent e) {
          GridPanel gridPanel = (GridPanel)TablePopupMenu.this.owner.getActiveComponent();
          gridPanel.mergeOrSplit();
          TablePopupMenu.this.owner.refreshCurrentPage();
        }
      });
      
      actions.put("toinput", new ActionBase(
          Messages.getText("doc.ToInput"), 
          Resource.getIcon("textfield") ) {
        // Applies the textfield style to the GridPanel's current selection.
        public void actionPerformed(ActionEvent e) {
          ( (GridPanel)TablePopupMenu.this.owner.getActiveComponent() ).applyStyleToSelection("textfield");
        }
      });
      
      actions.put("torect", new ActionBase(
          Messages.getText("doc.ToRect"), 
          Resource.getIcon("rectangle") ) {
        public void actionPerformed(ActionEvent e) {
          ( (GridPanel)TablePopupMenu.this.owner.getActiveComponent() ).applyStyleToSelection("rectangle");
        }
      });
      
    }
    return actions;
  }
  
  /**
   * Builds the table menu items; an empty string marks a separator.
   */
  private ArrayList createMenuItems() {
    ArrayList list = new ArrayList();
    
    HashMap actions = getActions();
    // This order fixes the submenu layout: seven structural commands, a separator marker, then the
    // two style commands.
    list.add( new JMenuItem( (ActionBase)actions.get("insertRow") ) );
    list.add( new JMenuItem( (ActionBase)actions.get("appendRow") ) );
    list.add( new JMenuItem( (ActionBase)actions.get("insertCol") ) );
    list.add( new JMenuItem( (ActionBase)actions.get("appendCol") ) );
    list.add( new JMenuItem( (ActionBase)actions.get("delRow") ) );
    list.add( new JMenuItem( (ActionBase)actions.get("delCol") ) );
    list.add( new JMenuItem( (ActionBase)actions.get("merge") ) );
    list.add("");
    list.add( new JMenuItem( (ActionBase)actions.get("toinput") ) );
    list.add( new JMenuItem( (ActionBase)actions.get("torect") ) );
    
    return list;
  }
  
  
  public JToolBar createToolBar() {
    // The toolbar takes the submenu's title and the same actions in the same order, with a
    // separator before the style commands.
    JToolBar tb = new OverflowToolBar( Messages.getText("doc.CompTable") );
    tb.setRollover(true);
    
    HashMap actions = getActions();
    tb.add( (ActionBase)actions.get("insertRow") );
    tb.add( (ActionBase)actions.get("appendRow") );
    tb.add( (ActionBase)actions.get("insertCol") );
    tb.add( (ActionBase)actions.get("appendCol") );
    tb.add( (ActionBase)actions.get("delRow") );
    tb.add( (ActionBase)actions.get("delCol") );
    tb.add( (ActionBase)actions.get("merge") );
    
    SwingUtil.addToolBarSeparator(tb);
    tb.add( (ActionBase)actions.get("toinput") );
    tb.add( (ActionBase)actions.get("torect") );
    
    // Returned hidden, so the caller decides when the table toolbar appears.
    tb.setVisible(false);
    return tb;
  }
}
