/*
 * A JTable that acts as both drag source and drop target so rows can be reordered by dragging. A
 * drag gesture sends only the selected row index, and a drop moves that row inside the RowSet of
 * the table's RowSetTableModel to the row under the drop point. While something is dragged over
 * the table, the row under the pointer is selected. Most other listener callbacks are empty.
 */
package com.hg.doc;

import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.swing.RowSetTableModel;
import com.hg.swing.RowTransferable;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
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

import javax.swing.JTable;

public class DragDropTable extends JTable implements DropTargetListener,DragSourceListener,DragGestureListener{
	// necessary for DnD
	  DropTarget dropTarget = new DropTarget(this,this);
	DragSource dragSource = DragSource.getDefaultDragSource();
	
	public DragDropTable(RowSetTableModel rsTModel){
		super(rsTModel);
		// Reports copy-or-move drag gestures on this table to dragGestureRecognized.
		dragSource.createDefaultDragGestureRecognizer(
				    this,DnDConstants.ACTION_COPY_OR_MOVE, this);
	}
	
	public void dragEnter(DropTargetDragEvent arg0) {
	}
	
	public void dragOver(DropTargetDragEvent arg0) {
		   // Highlights the row under the pointer so the user sees where the dragged row will
		   // land.
		   int rowIndex=rowAtPoint(arg0.getLocation());
		   setRowSelectionInterval(rowIndex, rowIndex);
	}
	
	public void dropActionChanged(DropTargetDragEvent arg0) {
	}
	
	public void dragExit(DropTargetEvent arg0) {
	}
	
	public void dragEnter(DragSourceDragEvent arg0) {
	}
	
	public void dragOver(DragSourceDragEvent arg0) {
	}
	
	public void dropActionChanged(DragSourceDragEvent arg0) {
	}
	
	public void dragExit(DragSourceEvent arg0) {
	}
	
	public void dragDropEnd(DragSourceDropEvent arg0) {
	}
	
	public void dragGestureRecognized(DragGestureEvent arg0) {
		 RowTransferable rt=new RowTransferable();
		 // Only the selected row index travels with the drag, under the key "row"; drop looks for
		 // Integer data in any flavor.
		 rt.put("row",new Integer(getSelectedRow()));
		 arg0.startDrag(DragSource.DefaultMoveDrop,rt,this);
		 
	}
	
	public void drop(DropTargetDropEvent arg0) {
		Transferable tr = arg0.getTransferable();
    	 arg0.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);
		 DataFlavor[] flavors = tr.getTransferDataFlavors();
    	 // Each offered flavor is tried in turn, and every one that yields an Integer is taken as
    	 // an index into this table's RowSet and triggers a move.
    	 for (int i = 0; i < flavors.length; i++) {
	    	 Object data = null;
	 	      // try to get the data
	    	 	try {
				   data = tr.getTransferData(flavors[i]);
	    	 		}
	    	 	catch(Exception e) { data=null;}
	    	 	
		 	      if(data!=null&&data instanceof Integer ) {
		 	    	  int rowIndex=((Integer)data).intValue();
		 	    	  int newRowIndex=rowAtPoint(arg0.getLocation());
		 	    	  // move the dragged row to the drop position
		 	    	  RowSet rs=((RowSetTableModel)getModel()).rowSet;
		 	    	  // The move removes first and then inserts at the drop row: with rows
		 	    	  // A,B,C,D, dragging row 1 onto row 3 removes B to give A,C,D, then inserts
		 	    	  // at 3 to give A,C,D,B.
		 	    	  Row row=rs.get(rowIndex);
		 	    	  rs.remove(rowIndex);
		 	    	  rs.add(newRowIndex,row);
		 	    	  
		 	      }
		 	     
		    }
    	 
    	 // Redraws the table from the now reordered RowSet.
    	 updateUI();
		      
		      // inform that the drop is complete
		 arg0.getDropTargetContext().dropComplete(true);
	}
	

}
