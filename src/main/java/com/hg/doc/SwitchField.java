/*
 * Defines a cell that renders as one of its children, chosen by its "item" attribute. render
 * evaluates the attributes on a copy and picks the first child whose name equals the value as a
 * number or as text, or else an unnamed child. It returns that child rendered into the switch's
 * bounds. In the editor only its first Cell child is painted, stretched to the switch's size.
 */
package com.hg.doc;

import com.hg.sql.DbConnection;
import com.hg.util.HgException;
import com.hg.util.MapUtil;
import com.hg.util.StringUtil;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SwitchField extends Cell2
{
  public String targetType; //目标类型
  public String itemName; //与子元素名称匹配的值
  public String level;

  @Override
protected Element3 createCopy(Document2 doc)
  {
    return new SwitchField(doc, getAttributes());
  }

  public SwitchField(Document2 doc, HashMap map)
  {
    super(doc, map);
  }

  @Override
protected void initDefaults()
  {
    super.initDefaults();
    kind = "switch";
    itemName = "";
    level = "2";
    targetType = "rect";
  }

  public SwitchField(Document2 doc)
  {
    super(doc);
  }

  @Override
public void setAttributes(HashMap map)
  {
    super.setAttributes(map);
    this.targetType = MapUtil.getString(map, "tarType", this.targetType);
    this.itemName = MapUtil.getString(map, "item", this.itemName);
  }

  @Override
public HashMap getAttributes()
  {
    // The attributes map is copied in last, so its entries override tarType and item when they use
    // the same keys.
    HashMap map = super.getAttributes();
    map.put("tarType", targetType);
    map.put("item", itemName);
    map.putAll(this.attributes);
    return map;
  }

  /** The child names, the values the "item" attribute can match. */
  public List getCases()
  {
    ArrayList names = new ArrayList();
    for (int i = 0; i < children.size(); i++)
      names.add(((Element3) children.get(i)).name);
    return names;
  }

  @Override
public Object clone()
  {
    // A clone is built from the property map, so it carries only what getAttributes writes.
    return new SwitchField(context, this.getAttributes());
  }

  @Override
public Element3 render(DbConnection conn) throws HgException
  {
    Element3 result = this.createCopy(DocContext2.getOuterDoc(conn));
    this.applyAttributes(conn, result);
    // The value is read from the evaluated copy, not from this field.
    String value = (String) result.getAttribute("item");
    Element3 match = null;
    Element3 firstMatchable = null;
    Element3 item = null;
    for (int i = 0; i < this.children.size(); i++)
    {
      item = (Element3) children.get(i);
      boolean isNumber = StringUtil.isNumber(value);
      double number = 0;
      if (isNumber)
      {
        number = Double.parseDouble(value);
      }
      if ( (isNumber && StringUtil.equalsNumber(number, item.name))
          || StringUtil.equalsText(value, item.name))
      {
        match = item;
        break;
      }
      else
      {
        // Each unnamed child met before a match replaces the previous one, so the fallback is the
        // last unnamed child.
        if (item.name.length() == 0)
        {
          firstMatchable = item;
        }
      }
    }
    result.children.clear();
    if (match != null)
    {
      item = match;
    }
    else if (firstMatchable != null)
    {
      item = firstMatchable;
    }
    // With neither a match nor an unnamed child, item still holds the last child visited, and that
    // child is rendered; null comes back only when there are no children. For example, children
    // "a", "", "b" with the value "c" render the unnamed child.
    if (item != null)
    {
      item = item.render(conn);
      // A rendered Cell takes the switch's position and size.
      if (item instanceof Cell2)
      {
        ( (Cell2) item).x = ( (Cell2) result).x;
        ( (Cell2) item).y = ( (Cell2) result).y;
        ( (Cell2) item).width = ( (Cell2) result).width;
        ( (Cell2) item).height = ( (Cell2) result).height;
      }
    }
    return item;
  }

  /**
   * Left empty, so the base class's extras are not painted for a switch.
   */
  @Override
protected void paintExtras(Graphics2D g2d)
  {
  }

  @Override
protected void paintChildren(Graphics2D g2d)
  {
    for (int i = 0; i < children.size(); i++)
    {
      if (children.get(i) instanceof Cell2)
      {
        Cell2 cell = (Cell2) children.get(i);
        Rectangle rect = cell.getBounds();
        // The first Cell child is drawn at 0,0 with the switch's size, then its own bounds are
        // restored, so painting leaves its geometry unchanged.
        cell.x = 0;
        cell.y = 0;
        cell.width = this.width;
        cell.height = this.height;
        cell.paint(g2d);
        cell.setBounds(rect);
        break;
      }
    }
  }

  @Override
protected List getChildNames()
  {
    // Unlike getCases, this lists only Cell children.
    List list = new ArrayList();
    for (int i = 0; i < children.size(); i++)
    {
      if (children.get(i) instanceof Cell2)
      {
        list.add( ( (Cell2) children.get(i)).name);
      }
    }
    return list;
  }

}
