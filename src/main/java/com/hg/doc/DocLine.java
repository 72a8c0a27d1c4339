package com.hg.doc;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;

/**
* An DocLine instance represents a line of a document's text.
*/ 
public class DocLine {
  
  /*
  * The context which holds layout information.
  */
  public DocContext context;
  
  /**
   * Horizontal start offset of the line; paintLine and getItemBounds never read it.
   */
  public int startX = 0;
  
  /**
   * The Y value of the line's top position.
   */
  public int top = 0;
  
  /**
   * The height of this line.
   */
  public int height = 20;
  
  private Cell2 leadingItem = null;

  /**
   * The list of text runs and components which this DocLine holds.
   */
  public ArrayList items = new ArrayList();

  /**
   * If true than the End of Line mark may be drawn.
   */
  public static boolean debugMarks = false;

  /**
   * If true than the End of Line mark is drawn.
   */
  public boolean showEndMark = false;
  
  /**
   * Pixel offset added before the leading item and all runs. getItemBounds adds it too, so caret
   * positions stay in step with painting.
   */
  public int indent = 0;
  
  /**
   * Built once on first use and shared by all lines. It holds the end-of-line mark at zoom 1.0.
   */
  private static Shape endMarkShape = null;

  /**
   * Constructs an empty DocLine instance.
   */
  public DocLine(DocContext context) {
    this.context = context;
  }

  /**
   * Constructs a new DocLine instance.
   * @param aHeight the height of the line.
   * @param items the list of text runs and components which the line holds.
   */
  public DocLine(DocContext context, ArrayList items, int aHeight) {
    this.context = context;
    this.items = items;
    this.height = aHeight;
  }

  public void paint(Graphics g, int x, boolean showCaret) {
    paintLine(g, x, top, showCaret);
  }
  /**
   * Paints the line which includes all text runs and components which it holds.
   * @param g the Graphics which the line is painted upon.
   * @param x the x position where to start the painting.
   * @param y the y position where to start the painting.
   * @param showCaret if true a caret is painted at the end of the line.
   */
  public void paintLine(Graphics g, int x, int y, boolean showCaret) {
    // The background is filled before any item so runs and components paint over it. It starts at
    // the context's left indent, converted to pixels, not at the line's own indent.
    if (context.paragraph.background != null || context.paragraph.label.length() > 0) {
      DocGraphics.fillShape((Graphics2D)g, context.paragraph.context, 
        new Rectangle(context.app.toPixels((double)context.getIndentLeft()) + x, y, context.width, height), 
        context.paragraph.background, context.paragraph.label);
    }
    int cx = indent + x;
    int gap = context.app.toPixels((double)context.paragraph.lineSpacing);
    // The leading item is placed by its zoomed height, and it is top-aligned unless its
    // verticalAlign is "bottom" or "center".
    if (leadingItem != null) {
      int dy = 0;
      if (leadingItem.verticalAlign != null) {
        if (leadingItem.verticalAlign.equals("bottom")) {
          dy = height - context.app.toPixels((double)leadingItem.height);
        }
        else if (leadingItem.verticalAlign.equals("center")) {
          dy = (height - context.app.toPixels((double)leadingItem.height)) / 2;
        }
      }
      // A SpaceCell takes up width but draws nothing.
      if (!(leadingItem instanceof SpaceCell)) {
        // The clip is sized in pixels and the scale is applied afterwards, so the item draws in
        // unzoomed units.
        Graphics2D g2 = (Graphics2D)g.create(cx, y + dy, context.app.toPixels((double)leadingItem.width), context.app.toPixels((double)leadingItem.height));
        g2.scale(context.app.getScale(), context.app.getScale());
        leadingItem.paint(g2);
        g2.dispose();
      }
      cx += getLeadingWidth();
    }
    for (int i = 0; i < items.size(); i++) {
      Object item = items.get(i);
      // A floating component is painted through its layout, after that layout receives the
      // floating bounds.
      if (item instanceof FloatingComponent) {
        FloatingComponent floating = (FloatingComponent)item;
        floating.layout.applyBounds(floating.getBounds());
        item = floating.layout;
      }
      if (item instanceof TextRun3) {
        ((TextRun3)item).draw((Graphics2D)g, cx, y, height, context.paragraph.gapCount == 0 && items.size() > 1 ? gap : 0);
        cx += ((TextRun3)item).getRunWidth();
      }
      else {
        // item instanceof ComponentBase
        ComponentBase cell = (ComponentBase)item;
        // A cell's height includes an inset on each side. By default the content bottom sits on
        // the line bottom. For example, with height 20, cell height 14 and inset 2, the cell's y
        // is y+8. "top" makes it y-2, so the content starts at y. "center" makes it y+3.
        int offsetY = 0;
        if (cell.element.verticalAlign != null) {
          if (cell.element.verticalAlign.equals("top")) {
            offsetY = height - cell.getHeight() + cell.app.getGridSize() * 2;
          }
          else if (cell.element.verticalAlign.equals("center")) {
            offsetY = (height - cell.getHeight()) / 2 + cell.app.getGridSize();
          }
        }
        cell.setBounds(cx - context.app.getGridSize(), y + context.app.getGridSize() + height - cell.getHeight() - offsetY, cell.getWidth(), cell.getHeight());
        cell.setVisible(true);
        if (cell instanceof OrientedShape) {
          ArrowLine rule = (ArrowLine)((OrientedShape)cell).element;
          // Align centered
          rule.drawLine((Graphics2D)g, 
            cx, y + context.app.getGridSize() * 2 + height - cell.getHeight() - offsetY - context.app.toPixels(rule.lineWidth / 2.0));
        }
        Graphics cg = g.create(cx - context.app.getGridSize(), y + context.app.getGridSize() + height - cell.getHeight() - offsetY, cell.getWidth(), cell.getHeight());
        cell.print(cg);
        cg.dispose();
        cell.element.offsetX = 0;
        cell.element.offsetY = 0;
        // Advance by the width minus both insets, so the padding of neighbouring cells overlaps.
        // getItemBounds must use the same step.
        cx += ((ComponentBase)item).getWidth() - context.app.getGridSize() * 2;
      }
    }
    if (showCaret) {
      Graphics2D g2 = (Graphics2D)g;
      g2.setStroke(new BasicStroke(1.0f));
      g2.setColor(Color.BLACK);
      g2.drawLine(cx, y, cx, y + height);
    }
    if (DocLine.debugMarks && showEndMark) {
      // The mark path is normalized to 6 by 8 units here. Zoom is applied per paint further down,
      // so the cached shape is never rescaled.
      if (DocLine.endMarkShape == null) {
        endMarkShape = PathDataEncoder.parsePath("M 0 90 L 50 140 L 50 100 L 110 100 L 110 0 L 90 0 L 90 80 L 50 80 L 50 40 Z");
        AffineTransform transform = new AffineTransform();
        transform.scale(6.0 / endMarkShape.getBounds().getWidth(), 8.0 / endMarkShape.getBounds().getHeight());
        endMarkShape = transform.createTransformedShape(endMarkShape);
      }
      Shape markShape = endMarkShape;
      if (context.app.getScale() != 1.0) {
        AffineTransform transform = new AffineTransform();
        transform.scale(context.app.getScale(), context.app.getScale());
        markShape = transform.createTransformedShape(markShape);
      }
      AffineTransform transform = new AffineTransform();
      // The mark sits 2 pixels right of the last item, with its top 10 zoomed units plus 1 pixel
      // above the line bottom.
      transform.translate(cx + 2, y + height - context.app.toPixels(10.0) - 1);
      Shape drawn = transform.createTransformedShape(markShape);
      Graphics2D g2 = (Graphics2D)g;
      g2.setStroke(new BasicStroke(2.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
      // A white round-joined outline under the gray fill keeps the mark visible on dark text.
      g2.setColor(Color.WHITE);
      g2.draw(drawn);
      g2.setColor(Color.lightGray);
      g2.fill(drawn);
    }
  }

  /**
   * Splits the line at the given item and offset. The items after the
   * split point are removed from this line and returned.
   */
  public ArrayList extractItems(int index, int offset) {
    ArrayList list = new ArrayList();
    Object o = items.get(index);
    // A text run is split at the offset, and the part splitAt returns is carried over. A non-text
    // item moves only at offset 0.
    if (o instanceof TextRun3) {
      list.add(((TextRun3)o).splitAt(offset));
    }
    else if (offset == 0) {
      list.add(items.get(index));
    }
  
    for (int j = index + 1; j < items.size(); j++) {
      list.add(items.get(j));
    }
    // Removing at a fixed index shifts the rest down, so this empties everything after index.
    int j = index + 1;
    while (j < items.size()) {
      items.remove(j);
    }
    return list;
  }

  /**
   * Returns the caret boundaries (x position, top and height) at the
   * specified item and offset.
   */
  public Rectangle getItemBounds(int index, int offset) {
    // The caret is a 1-pixel-wide rectangle. Its x is relative to the painting x and follows the
    // same advance as paintLine.
    int px = indent + getLeadingWidth();
    for (int j = 0; j < index; j++) {
      Object o = items.get(j);
      if (o instanceof TextRun3) {
        px += ((TextRun3)o).getRunWidth();
      }
      else {
        px += ((ComponentBase)o).getWidth() - context.app.getGridSize() * 2;
      }
    }      
    Object o = items.get(index);
    if (o instanceof TextRun3) {
      return new Rectangle(px + ((TextRun3)o).measure(0, offset), this.top, 1, this.height);
    }
    else {
      return new Rectangle(px + (offset == 0 ? 0 : ((ComponentBase)o).getWidth() - context.app.getGridSize() * 2), this.top, 1, this.height);
    }
  }

  public int getLeadingWidth() {
    return leadingItem == null ? 0 : context.app.toPixels((double)leadingItem.width);
  }
  public void setLeadingItem(Cell2 c) {
    leadingItem = c;
  }
}
