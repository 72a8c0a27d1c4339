/*
 * A design-canvas component that shows a TableElement and opens it for separate editing.
 * updateTableModel wraps the element in a one-paragraph Document2 held by a CdocComponent and
 * opens that document in a window. findTable later takes the first child of that paragraph back as
 * the element when it is a TableElement and forces autosize, so paint, syncElement and clone all
 * see edits made in that window.
 */
package com.hg.doc;

import com.hg.util.Messages;

import java.awt.Graphics;
import java.awt.Graphics2D;

public class TableComponent extends ComponentBase
{
  // 表格单独编辑时的状态
  private CdocComponent tableModel;

  /**
   * 构造表格组件
   * @param app 文档应用环境
   * @param table 表格元素
   */
  public TableComponent(DocBuilder app, TableElement table)
  {
    super(app, table);
    setEditable(false);
  }

  protected boolean isFixedSize()
  {
    return false;
  }

  /**
   * 构造表格组件
   * @param app 文档应用环境
   * @param doc 承载表格元素的文档
   */
  public TableComponent(DocBuilder app, Document2 doc)
  {
    this(app, new TableElement(doc));
  }

  public void setBounds(int x, int y, int width, int height)
  {
    boundsChanged = true;
    super.setBounds(x, y, width, height);
  }

  public Object clone()
  {
    return ComponentBase.forElement(app, (Cell2)syncElement());
  }

  protected void paintContent(Graphics g)
  {
    // The table is painted offset by one grid step on both axes and clipped to the component's
    // size.
    Graphics2D g2 = (Graphics2D)g.create(app.getGridSize(), app.getGridSize(),
      getWidth(), getHeight());
    findTable().paint(g2);
    g2.dispose();
  }

  public Element3 syncElement()
  {
    return findTable();
  }

  private TableElement findTable()
  {
    // Until updateTableModel has run, tableModel is null and the original element is returned
    // unchanged.
    if (tableModel != null && tableModel.owner.paragraphs.size() > 0)
    {
      Paragraph2 p = (Paragraph2)tableModel.owner.paragraphs.get(0);
      if (p.children.size() > 0 && p.children.get(0) instanceof TableElement)
      {
        element = (TableElement)p.children.get(0);
        ((TableElement)element).sizeMode = "autosize";
      }
    }
    return (TableElement)element;
  }

  protected void updateTableModel()
  {
    if (tableModel == null)
    {
      // The model is created once and reused on later opens. The table element object itself
      // becomes the paragraph's child.
      tableModel = new CdocComponent(element.context, element.getAttributes());
      tableModel.owner = new Document2();
      Paragraph2 p = new Paragraph2(tableModel.owner);
      p.children.add(element);
      tableModel.owner.paragraphs.add(p);
      // The page setup is taken from the element's own document, so the editor uses the same page
      // geometry.
      tableModel.owner.setPageSetup(element.context.getPageSetup());
      tableModel.owner.setType("table");
    }

    // Title, path and name are refreshed on every open.
    tableModel.owner.title = new StringBuffer().append("[")
      .append(Messages.getText("doc.CompTable")).append("]:").append(element.name).toString();
    // The path and name are copied from the model's context.
    tableModel.owner.path = tableModel.context.path;
    tableModel.owner.name = tableModel.context.name;
    app.openInWindow(tableModel.owner, tableModel);
  }
}
