package com.hg.doc;

import com.hg.data.RowSet;
import com.hg.sql.DbConnection;
import com.hg.util.HgException;
import com.hg.util.MapUtil;

import java.util.HashMap;

public class PageSetComponent extends DataSetComponent
{
  private int pageCount;
  private int rowsPerPage;
  private RowSet pageRowSet;

  public PageSetComponent(Document2 doc, HashMap attributes)
  {
    super(doc, attributes);
  }

  /**
   * 以初值构造
   * @param doc 文档上下文
   */
  public PageSetComponent(Document2 doc)
  {
    super(doc);
  }

  protected void initDefaults()
  {
    super.initDefaults();
    this.kind = "pageset";
    pageCount = 0;
    rowsPerPage = 10;
    pageRowSet = null;
  }

  /**
   * 构造元素
   * @param conn 数据库连接
   */
  public Element3 render(DbConnection conn)
    throws HgException
  {
    queryAll(conn);
    Cell2 root = new Cell2(DocContext2.getOuterDoc(conn), getAttributes());
    applyAttributes(conn, root);
    if (direction == 2)
    {
      root.offsetX = 0;
      root.offsetY = 0;
    }

    int pos = 0;
    // the children's ${i} and ${n} are looked up on the innermost loop
    context.loopStack.add(this);
    try {
    if (rowsPerPage > 0)
    {
      // Example: 23 rows at 10 per page give 3 pages, and the last page holds 3 rows.
      pageCount = (int)Math.ceil((double)rowSet.size() / rowsPerPage);
      // One row set is reused and cleared for each page. Children read it through
      // lookupComputed("pageRowSet"), so they must be rendered before the next clear.
      pageRowSet = new RowSet(rowSet.cloneFields());
      for (index = 0; index < pageCount; index++)
      {
        pageRowSet.clear();
        for (int j = 0; j < rowsPerPage &&
          index * rowsPerPage + j < rowSet.size(); j++)
        {
          pageRowSet.add(rowSet.get(index * rowsPerPage + j));
        }
        Cell2 cell = new Cell2(DocContext2.getOuterDoc(conn), getAttributes());
        cell.name = new StringBuffer(String.valueOf(name)).append("_")
          .append(index + 1).toString();
        applyAttributes(conn, cell);

        renderChildren(conn, cell);
        cell.layout();
        // Direction 0 stacks pages vertically and direction 1 horizontally; direction 2 leaves the blocks where the
        // page set's own left and top put them, and pos stays 0.
        if (direction == 0)
        {
          cell.y = pos;
          cell.x = 0;
          pos += cell.height;
        }
        else if (direction == 1)
        {
          cell.x = pos;
          cell.y = 0;
          pos += cell.width;
        }
  
        root.children.add(cell);
      }
    }
    else
    {
      index = 0;
      pageCount = 1;
      pageRowSet = rowSet;
      Cell2 cell = new Cell2(DocContext2.getOuterDoc(conn), getAttributes());
      cell.name = new StringBuffer(String.valueOf(name)).append("_")
        .append(index + 1).toString();
      applyAttributes(conn, cell);

      renderChildren(conn, cell);
      cell.layout();
      if (direction == 0)
      {
        cell.y = pos;
        cell.x = 0;
        pos += cell.height;
      }
      else if (direction == 1)
      {
        cell.x = pos;
        cell.y = 0;
        pos += cell.width;
      }

      root.children.add(cell);
    }
    } finally {
      context.loopStack.remove(context.loopStack.size() - 1);
    }
    // After build, "pageRowSet" evaluates to null.
    pageRowSet = null;
    rowSet = null; // 明确放弃全部数据

    root.layout();
    if (sizeMode.equals("autoheight") || sizeMode.equals("autosize"))
    {
      totalHeight = root.height;
    }
    else
    {
      if (direction == 0)
      {
        totalHeight = pos;
      }
      else
      {
        totalHeight = height;
      }
    }

    if (sizeMode.equals("autowidth") || sizeMode.equals("autosize"))
    {
      totalWidth = root.width;
    }
    else
    {
      if (direction == 1)
      {
        totalWidth = pos;
      }
      else
      {
        totalWidth = width;
      }
    }
    // the page set takes its blocks' size, so none of them is clipped
    root.width = totalWidth;
    root.height = totalHeight;
    return root;
  }

  /**
   * 应用新的属性
   * @param attr 新的属性
   */
  public void setAttributes(HashMap attr)
  {
    super.setAttributes(attr);
    // "pageRows" wins over "rowsPerPage"; only "pageRows" is saved.
    rowsPerPage = MapUtil.getInt(attr, "pageRows",
      MapUtil.getInt(attr, "rowsPerPage", rowsPerPage));
  }

  /**
   * 提供自己所有属性
   * @return 属性的拷贝
   */
  public HashMap getAttributes()
  {
    HashMap p = super.getAttributes();
    p.put("pageRows", String.valueOf(rowsPerPage));
    // Raw attributes are added last, so they overwrite the computed "pageRows" and the inherited
    // entries.
    p.putAll(attributes);
    return p;
  }

  public Object evaluate(DbConnection conn, String field)
  {
    return "";
  }

  protected Object lookupComputed(String field)
  {
    Object obj = null;
    if (field.equals("n"))
    {
      obj = String.valueOf(pageCount);
    }
    else if (field.equals("i"))
    {
      // "i" is the 1-based page index and "n" the page count.
      obj = new Long(index + 1);
    }
    else if (field.equalsIgnoreCase("pageRowSet"))
    {
      obj = pageRowSet; // 子表直接使用页数据
    }
    else
    {
      obj = super.lookupComputed(field);
    }
    return obj;
  }

  public Object clone()
  {
    return new PageSetComponent(context, getAttributes());
  }
}
