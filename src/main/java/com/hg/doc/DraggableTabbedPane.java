/*
 * Tabbed pane whose selected tab can be dragged to a new position. A drag gesture records the
 * selected index when there are at least two tabs, and hovering selects the tab under the pointer.
 * The drop removes the dragged tab and reinserts it at the selection left after the removal,
 * keeping its title, icon and any custom tab component. dragTabIndex is -1 whenever no tab drag
 * from this pane is under way, so dragOver and drop ignore other drags.
 */
package com.hg.doc;

import java.awt.Component;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;

import javax.swing.Icon;
import javax.swing.JTabbedPane;

public class DraggableTabbedPane extends JTabbedPane implements DropTargetListener, DragSourceListener, DragGestureListener
{
   private int dragTabIndex = -1;

   public DraggableTabbedPane()
   {
      // The pane acts as its own drop target and drag-gesture listener; the DropTarget constructor
      // registers itself on the component, so its reference need not be kept.
      new DropTarget(this, this);
      DragSource.getDefaultDragSource().createDefaultDragGestureRecognizer(this, DnDConstants.ACTION_MOVE, this);
   }
   public void dragEnter(DropTargetDragEvent e)
   {
   }

   public void dragOver(DropTargetDragEvent e)
   {
      if (dragTabIndex >= 0)
         {
         for (int i=0; i < getTabCount(); i++)
            {
            // Selecting the hovered tab sets the insertion point that drop reads later.
            if (getBoundsAt(i).contains(e.getLocation()))
               {
               setSelectedIndex(i);
               return;
               }
            }
         }
   }

   public void dropActionChanged(DropTargetDragEvent e)
   {
   }

   public void dragExit(DropTargetEvent e)
   {
   }

   public void drop(DropTargetDropEvent e)
   {
      if (dragTabIndex >= 0)
         {
         Component jc = null;
         try
            {
            // Tab components are read and restored reflectively; if either call fails, the
            // exception is ignored and only the title and icon carry over.
            jc = (Component) this.getClass().getMethod("getTabComponentAt", new Class[] { int.class }).invoke(this, new Object[] { new Integer(dragTabIndex) });
            } catch (Exception ex) {}

         String str = getTitleAt(dragTabIndex);
         Icon ic = this.getIconAt(dragTabIndex);
         Component cmp = getComponentAt(dragTabIndex);
         removeTabAt(dragTabIndex);
         // The index is read after the removal, so it reflects how JTabbedPane shifted the
         // selection when the tab was removed.
         int nselectedIndex = getSelectedIndex();
         insertTab(str, null, cmp, null, getSelectedIndex());
         setSelectedIndex(nselectedIndex);
         if (jc != null)
            {
            try {
                this.getClass().getMethod("setTabComponentAt", new Class[] { int.class, Component.class }).invoke(this, new Object[] { new Integer(nselectedIndex), jc });
                } catch (Exception ex) {}
            }
         setIconAt(nselectedIndex, ic);
         dragTabIndex = -1;
      }
   }

   public void dragEnter(DragSourceDragEvent e)
   {
   }

   public void dragOver(DragSourceDragEvent e)
   {
   }

   public void dropActionChanged(DragSourceDragEvent e)
   {
   }

   public void dragExit(DragSourceEvent e)
   {
   }

   public void dragDropEnd(DragSourceDropEvent e)
   {
      dragTabIndex = -1;
   }

   public void dragGestureRecognized(DragGestureEvent e)
   {
      if (getTabCount() > 1)
         {
         dragTabIndex = getSelectedIndex();
         e.startDrag(DragSource.DefaultMoveDrop, new com.hg.swing.DragTransferable());
         }
   }
}
