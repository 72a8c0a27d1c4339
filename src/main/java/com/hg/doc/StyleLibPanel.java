/*
 * Lists the styles of a style library document as StyleHolder items. rebuildItems turns the
 * current document's elements and paragraphs into holders. buildStyle turns one holder back into a
 * 96 by 24 element, used for export and for the preview image. saveDoc refills the document from
 * all holders in list order and writes it. Choosing an item, by the toolbar button or by
 * placeOnPage, stores it as the editor's current style and selects the brush action only around a
 * refresh.
 */
package com.hg.doc;

import com.hg.swing.ErrorReporter;
import com.hg.swing.Resource;
import com.hg.swing.SwingUtil;
import com.hg.util.Messages;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;

import javax.swing.JButton;

/**
 * Shows the styles of a style library document as StyleHolder items.
 */
public class StyleLibPanel extends DataListPanel {

  /**
   * Computed once at class load; since it is public and static, changing it affects every panel.
   */
  public static String styleFileName = Features.getDataDir() + "/style/style.xdoc";

  private JButton genBrushButton;

  protected String getDefaultLibPath() {
    return styleFileName;
  }
  
  public StyleLibPanel(DocBuilder documentEditor, String label) {
    super(documentEditor, label);
  }
  
  protected void setScale(double newScale) {
    // The scale argument is ignored: cells are a fixed 192 wide, and the list is sized 12 wider
    // and 32 taller than one cell.
    cellWidth = 192;
    itemList.setSize(cellWidth + 12, cellHeight + 32);
  }
  
  protected Cell2 getElement(int index) {
    return buildStyle(currentDoc, index);
  }
  
  protected Object getExportItem(int index) {
    return AttributeUtil.toXml(getElement(index));
  }

  public void insertElement(int index, Cell2 newEl) {
    items.add(index, new StyleHolder(newEl));
  }
  
  protected void initComponents() {
    super.initComponents();
    
    SwingUtil.addToolBarSeparator(actionToolBar);
    
    genBrushButton = new JButton(Resource.getIcon("gen&brush"));
    genBrushButton.setToolTipText(Messages.getText("doc.SetStyle"));
    actionToolBar.add(genBrushButton);
    genBrushButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) { 
        editSelectedStyle();
      }
    });
  }

  protected void placeOnPage() {
    editSelectedStyle();
  }
  
  private void editSelectedStyle() {
    // A negative index means nothing is selected, and then nothing changes. The brush reads as
    // selected only during refresh and ends unselected.
    int index = getSelectedIndex(false);
    if (index >= 0) {
      StyleHolder selStl = (StyleHolder) items.get(index);
      document.appActions.currentStyle = selStl;
      document.appActions.brush.setSelected(true);
      document.appActions.refresh();
      document.appActions.brush.setSelected(false);
    }
  }

  protected String getItemLabel(Object item) {
    return ((StyleHolder) item).getText();
  }
  
  protected String getLibraryKey() {
    return "styleLib";
  }

  protected String getLibFolder() {
    return "style";
  }
  
  protected String getShareName() {
    return Messages.getText("doc.StyleLib");
  }

  protected void saveDoc() {
    // Placeholder paths are never saved. The document's elements and paragraphs are cleared and
    // rebuilt from the items, with built Cell2 items becoming elements and everything else
    // paragraphs; errors are reported, not thrown.
    if (!BuildInfo.isPlaceholder(getSelectedPath())) {
      try {
        Document2 doc = currentDoc;
        doc.path = resolvePath();
        doc.elements.clear();
        doc.paragraphs.clear();
        for (int i = 0; i < items.size(); i++) {
          Element3 el = ((StyleHolder) items.get(i)).build(doc);
          if (el instanceof Cell2) {
            doc.elements.add(el);
          } else {
            doc.paragraphs.add(el);
          }
        }
        ZipPageWriter.saveDocument(doc, doc.path);
      } catch (Exception ex) {
        ErrorReporter.report(ex);
      }
    }
  }
  
  /**
   * Puts StyleHolder items of the currentDoc into the lists' items.
   * It defines the structure of a style library.
   * <p>
   * Styles can either be defined by its own elements or in paragraphs.
   * A paragraph with a single element indicates a shape style, one with more
   * children indicates a text style.
   */
  protected void rebuildItems() {
    items.clear();
    for (int i = 0; i < currentDoc.elements.size(); i++) {
      StyleHolder sh = new StyleHolder((Cell2) currentDoc.elements.get(i));
      items.add(sh);
    }
    for (int i = 0; i < currentDoc.paragraphs.size(); i++) {
      Paragraph2 para = (Paragraph2) currentDoc.paragraphs.get(i);
      // A paragraph whose only child is a Cell2 becomes one shape item. Any other paragraph yields
      // an item for itself plus one for each TextRun2 after its first child, so a paragraph of
      // three runs gives three items.
      if (para.children.size() == 1 && para.children.get(0) instanceof Cell2) {
        StyleHolder sh = new StyleHolder((Cell2) para.children.get(0));
        items.add(sh);
      } else {
        StyleHolder sh = new StyleHolder(para);
        items.add(sh);
        for (int j = 1; j < para.children.size(); j++) {
          if (para.children.get(j) instanceof TextRun2) {
            sh = new StyleHolder((TextRun2) para.children.get(j));
            items.add(sh);
          }
        }
      }
    }
  }

  protected Object createItemFromSelection() {
    return document.appActions.getSelectedStyle(false);
  }

  /**
   * Composes an element for an item of this document.
   * A paragraph item is wrapped into a blank element.
   */
  protected Cell2 buildStyle(Document2 doc, int index) {
    Element3 el = ((StyleHolder) items.get(index)).build(doc);
    Cell2 stl;
    // A built paragraph is wrapped in a new ownerless Cell2 named __blank. Either way, the
    // returned element is then given a size of 96 by 24.
    if (el instanceof Paragraph2) {
      stl = new Cell2(doc);
      stl.owner = null;
      stl.children.add(el);
      stl.name = "__blank";
    } else {
      stl = (Cell2) el;
    }

    stl.width = 96;
    stl.height = 24;
    return stl;
  }
  
  public BufferedImage renderImage(int index) {
    // Paints the style onto a white image one cell in size; the element is made one pixel smaller
    // than the image each way, so it is 191 wide in a 192-wide cell.
    BufferedImage buffImg = new BufferedImage(cellWidth, cellHeight,
        BufferedImage.TYPE_INT_RGB);
    Graphics2D g2 = (Graphics2D) buffImg.getGraphics();
    ImageUtil.applyRenderingHints(g2);
    Rectangle dArea = new Rectangle(0, 0, buffImg.getWidth(), buffImg.getHeight());
    g2.setColor(Color.WHITE);
    g2.fill(dArea);
    Cell2 e = buildStyle(currentDoc, index);
    e.width = buffImg.getWidth()-1;
    e.height = buffImg.getHeight()-1;
    e.paint(g2);
    g2.dispose();
    return buffImg;
  }

}
