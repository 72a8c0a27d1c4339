/*
 * Builds the document editor as a split pane. The left side holds a toolbar for adding and
 * removing pages above a thumbnail list of pages, and the right side holds the scrolled page
 * canvas. loadDocument binds the pane to a Document2 and builds the back and front margin views,
 * while the canvas and list are created on the first load and reused after that. Changes of scale
 * or page setup end in setPageOrigin, which refits the canvas frame and lays out the scroller
 * again. collectDocument gathers the edited state into a Document2.
 */
package com.hg.doc;

import com.hg.swing.PopupButton;
import com.hg.swing.Resource;
import com.hg.swing.SwingUtil;
import com.hg.util.Messages;

import java.awt.BorderLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;

/**
 * Editing view for documents: a page list on the left and
 * the page canvas on the right.
 */
public class DocumentPane extends PageEditor implements Listener
{


	/** The main view of the document. */
	public JSplitPane splitPane = new JSplitPane();
	/**
	 * Declared without an initializer: a field initializer would run after the super constructor
	 * and overwrite a value set during it. This view and pageList are assigned only in
	 * loadDocument.
	 */
	public DocumentCanvas pageView;
	public PageThumbnailList pageList;

	/** Scroll pane around the page canvas. */
	private JScrollPane contentScroll;

	/**
	 * Returns the whole split pane, not the inner scroller, so callers embed the page list as
	 * well.
	 */
	public JComponent getScrollPane()
	{
		return splitPane;
	}

	public void setEditing( boolean editing )
	{
		super.setEditing( editing );
		// pageList stays null until loadDocument has run.
		if( editing && pageList != null )
			pageList.repaint();
	}

	public DocumentPane( DocBuilder app, Document2 sheet )
	{
		super( app, sheet );
		
		splitPane.setDividerSize( 6 );
		JPanel pageListPanel = new JPanel( new BorderLayout() );
		OverflowToolBar tt = new OverflowToolBar();
		JButton add = new JButton( Resource.getIcon( "add" ) );
		add.addActionListener( new ActionListener()
		{

			public void actionPerformed( ActionEvent e )
			{
				pageList.addNewPage();
			}
		} );
		add.setToolTipText( Messages.getText( "swing.Add" ) );
		tt.add( add );

		PopupButton more = new PopupButton( Messages.getText( "swing.Add" ) );
		ElementMenu menu = new ElementMenu( false, false );
		// The menu reports picks to this pane as its Listener.
		menu.setListener( this );
		more.popupMenu = menu;
		tt.add( more );

		JButton del = new JButton( Resource.getIcon( "delete" ) );
		del.addActionListener( new ActionListener()
		{

			public void actionPerformed( ActionEvent e )
			{
				pageList.removeSelectedPages();
			}
		} );
		del.setToolTipText( Messages.getText( "swing.Delete" ) );
		tt.add( del );

		pageListPanel.add( tt, BorderLayout.NORTH );
		// pageList and pageView must already exist here. Only loadDocument creates them.
		pageListPanel.add( new JScrollPane( pageList ), BorderLayout.CENTER );
		SwingUtil.setEmptySize( pageListPanel );
		splitPane.setDividerLocation( 200 );
		splitPane.setLeftComponent( pageListPanel );

		contentScroll = new JScrollPane(pageView);
		contentScroll.getVerticalScrollBar().setUnitIncrement( 20 );
		contentScroll.setBorder( BorderFactory.createEmptyBorder() );

		splitPane.setRightComponent( contentScroll );
		
		PageSetup pageSetup = sheet.getPageSetup();
		// Fits the canvas frame to the sheet's page size once both sides are in the split pane.
		setPageOrigin(pageSetup.width, pageSetup.height);
	}

	public void refreshItems()
	{
	}

	public void repaint()
	{
		// also called by the JPanel constructor, before loadDocument has made the canvas
		if( pageView != null )
			pageView.repaint();
	}

	public void setScale( double scale )
	{
		// A zero or negative scale falls back to 25 percent.
		if( scale <= 0 )
			scale = 0.25;
		// The canvas refreshes only on a real change, but the slider and field are always set; 1.5
		// shows as 150, and 0.333 is truncated to 33.
		if( scale != documentData.scale )
		{
			documentData.scale = scale;
			app.setScale( scale );
			pageView.refresh();
		}
		zoomSlider.setValue( (int)(scale * 100) );
		zoomField.setText( String.valueOf( (int)(scale * 100) ) );
	}
	
	public void loadDocument( Document2 sheet )
	{
		documentData = sheet;
		// The document takes the application's current scale, not its own.
		documentData.scale = app.getScale();
		
		pageLayout = new RulerPainter( app, sheet.getPageSetup() );

		documentData.backElement.name = "back";
		backPage = new MarginGuideView( app, documentData.backElement )
		{
			protected void onDoubleClick( MouseEvent e )
			{
				backButton.doClick();
				// Double-clicking the back page clicks the back button and hands focus back to the
				// page frame.
				pageView.pageFrame.requestFocus();
			}
		};
		backPage.draggable = false;
		backPage.resizable = false;
		backPage.setVisible( false );
		backButton.setSelected( false );

		documentData.frontElement.name = "front";
		frontPage = new MarginGuideView( app, documentData.frontElement );
		frontPage.draggable = false;
		frontPage.resizable = false;
		frontPage.setVisible( false );
		createBackgroundPage();
		frontButton.setSelected( false );

		if( pageView == null )
		{
			pageView = new DocumentCanvas( this );
			pageList = new PageThumbnailList( this, pageView );
		}

		pageView.rebuildLayout();
		pageList.setSheet( sheet );
		// The list is rebuilt from the sheet and its first page is selected.
		pageList.selectPage( 0 );
	}

	
	
	public void setPageSettings( PageSetup pageSetup )
	{
		super.setPageSettings( pageSetup );

		// The document must hold the new setup before the list refreshes and the back and front
		// views are laid out from it.
		documentData.setPageSetup( pageSetup );

		pageList.refresh();
		layoutPage( backPage );
		layoutPage( frontPage );

		setPageOrigin(pageSetup.width, pageSetup.height);
	}
	
	public Document2 collectDocument()
	{
		// Pages come from the list, then the back, front and body cells are replaced with the
		// state synced from their views.
		Document2 cs = pageList.syncSheet();

		cs.backElement = (Cell2)backPage.syncElement();
		cs.frontElement = (Cell2)frontPage.syncElement();
		cs.body = (Cell2)backgroundPage.syncElement();
		return cs;
	}

	protected void layoutPage( ComponentBase pageView )
	{
		int g = app.getGridSize();
		PageSetup p = documentData.getPageSetup();
		// The view is placed at 28 minus the grid size and is two grid widths larger than the
		// page, so the page lands at 28; with grid 8 and a 600 by 800 page the bounds are 20, 20,
		// 616, 816.
		pageView.setBounds( 
			28 - g, 28 - g, 
			p.getPixelWidth() + g * 2, p.getPixelHeight() + g * 2 );
	}


	
	protected void setPageOrigin( int width, int height )
	{
		super.setPageOrigin( width, height );
		pageView.updateFrameBounds();
		contentScroll.doLayout();
		contentScroll.repaint();
	}

	public void itemSelected( int type, String name, Icon icon )
	{
		ComponentBase component = app.sidePalette.createFigure(type);
		// These codes only get defaults, while 16 and 18 ask for a file first; a cancelled chooser
		// leaves the component as created.
		if( type == 5 || type == 17 
			|| type == 22 || type == 6 
			|| type == 8 || type == 4 )
		{
			component.applyDefaults();
		}
		else if( type == 16 )
		{
			String url = app.getImageLib().openChooser();
			if( url != null )
			{
				component.applyProperty( "src", url );
				// Autosize lets layout find the image's natural size, which is converted to pixels
				// and padded by one grid width per side before the mode returns to normal.
				component.element.sizeMode = 
					"autosize";
				component.element.layout();
				component.setSize( 
					app.toPixels( 
						(double)component.element.width ) 
						+ app.getGridSize() * 2, 
					app.toPixels( 
						(double)component.element.height ) 
						+ app.getGridSize() * 2 );
				component.element.sizeMode = 
					"normal";
			}
		}
		else if( type == 18 )
		{
			// the document file, asked for as the palette's CDoc does
			String url = Features.chooseFile( app, BuildInfo.getFileExtensions(), "" );
			if( url != null ) 
			{
				component.applyProperty( "src", url );
				component.applyProperty( "format", 
					ZipPageWriter.detectFormat( url ) );
			}
		}
		
		// Every pick, whatever its branch, is wrapped as a page and inserted into the list.
		pageList.insertPage(pageList.asPage(component.element));
	}
	
	/**
	 * Moves the focused back or front page view.
	 */
	public void moveSelected( int dx, int dy, int type, boolean onLevel )
	{
		if( backPage.hasFocus() || frontPage.hasFocus() ) 
		{
			ComponentBase of;
			if( backPage.hasFocus() ) of = backPage;
			else of = frontPage;
			
			BoundsAccessor ba = new BoundsAccessor( of );
			// On level, the resize acts on the selection box, which is set to the inner page area
			// in snap mode; bounds 20, 20, 616, 816 with grid 8 become 28, 28, 600, 800.
			if( onLevel ) 
			{
				Rectangle b = of.getBounds();
				b.width -= app.getGridSize() * 2;
				b.height -= app.getGridSize() * 2;
				b.x += app.getGridSize();
				b.y += app.getGridSize();
				selectionBox.setBounds( b );
				ba = new BoundsAccessor( selectionBox );
				selectionBox.setMode( SelectionFrame.MODE_SNAP );
			}
			else 
			{
				selectionBox.setMode( SelectionFrame.MODE_NONE );
			}
			resizeBy( ba, dx, dy, type );
			
			// The new size goes to the ruler layout and the view is moved back to its fixed
			// origin, so only the size change stays.
			pageLayout.layout.width = of.element.width;
			pageLayout.layout.height = of.element.height;
			of.setLocation( 28 - app.getGridSize(), 28 - app.getGridSize() );
			contentScroll.repaint();
		}
	}
	
	protected void toggleFrontPage() 
	{
		// The canvas frame shows only while neither the back nor the front button is selected.
		pageView.pageFrame.setVisible( 
			!backButton.isSelected() && !frontButton.isSelected() );
		super.toggleFrontPage();
	}

	protected void toggleBackPage() 
	{	
		pageView.pageFrame.setVisible( 
			!backButton.isSelected() && !frontButton.isSelected() );
		super.toggleBackPage();
	}
	
}
