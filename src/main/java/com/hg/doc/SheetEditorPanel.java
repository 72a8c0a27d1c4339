/*
 * Edits a multi-sheet document as tabs, one DocumentFrame per TableElement plus a last tab with a
 * null component that acts as an add button. loadDocument must run first: it builds editState, a
 * separate Document2 holding converted back and front elements and the page setup, builds the
 * toolbar once, and rebuilds the tabs and popup menu on each call. collectDocument reverses this,
 * writing each frame's element and the editState's back, front and page setup into the document. A
 * toolbar text field edits the selected cell's text, and the page decoration methods delegate to
 * the back page of a window opened on editState.
 */
package com.hg.doc;

import com.hg.swing.ErrorReporter;
import com.hg.swing.InputField;
import com.hg.swing.Resource;
import com.hg.swing.SwingUtil;
import com.hg.util.Messages;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;

/**
 * Edit panel for a document with multiple sheets
 */
public class SheetEditorPanel extends PageEditor {
    /**
     * Replaced by each loadDocument call; the add tab is the one whose component is null.
     */
    private JTabbedPane sheetTabs;
    private JComponent mainPanel;
    /**
     * Its owner holds converted copies of the back and front elements and the page setup;
     * openEditMode opens a window on it and collectDocument copies them back.
     */
    private CdocComponent editState;
    /**
     * Package visible so RightClickMenuListener can show it; rebuilt by each loadDocument call.
     */
    JPopupMenu popupMenu;
    private InputField cellTextField;
    // The sheet that was selected when the text field gained focus; edits are committed to it.
    private Component textFieldFrame;
    
    public JComponent getScrollPane() {
        return mainPanel;
    }
    
    public SheetEditorPanel(DocBuilder builder, Document2 data) {
        super(builder, data);
    }
    
    protected void mergeOrSplitCell() {
        // Toolbar actions act only on the selected frame; the add tab has no component, so they do
        // nothing while it is selected.
        Component comp =sheetTabs.getSelectedComponent();
        if (comp != null) {
            DocumentFrame frame = (DocumentFrame)comp;
            frame.sheetView.insertCells();
        }
    }
    
    protected void insertRow() {
        Component comp =sheetTabs.getSelectedComponent();
        if (comp != null) {
            DocumentFrame frame = (DocumentFrame)comp;
            frame.sheetView.undo();
        }
    }

    protected void insertColumn() {
        Component comp =sheetTabs.getSelectedComponent();
        if (comp != null) {
            DocumentFrame frame = (DocumentFrame)comp;
            frame.sheetView.redo();
        }
    }
    
    protected void renameSelectedTab() {
        Component comp =sheetTabs.getSelectedComponent();
        if (comp != null) {
            DocumentFrame frame = (DocumentFrame)comp;
            TableElement table = frame.sheet.getSheet();
            // A null answer means the prompt was cancelled, and the name is left unchanged.
            String value = ErrorReporter.promptText(comp, 
                    Messages.getText("swing.Name"),  table.name);
            if (value != null) {
                table.name = value;
                sheetTabs.setTitleAt(sheetTabs.getSelectedIndex(), value);
            }
        }
    }
    
    private boolean isAddTab(int index) {
        // The add tab is recognized only by its null component; -1 (no selection) never counts.
        if (index >= 0) {
            if (sheetTabs.getComponentAt(index) == null) { 
                return true;
            }
        }
        return false;
    }
    
    private boolean isSelectedAddTab() {
        return isAddTab(sheetTabs.getSelectedIndex());
    }
    
    private void addTabIfEmpty() {
        // One tab left means only the add tab remains, so a fresh sheet is added.
        if (sheetTabs.getTabCount() ==  1) {
            addSheetTab(null);
        }
    }
    
    public void addSheetTab(TableElement table) {
        if (table == null) {
            table = new TableElement(documentData);
            table.sizeMode = "autoheight";
            // New sheets are named with the localized sheet text plus the tab count, e.g. with one
            // sheet and the add tab the new one ends in 2.
            table.name = Messages.getText("doc.CompSheet") + sheetTabs.getTabCount(); //$NON-NLS-1$
        }
        int pos = sheetTabs.getSelectedIndex();
        // With the add tab selected, the new tab takes its place and pushes it right; otherwise it
        // goes just after the selected tab. On an empty pane the index is -1, so loaded tables
        // land at 0, 1, 2 in order.
        if (isSelectedAddTab()) {
            sheetTabs.insertTab(table.name, Resource.getIcon("table"), new DocumentFrame(this, table), null, pos); //$NON-NLS-1$
            sheetTabs.setSelectedIndex(pos);
        } else {
            sheetTabs.insertTab(table.name, Resource.getIcon("table"), new DocumentFrame(this, table), null, pos + 1); //$NON-NLS-1$
            sheetTabs.setSelectedIndex(pos + 1);
        }
    }
    
    protected void deleteSelectedTab() {
        // The add tab cannot be deleted.
        if (isSelectedAddTab() == false) {
            int pos = sheetTabs.getSelectedIndex();
            sheetTabs.removeTabAt(pos);
            addTabIfEmpty();
            // If the removal left the add tab selected, selection moves to the first tab.
            if (isSelectedAddTab()) {
                sheetTabs.setSelectedIndex(0);
            }
        }
    }
    
    public Document2 collectDocument() {
    	// With no document loaded nothing is written and null is returned.
    	if (documentData != null) {
    		documentData.properties.put("scale", String.valueOf(documentData.scale));
    		documentData.dataSource = app.dataPanel.getDataSource();
    		documentData.setPageSetup(this.editState.owner.getPageSetup());
    		documentData.backElement = (Cell2)ConvertOptions.convert(documentData, this.editState.owner.backElement);
    		documentData.frontElement = (Cell2)ConvertOptions.convert(documentData, this.editState.owner.frontElement);
	    	documentData.paragraphs.clear();
	    	documentData.elements.clear();
	        // Every tab gets a paragraph, so the add tab leaves an empty paragraph behind.
	        for (int i = 0; i < sheetTabs.getTabCount(); i++) {
	            Paragraph2 p = new Paragraph2(documentData);
	            documentData.paragraphs.add(p);
	            if (isAddTab(i) == false) {
	                p.children.add(((DocumentFrame)sheetTabs.getComponentAt(i)).toElement());
	            }
	        }
        }
        return documentData;
    }
    
    @Override
    public void setScale(double newScale) {
    	super.setScale(newScale);
    	// The first loadDocument calls setScale before any tab pane exists.
    	if (sheetTabs != null) {
	    	for (int i = 0; i < sheetTabs.getTabCount(); i++) {
	            if (isAddTab(i) == false) {
	            	((DocumentFrame)sheetTabs.getComponentAt(i)).applyScale();
	            }
	        }
    	}
    }
    
    public void loadDocument(Document2 data) {
        this.documentData = data;
        // editState's owner is a fresh Document2, so edits to its back and front elements reach
        // the document only through collectDocument.
        this.editState = new CdocComponent(this.documentData);
        editState.name = "$sheet$";
        editState.owner = new Document2();
        editState.owner.backElement = (Cell2)ConvertOptions.convert(editState.owner, data.backElement);
        editState.owner.frontElement = (Cell2)ConvertOptions.convert(editState.owner, data.frontElement);
        editState.owner.setPageSetup(data.getPageSetup());
        // Scale is set before the tabs exist, so only the base class applies it here.
        setScale(this.documentData.scale);
        this.pageLayout = new RulerPainter(app, data.getPageSetup());
        this.documentData.backElement.label = Messages.getText("doc.Back");
        this.backPage = new ComponentBase(app, this.documentData.backElement);
        layoutPage(backPage);
        
        this.documentData.frontElement.label = Messages.getText("doc.Fore");
        this.frontPage = new ComponentBase(app, this.documentData.frontElement);
        layoutPage(frontPage);
        createBackgroundPage();
        // The toolbar and text field are built only on the first load; later loads reuse them.
        if (mainPanel == null) {
	        mainPanel = new JPanel(new BorderLayout());
	        backButton.setVisible(false);
	        frontButton.setVisible(false);
	        // Buttons are inserted in order from toolbar position 1.
	        int idx = 1;
	        JButton addRow = new JButton(Resource.getIcon("addRow"));
	        addRow.setToolTipText(Messages.getText("doc.InsertRow"));
	        addRow.addActionListener(new ActionListener() {
	            public void actionPerformed(ActionEvent arg0) {
	                insertRow();
	            }
	        });
	        this.toolBar.add(addRow, idx++);
	        JButton addColumn = new JButton(Resource.getIcon("addCol"));
	        addColumn.setToolTipText(Messages.getText("doc.InsertCol"));
	        addColumn.addActionListener(new ActionListener() {
	            public void actionPerformed(ActionEvent arg0) {
	                insertColumn();
	            }
	        });
	        toolBar.add(addColumn, idx++);
	        JButton splitOrMerge = new JButton(Resource.getIcon("merge"));
	        splitOrMerge.setToolTipText(Messages.getText("doc.MergeSplitCell"));
	        splitOrMerge.addActionListener(new ActionListener() {
	            public void actionPerformed(ActionEvent arg0) {
	                mergeOrSplitCell();
	            }
	        });
	        toolBar.add(splitOrMerge, idx++);
	        
	        JButton cellAsText = new JButton(Resource.getIcon("textfield"));
	        cellAsText.setToolTipText(Messages.getText("doc.CellToInput"));
	        cellAsText.addActionListener(new ActionListener() {
	            public void actionPerformed(ActionEvent arg0) {
	                editCellAsText();
	            }
	        });
	        toolBar.add(cellAsText, idx++);
	        SwingUtil.addToolBarSeparator(toolBar, idx++);
	        
	        JButton editBack = new JButton(Resource.getIcon("back"));
	        editBack.setToolTipText(Messages.getText("doc.EditBack"));
	        editBack.addActionListener(new ActionListener() {
	            public void actionPerformed(ActionEvent arg0) {
	                openEditMode(0);
	            }
	        });
	        toolBar.add(editBack, idx++);
	        JButton editFront = new JButton(Resource.getIcon("front"));
	        editFront.setToolTipText(Messages.getText("doc.EditFront"));
	        editFront.addActionListener(new ActionListener() {
	            public void actionPerformed(ActionEvent arg0) {
	                openEditMode(1);
	            }
	        });
	        toolBar.add(editFront, idx++);
	        JButton editTableAtt = new JButton(Resource.getIcon("xtable&xmlatt"));
	        editTableAtt.setToolTipText(Messages.getText("doc.EditTableAtt"));
	        editTableAtt.addActionListener(new ActionListener() {
	            public void actionPerformed(ActionEvent e) {
	            	app.inspector.showObject(((DocumentFrame)sheetTabs.getSelectedComponent()).sheet.getSheet());
	            	app.clampPanelWidth();
	            }
	        });
	        // Appended at the end of the toolbar, after the indexed buttons; it shows the selected
	        // sheet's table in the inspector.
	        toolBar.add(editTableAtt);
	        SwingUtil.addToolBarSeparator(toolBar);
	        
	        cellTextField = new InputField();
	        cellTextField.addFocusListener(new FocusListener() {

	            // Remembers the frame selected when editing starts, so a focus loss after a tab
	            // switch still commits to it.
	            public void focusGained(FocusEvent e) {
	                textFieldFrame = sheetTabs.getSelectedComponent();
	            }

	            public void focusLost(FocusEvent e) {
	                commitTextField();
	            }
	        });
	        cellTextField.addActionListener(new ActionListener() {
	            public void actionPerformed(ActionEvent e) {
	                commitTextField();
	            }
	        });
	        CompletionKeyListener.attachTo(app, cellTextField);
	        this.toolBar.add(cellTextField);
	        mainPanel.add(toolBar, BorderLayout.NORTH);
        }
        // The old tab pane is removed before a new one replaces it, so reloads do not stack panes.
        if (this.sheetTabs != null) {
            mainPanel.remove(sheetTabs);
        }
        sheetTabs = new DraggableTabbedPane();
        sheetTabs.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);
        sheetTabs.setTabPlacement(JTabbedPane.BOTTOM);
        sheetTabs.addMouseListener(new MouseListener() {

            public void mouseClicked(MouseEvent e) {
                // A single click inside the add tab's bounds adds a sheet.
                if (e.getClickCount() == 1) {
                    for (int i = 0; i < sheetTabs.getTabCount(); i++) {
                        if (isAddTab(i)) {
                            if (sheetTabs.getBoundsAt(i).contains(e.getX(), e.getY())) {
                                addSheetTab(null);
                            }
                        }
                    }
                }
            }

            public void mousePressed(MouseEvent e) {
            }

            public void mouseReleased(MouseEvent e) {
            }

            public void mouseEntered(MouseEvent e) {
            }

            public void mouseExited(MouseEvent e) {
            }
        });
        List tables = ConvertOptions.getTables(documentData);
        for (int i = 0; i < tables.size(); i++) {
            addSheetTab((TableElement)tables.get(i));
        }
        // The add tab is appended after all loaded tables, then addTabIfEmpty ensures at least one
        // real sheet.
        sheetTabs.addTab("", Resource.getIcon("new"), null); //$NON-NLS-1$
        addTabIfEmpty();
        sheetTabs.setSelectedIndex(0);
        mainPanel.add(sheetTabs, BorderLayout.CENTER);
        
        // A new popup menu is built each load; RightClickMenuListener shows it on right clicks.
        popupMenu = new JPopupMenu();
        popupMenu.add(new JMenuItem(Messages.getText("swing.Insert"))). //$NON-NLS-1$
        	addActionListener(new ActionListener() {
        		public void actionPerformed(ActionEvent e) {
        			addSheetTab(null);
        		}
        	});
        popupMenu.add(new JMenuItem(Messages.getText("swing.Delete"))). //$NON-NLS-1$
        	addActionListener(new ActionListener() {
        		public void actionPerformed(ActionEvent e) {
        			deleteSelectedTab();
        		}
        	});
        popupMenu.add(new JMenuItem(Messages.getText("swing.Rename"))). //$NON-NLS-1$
        	addActionListener(new ActionListener() {
        		public void actionPerformed(ActionEvent e) {
        			renameSelectedTab();
        		}
        	});
        sheetTabs.addMouseListener(new RightClickMenuListener(this));
        mainPanel.doLayout();
    }
    
    protected void editCellAsText() {
        Component comp =sheetTabs.getSelectedComponent();
        if (comp != null) {
            DocumentFrame frame = (DocumentFrame)comp;
            frame.sheetView.setCellType("textfield");
        }
    }
    
    /**
     * 0 opens the back page, any other value the front page. The path and name come from
     * baseDoc so the window is tied to the same document. Returns the window's page editor.
     */
    private PageEditor openEditMode(int page) {
        this.editState.owner.path = this.editState.context.path;
        this.editState.owner.name = this.editState.context.name;
        this.editState.owner.title = new StringBuffer("[") //$NON-NLS-1$
            .append(Messages.getText("doc.Back")) //$NON-NLS-1$
            .append(" ") //$NON-NLS-1$
            .append(Messages.getText("doc.Fore")) //$NON-NLS-1$
            .append("]").toString(); //$NON-NLS-1$
        PageEditor editor = app.openInWindow(this.editState.owner, this.editState).getCurrentPage();
        if (page == 0) {
            editor.backButton.setSelected(true);
            editor.toggleBackPage();
        } else {
            editor.frontButton.setSelected(true);
            editor.toggleFrontPage();
        }
        return editor;
    }
    
    public SheetPanel getSelectedEditor() {
        // Assumes a sheet tab, not the add tab, is selected.
        return ((DocumentFrame)sheetTabs.getSelectedComponent()).sheetView;
    }
    
    public void setPageSettings(PageSetup page) {
        // Stored on editState's owner, which collectDocument reads; only the selected frame is
        // repainted.
        this.editState.owner.setPageSetup(page);
        ((DocumentFrame)sheetTabs.getSelectedComponent()).repaint();
    }
    
    public PageSetup getPageSettings() {
        return this.editState.owner.getPageSetup();
    }
    
    public void addNewTab() {
        addSheetTab(null);
    }
    
    public void updateTextField() {
        Cell2 cell = getSelectedEditor().getSheet().getSelectedCell();
        // Shows an empty string when no cell is selected.
        cellTextField.setText(cell != null ? cell.toString() : "");
    }
    
    protected void commitTextField() {
        // Does nothing until the field has gained focus at least once.
        if (textFieldFrame == null) {
            return;
        }
        SheetPanel editor = ((DocumentFrame)textFieldFrame).sheetView;
        // Text goes to the frame recorded in focusGained, not necessarily the selected one.
        Cell2 cell = editor.getSheet().selectedCell(true);
        Cell2.setText(cell, cellTextField.getText());
        editor.repaint();
    }

    /**
     * This and the following methods act on the back page of the window opened by openEditMode.
     */
    public void setPageNumber(String pagenumberFormat) {
        // Each of these calls openEditMode again, so app.openInWindow is called each time.
        openEditMode(0).setPageNumber(pagenumberFormat);
    }

    public void addPageNumberItem() {
        openEditMode(0).addPageNumberItem();
    }

    public void addWatermark(String absolute, boolean hasImage) {
        openEditMode(0).addWatermark(absolute, hasImage);
    }
    
    public void addTextWatermark() {
        openEditMode(0).addTextWatermark();
    }

    public void addImageWatermark(String fileName) {
        openEditMode(0).addImageWatermark(fileName);
    }
    
    public void addTextWatermarkValue(String text) {
        openEditMode(0).addTextWatermarkValue(text);
    }
    
    public void setLogoImage(String fileName) {
        openEditMode(0).setLogoImage(fileName);
    }

    public void setTitle(String title) {
        openEditMode(0).setTitle(title);
    }

    public void addBarcode(String kind, String text) {
        openEditMode(0).addBarcode(kind, text);
    }

}
