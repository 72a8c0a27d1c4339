/*
 * Shows a vertical strip of page thumbnails for a Document2 and keeps a working list of Cell2
 * pages in step with a DocumentCanvas editor. setSheet flattens the sheet's paragraphs and
 * elements into that list, and syncSheet writes it back as one paragraph per page. Every change of
 * selection first copies the editor's current page into the selected slot, then has the editor
 * show the new one. Painting, hit testing and preferred size all take a thumbnail's height from
 * the visible width times the page's height/width ratio. Presses select a page, drags export
 * through the transfer handler, and on switch sheets a click on a thumbnail's edit icon renames
 * that page.
 */
package com.hg.doc;

import com.hg.swing.ChartTypeComboBox;
import com.hg.swing.Resource;
import com.hg.util.Messages;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.TransferHandler;
import javax.swing.UIManager;

/**
 * Thumbnails for multiple pages
 */
public class PageThumbnailList  extends JComponent implements MouseListener, KeyListener, MouseMotionListener {
    /**
     * Side of the square edit icon painted in a thumbnail's lower right corner; mouseClicked uses
     * the same size to hit-test it.
     */
    private static final int BUTTON_SIZE = 24;
    /**
     * Working list of Cell2 pages; setSheet, setSelection and removeSelectedPages each add a blank
     * page when it is empty, so index 0 is valid after them.
     */
    public List pages;
    private Document2 sheet;
    protected DocumentCanvas editor;
    protected DocumentPane host;
    /**
     * Page indices; null means no selection, which makes getSelectedIndex answer 0 and
     * saveCurrentPage do nothing. Every entry is highlighted, but only the first decides which
     * page the editor shows.
     */
    protected int [] selection = null;
    /**
     * Padding in pixels around each thumbnail; one slot is the thumbnail height plus twice this.
     */
    private static final int MARGIN = 8;
    
    public PageThumbnailList(DocumentPane host, DocumentCanvas editor) {
        this.editor = editor;
        this.host = host;
        this.addMouseListener(this);
        this.addMouseMotionListener(this);
        this.addKeyListener(this);
        // mouseDragged relies on this handler to export the dragged pages.
        setTransferHandler(new ElementTransferHandler(this));
    }
    
    public void setSheet(Document2 s) {
        this.sheet = s;
        pages = new ArrayList();
        // Each child of each paragraph becomes one page, resized to the printable area of the page
        // setup.
        for (int i = 0; i < this.sheet.paragraphs.size(); i++) {
            Paragraph2 para = (Paragraph2)this.sheet.paragraphs.get(i);
            for (int j = 0; j < para.children.size(); j++) {
                Cell2 page = asPage((Element3)para.children.get(j));
                page.width = s.getPageSetup().getPrintableWidth();
                page.height = s.getPageSetup().getPrintableHeight();
                pages.add(page);
            }
        }
        // Top-level elements are added after the paragraph pages; each must be a Cell2, or the
        // cast fails.
        for (int i = 0; i < sheet.elements.size(); i++) {
            Cell2 page = asPage((Cell2)sheet.elements.get(i));
            page.width = s.getPageSetup().getPrintableWidth();
            page.height = s.getPageSetup().getPrintableHeight();
            pages.add(page);
        }
        // An empty sheet still gets one blank page so that index 0 is valid.
        if (pages.size() == 0) {
            pages.add(createPage());
        }
        relayout();
        // Clearing the selection after loading keeps the next setSelection from saving the
        // editor's old page over a slot of the new list.
        selection = null;
    }
    
    /**
     * Wrap the element as a page
     * @param elem the element
     * @return the element as a cell
     */
    Cell2 asPage(Element3 elem) {
        Cell2 page;
        // A table whose only child is a cell is unwrapped to that cell, and a DataCell is further
        // resolved to its inner cell.
        if (elem instanceof TableElement && elem.children.size() == 1 && elem.children.get(0) instanceof Cell2) {
            page = (Cell2)elem.children.get(0);
            if (page instanceof DataCell) {
                page = ((DataCell)page).resolveInner();
            }
        } else if (elem instanceof Cell2) {
            page = (Cell2)elem;
        } else {
            // Anything else is wrapped in a new ownerless cell; only a TextRun2 is placed inside
            // it, through a new paragraph, so other elements give an empty page.
            page = new Cell2(elem.context);
            page.owner = null;
            if (elem instanceof TextRun2) {
                Paragraph2 para = new Paragraph2(elem.context);
                para.children.add(elem);
                page.children.add(para);
            }
        }
        return page;
    }
    
    public Document2 syncSheet() {
        // The sheet is cleared before saveCurrentPage so that the list, including the editor's
        // latest edits, is the only content written back; elements stays empty afterwards.
        sheet.elements.clear();
        sheet.paragraphs.clear();
        saveCurrentPage();
        for (int i = 0; i < pages.size(); i++) {
        	Paragraph2 para = new Paragraph2(sheet);
            para.children.add((Element3)pages.get(i));
            sheet.paragraphs.add(para);
        }
        return sheet;
    }
    
    public void selectPage(int pageNo) {
        setSelection(new int [] { pageNo });
    }
    
    /**
     * A null selection is cleared without saving the editor's page; otherwise the editor's page is
     * saved into the old slot before the new selection is shown.
     */
    public void setSelection(int [] sel) {
        if (pages.size() == 0) {
            pages.add(createPage());
        }
        if (sel != null) {
            saveCurrentPage();
            selection = sel;
            // getSelectedIndex clamps the first selected index, so an index past the end shows the
            // last page.
            this.editor.showPage((Cell2)pages.get(getSelectedIndex()));
            this.repaint();
        } else {
            selection = null;
        }
    }
    
    private void saveCurrentPage() {
        if (selection != null) {
            // Replaces the slot at the selected index with the page object the editor currently
            // holds; it must run before the selection or the list order changes, or edits land in
            // the wrong slot.
            pages.set(getSelectedIndex(), editor.getCurrentPage());
        }
    }

    public void applyStyle(PageSetup page) {
        this.sheet.setPageSetup(page);
        // Back and front elements take the full page size, while pages take only the printable
        // size, because pages are painted after shifting by the left and top margins.
        this.sheet.backElement.width = page.width;
        this.sheet.backElement.height = page.height;
        this.sheet.frontElement.width = page.width;
        this.sheet.frontElement.height = page.height;
        saveCurrentPage();
        for (int i = 0; i < pages.size(); i++) {
            Cell2 page2 = (Cell2)pages.get(i);
            page2.width = page.getPrintableWidth();
            page2.height = page.getPrintableHeight();
        }
    }
    
    /**
     *
     * @see javax.swing.JComponent#getPreferredSize()
     */
    public Dimension getPreferredSize() {
        // The chain is component, viewport, scroll pane; outside a scroll pane the preferred size
        // is zero.
        if (this.getParent() != null) {
            Container parent = this.getParent().getParent();
            if (parent != null && parent instanceof JScrollPane) {
                JScrollPane scroll = (JScrollPane)parent;
                PageSetup page = sheet.getPageSetup();
                Dimension area = scroll.getViewport().getSize();
                if (scroll.getVerticalScrollBar().isVisible() == false) {
                    // reserve the width of the hidden vertical scroll bar
                    area.width = area.width - scroll.getVerticalScrollBar().getWidth();
                }
                // Height is viewport width times page ratio times page count, with width 0 left to
                // the layout. Example: a 200 wide viewport and a 600x800 page give 266.67 per
                // page, so 3 pages ask for 800.
                double ratio = (double)page.height/page.width;
                double height = area.width * ratio;
                return new Dimension(0, (int)(height * pages.size()));
            }
        }
        return new Dimension(0, 0);
    }
    
    /**
     *
     * @see javax.swing.JComponent#paintComponent(java.awt.Graphics)
     */
    protected void paintComponent(Graphics g) {
        PageSetup page = sheet.getPageSetup();
        int width = this.getVisibleRect().width;
        // Slot height from the visible width, e.g. 200 wide and a 600x800 page give 266; minus the
        // margins the thumbnail is 184x250 and slot i starts at y = 8 + i*266.
        int height = (int)((double)page.height/page.width*width);
        width = width - (2 * MARGIN);
        height = height - (2 * MARGIN);
        Graphics2D g2 = (Graphics2D)g;
        // Rendering hints are applied only while the application is editable.
        if (this.host.app.isEditable()) {
            ImageUtil.applyRenderingHints(g2);
        }
        Rectangle visible = getVisibleRect();
        // Falls back to light gray when the look and feel has no such color.
        Color back = UIManager.getColor("Table.selectionBackground");
        if (back == null) {
            back = Color.LIGHT_GRAY;
        }
        // Label font is an eighth of the thumbnail height, e.g. 31 for a 250 high thumbnail.
        Font f = new Font(XFont.defaultFontName, Font.BOLD, height/8);
        JButton editButton = null;
        boolean sheetSwitch = isSwitchSheet();
        for (int i = 0; i < pages.size(); i++) {
            Rectangle rect = new Rectangle(MARGIN, MARGIN + (i * (height + (2 * MARGIN))), width, height);
            // Only slots that touch the visible rectangle are painted.
            if (visible.intersects(rect)) {
                if (isSelected(i)) {
                    // The selection highlight fills the whole slot, margins included.
                    Rectangle select = new Rectangle(0, (i * (height + (2 * MARGIN))), width + (2 * MARGIN), height + (2 * MARGIN));
                    g2.setColor(back);
                    g2.fill(select);
                }
                g2.setColor(Color.WHITE);
                g2.fill(rect);
                // The child graphics is clipped to the thumbnail, and the scale maps page units
                // onto it.
                Graphics g_copy = g.create(rect.x, rect.y, rect.width, rect.height);
                Graphics2D g2_copy = (Graphics2D)g_copy;
                g2_copy.scale((double)width/page.width, (double)height/page.height);
                // Order is back element, page content shifted by the margins, then the front
                // element, so the front element draws over the content; the shift is undone first
                // so the back and front elements line up.
                this.sheet.backElement.paint(g2_copy);
                g2_copy.translate(this.sheet.getPageSetup().getLeftMargin(), this.sheet.getPageSetup().getTopMargin());
                Cell2 cell = (Cell2)pages.get(i);
                cell.paint(g2_copy);
                g2_copy.translate(-this.sheet.getPageSetup().getLeftMargin(), -this.sheet.getPageSetup().getTopMargin());
                this.sheet.frontElement.paint(g2_copy);
                g_copy.dispose();
                g2.setColor(Color.BLACK);
                g2.draw(rect);
                g2.setFont(f);
                if (sheetSwitch) {
                    // A single button is created lazily and reused for every thumbnail; it is only
                    // printed as an image, and clicks on it are found by mouseClicked.
                    if (editButton == null) {
                        editButton = new JButton(Resource.getIcon("edit"));
                        editButton.setSize(BUTTON_SIZE,BUTTON_SIZE);
                    }
                    Graphics g_button = g2.create(rect.x + rect.width - BUTTON_SIZE - 2, rect.y + rect.height - BUTTON_SIZE - 2, BUTTON_SIZE, BUTTON_SIZE);
                    editButton.print(g_button);
                    g_button.dispose();
                }
                // Switch sheets show the page name (the case it stands for); other sheets show the 1-based page number.
                DocGraphics.drawStrokedText(g2, sheetSwitch ? cell.name : String.valueOf(i + 1), rect.x + MARGIN, rect.y + (height/2) + (height/16), Color.LIGHT_GRAY);
            }
        }
    }

    private boolean isSwitchSheet() {
        // A switch sheet is one whose title starts with the localized switch text wrapped as
        // "[...]:".
        return sheet.title.startsWith(
                new StringBuffer("[").append(Messages.getText("doc.CompSwitch")).append("]:").toString());
    }

    private boolean isSelected(int i) {
        if (selection != null) {
            for (int j = 0; j < selection.length; j++) {
                if (selection[j] == i) {
                    return true;
                }
            }
            return false;
        } else {
            return false;
        }
    }
    
    /**
     * First selected index, 0 when nothing is selected, clamped to the last page; e.g. selection
     * {5} with 3 pages gives 2.
     */
    public int getSelectedIndex() {
        int sel = 0;
        if (selection != null) {
            sel = selection[0];
        }
        if (sel >= pages.size()) {
            sel = pages.size() - 1;
        }
        return sel;
    }
    
    private Cell2 createPage() {
        // A blank ownerless page sized to the printable area of the current page setup.
        Cell2 page = new Cell2(this.sheet);
        page.owner = null;
        page.width = sheet.getPageSetup().getPrintableWidth();
        page.height = sheet.getPageSetup().getPrintableHeight();
        return page;
    }
    
    private void relayout() {
        if (this.getParent() != null) {
            // The parent re-lays out so that a new preferred size, such as after a page count
            // change, takes effect.
            this.getParent().doLayout();
        }
    }
    
    public void addNewPage() {
        insertPage(createPage());
    }
    
    /**
     * Add a new page at the current position.
     * @param comp the new page
     */
    public void insertPage(Cell2 comp) {
        // Inserting after the selected index leaves the selected slot holding the same page, so
        // selectPage saves the editor's page into the right slot before moving to the new one.
        pages.add(getSelectedIndex() + 1, comp);
        relayout();
        selectPage(getSelectedIndex() + 1);
        host.app.refreshCurrentPage();
    }
    
    public void removeSelectedPages() {
        // Pages are collected as objects first and then removed by object, so a removal shifting
        // later indices cannot change which pages go; indices past the end are skipped.
        List toRemove = new ArrayList();
        for (int i = 0; i <selection.length; i++) {
            if (selection[i] < pages.size()) {
                toRemove.add(pages.get(selection[i]));
            }
        }
        for (int i = 0; i <toRemove.size(); i++) {
            pages.remove(toRemove.get(i));
        }
        if (pages.size() == 0) {
            pages.add(createPage());
        }
        // The old first index, clamped to the new size, picks the page shown next.
        int pageNo = getSelectedIndex();
        // Clearing the selection first keeps selectPage from saving the editor's page, which may
        // be a removed one, back into the list.
        selection = null;
        relayout();
        selectPage(pageNo);
        host.app.refreshCurrentPage();
    }
    
    public int indexAt(Point p) {
        PageSetup page = sheet.getPageSetup();
        int width = this.getVisibleRect().width;
        double ratio = (double)page.height/page.width;
        double height = width * ratio;
        // Page index is floor(y / slot height), clamped to the last page; e.g. a 266.67 slot and y
        // = 600 give 2.
        int md = (int)Math.floor(p.y/height);
        return md > pages.size() - 1 ? pages.size() - 1 : md;
    }
    
    /**
    *
    * @see java.awt.event.MouseListener#mouseClicked(java.awt.event.MouseEvent)
    */
   public void mouseClicked(MouseEvent e) {
       // Only switch sheets have edit icons, so clicks elsewhere do nothing here.
       if (isSwitchSheet()) {
           PageSetup page = sheet.getPageSetup();
           int width = this.getVisibleRect().width;
           int height = (int)((double)page.height/page.width*width);
           for (int i = 0; i < pages.size(); i++) {
               // This rectangle matches where paintComponent prints the icon: 2 pixels inside the
               // thumbnail's lower right corner, which itself sits MARGIN inside the slot.
               Rectangle b = new Rectangle(width - MARGIN - BUTTON_SIZE - 2, (i * height) + height - MARGIN - BUTTON_SIZE - 2, BUTTON_SIZE, BUTTON_SIZE);
               if (b.contains(e.getPoint())) {
                   renamePage(i);
                   return;
               }
           }
       }
   }

   private void renamePage(int pageNo) {
       Cell2 page = (Cell2)pages.get(pageNo);
       // The new name can only be one of the fixed choices in the combo box.
       ChartTypeComboBox box = ChartTypeComboBox.createCombo(new String[] { "", "true", "false"}, page.name);
       // The name changes only on OK; cancelling leaves it as it was.
       if (JOptionPane.showConfirmDialog(this, box, Messages.getText("swing.Rename"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.OK_OPTION) {
           page.name = box.getSelectedItem().toString();
           // Reselecting the current page makes the editor show the changed name.
           if (pageNo == getSelectedIndex()) {
               selectPage(pageNo);
           }
       }
   }

   /**
    *
    * @see java.awt.event.MouseListener#mousePressed(java.awt.event.MouseEvent)
    */
   public void mousePressed(MouseEvent e) {
       // A press replaces any selection with the single page under the pointer.
       int pageNo = indexAt(e.getPoint());
       selectPage(pageNo);
   }

   /**
    *
    * @see java.awt.event.MouseListener#mouseReleased(java.awt.event.MouseEvent)
    */
   public void mouseReleased(MouseEvent e) {
   }

   /**
    *
    * @see java.awt.event.MouseListener#mouseEntered(java.awt.event.MouseEvent)
    */
   public void mouseEntered(MouseEvent e) {
   }

   /**
    *
    * @see java.awt.event.MouseListener#mouseExited(java.awt.event.MouseEvent)
    */
   public void mouseExited(MouseEvent e) {
   }

   /**
    *
    * @see java.awt.event.KeyListener#keyTyped(java.awt.event.KeyEvent)
    */
   public void keyTyped(KeyEvent e) {
   }

   /**
    *
    * @see java.awt.event.KeyListener#keyPressed(java.awt.event.KeyEvent)
    */
   public void keyPressed(KeyEvent e) {
   }

   /**
    *
    * @see java.awt.event.KeyListener#keyReleased(java.awt.event.KeyEvent)
    */
   public void keyReleased(KeyEvent e) {
   }

    public int [] getSelection() {
        return selection;
    }

    /**
     * 
     * @see java.awt.event.MouseMotionListener#mouseDragged(java.awt.event.MouseEvent)
     */
    public void mouseDragged(MouseEvent e) {
        // Every drag event starts a move export through the handler set in the constructor.
        getTransferHandler().exportAsDrag(this, e, TransferHandler.MOVE);
    }

    /**
     * 
     * @see java.awt.event.MouseMotionListener#mouseMoved(java.awt.event.MouseEvent)
     */
    public void mouseMoved(MouseEvent e) {
    }

    public Document2 getSheet() {
        return sheet;
    }

    public DocBuilder getContext() {
        return this.host.app;
    }

    /**
     * Saves the editor's page, resizes every page to the current printable area, and reselects the
     * current page so the editor shows the refreshed one.
     */
    public void refresh() {
    	saveCurrentPage();
        for (int i = 0; i < pages.size(); i++) {
            Cell2 page2 = (Cell2)pages.get(i);
            page2.width = sheet.getPageSetup().getPrintableWidth();
            page2.height = sheet.getPageSetup().getPrintableHeight();
        }
    	selectPage(getSelectedIndex());
        this.repaint();
        // The application is asked to refresh its current page after the repaint.
        host.app.refreshCurrentPage();
    }

}
