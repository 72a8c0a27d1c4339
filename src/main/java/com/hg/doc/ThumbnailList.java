package com.hg.doc;

import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;

import javax.swing.JList;

public class ThumbnailList extends JList implements DragSourceListener,DragGestureListener,MouseMotionListener
{
	public boolean tooltipsEnabled=true;
	/** whether items can be dragged out of the list */
	public boolean actions=true;
	private ThumbnailRenderer renderer;
	/** creates a thumbnail list that has always visible caption text
	 * @param renderer the image renderer
	 */
	public ThumbnailList(ImageRenderer renderer)
	{
		this(true,renderer);
	}
	/** Creates a thumbnail list
	 * @param b set true to have caption text always over the image. False means
	 * caption text only appears on hovering(tooltip).
	 * @param renderer the image renderer
	 */
	public ThumbnailList(boolean b,ImageRenderer renderer)
	{
		super();
		setLayoutOrientation(JList.HORIZONTAL_WRAP);
		// With HORIZONTAL_WRAP, a row count of -1 fits as many cells per row as the width allows.
		setVisibleRowCount(-1);
		// -1 lets each cell's height come from the renderer.
		setFixedCellHeight(-1);
		this.renderer=new ThumbnailRenderer(b,renderer);

		setCellRenderer( this.renderer);
		addMouseMotionListener(this);
	}

	/**
	 * Sets the width of the label thumbnails in the list.
	 * @param width new width in pixels
	 */
	public void setCellWidth(int width) 
	{
		this.renderer.setCellSize(width);
	}
	/** set the cell size rectangular
	 * @param wid cell width
	 * @param hgt cell height
	 */
	public void setCellSize(int wid,int hgt)
	{
		this.renderer.setCellSizeRect(wid,hgt);
	}
	
	/**
	 * Throws ClassCastException if the list's renderer has been replaced by one that is not a
	 * ThumbnailRenderer.
	 */
	public void setRendererFlag(boolean on)
	{
		((ThumbnailRenderer)getCellRenderer()).setCaptionVisible(on);
	}

	public void setActions(boolean on)
	{
		actions=on;
		setDragEnabled(on);
	}

	public void dragGestureRecognized(DragGestureEvent dge) 
	{


	}
	public void dragEnter(DragSourceDragEvent dsde) 
	{
	}

	public void dragOver(DragSourceDragEvent dsde) 
	{
	}

	public void dropActionChanged(DragSourceDragEvent dsde) 
	{
	}

	public void dragExit(DragSourceEvent dse) 
	{
	}

	public void dragDropEnd(DragSourceDropEvent dsde) 
	{
	}
	public void mouseDragged(MouseEvent e) 
	{
	}
	public void mouseMoved(MouseEvent e) 
	{
		if (tooltipsEnabled)
		{

			// getFirstVisibleIndex returns -1 when nothing is visible, and then the loop does
			// nothing. If the pointer is over no cell, the previous tooltip text stays.
			for (int idx = getFirstVisibleIndex(); idx>=0 && idx <= getLastVisibleIndex(); ++idx ) 
			{
				if (getCellBounds(idx, idx).contains(e.getX(), e.getY()))
				{
					setToolTipText(getModel().getElementAt(idx).toString());
					break;
				}
			}
		}
	}
	/** returns the renderer associated with the thumbnailList.
	 * @return the image renderer
	 */
	public ImageRenderer getRenderer()
	{
		// Returns the wrapped image renderer, not the ThumbnailRenderer itself.
		return this.renderer.getItem();
	}
}
