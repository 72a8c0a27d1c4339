package com.hg.xdoc;

import com.hg.doc.DocGraphics;
import com.hg.doc.ExtElement;
import com.hg.doc.ListItem;
import com.hg.util.NumberUtil;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;

/**
 * Renderer of an extension element (doc/ExtElement, kind "ext"). The element creates it from the
 * class named in its definition and links itself with setEle. It draws at the origin of the
 * element, in a box of getWidth() by getHeight().
 */
public class ExtEle {

  private ExtElement ele;

  public void setEle(ExtElement ele) {
    this.ele = ele;
  }

  /**
   * Draws the content; the base draws nothing.
   */
  public void paint(Graphics2D g) {
  }

  /**
   * The outline in the box of getWidth() by getHeight(), or null for the element's default one.
   */
  public Shape getShape() {
    return null;
  }

  /**
   * The outline, the box when getShape() gives none.
   */
  public Shape getExtShape() {
    Shape shape = getShape();
    return shape != null ? shape : new Rectangle(0, 0, getWidth(), getHeight());
  }

  /**
   * The size an autosized element takes; 0 by 0 keeps the element's own size.
   */
  public Dimension getPreferredSize() {
    return new Dimension(0, 0);
  }

  /**
   * The attribute that takes the element's value (valueAttribute of the definition).
   */
  public String getValueName() {
    ListItem definition = ele.getDefinition();
    return definition != null ? definition.code : "";
  }

  /**
   * The attribute as text, "" when it is not set.
   */
  public String getAttribute(String name) {
    Object value = ele.getAttribute(name);
    return value != null ? value.toString() : "";
  }

  /**
   * The attribute as text, the default when it is not set or empty.
   */
  public String getAttribute(String name, String defaultValue) {
    String value = getAttribute(name);
    return value.length() > 0 ? value : defaultValue;
  }

  public int getWidth() {
    return ele.width - ele.margin * 2;
  }

  public int getHeight() {
    return ele.height - ele.margin * 2;
  }

  /**
   * The line color, null when none is set.
   */
  public Color getColor() {
    return ele.lineColor;
  }

  /**
   * The fill color, null when none is set (the transparent default of the element counts as
   * none).
   */
  public Color getFillColor() {
    return new Color(0, true).equals(ele.fillColor) ? null : ele.fillColor;
  }

  public Color getFillColor2() {
    return ele.fillColor2;
  }

  public double getStrokeWidth() {
    return ele.lineWidth;
  }

  /**
   * Sets the line color, when there is one, and the line width and style of the element.
   */
  public void setStroke(Graphics2D g) {
    if (getColor() != null)
      g.setColor(getColor());
    g.setStroke(DocGraphics.createStroke(NumberUtil.toInt(ele.lineStyle, 1), (float) ele.lineWidth));
  }

  /**
   * Makes the area (in the coordinates of g) a link to href; "$SIGN$" marks a sign area.
   */
  public void addHref(Graphics2D g, Rectangle2D area, String href) {
    ele.registerShape(g, area, href);
  }
}
