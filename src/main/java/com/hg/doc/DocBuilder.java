package com.hg.doc;

import com.hg.doc.outline.OutlinePanel;
import com.hg.swing.ActionPanel;
import com.hg.swing.BackgroundTask;
import com.hg.swing.ErrorReporter;
import com.hg.swing.Resource;
import com.hg.swing.SwingUtil;
import com.hg.util.FileUtil;
import com.hg.util.HgException;
import com.hg.util.Messages;
import com.hg.util.SysMgr;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The designer's main panel: toolbars and palette, the open documents as tabs of page editors, and
 * the side panels (properties, data, server). It is the window listener of its frame.
 */
public class DocBuilder extends JPanel implements WindowListener {

	public JFrame hostFrame;
	public String userName = System.getProperty("user.name", "");
	/** Set once a document was uploaded to the server. */
	public boolean serverPending = false;

	public DocPropertyPanel inspector;
	public ComponentPalette sidePalette;
	public XDataPanel dataPanel;
	public DocClient serverPanel;
	/** The document's parameters, row sets and connections. */
	public FieldTree paramPanel;
	/** The headings of the current document. */
	public OutlinePanel outlinePanel = new OutlinePanel();
	public NavBar navBar;
	public AppActions appActions;
	public SelectTool selectTool;
	/** The edit context menu; its actions are shared with the other menus. */
	public EditPopupMenu editActions;
	private TablePopupMenu ribbon;

	private DocDesignToolBar designBar;
	private ParagraphBar paragraphBar;
	private JToolBar fileBar;
	private JTabbedPane sideTabs;
	private JSplitPane splitPane;
	private DraggableTabbedPane tabs;
	private ArrayList pages = new ArrayList();
	private JLabel statusLabel;
	private JProgressBar progressBar;
	private ImageChooser imageLib;
	private ShapeLib shapeLib;

	private DocumentEditor activeComponent;
	private double scale = 1.0;
	private int gridSize = 8;
	private int gridMode = 0;
	private boolean showGrid = true;
	private boolean showBind = true;
	private boolean readOnly = false;
	private boolean exitOnClose = false;
	/** The save started last; closing with exit on close waits for it. */
	private BackgroundTask lastSave;
	private int rowLimit = 100;

	public DocBuilder() {
		setLayout(new BorderLayout());
		dataPanel = new XDataPanel(this);
		inspector = new DocPropertyPanel(this);
		sidePalette = new ComponentPalette(this);
		serverPanel = new DocClient();
		serverPanel.session = this;
		// in the narrow side tab the file list goes under the folder tree
		serverPanel.splitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
		paramPanel = new FieldTree(this);
		navBar = new NavBar(this);
		appActions = new AppActions();
		selectTool = new SelectTool();
		shapeLib = new ShapeLib();
		editActions = new EditPopupMenu(this);

		fileBar = new JToolBar();
		fileBar.setFloatable(false);
		fileBar.add(new DocBuilder$16(this, Messages.getText("doc.New"), Resource.getIcon("new"), null));
		fileBar.add(new DocBuilder$17(this, Messages.getText("doc.Open"), Resource.getIcon("open"), null));
		fileBar.add(new DocBuilder$19(this, Messages.getText("doc.Save"), Resource.getIcon("save"), null));
		fileBar.add(new DocBuilder$20(this, Messages.getText("doc.SaveAs"), Resource.getIcon("saveas"), null));
		fileBar.add(new DocBuilder$18(this, Messages.getText("doc.Close"), Resource.getIcon("close"), null));
		fileBar.addSeparator();
		fileBar.add(new DocBuilder$21(this, Messages.getText("doc.Print"), Resource.getIcon("report"), null));
		fileBar.add(new DocBuilder$22(this, Messages.getText("doc.Search"), Resource.getIcon("filter"), null));
		fileBar.add(new DocBuilder$23(this, Messages.getText("doc.DataGuide"), Resource.getIcon("refresh"), null));
		fileBar.add(new DocBuilder$25(this, Messages.getText("doc.Mail"), Resource.getIcon("outbox"), null));
		fileBar.add(new com.hg.swing.ActionBase(Messages.getText("doc.Share"), Resource.getIcon("upload"), this) {
			public void actionPerformed(ActionEvent e) {
				share();
			}
		});
		fileBar.add(selectTool.selectButton);
		fileBar.add(new DocBuilder$24(this, Messages.getText("doc.Center"), Resource.getIcon("max"), null));
		fileBar.add(new DocBuilder$26(this, Messages.getText("doc.About"), Resource.getIcon("about"), null));
		designBar = new DocDesignToolBar(this);
		// align, distribute, same size and z order of the selected components, below the design buttons
		designBar.add(new AlignToolBar(this));
		paragraphBar = new ParagraphBar(this);
		// Two rows of horizontal bars at their preferred heights; the design bar is vertical.
		JPanel bars = new JPanel(new java.awt.GridLayout(0, 1));
		JPanel row = new JPanel(new BorderLayout());
		row.add(fileBar, BorderLayout.WEST);
		// the edit bar (undo ... select all, the format brush, search) between the file bar and the navigation bar
		JToolBar editBar = editActions.createToolBar();
		editBar.setFloatable(false);
		JPanel center = new JPanel(new BorderLayout());
		center.add(editBar, BorderLayout.WEST);
		center.add(navBar, BorderLayout.CENTER);
		row.add(center, BorderLayout.CENTER);
		bars.add(row);
		JPanel row2 = new JPanel(new BorderLayout());
		row2.add(paragraphBar, BorderLayout.WEST);
		row2.add(sidePalette, BorderLayout.CENTER);
		bars.add(row2);
		add(bars, BorderLayout.NORTH);
		add(designBar, BorderLayout.WEST);

		tabs = new DraggableTabbedPane();
		// the edit menu's Ctrl shortcuts work wherever a page has the focus (the editors take Delete)
		Component[] items = editActions.getComponents();
		for (int i = 0; i < items.length; i++) {
			javax.swing.KeyStroke key = items[i] instanceof javax.swing.JMenuItem ? ((javax.swing.JMenuItem) items[i]).getAccelerator() : null;
			if (key != null && key.getModifiers() != 0) {
				tabs.getInputMap(javax.swing.JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(key, key);
				tabs.getActionMap().put(key, ((javax.swing.JMenuItem) items[i]).getAction());
			}
		}
		// undo and redo have no item in that menu: Ctrl+Z and Ctrl+Y run the toolbar's actions anywhere
		// in the designer (the page an undo reloads gives up the focus)
		getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(javax.swing.KeyStroke.getKeyStroke("ctrl Z"), "undo");
		getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(javax.swing.KeyStroke.getKeyStroke("ctrl Y"), "redo");
		getActionMap().put("undo", (javax.swing.Action) editActions.actions().get("undo"));
		getActionMap().put("redo", (javax.swing.Action) editActions.actions().get("redo"));
		tabs.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				PageEditor page = getCurrentPage();
				if (page != null) {
					activeComponent = page;
					scale = page.getScale();
					refreshDataPanels();
					refreshOutline();
				}
			}
		});
		sideTabs = new JTabbedPane();
		sideTabs.addTab(Messages.getText("doc.Property"), inspector.contentPanel);
		sideTabs.addTab(Messages.getText("doc.Data"), dataPanel);
		JPanel paramTab = new JPanel(new BorderLayout());
		paramTab.add(paramPanel.createToolBar(), BorderLayout.NORTH);
		paramTab.add(new javax.swing.JScrollPane(paramPanel), BorderLayout.CENTER);
		sideTabs.addTab(Messages.getText("doc.ParamAndData"), paramTab);
		sideTabs.addTab(Messages.getText("doc.Server"), serverPanel);
		// the component and style libraries (their documents are in the data folder)
		sideTabs.addTab(Messages.getText("doc.CompLib"), new ComponentLibraryWindow(this, ComponentLibraryWindow.DEFAULT_DOC_NAME));
		sideTabs.addTab(Messages.getText("doc.StyleLib"), new StyleLibPanel(this, StyleLibPanel.styleFileName));
		sideTabs.addTab(Messages.getText("doc.Outline"), outlinePanel);
		// a heading clicked in the outline is shown on the page
		outlinePanel.tree.addMouseListener(new java.awt.event.MouseAdapter() {
			public void mouseClicked(java.awt.event.MouseEvent e) {
				javax.swing.tree.TreePath path = outlinePanel.tree.getPathForLocation(e.getX(), e.getY());
				Object item = path == null ? null : ((javax.swing.tree.DefaultMutableTreeNode) path.getLastPathComponent()).getUserObject();
				if (item instanceof com.hg.doc.outline.OutlineDocNode && getCurrentPage() != null)
					getCurrentPage().showParagraph(((com.hg.doc.outline.OutlineDocNode) item).document.item);
			}
		});
		// the pages take the room left beside the side panels
		sideTabs.setMinimumSize(new Dimension(260, 0));
		splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, tabs, sideTabs);
		splitPane.setResizeWeight(1.0);
		add(splitPane, BorderLayout.CENTER);

		JPanel status = new JPanel(new BorderLayout());
		statusLabel = new JLabel(" ");
		progressBar = new JProgressBar();
		progressBar.setPreferredSize(new Dimension(120, 14));
		status.add(statusLabel, BorderLayout.CENTER);
		status.add(progressBar, BorderLayout.EAST);
		add(status, BorderLayout.SOUTH);

		openBlankDoc();
	}

	public static String getAppTitle() {
		return BuildInfo.keywords + BuildInfo.CREATOR_SUFFIX;
	}

	// ---- hosting and application state

	public void setLookFeelVisible(boolean visible) {
		if (!visible)
			return;
		try {
			String laf = AppSettings.getProperty("lookAndFeel", UIManager.getSystemLookAndFeelClassName());
			UIManager.setLookAndFeel(laf);
			javax.swing.SwingUtilities.updateComponentTreeUI(hostFrame != null ? (Component) hostFrame : this);
		} catch (Exception e) {
			ErrorReporter.report(e);
		}
	}

	public void setExitOnClose(boolean exitOnClose) {
		this.exitOnClose = exitOnClose;
	}

	public void centerFrame() {
		if (hostFrame != null) {
			hostFrame.setExtendedState(JFrame.NORMAL);
			hostFrame.setSize(800, 600);
			SwingUtil.centerWindow(hostFrame);
		}
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
		sidePalette.setVisible(!readOnly);
		designBar.setVisible(!readOnly);
		paragraphBar.setVisible(!readOnly);
		sideTabs.setVisible(!readOnly);
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public boolean isEditable() {
		return !readOnly;
	}

	/**
	 * Embedded mode (EditDialog): only the page editor and the format bars stay.
	 */
	public void hideEditors(boolean hide) {
		fileBar.setVisible(!hide);
		sideTabs.setVisible(!hide);
		if (!hide)
			splitPane.resetToPreferredSizes();
	}

	public void showAbout() {
		JOptionPane.showMessageDialog(this, getAppTitle(), Messages.getText("doc.About"), JOptionPane.INFORMATION_MESSAGE,
				Resource.getIcon("xdoc"));
	}

	/** The text settings (the paragraph bar's text button): the selected text's run, or the caret's item, in the Property tab. */
	public void showSettings() {
		DocumentEditor ed = getActiveComponent();
		ArrayList runs = ed.getCurrentRuns();
		editAttributes(runs.size() > 0 ? runs.get(0) : ed.getCurrentItem());
	}

	public void showMessage(String message) {
		statusLabel.setText(message == null || message.length() == 0 ? " " : message);
	}

	public void setProgress(int value, int max) {
		progressBar.setMaximum(max);
		progressBar.setValue(value);
	}

	public String promptInput(String value) {
		return (String) JOptionPane.showInputDialog(this, null, getAppTitle(), JOptionPane.PLAIN_MESSAGE, null, null, value);
	}

	/** Asks for a file for the value of a property field; null when cancelled. */
	public String askFileName(ActionPanel field) {
		return Features.chooseFile(this, BuildInfo.getFileExtensions(), field.getValue());
	}

	/** The folder of the current document, else the working folder. */
	public String getCurrentDir() {
		PageEditor page = getCurrentPage();
		String path = page == null ? "" : page.getDocumentData().path;
		if (path != null && path.length() > 0 && !path.startsWith("./") && path.indexOf("://") < 0) {
			File parent = new File(path).getAbsoluteFile().getParentFile();
			if (parent != null)
				return parent.getPath();
		}
		return System.getProperty("user.dir");
	}

	// ---- units, zoom and grid

	/** Margin in pixels a component keeps around its element for handles. */
	public int getGridSize() {
		return gridSize;
	}

	public int toPixels(double units) {
		return (int) Math.round(units * scale);
	}

	public int toUnits(int pixels) {
		return (int) Math.round(pixels / scale);
	}

	public double getScale() {
		return scale;
	}

	/** Stores the zoom of the current page; PageEditor.setScale calls it. */
	public void setScale(double scale) {
		this.scale = scale;
	}

	/** Pixels per unit, the step positions snap to. */
	public double getPixelStep() {
		return scale;
	}

	/** 0 no ruler grid, 2 cm, 3 inch, other positive values steps of 50. */
	public int getGridMode() {
		return gridMode;
	}

	/** The size of a default table cell (96 by 24 units, as TableElement and CellGrid take them). */
	public Dimension getDefaultSize() {
		return new Dimension(toPixels(96), toPixels(24));
	}

	/** The palette tool in use; 0 (SELECT) when none is. */
	public int getSidebarSize() {
		return sidePalette.getSelectedType();
	}

	public void selectMode(int type) {
		sidePalette.selectTypeQuietly(type);
	}

	public int getLineWidth() {
		return 2;
	}

	public boolean isShowingGrid() {
		return showGrid;
	}

	public boolean isShowBind() {
		return showBind;
	}

	/** Lays the current page out again after an element changed its width. */
	public void clampPanelWidth() {
		PageEditor page = getCurrentPage();
		if (page != null) {
			page.revalidate();
			page.repaint();
		}
	}

	// ---- active editor and page

	/** The context menu of a table (GridPanel): the table actions, then the edit items. */
	public TablePopupMenu getRibbon() {
		if (ribbon == null)
			ribbon = new TablePopupMenu(this);
		return ribbon;
	}

	public DocumentEditor getActiveComponent() {
		if (activeComponent == null)
			return getCurrentPage();
		return activeComponent;
	}

	public void setActiveComponent(DocumentEditor editor) {
		// another editor takes the brush's style now; in the same one the brush waits for the new selection
		boolean other = editor != getActiveComponent();
		activeComponent = editor;
		if (editor != null && other)
			appActions.applyBrush(editor);
		// a page or sheet shows the document's own properties
		if (editor != null && getSidebarSize() == 0)
			inspector.showObject(editor instanceof ComponentBase ? editor : null);
	}

	public void selectComponent(DocumentEditor editor, boolean requestFocus) {
		setActiveComponent(editor);
		if (editor != null) {
			editor.repaint();
			if (requestFocus)
				editor.requestFocus();
		}
	}

	public PageEditor getCurrentPage() {
		int i = tabs.getSelectedIndex();
		if (i < 0 || i >= pages.size())
			return pages.isEmpty() ? null : (PageEditor) pages.get(0);
		return (PageEditor) pages.get(i);
	}

	/** The sheet view of the current spreadsheet page. */
	public Component getCanvas() {
		return ((SheetEditorPanel) getCurrentPage()).getSelectedEditor();
	}

	/** The document of the current page, synced with its editors. */
	public Document2 getActiveDoc() {
		PageEditor page = getCurrentPage();
		return page == null ? null : page.collectDocument();
	}

	/** The component of the current page whose element has the name; null if none. */
	public ComponentBase findComponent(String name) {
		return findComponent(getCurrentPage(), name);
	}

	private static ComponentBase findComponent(Container parent, String name) {
		if (parent == null)
			return null;
		for (int i = 0; i < parent.getComponentCount(); i++) {
			Component c = parent.getComponent(i);
			if (c instanceof ComponentBase && ((ComponentBase) c).element != null && name.equals(((ComponentBase) c).element.name))
				return (ComponentBase) c;
			if (c instanceof Container) {
				ComponentBase found = findComponent((Container) c, name);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	// ---- refresh

	public void refreshCurrentPage() {
		PageEditor page = getCurrentPage();
		if (page != null)
			page.refresh();
	}

	public void refreshView() {
		revalidate();
		repaint();
	}

	public void refreshAll() {
		for (int i = 0; i < pages.size(); i++)
			((PageEditor) pages.get(i)).refresh();
	}

	/** Shows the current document's title on its tab and frame. */
	public void refreshDocView() {
		int i = tabs.getSelectedIndex();
		PageEditor page = getCurrentPage();
		if (i >= 0 && page != null) {
			tabs.setTitleAt(i, titleOf(page.getDocumentData()));
			if (hostFrame != null)
				hostFrame.setTitle(getAppTitle() + " - " + titleOf(page.getDocumentData()));
		}
	}

	public void refreshOutline() {
		navBar.refresh();
		if (getCurrentPage() != null)
			outlinePanel.showDocument(getActiveDoc());
	}

	/** The report wizard (the file bar's DataGuide): a component made from a chosen data source. */
	public void refreshDataGuide() {
		new GuideDialog(this).openForDocument(getActiveDoc());
	}

	public void refreshDataPanels() {
		Document2 doc = getActiveDoc();
		dataPanel.setDocument(doc);
		paramPanel.loadForm(doc);
		// the font combos list the document's embedded fonts; rebuilding them applies nothing
		inspector.refreshFontNames();
		navBar.updating = true;
		navBar.fontCombo.setDocument(doc);
		navBar.updating = false;
	}

	public void resetSideView() {
		sidePalette.reset();
		appActions.reset();
		inspector.showObject(getActiveComponent());
	}

	public void updateDocument() {
		updateDocument(getCurrentPage().getDocumentData());
	}

	/** Shows doc in the current page, replacing what it showed. */
	public void updateDocument(Document2 doc) {
		PageEditor page = getCurrentPage();
		// a document of another view needs the editor made for it
		if (!doc.getViewType().equals(page.getDocumentData().getViewType())) {
			replacePage(doc);
			return;
		}
		page.loadDocument(doc);
		activeComponent = page;
		refreshDataPanels();
		refreshOutline();
		refreshDocView();
	}

	// ---- document lifecycle

	private static String titleOf(Document2 doc) {
		if (doc.title != null && doc.title.length() > 0)
			return doc.title;
		if (doc.path != null && doc.path.length() > 0)
			return new File(doc.path).getName();
		return Messages.getText("doc.Untitled");
	}

	/** The editor for the document's view: the spreadsheet for "table", page list and canvas for "page". */
	private PageEditor createPage(Document2 doc) {
		if (doc.getViewType().equals("table"))
			return new SheetEditorPanel(this, doc);
		if (doc.getViewType().equals("page"))
			return new DocumentPane(this, doc);
		return new PageEditor(this, doc);
	}

	/** Shows doc in the current tab through a new editor made for its view. */
	public void replacePage(Document2 doc) {
		int i = tabs.getSelectedIndex();
		PageEditor page = createPage(doc);
		pages.set(i, page);
		tabs.setComponentAt(i, page.getScrollPane());
		activeComponent = page;
		refreshDataPanels();
		refreshOutline();
		refreshDocView();
	}

	private PageEditor addPage(Document2 doc) {
		PageEditor page = createPage(doc);
		pages.add(page);
		tabs.addTab(titleOf(doc), page.getScrollPane());
		tabs.setSelectedIndex(pages.size() - 1);
		activeComponent = page;
		refreshDocView();
		// the opened state is the first one undo returns to
		page.refresh();
		return page;
	}

	public void openBlankDoc() {
		addPage(new Document2());
	}

	/** Lets the user pick a local file and opens it in a new tab. */
	public void openChosenFile(boolean replace) {
		JFileChooser chooser = Features.createFileChooser();
		if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION)
			return;
		// the task reads xdoc text only; other formats (xls, docx, ...) are converted by openAsync
		if (!BuildInfo.isReadable(chooser.getSelectedFile().getPath()) && chooser.getSelectedFile().canRead()) {
			openAsync(chooser.getSelectedFile().getPath(), "", "", !replace || getCurrentPage() == null);
			return;
		}
		DocBuilder$5 task = new DocBuilder$5(this, chooser);
		task.run();
		Document2 doc = (Document2) task.getResult();
		if (doc == null) {
			ErrorReporter.showMessage(this, Messages.getText("doc.OpenFailed", chooser.getSelectedFile().getPath()));
			return;
		}
		doc.path = chooser.getSelectedFile().getPath();
		AppSettings.addRecentFile(doc.path);
		if (replace && getCurrentPage() != null)
			updateDocument(doc);
		else
			addPage(doc);
	}

	/**
	 * Loads url off the UI thread and shows it. template is the document (path or text) used
	 * when url cannot be read, so that saving creates it.
	 */
	public void openAsync(String url, String format, String template, boolean openNew) {
		new DocBuilder$27(this, this, url, format, template, openNew).start();
	}

	public void finishOpen(String url, String template, boolean openNew, Document2 doc, Exception error) {
		if (error != null) {
			if (template == null || template.length() == 0) {
				ErrorReporter.report(this, error);
				return;
			}
			try {
				doc = template.trim().startsWith("{") ? XdocCodec.parseXdoc(template) : ZipPageWriter.loadDocument(template, "");
			} catch (Exception e) {
				ErrorReporter.report(this, e);
				return;
			}
		}
		doc.path = url;
		if (openNew || getCurrentPage() == null)
			addPage(doc);
		else
			updateDocument(doc);
	}

	public void openPath(String path, String format) {
		openAsync(path, format, "", true);
	}

	/**
	 * Edits the document embedded in owner (a cdoc, table, switch or http element) in a window of
	 * its own, whose builder it returns; closing that window writes the document back.
	 */
	public DocBuilder openInWindow(Document2 doc, Cell2 owner) {
		JFrame frame = new JFrame(titleOf(doc));
		frame.setIconImage(Resource.getIcon("xdoc").getImage());
		frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		DocBuilder builder = new DocBuilder();
		builder.hostFrame = frame;
		builder.setReadOnly(readOnly);
		builder.updateDocument(doc);
		builder.getCurrentPage().owner = owner instanceof ImageItem ? (ImageItem) owner : null;
		builder.editedCell = owner;
		builder.parentBuilder = this;
		frame.addWindowListener(new DocBuilder$6(this, builder, frame));
		frame.getContentPane().add(builder);
		frame.setBounds(40, 40, 800, 600);
		frame.setVisible(true);
		return builder;
	}

	private Cell2 editedCell;
	private DocBuilder parentBuilder;

	public void editDocumentAttributes() {
		editAttributes(null);
	}

	/** The page setup dialog (paper size, orientation, margins) for the current page. */
	public void editPageSetup() {
		PageEditor page = getCurrentPage();
		PageSetupDialog dialog = new PageSetupDialog(this);
		dialog.setPageSetup(page.getPageSettings());
		dialog.setVisible(true);
		if (dialog.confirmed)
			page.setPageSettings(dialog.readPageSetup());
	}

	/** Shows the attributes of a paragraph (DocContext), text run (TextRun3) or component, or of the document (null), in the Property tab. */
	public void editAttributes(Object item) {
		inspector.showObject(item);
		sideTabs.setSelectedComponent(inspector.contentPanel);
	}

	/** Saves the current document; saveAs, or a document without a path, asks for the file first. False when the chooser was cancelled. */
	public boolean saveDocument(boolean saveAs) {
		PageEditor page = getCurrentPage();
		if (page == null || readOnly)
			return true;
		Document2 doc = page.collectDocument();
		if (editedCell != null) {
			// an embedded document goes back into its element
			editedCell.owner = doc;
			if (editedCell instanceof ImageItem)
				((ImageItem) editedCell).thumbnail = null;
			if (parentBuilder != null)
				parentBuilder.refreshCurrentPage();
			return true;
		}
		String url = doc.path;
		if (saveAs || url == null || url.length() == 0) {
			JFileChooser chooser = Features.createFileChooser();
			if (url != null && url.length() > 0 && !url.startsWith("./"))
				chooser.setSelectedFile(new File(url));
			if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION)
				return false;
			url = chooser.getSelectedFile().getPath();
			if (ZipPageWriter.detectFormat(url).length() == 0)
				url += ".xdoc";
		}
		String format = ZipPageWriter.detectFormat(url);
		if (url.startsWith("./")) {
			if (format.equals("xdoc"))
				(lastSave = new DocBuilder$2(this, this, doc, url, format)).start();
			else
				(lastSave = new DocBuilder$57(this, this, doc, url, false, format)).start();
		} else if (!format.equals("xdoc") && SysMgr.getProperty("serverUrl", "").length() > 0) {
			(lastSave = new DocBuilder$3(this, this, doc, url, format)).start();
		} else {
			(lastSave = new DocBuilder$4(this, this, doc, url, format)).start();
		}
		return true;
	}

	public void onSaved(String url, String format) {
		PageEditor page = getCurrentPage();
		if (format.equals("xdoc") && page != null) {
			page.getDocumentData().path = url;
			refreshDocView();
		}
		AppSettings.addRecentFile(url);
		showMessage(Messages.getText("doc.Saved", url));
	}

	/**
	 * After a document was saved on the server, runs it there in the browser: as a form or a report,
	 * in the given output format.
	 */
	public static void afterSave(DocBuilder builder, String url, boolean form, String format) {
		// the base URL ends in "xdoc"; documents run from the server's root, as FileBrowser opens them
		String server = builder.serverPanel.server.getBaseUrl();
		server = server.substring(0, server.length() - "xdoc".length());
		String name = url.substring("./".length());
		int dot = name.lastIndexOf('.');
		if (dot > 0)
			name = name.substring(0, dot);
		FileUtil.openInBrowser(server + name + (form ? ".form" : ".pdoc") + "?_format=" + format);
	}

	/** Uploads the current document to the share server (DocBuilder$52). */
	public void share() {
		// the share id carries the key of the server the designer is logged in to; not logged in
		// with the saved settings, the login is offered (DocClient.getSession)
		connectServer();
		if (serverPanel.getSession() == null) {
			ErrorReporter.showMessage(this, Messages.getText("doc.NotConnect"));
			return;
		}
		ShareDialog dialog = new ShareDialog(this);
		dialog.setVisible(true);
		if (dialog.confirmed)
			new DocBuilder$52(this, this, dialog).start();
	}

	public void closeCurrentTab() {
		int i = tabs.getSelectedIndex();
		if (i < 0 || !confirmClose())
			return;
		PageEditor page = (PageEditor) pages.remove(i);
		page.controller.close();
		page.getDocumentData().reset();
		tabs.removeTabAt(i);
		activeComponent = getCurrentPage();
		if (pages.isEmpty())
			openBlankDoc();
	}

	/** Offers to save the current document; false when the user cancels. */
	public boolean confirmClose() {
		if (readOnly || getCurrentPage() == null)
			return true;
		int answer = JOptionPane.showConfirmDialog(this, Messages.getText("doc.SaveChanges"), getAppTitle(),
				JOptionPane.YES_NO_CANCEL_OPTION);
		if (answer == JOptionPane.CANCEL_OPTION || answer == JOptionPane.CLOSED_OPTION)
			return false;
		return answer != JOptionPane.YES_OPTION || saveDocument(false);
	}

	/** Stops the pages' undo timers and closes the server panel (which saves the settings). */
	public void releaseAll() {
		for (int i = 0; i < pages.size(); i++)
			((PageEditor) pages.get(i)).controller.close();
		serverPanel.exit();
	}

	public void printDocument() {
		try {
			Document2 doc = getActiveDoc();
			PageRenderer.prepare(doc);
			final PageRenderer renderer = new PageRenderer(doc);
			PrinterJob job = PrinterJob.getPrinterJob();
			// the document's paper in 1/72 inch, printable to its edges
			PageFormat pf = job.defaultPage();
			java.awt.print.Paper paper = new java.awt.print.Paper();
			paper.setSize(doc.getPageSetup().width * 0.75, doc.getPageSetup().height * 0.75);
			paper.setImageableArea(0, 0, paper.getWidth(), paper.getHeight());
			pf.setPaper(paper);
			job.setPrintable(new Printable() {
				public int print(Graphics g, PageFormat format, int i) throws PrinterException {
					if (i >= renderer.getPageCount())
						return NO_SUCH_PAGE;
					// pages are drawn from the paper's corner at 72 units an inch, as saved to PDF,
					// and clipped at what the printer prints
					double zoom = renderer.doc.scale;
					renderer.doc.scale = 0.75;
					try {
						g.clipRect((int) format.getImageableX(), (int) format.getImageableY(), (int) format.getImageableWidth(), (int) format.getImageableHeight());
						renderer.print((Graphics2D) g, format, i);
					} finally {
						renderer.doc.scale = zoom;
					}
					return PAGE_EXISTS;
				}
			}, pf);
			if (job.printDialog())
				job.print();
		} catch (Exception e) {
			ErrorReporter.report(this, e);
		}
	}

	public void searchReplace() {
		SearchReplaceDialog dialog = new SearchReplaceDialog(this);
		dialog.fillFromSelection();
		dialog.setVisible(true);
	}

	// ---- server and data

	/** Logs in to the configured document server once, if one is configured. */
	public void connectServer() {
		if (serverPanel.server != null && serverPanel.server.isConnected())
			return;
		String url = AppSettings.getProperty("docClient.url", "");
		if (url.length() == 0)
			return;
		try {
			if (serverPanel.server == null)
				serverPanel.server = new RemoteClient();
			// the Server tab shows the login and loads the server's connections (its listener)
			serverPanel.server.login(url, AppSettings.getProperty("docClient.key", ""));
		} catch (Exception e) {
			showMessage(e.getMessage());
		}
	}

	/**
	 * Whether a server is logged in; with ask, logs in with the saved settings, else offers the
	 * login when the designer was started for a server (serverUrl).
	 */
	public boolean isServerAvailable(boolean ask) {
		if ((serverPanel.server == null || !serverPanel.server.isConnected()) && ask && !readOnly) {
			connectServer();
			if (SysMgr.getProperty("serverUrl", "").length() > 0)
				serverPanel.getSession();
		}
		return serverPanel.server != null && serverPanel.server.isConnected();
	}

	/** The server's connection of that name, else the current document's kept connection of that name. */
	public Connection getConnection(String name) throws HgException {
		QueryRunner runner = TemplateCache.load(name);
		Document2 doc = getCurrentPage().getDocumentData();
		if (runner == null && doc.connections.containsKey(name))
			runner = doc.getRunner(name);
		return runner == null ? null : runner.getConnection();
	}

	/** Puts the designer's preview row limit back after a query ran without it. */
	public void applyRowLimit() {
		SysMgr.setProperty("doc.rowLimit", String.valueOf(rowLimit));
		// ends the depth 1 of a field query, so the thread's later queries (the query window) read all rows
		DocContext2.setDepth(0);
	}

	/** Asks for the XML data of the current document and imports it into the data panel. */
	public void showDataSource() {
		sideTabs.setSelectedComponent(dataPanel);
		dataPanel.importFromFile();
	}

	// ---- side objects

	public ImageChooser getImageLib() {
		if (imageLib == null)
			imageLib = new ImageChooser(this);
		return imageLib;
	}

	/** The layout guide of a kind (LayoutGuideDialog.TYPE_CARD ... TYPE_COMPONENT), made once. */
	public LayoutGuideDialog getPageView(int type) {
		if (pageViews[type] == null)
			pageViews[type] = new LayoutGuideDialog(this, type);
		return pageViews[type];
	}

	private LayoutGuideDialog[] pageViews = new LayoutGuideDialog[8];

	/** The large text editor for field values and element texts. */
	public TextEditDialog getExtraLib() {
		if (textEditor == null)
			textEditor = new TextEditDialog(this);
		return textEditor;
	}

	private TextEditDialog textEditor;

	/** The filter dialog, made once and kept with its editors' values. */
	public FilterDialog getFilterDialog() {
		if (filterDialog == null)
			filterDialog = new FilterDialog(this);
		return filterDialog;
	}

	private FilterDialog filterDialog;

	public ShapeLib getShapeLib() {
		return shapeLib;
	}

	/** Lets the user pick a shape from the shape library (initial: the shape in use); null when cancelled. */
	public String findShape(String initial) {
		ShapeLibraryPanel lib = new ShapeLibraryPanel(this, ShapeLibraryPanel.DEFAULT_FILENAME);
		lib.setPreferredSize(new Dimension(420, 320));
		int answer = JOptionPane.showConfirmDialog(this, lib, Messages.getText("doc.CompPath"), JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.PLAIN_MESSAGE);
		return answer == JOptionPane.OK_OPTION ? lib.getSelectedText() : null;
	}

	// ---- window listener (the builder's own frame)

	public void windowOpened(WindowEvent e) {
	}

	public void windowClosing(WindowEvent e) {
		if (!confirmClose())
			return;
		releaseAll();
		if (hostFrame != null)
			hostFrame.setVisible(false);
		if (exitOnClose) {
			// a save that the close prompt started is written before the process ends
			try {
				if (lastSave != null)
					lastSave.join();
			} catch (InterruptedException ex) {
			}
			System.exit(0);
		}
	}

	public void windowClosed(WindowEvent e) {
	}

	public void windowIconified(WindowEvent e) {
	}

	public void windowDeiconified(WindowEvent e) {
	}

	public void windowActivated(WindowEvent e) {
	}

	public void windowDeactivated(WindowEvent e) {
	}

	/**
	 * Shows where the caret is (element, text run) and applies text properties to the active
	 * component.
	 */
	public static class NavBar extends JToolBar {
		private DocBuilder app;
		public FontComboBox fontCombo = new FontComboBox();
		private JLabel pathLabel = new JLabel(" ");
		private ArrayList path = new ArrayList();
		// set while the combo shows the caret's font, so that is not applied back
		private boolean updating;

		public NavBar(DocBuilder app) {
			this.app = app;
			setFloatable(false);
			fontCombo.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if (!updating && fontCombo.getSelectedItem() != null)
						setProperty("fontName", fontCombo.getSelectedItem());
				}
			});
			add(fontCombo);
			addSeparator();
			add(pathLabel);
		}

		public void setProperty(String name, Object value) {
			DocumentEditor editor = app.getActiveComponent();
			if (editor instanceof ComponentBase)
				((ComponentBase) editor).applyProperty(name, value);
			else if (editor instanceof GridPanel)
				((GridPanel) editor).applyProperty(name, value);
			else if (editor != null)
				editor.applyTextProperty(name, value);
		}

		/** An editor made outside the page, shown as the current one. */
		public void addEditor(DocumentEditor editor) {
			path.clear();
			path.add(editor);
			refresh();
		}

		/** An editor opened inside the current one. */
		public void push(DocumentEditor editor) {
			path.add(editor);
			refresh();
		}

		/** The paragraph or text box the caret is in. */
		public void select(Object layout) {
			if (layout != null && path.size() > 0 && !(path.get(path.size() - 1) instanceof ComponentBase))
				path.set(path.size() - 1, layout);
			if (layout instanceof DocContext)
				app.paragraphBar.readFrom((DocContext) layout);
			refresh();
		}

		public void selectElement(ComponentBase element) {
			show(element);
		}

		public void selectRun(Object run) {
			show(run);
		}

		public void startEdit(Object run) {
			show(run);
		}

		private void show(Object item) {
			while (path.size() > 1)
				path.remove(path.size() - 1);
			if (item != null)
				path.add(item);
			if (item instanceof TextRun3) {
				updating = true;
				fontCombo.setSelectedItem(((TextRun3) item).run.fontName);
				updating = false;
			}
			refresh();
		}

		void refresh() {
			StringBuffer text = new StringBuffer();
			for (int i = 0; i < path.size(); i++) {
				if (i > 0)
					text.append(" > ");
				Object o = path.get(i);
				if (o instanceof ComponentBase && ((ComponentBase) o).element != null && ((ComponentBase) o).element.name.length() > 0)
					text.append(((ComponentBase) o).element.name);
				else if (o instanceof DocContext)
					text.append(((DocContext) o).paragraph.kind);
				else if (o instanceof TextRun3)
					text.append(((TextRun3) o).run.kind);
				else
					text.append(o.getClass().getSimpleName());
			}
			pathLabel.setText(text.length() == 0 ? " " : text.toString());
		}
	}

	/**
	 * The format brush and the cursors of the editing tools. Switched on, the brush takes the style
	 * of the selection; the next selection gets it. The style library applies its styles through it.
	 */
	public class AppActions {
		public JToggleButton brush = new JToggleButton(Resource.getIcon("brush"));
		public Cursor cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
		public Cursor moveCursor = Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);
		public StyleHolder currentStyle;
		private DocumentEditor source;

		public AppActions() {
			brush.setToolTipText(Messages.getText("doc.FormatBrush"));
			brush.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if (brush.isSelected()) {
						source = getActiveComponent();
						currentStyle = getSelectedStyle(false);
					}
				}
			});
		}

		public void reset() {
			brush.setSelected(false);
		}

		/** Paints the brush's style on the selection of the editor once, unless it is the one it came from. */
		void applyBrush(DocumentEditor editor) {
			if (brush.isSelected() && (editor != source || editor.selection.hasRange())) {
				refresh();
				reset();
			}
		}

		/**
		 * While the brush is on, applies currentStyle to the active editor: the text style to the
		 * selected text (or all text of a component without a selection), the paragraph style to
		 * the paragraphs, the shape style to the component's element.
		 */
		public void refresh() {
			DocumentEditor ed = getActiveComponent();
			if (!brush.isSelected() || currentStyle == null || ed == null)
				return;
			boolean whole = ed instanceof ComponentBase && !ed.selection.hasRange();
			if (whole && currentStyle.pageStyle != null)
				apply(ed, 0, currentStyle.pageStyle, StyleHolder.shapeAttrNames, whole);
			if (currentStyle.paraStyle != null)
				apply(ed, 1, currentStyle.paraStyle, StyleHolder.paragraphAttrNames, whole);
			if (currentStyle.textStyle != null)
				apply(ed, 2, currentStyle.textStyle, StyleHolder.textAttrNames, whole);
			ed.repaint();
		}

		/** Part 0 is the shape, 1 the paragraph, 2 the text; each also carries its own alignment. */
		private void apply(DocumentEditor ed, int part, Element3 from, String[] names, boolean whole) {
			HashMap attrs = from.getAttributes();
			String[] keys = new String[names.length + 1];
			System.arraycopy(names, 0, keys, 0, names.length);
			keys[names.length] = part == 2 ? "valign" : "align";
			for (int i = 0; i < keys.length; i++) {
				Object v = attrs.get(keys[i]);
				if (v == null)
					continue;
				if (part == 0)
					((ComponentBase) ed).applyProperty(keys[i], v);
				else if (part == 1)
					ed.setProperty(keys[i], v);
				else if (whole)
					((ComponentBase) ed).applyPropertyAll(keys[i], v);
				else
					ed.setAttribute(keys[i], v);
			}
		}

		/**
		 * The style of the active editor's selection: its first text run when text is selected (or
		 * textOnly), else the component's element with its first paragraph.
		 */
		public StyleHolder getSelectedStyle(boolean textOnly) {
			DocumentEditor ed = getActiveComponent();
			ArrayList runs = ed.getCurrentRuns();
			if ((textOnly || ed.selection.hasRange() || !(ed instanceof ComponentBase)) && runs.size() > 0)
				return new StyleHolder(((TextRun3) runs.get(0)).run);
			if (ed instanceof ComponentBase)
				return new StyleHolder((Cell2) ((ComponentBase) ed).syncElement());
			return new StyleHolder();
		}
	}

	/** The cell selection tool of the sheet editor. */
	public static class SelectTool {
		public JToggleButton selectButton = new JToggleButton(Resource.getIcon("select"));
		public Cursor selectCursor = Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);

		public SelectTool() {
			selectButton.setToolTipText(Messages.getText("doc.Select"));
		}

		public void deactivate() {
			selectButton.setSelected(false);
		}
	}

	/** Holds the character picker the shape tools share. */
	public class ShapeLib {
		private CharPickerDialog picker;

		public CharPickerDialog getCharPicker() {
			if (picker == null)
				picker = new CharPickerDialog(DocBuilder.this, XFont.defaultFontName, true);
			return picker;
		}

		public boolean isPickerActive() {
			return picker != null && picker.confirmed;
		}
	}
}
