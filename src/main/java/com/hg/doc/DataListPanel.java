/*
 * Shows the items of a library document as a thumbnail list and keeps that list and the document
 * file in step. A combo box holds the library paths, and each change of its selection runs
 * reloadLibrary, which flattens the document's elements and paragraphs into items. The list,
 * rendering, drag and drop and the edit actions all index into items. Edits such as add from the
 * editor selection, replace, delete and URL load change items first; saveDoc then writes items
 * back as one paragraph each, and refreshList rebuilds the visible list.
 */
package com.hg.doc;

import com.hg.swing.ActionBase;
import com.hg.swing.BackgroundTask;
import com.hg.swing.ChartTypeComboBox;
import com.hg.swing.ChartTypeItem;
import com.hg.swing.ErrorReporter;
import com.hg.swing.ListPopupMenu;
import com.hg.swing.Resource;
import com.hg.swing.SwingUtil;
import com.hg.util.DateUtil;
import com.hg.util.FileHandle;
import com.hg.util.FileUtil;
import com.hg.util.HgException;
import com.hg.util.Messages;
import com.hg.util.NumberUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;

/**
 * items is the one model shared by the list, rendering, export and saving; list rows hold only the
 * item index as text.
 */
public class DataListPanel extends JPanel implements ImageRenderer, MouseListener
{
	/** owning document builder */
	protected DocBuilder document;
	/** list showing the images */
	protected ThumbnailList itemList;
	/** combobox for file selection */
  private ChartTypeComboBox pathCombo;
	/** button for closing the current file */
  private JButton closeButton;
  
  /** this panel's main toolbar */
  public JToolBar mainToolBar;
  /** toolbar for closing the current item */
	protected JToolBar closeToolBar;
  /** drag & drop functionality */
  private DocumentTransferHandler transferHandler;
  /** button to replace the selected item */
	public JButton replaceButton;
  /** width of the table cells */
  public int cellWidth = 48;
  /** height of the table cells */
  public int cellHeight = 48;
  /** the loaded and edited document */
  protected Document2 currentDoc;
  /** the source of the UI's contents */
  protected List items = new ArrayList();
  /** popup menu of the item list */
  protected ListPopupMenu popupMenu;
  
  /**
   * Top toolbar with add, delete, replace and import; it is also the parent of the delete
   * confirmation dialog.
   */
  public JToolBar actionToolBar;

  
  /**
   * paths is either one path, or several lines where all but the last are paths and the last is
   * the index to select, the format toPathString writes.
   */
  public DataListPanel(DocBuilder document, String paths)
  {
    super();
    this.document = document;
    pathCombo = new ChartTypeComboBox();
    
		String[] files =  paths.split("\n");
		if (files.length > 1)
		{
			for (int i = 0; i < files.length - 1; i++)
			{
				// Placeholder paths are listed with the label "..." so their value is not shown.
				pathCombo.addItem(new ChartTypeItem(files[i], BuildInfo.isPlaceholder(files[i]) ? "..." : Features.stripXdocExt(files[i])));
			}		
			// For "a\nb\n1" the entries are a and b and b is selected; an index at or past the
			// entry count keeps the combo's default selection.
			int index = NumberUtil.toInt((Object) files[files.length - 1], 0);
			if (index < pathCombo.getItemCount())
				pathCombo.setSelectedIndex(index);
		}
		else
		{
			pathCombo.addItem(new ChartTypeItem(files[0], BuildInfo.isPlaceholder(files[0]) ? "..." : Features.stripXdocExt(files[0])));
		}

    // initComponents must run first because reloadLibrary fills itemList, which it creates; adding
    // the listener only after the initial setSelectedIndex keeps that call from reloading before
    // the list exists.
    initComponents();
    pathCombo.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent event)
      {
        reloadLibrary();
      }
    });
    reloadLibrary();
    
    // Only when opened on exactly the default library are the other files of the library folder
    // offered as well.
    if (paths.equals(getDefaultLibPath()))
    	loadLibFiles();
  }
  
  private void loadLibFiles()
  {
      // The folder is the data directory plus getLibFolder, the same place resolvePath saves into.
      File folder = new File(FileHandle.toDirPath(Features.getDataDir()) + getLibFolder());
      if (folder.exists())
      {
        File[] files = folder.listFiles();
        for (int i = 0; i < files.length; i++)
        {
          // the default library is listed already
          if (files[i].isFile() && !files[i].getPath().equals(getDefaultLibPath()))
          {
            pathCombo.addItem(new ChartTypeItem(files[i].getPath(), Features.stripXdocExt(files[i].getPath())));
          }
        }
      }    
  }
  
	public void mouseClicked(MouseEvent event)
	{
		// A double click with the left button puts the selected item on the page at the caret.
		if (event.getButton() == MouseEvent.BUTTON1 && event.getClickCount() == 2)
		{
			placeOnPage();
		}
	}
	public void mousePressed(MouseEvent event) {}
	public void mouseReleased(MouseEvent event) {}
	public void mouseEntered(MouseEvent event) {}
	public void mouseExited(MouseEvent event) {}
  
	public String getSelectedPath()
	{
		// Assumes a combo entry is selected; value holds the path, while the label may be
		// shortened or "...".
		return ((ChartTypeItem)pathCombo.getSelectedItem()).value;
	}
	
  protected void initComponents()
  {
  	
    // Top toolbar of edit actions; each reports its HgException instead of letting it escape the
    // event thread.
    actionToolBar = new OverflowToolBar();
    actionToolBar.setRollover(true);
    actionToolBar.setFloatable(false);
    
    final ActionBase insertNewAction = new ActionBase(Messages.getText("swing.Add"), Resource.getIcon("add"), this)
    {
      public void actionPerformed(ActionEvent event)
      {
      	try
        {
          insertNew();
        }
        catch (HgException ex)
        {
          ErrorReporter.report(ex);
        }
      }
    };
    actionToolBar.add(insertNewAction);
    final ActionBase deleteSelectedAction = new ActionBase(Messages.getText("swing.Delete"),
                                                           Resource.getIcon("delete"),
                                                           this)
    {
      public void actionPerformed(ActionEvent event)
      {
        // false means the user is asked to confirm before anything is removed.
        deleteSelected(false);
      }
    };
    actionToolBar.add(deleteSelectedAction);
  
    replaceButton = new JButton(Resource.getIcon("uplib"));
    replaceButton.setToolTipText(Messages.getText("doc.Replace"));
    replaceButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent event)
      {
        try
        {
          replaceItem();
        }
        catch (HgException ex)
        {
          ErrorReporter.report(ex);
        }
      }
    });
    actionToolBar.add(replaceButton);    
      
    SwingUtil.addToolBarSeparator(actionToolBar);
    actionToolBar.add(new ActionBase(Messages.getText("doc.Import"), Resource.getIcon("imp"), this)
    {
      public void actionPerformed(ActionEvent event)
      {
        // The chooser starts from the current library path, and the chosen file is handed to the
        // drag and drop importer.
        String path = Features.chooseFile(document, BuildInfo.getFileExtensions(), getSelectedPath());
        if (path != null)
        {
          importFile(path);
        }
      }
    });
    
		this.setLayout(new BorderLayout());
  	this.add(actionToolBar, BorderLayout.NORTH);
  	
    // Thumbnails are drawn through CachedImageLoader, which calls back render on this panel.
    itemList = new ThumbnailList(new CachedImageLoader(this));
    itemList.addMouseListener(this);
    transferHandler = new DocumentTransferHandler(this);
    itemList.setTransferHandler(transferHandler);
    itemList.setDragEnabled(true);
    JScrollPane listScrollPane = new JScrollPane(itemList);
    this.add(listScrollPane, BorderLayout.CENTER);

    mainToolBar = new JToolBar(Messages.getText("swing.ToolBar"));
		mainToolBar.setFloatable(false);
		mainToolBar.setLayout(new BorderLayout());
		mainToolBar.setRollover(true);

		JButton openButton = new JButton(Resource.getIcon("open"));
    openButton.setToolTipText(Messages.getText("swing.Open"));
		openButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent event)
			{
		      // Unlike import, open switches the combo to the chosen library, adding it if new.
		      String path = Features.chooseFile(document, BuildInfo.getFileExtensions(), getSelectedPath());
		      if (path != null)
		      {
		        selectOrInsertItem(path);
		      }
			}
		});
		mainToolBar.add(openButton, BorderLayout.WEST);
    mainToolBar.add(pathCombo, BorderLayout.CENTER);

    closeButton = new JButton(Resource.getIcon("close"));
    closeButton.setToolTipText(Messages.getText("swing.Close"));
    closeButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent event)
      {
      	// Drops the current library from the combo, not any list item.
      	removeCurrentItem();
      }
    });
		closeToolBar = new JToolBar();
		closeToolBar.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		closeToolBar.setRollover(true);
		closeToolBar.setFloatable(false);    
		closeToolBar.add(closeButton);
		closeToolBar.setBorder(BorderFactory.createEmptyBorder());
    mainToolBar.add(closeToolBar, BorderLayout.EAST);

    this.add(mainToolBar, BorderLayout.SOUTH);
    
    ActionMap am = itemList.getActionMap();
    // The Delete key runs the same action as the toolbar button, including the confirmation.
    am.put("delete", deleteSelectedAction);
    itemList.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "delete");
    
    popupMenu = new ListPopupMenu();
    
	// The menu item shares the selected items as a new document through the clipboard.
	final JMenuItem shareXDocMenuItem = new JMenuItem(Messages.getText("doc.Share") + getShareName() + ".xdoc", Resource.getIcon("xdoc"));
	shareXDocMenuItem.addActionListener(new ActionListener()
		{
		    public void actionPerformed(ActionEvent e)
		    {
		    	shareDocument();
		    }
		});
	popupMenu.addSeparator();
	popupMenu.add(shareXDocMenuItem);
    
    itemList.addMouseListener(popupMenu);
  }
  
  protected void importFile(String path)
  {
    try
    {
      // Errors of any kind are shown to the user instead of propagating.
      transferHandler.importFile(path, 0);
    }
    catch (Exception ex)
    {
      ErrorReporter.report(this, ex);
    }
  }
  
  public boolean isReadOnly()
  {
    return false;
  }
  
  protected void saveDocument()
  {
    // Opens the selected library path in the builder; nothing is written here.
    document.openPath(this.getSelectedPath(), "");
  }
  
  protected void shareDocument()
  {
  	// Does nothing without a selection; the items placed into the new document are the list's own
  	// Cell2 objects, one per paragraph.
  	int[] selectedRows = this.getSelectedIndices(false);
	if (selectedRows.length > 0)
	{
		Document2 doc = new Document2();
		doc.properties.put("title", Messages.getText("doc.Share") + getShareName());
		doc.properties.put("runTip", getLibFolder());
	  	doc.properties.put("author", this.document.userName);
	  	doc.properties.put("createDate", DateUtil.now());
				
		for (int i = 0; i < selectedRows.length; i++)
		{
			Paragraph2 para = new Paragraph2(doc);
			para.children.add(getElement(selectedRows[i]));
			doc.paragraphs.add(para);
		}
	    Features.copyShareToClipboard(doc , getShareName());
	}        			   	
  }
  
  protected void selectOrInsertItem(String item)
	{
		// An existing entry is only selected, which reloads it through the combo's listener.
		for (int i = 0; i < pathCombo.getItemCount(); i++)
		{
			if (((ChartTypeItem)pathCombo.getItemAt(i)).value.equals(item))
			{
				pathCombo.setSelectedIndex(i);
				return;
			}
		}
		
		// A new path is inserted right after the current entry and then selected; with no
		// selection it goes to index 0.
		pathCombo.insertItemAt(new ChartTypeItem(item, BuildInfo.isPlaceholder(item) ? "..." : Features.stripXdocExt(item)), pathCombo.getSelectedIndex() + 1);
		pathCombo.setSelectedIndex(pathCombo.getSelectedIndex() + 1);
	}  
  
  protected void removeCurrentItem()
  {
		// Removing the selected entry changes the selection and so reloads the panel with another
		// library.
		if (pathCombo.getSelectedIndex() != -1)
		{
			pathCombo.removeItemAt(pathCombo.getSelectedIndex());
		}
		// The combo is never left empty: the default library and the other library files are put
		// back.
		if (pathCombo.getItemCount() == 0)
		{
		  selectOrInsertItem(getDefaultLibPath());
      loadLibFiles();
		}  	
  }
  
  protected String getDefaultLibPath()
  {
		return Features.getDataDir() + "/lib/lib.xdoc";
  }
  
	/**
	 * Loads url in the background; only after success are its paragraphs and cells appended to the
	 * current document, the list refreshed and the document saved.
	 */
	protected void loadUrl(final String url)
	{
      new BackgroundTask(document)
      {
        private Document2 doc;
        public void doInBackground() throws Exception
        {
    		// Loading runs off the event thread; the merge below runs only on success.
    		doc = ZipPageWriter.loadDocument(url, "");
        }
        public void onSuccess()
        {
    		// Merged paragraphs and elements are flattened by rebuildItems before the list is
    		// refreshed and saveDoc writes items back.
    		currentDoc.paragraphs.addAll(doc.paragraphs);
    		currentDoc.elements.addAll(doc.elements);
    		rebuildItems();
          refreshList();
          saveDoc();
        }
      }.start();
	}
  
  protected void placeOnPage()
  {
    // Nothing happens without a selected item.
    int i = getSelectedIndex(false);
    if (i >= 0)
    {
      DocumentEditor editor = document.getActiveComponent();
	    // The item travels as XML and is parsed against the active editor's document, so the page
	    // gets its own element rather than the list's object.
	    ComponentBase element = ComponentBase.forElement(document, BuildInfo.parseElement(editor.getDocumentData(), (String)getExportItem(i)));
	    Point p = editor.getCaretPoint();
	    // The element is placed one grid step up and left of the caret.
	    element.setLocation(p.x - document.getGridSize(), p.y - document.getGridSize());
	    editor.insertElement(element);
    }
  }

  protected void reloadLibrary()
  {
    try
    {
			// The tooltip shows the full path, or "..." for a placeholder.
			pathCombo.setToolTipText(BuildInfo.isPlaceholder(getSelectedPath()) ? "..." : getSelectedPath());
      currentDoc = ZipPageWriter.loadDocument(this.getSelectedPath(), "");
      setScale(currentDoc.scale);
    }
    catch (Exception ex)
    {
      // On any load error the panel shows an empty document and keeps its previous scale.
      currentDoc = new Document2();
    }
    rebuildItems();
    refreshList();    
  }
  
	protected void setScale(double scale)
	{
		// Only the width follows the scale; for scale 1.5 cells become 72 wide and list cells 84,
		// while cellHeight stays 48.
		this.cellWidth = (int)(scale * 48.0);
		this.itemList.setCellWidth(cellWidth + 12);
	}
  
  private Cell2 wrapInBlock(Paragraph2 paragraph)
  {
  	// Wraps a paragraph as a borderless autosized block named "__blank" so that plain text can be
  	// listed and saved like a cell.
  	Cell2 cell = new Cell2(paragraph.context);
    cell.name = "__blank";
    cell.children.add(paragraph);
    cell.lineColor = null;
    cell.sizeMode = "autosize";
    cell.autoSize();
    return cell;
  }
  
  protected void rebuildItems()
  {
  	// Loose elements come first, then paragraph content; saveDoc stores everything as paragraphs,
  	// so after a save the former elements keep their place at the front.
  	items.clear();
  	items.addAll(currentDoc.elements);
  	
    for (int i = 0; i < currentDoc.paragraphs.size(); i++)
    {
      Paragraph2 paragraph = (Paragraph2)currentDoc.paragraphs.get(i);
      // A lone cell is listed as is, a lone non-empty text run is wrapped, several children are
      // wrapped together, and empty paragraphs or lone other children are dropped.
      if (paragraph.children.size() == 1)
      {
      	if (paragraph.children.get(0) instanceof Cell2)
        {
        	// Saved items are single-cell paragraphs, so a saved document reloads to the same
        	// items.
        	items.add(paragraph.children.get(0));
        }
      	else if (paragraph.children.get(0) instanceof TextRun2 && ((TextRun2)paragraph.children.get(0)).text.length() > 0)
      	{
      		items.add(wrapInBlock(paragraph));      		
      	}        
      }
      else if (paragraph.children.size() > 1)
      {
      	items.add(wrapInBlock(paragraph));
      }
    }
  }
  
  public int getSelectedIndex(boolean throwExceptions)
  {
    // Returns -1 when nothing is selected; throwExceptions only shows a warning, so callers still
    // must check the result.
    int index = itemList.getSelectedIndex();
    if (throwExceptions && index < 0)
    {
      ErrorReporter.showWarning(this, Messages.getText("swing.PleaseSelect", Messages.getText("doc.Data")));
    }
    return index;
  }

  public int[] getSelectedIndices(boolean throwExceptions)
  {
    int[] indices = itemList.getSelectedIndices();
    if (throwExceptions && indices.length == 0)
    {
      ErrorReporter.showWarning(this, Messages.getText("swing.PleaseSelect", Messages.getText("doc.Data")));
    }
    return indices;
  }
  
  protected void deleteSelected(boolean confirmMessage)
  {
  	int[] indices = getSelectedIndices(false);
  	// Confirmation is asked only when something is selected, and confirmMessage true skips it.
  	if (indices.length > 0 && (confirmMessage || ErrorReporter.confirmDelete(actionToolBar)))
  	{
  		for (int i = 0; i < indices.length; i++)
  		{
          // Indices come in ascending order and each removal shifts later items down by one; for
          // [1,3,4] this removes positions 1, 2 and 2.
          items.remove(indices[i] - i);
  		}
      refreshList();
      saveDoc();
  	}
  }
  
  protected String getLibFolder()
  {
  	return "lib";
  }
  
  protected String getShareName()
  {
	return "lib";
  }     
  
  protected void saveDoc()
  {
    // Placeholder libraries are never written.
    if (!BuildInfo.isPlaceholder(this.getSelectedPath()))
    {
      try
      {
        Document2 doc = this.currentDoc;
        doc.properties.put("runTip", getLibFolder());
      	// resolvePath may rewrite the selected combo entry, so the path is fixed before saving.
      	this.currentDoc.path = resolvePath();

      	// The document is rebuilt from items alone, one paragraph per item, replacing both its
      	// elements and paragraphs.
      	doc.elements.clear();
        doc.paragraphs.clear();
        for (int i = 0; i < items.size(); i++)
        {
          Paragraph2 paragraph = new Paragraph2(doc);
          paragraph.children.add(items.get(i));
          doc.paragraphs.add(paragraph);
        }
        ZipPageWriter.saveDocument(doc, doc.path);
      }
      catch (Exception ex)
      {
        ErrorReporter.report(this, ex);
      }
    }
  }
  
  protected String resolvePath()
  {
  	String path = ((ChartTypeItem)pathCombo.getSelectedItem()).value;
  	// Absolute paths and ones starting with "./" are moved into the library folder, keeping only
  	// the file name.
  	if (!FileUtil.isRelativePath(path) || path.startsWith("./"))
  	{
  	  path = Features.getDataDir() + "/" + getLibFolder() + "/" + FileUtil.getFileName(path);
  	  ((ChartTypeItem)pathCombo.getItemAt(pathCombo.getSelectedIndex())).value = path;
  	  pathCombo.setToolTipText(path);
  	}
    if (!path.endsWith(".xdoc"))
    {
      // For "/tmp/my" the result is the data directory plus "/lib/my.xdoc".
      path += ".xdoc";
      ((ChartTypeItem)pathCombo.getItemAt(pathCombo.getSelectedIndex())).value = path;
      pathCombo.setToolTipText(path);    		
    }
    return path;
  }
  
  protected Object createItemFromSelection()
  {
    ComponentBase selected;
    DocumentEditor editor = document.getActiveComponent();
    // With a selection in the editor, the new item is built from it.
    if (editor.hasSelection())
    {
      selected = editor.createElementFromSelection(editor.getDocumentData(), true, true);
    }
    else
    {
      // An editor that is itself a component is taken whole.
      if (editor instanceof ComponentBase)
      {
        return ConvertOptions.convert(currentDoc, ((ComponentBase)editor).syncElement());
      }
      if (editor.getCurrentItem() instanceof TextRun3)
      {
        // Without a selection the run around the caret, or the current component, is selected
        // first so that createElementFromSelection has content.
        editor.getRunsAround(true);
      }
      else
      {
        ((ComponentBase)editor.getCurrentItem()).selected = true;
      }
      selected = editor.createElementFromSelection(editor.getDocumentData(), true, true);
    }
    
    Element3 element = selected.syncElement();
    // A single wrapped cell is unwrapped so that the list holds the cell itself.
    if (element.children.size() == 1 && element.children.get(0) instanceof Cell2)
    {
      element = (Element3)element.children.get(0);
    }    
    ((Cell2)element).autoSize();
    return ConvertOptions.convert(currentDoc, ((Cell2)element));
  }
  
  public void insertNew() throws HgException
  {
    Object newItem = createItemFromSelection();
    
    // The new item goes before the selected one, or at the end when nothing is selected.
    int index = getSelectedIndex(false);
    if (index < 0)
    {
      index = items.size();
    }
    items.add(index, newItem);
    // Saving before the refresh keeps the file in step even if redrawing fails.
    saveDoc();
    refreshList();
    onItemInserted(newItem);
  }
  /**
   * Called after each insert; empty here.
   */
  protected void onItemInserted(Object newItem)
  {
  }
    
  public void replaceItem() throws HgException
  {
    // Without a selection a warning is shown and nothing changes.
    int index = getSelectedIndex(true);
    if (index >= 0 &&
        JOptionPane.showConfirmDialog(this.actionToolBar, Messages.getText("doc.ReplaceConfirm"),
                        Messages.getText("doc.Replace"), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
    {
      Object newItem = createItemFromSelection();
      items.set(index, newItem);
      saveDoc();
      refreshList();
      onItemReplaced(newItem);
    }    
  }
  /**
   * Called after each replace; empty here.
   */
  protected void onItemReplaced(Object newItem)
  {
  }
  
  
  public BufferedImage render(Object src)
  {
  	// src is a list row whose value is the item's index as text, set by refreshList.
  	return renderImage(Integer.parseInt(((ChartTypeItem)src).value));  	
  }
  
  public BufferedImage renderImage(int cellIndex)
  {
    // The image is one pixel larger than the cell on each axis and starts white.
    BufferedImage image = new BufferedImage(cellWidth + 1, cellHeight + 1, BufferedImage.TYPE_INT_RGB);
    Graphics2D g2d = (Graphics2D)image.getGraphics();
    ImageUtil.applyRenderingHints(g2d);
    Rectangle bounds = new Rectangle(0, 0, image.getWidth(), image.getHeight());
    g2d.setColor(Color.WHITE);
    g2d.fill(bounds);
    
    BufferedImage thumb = null; 
    // Components with their own thumbnail render it once and keep it; the scaled thumbnail is then
    // marked with a type icon at the top left.
    if (items.get(cellIndex) instanceof CdocComponent)
    {
    	CdocComponent comp = (CdocComponent)items.get(cellIndex);
	    if (comp.thumbnail == null)
	    	comp.renderImage();
	    thumb = comp.thumbnail;
	    if (thumb != null)
	    {
	    	ImageUtil.drawScaled(g2d, thumb, cellWidth, cellHeight);
	    	g2d.drawImage(Resource.getIcon(DocView.getViewType(comp)).getImage(), null, null);
	    }
    }
    else if (items.get(cellIndex) instanceof HttpElement)
    {
    	HttpElement comp = (HttpElement)items.get(cellIndex);
	    if (comp.thumbnail == null)
	    	comp.loadImage();
	    thumb = comp.thumbnail;
	    if (thumb != null)
	    {
	    	ImageUtil.drawScaled(g2d, thumb, cellWidth, cellHeight);
	    	g2d.drawImage(Resource.getIcon("http").getImage(), null, null);
	    }
    }
    
    // Cells without a thumbnail are painted directly, scaled to fit inside the cell.
    if (thumb == null && items.get(cellIndex) instanceof Cell2)
    {
      Cell2 cell = (Cell2)items.get(cellIndex);
      double zoom;
      // The wider side decides the zoom; a 200 by 100 cell in a 48 by 48 cell gets zoom 0.24 and
      // is drawn 48 by 24.
      if (((double)cell.width) / cell.height > (double)cellWidth / cellHeight)
      {
      	zoom = (double)cellWidth / cell.width;
      }
      else
      {
      	zoom = (double)cellHeight / cell.height;
      }
	   
	  Graphics2D g2 = (Graphics2D)g2d.create(0, 0, cellWidth, cellHeight);
	  // Centres the scaled drawing; in that example it moves down by (48 - 24) / 2 = 12.
	  g2.translate((cellWidth - (int)(cell.width * zoom)) / 2, (cellHeight - (int)(cell.height * zoom)) / 2);
	  g2.scale(zoom, zoom);
      cell.paint(g2);
      g2.dispose();
      ImageIcon typeIcon = getTypeIcon(cell);
      if (typeIcon != null)
      {
        g2d.drawImage(typeIcon.getImage(), null, null);
      }
    }
    g2d.dispose();
    return image;
  }
  
  private ImageIcon getTypeIcon(Cell2 cell)
  {
    String resourceName = null;
    
    // Checks run in order and the first match wins, so a subclass must be tested before any listed
    // parent; other cells get no icon.
    if (cell instanceof DictionaryElement)
    {
      resourceName = "dic";
    }
    else if (cell instanceof SwitchField)
    {
      resourceName = "switch";
    }
    else if (cell instanceof GroupSet)
    {
      resourceName = "group";
    }
    else if (cell instanceof GroupCell)
    {
      resourceName = "html";
    }
    else if (cell instanceof CrossTab)
    {
      resourceName = "crosstable";
    }
    else if (cell instanceof PageSetComponent)
    {
      resourceName = "pageset";
    }
    else if (cell instanceof DataSetComponent)
    {
      resourceName = "table";
    }
    else if (cell instanceof RepeatBlock)
    {
      resourceName = "for";
    }
    else if (cell instanceof InputElement)
    {
      resourceName = "textfield";
    }
    else if (cell instanceof TarShapeSettings)
    {
      resourceName = "if";
    }
    else if (cell instanceof WhileBlock)
    {
      resourceName = "while";
    }
    
    if (resourceName != null)
    {
      return Resource.getIcon(resourceName);
    }
    return null;
  }  
  

  protected String getItemLabel(Object element)
  {
    Cell2 cell = (Cell2)element;
  	String label = cell.name;
    // The name is the label unless BuildInfo.isNamedCell accepts the cell; then a "__blank:"
    // prefix is stripped, or the first child's text is used.
    if (BuildInfo.isNamedCell(cell))
    {
      if (label.startsWith("__blank:"))
      {
        label = label.substring("__blank:".length());
      }
      else
      {
        label = cell.children.size() > 0 ? cell.children.get(0).toString() : "";
        // Text over 20 characters is cut to 20 plus "..."; shorter text gets "..." when more
        // children follow.
        if (label.length() > 20)
        {
          label = label.substring(0, 20) + "...";
        }
        else if (cell.children.size() > 1)
        {
          label += "...";
        }
      }
    }
    return label;
  }
  
  protected void refreshList()
  {
    // setListData clears the selection, so the old indices are restored; JList ignores those past
    // the new size.
    int[] indices = itemList.getSelectedIndices();
    Object[] itemdata = new Object[items.size()];
    for (int i = 0; i < items.size(); i++)
    {
      // Rows carry the item's index, which render parses back.
      itemdata[i] = new ChartTypeItem(String.valueOf(i), getItemLabel(items.get(i)));
    }
    itemList.setListData(itemdata);
    itemList.setSelectedIndices(indices);
  }
  
  protected Cell2 getElement(int i)
  {
  	Cell2 item = (Cell2)items.get(i);
  	// A null item yields a new empty cell, which is not stored in items.
  	if (item == null)
  		item = new Cell2(currentDoc);
  	return item;  	
  }
  
  protected Object getExportItem(int i)
  {
  	// Items are exported as XML text, the form placeOnPage parses.
  	return AttributeUtil.toXml(getElement(i));
  }
  
  public void insertElement(int index, Cell2 element)
  {
	// Only changes the model; callers must refresh the list and save.
	items.add(index, element);
  }

/**
 * Lists the non-placeholder paths one per line, followed by the selected index.
 */
public String toPathString()
{
	int placeholders = 0;
	StringBuffer buf = new StringBuffer();
	for (int i = 0; i < pathCombo.getItemCount(); i++)
	{
		if (!BuildInfo.isPlaceholder(((ChartTypeItem)pathCombo.getItemAt(i)).value))
		{
			buf.append (((ChartTypeItem)pathCombo.getItemAt(i)).value).append("\n");
		}
		else
		{
			// Counts skipped placeholders before the selection so that the written index points at
			// the same entry once they are gone.
			if (i < pathCombo.getSelectedIndex())
				placeholders++;
		}
	}
	// For entries a, placeholder and b with b selected, the result is "a\nb\n1".
	buf.append(pathCombo.getSelectedIndex() - placeholders);
	return buf.toString();	
}  
}
