/*
 * Paints a component's element clipped to an area inset by the grid size, outlines that area in
 * black and draws the selection on top, and reads rows from the element as a DataCell.
 */
package com.hg.doc;

import com.hg.data.RowSet;
import com.hg.sql.DbConnection;
import com.hg.util.HgException;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

/**
 * Component view that paints its element inside a black frame.
 */
public class FrameView extends ComponentBase
{
	

	public GridPanel content;

	public FrameView( DocBuilder app, DataCell cell )
	{
		super( app, cell );
		
	}

	protected void paintComponent2( Graphics g )
	{
		Graphics2D g2 = (Graphics2D)g;
		int g1 = app.getGridSize();
		// The one pixel less keeps the outline inside the component: with width 100 and grid 8 the
		// rect spans x 8 to 91.
		Rectangle rect = new Rectangle( g1, g1, getWidth() - g1 * 2 - 1, getHeight() - g1 * 2 - 1 );
		Graphics2D child = (Graphics2D)g2.create( rect.x, rect.y, rect.width, rect.height );
		try
		{
			element.paint( child );
		}
		finally
		{
			// The clipped copy is released even if painting the element throws.
			child.dispose();
		}
	
		g2.setColor( Color.BLACK );
		g2.draw( rect );
		
		selectionBox.paintSelection( g ); 
	}

	/** Returns the rows of the element. */
	public RowSet queryRows( DbConnection con ) throws HgException
	{
		return ((DataCell)element).getRowSet( con );
	}

	protected void updateCursor( MouseEvent e )
	{
		super.updateCursor( e );
	}
}
