/*
 * Holds one laid-out line of a paragraph as a list of items (text runs and cells, arrow lines
 * among them, with page documents standing in for their pageLayout) and paints them along x or, in
 * vertical mode, down y. measureWidth sums the items' extents into textWidth; justify and
 * justifyWith read that width, break runs into smaller pieces and insert TabItem or SpaceCell
 * fillers between items so the line reaches a target width. draw paints the paragraph's background
 * or label band, then places each item while advancing a running position by the item's extent. In
 * horizontal mode justification swaps in a new items list, so a list passed to the constructor is
 * no longer the one drawn.
 */
package com.hg.doc;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

import com.hg.util.StringUtil;

/**
 * Horizontal or vertical text line.
 *
 */
public class TextLine {

  public int indent = 0;
  /**
   * Y position draw passes on; in vertical mode it is the right edge of the column, which spans
   * yTop - lineHeight to yTop.
   */
  public int top = 0;
  public int spacing = 0;
  /**
   * Thickness of the line across its direction, height when horizontal and column width when
   * vertical; justification also uses it as the per-gap threshold for splitting runs further.
   */
  public int lineHeight = 20;
  /**
   * Summed extent of the items, set by the constructor or measureWidth; justification reads it but
   * does not refresh it after inserting fillers.
   */
  public int textWidth = 0;
  public boolean hyphenated = false;
  public boolean vertical = false;
  public String align = "justify";
  public ArrayList items = new ArrayList();
  public Paragraph2 paragraph;
  /**
   * Pixel offset added before the first item when drawing, unlike the start parameter of justify,
   * which is an item index.
   */
  public int start = 0;

  public TextLine(Paragraph2 paragraph, ArrayList items, int lineHeight, int textWidth, boolean vertical) {
    this.paragraph = paragraph;
    this.items = items;
    this.lineHeight = lineHeight;
    this.textWidth = textWidth;
    this.vertical = vertical;
  }

  public TextLine(Paragraph2 paragraph, ArrayList items, int lineHeight, int textWidth) {
    this(paragraph, items, lineHeight, textWidth, false);
  }

  public void draw(Graphics2D g, int xShift) {
    drawItems(g, xShift, top);
  }

  public String toString() {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < items.size(); i++) {
      Object item = items.get(i);
      if (item instanceof TextRun2) {
        sb.append(((TextRun2) item).text);
      }
    }
    // Only text runs contribute, so cells are dropped and leading or trailing spaces trimmed.
    return sb.toString().trim();
  }

  private void drawItems(Graphics2D g, int xShift, int yTop) {
    // The band is painted before the empty-items check, so a line with no items still shows the
    // paragraph background or label; vertically the rectangle's axes are swapped to cover
    // lineHeight across and paragraph.extent down the column.
    if (paragraph.background != null || paragraph.label.length() > 0) {
      if (vertical) {
        DocGraphics.fillShape(g, paragraph.context, new Rectangle(yTop - lineHeight, xShift + paragraph.offset, lineHeight, paragraph.extent), paragraph.background, paragraph.label);
      } else {
        DocGraphics.fillShape(g, paragraph.context, new Rectangle(xShift + paragraph.offset, yTop, paragraph.extent, lineHeight), paragraph.background, paragraph.label);
      }
    }
    if (items.size() == 0) {
      return;
    }
    // With gapCount above 0 the context gets the paragraph font, the last page index and the
    // line's absolute position, the current transform's translation plus the local offsets, along
    // with the paragraph text.
    if (paragraph.gapCount > 0) {
      paragraph.context.setFont(paragraph.font, paragraph.context.pageCount - 1, (int) g.getTransform().getTranslateX() + xShift, (int) g.getTransform().getTranslateY() + yTop);
      paragraph.context.text = paragraph.toString();
    }
    if (vertical) {
      drawVertical(g, yTop, xShift);
    } else {
      drawHorizontal(g, xShift, yTop);
    }
  }

  private void drawVertical(Graphics2D g, int yTop, int xShift) {
    // display vertically
    int posY = start + xShift + spacing;
    // Only reassigned when a cell has a verticalAlign, so a cell with a null one reuses the previous
    // cell's value.
    int offsetY = 0;
    // Each item moves posY down the column by its length: the value drawVerticalAt returns for
    // runs, offset.y for cells.
    for (int i = 0; i < items.size(); i++) {
      Object item = items.get(i);
      if (item instanceof PageDocument) {
        // A page document is drawn through its pageLayout; if that is neither a run nor a cell,
        // nothing is drawn for it.
        item = ((PageDocument) item).pageLayout;
      }
      if (item instanceof TextRun2) {
        // The paragraph gap reaches the run only when gapCount is 0.
        posY += ((TextRun2)item).drawVerticalAt(g, yTop - lineHeight, posY, lineHeight, paragraph.gapCount == 0 ? paragraph.gap : 0);
      } else if (item instanceof Cell2) {
        Cell2 c = (Cell2) item;
        Point offset = c.getOffset();
        if (c.verticalAlign != null) {
          if (c.verticalAlign.equals("top")) {
            // Alignment works across the column using offset.x, the cell's thickness in that
            // direction: with lineHeight 30, offset.x 10 and gap 4, "top" gives 16 and "center"
            // gives 8.
            offsetY = lineHeight - offset.x - paragraph.gap;
          } else if (c.verticalAlign.equals("center")) {
            offsetY = (lineHeight - offset.x - paragraph.gap) / 2;
          } else {
            offsetY = 0;
          }
        }
        if (c.rotation == 0) {
          if ("around".equals(c.verticalAlign) || "front".equals(c.verticalAlign) || "back".equals(c.verticalAlign)) {
            // Around, front and back cells are placed at yTop + gap, past the column's right edge,
            // without the alignment offset.
            Graphics2D g2 = (Graphics2D) g.create(yTop + paragraph.gap, posY, c.width + 1, c.height + 1);
            c.paint(g2);
            g2.dispose();
          } else {
            // Other cells start at the column's left edge, yTop - lineHeight, shifted by offsetY;
            // the clip is one pixel larger than the cell each way.
            Graphics2D g2 = (Graphics2D) g.create(yTop - lineHeight + offsetY, posY, c.width + 1, c.height + 1);
            c.paint(g2);
            g2.dispose();
          }
        } else {
          Point pos;
          if (c.verticalAlign.equals("around") || c.verticalAlign.equals("front") || c.verticalAlign.equals("back")) {
            pos = new Point(yTop + paragraph.gap, posY);
          } else {
            pos = new Point(yTop - offset.x + offsetY, posY);
          }
          // l is the cell's diagonal rounded up, the side of a square that holds the cell at any
          // angle: a 30 by 40 cell gives 50.
          int l = (int) Math.ceil(Math.pow(Math.pow(c.width, 2) + Math.pow(c.height, 2), 0.5));
          // The square is centred on the cell's footprint: for offset (30, 40) and l 50 it starts
          // 10 left of and 5 above pos.
          Graphics2D g2 = (Graphics2D) g.create(pos.x - (l - offset.x) / 2, pos.y - (l - offset.y) / 2, l, l);
          // Rotation turns about the square's centre, and the following translate puts the cell in
          // the middle of the square so it turns about its own centre.
          g2.transform(AffineTransform.getRotateInstance(Math.toRadians(c.rotation), l / 2, l / 2));
          g2.translate((l - c.width) / 2, (l - c.height) / 2);
          c.paint(g2);
          g2.dispose();
        }
        // Vertical arrow lines take offsetY from their bounds height less the gap and are drawn on
        // the parent graphics after the cell itself has painted.
        if (item instanceof ArrowLine) {
          ArrowLine a = (ArrowLine) item;
          Rectangle r = ArrowLine.boundsOf(a);
          if (a.verticalAlign != null) {
            if (a.verticalAlign.equals("top")) {
              offsetY = lineHeight - r.height - paragraph.gap;
            } else if (a.verticalAlign.equals("center")) {
              offsetY = (lineHeight - r.height - paragraph.gap) / 2;
            } else {
              offsetY = 0;
            }
          }
          a.drawLine(g, yTop - r.width + offsetY, posY);
        }
        posY += offset.y;
      }
    }
  }

  private void drawHorizontal(Graphics2D g, int xShift, int yTop) {
    // display horizontally
    int posX = start + xShift + spacing;
    // Shared across items, so a cell or arrow line with a null verticalAlign reuses the last
    // offset computed on this line.
    int offsetY = 0;
    for (int i = 0; i < items.size(); i++) {
      Object item = items.get(i);
      if (item instanceof PageDocument) {
        item = ((PageDocument) item).pageLayout;
      }
      if (item instanceof TextRun2) {
        // Runs wrapped around are shifted by their bounds height minus lineHeight plus the gap and
        // always receive the gap; others get it only when gapCount is 0 and the line holds more
        // than one item.
        if (((TextRun2)item).wrapMode.equals("around")) {
          ((TextRun2) item).draw(g, posX, yTop + (int) ((TextRun2) item).getBounds().getHeight() - lineHeight + paragraph.gap, lineHeight, paragraph.gap);
        } else {
          ((TextRun2) item).draw(g, posX, yTop, lineHeight, paragraph.gapCount == 0 && items.size() > 1 ? paragraph.gap : 0);
        }
        // The compound assignment truncates the double sum to int, so fractional widths are
        // dropped at each step.
        posX += ((TextRun2) item).getBounds().getWidth();
      } else if (item instanceof Cell2) {
        // autoDraw is switched off before the cell paints; the arrow itself is drawn by drawLine
        // further down.
        if (item instanceof ArrowLine) {
          ((ArrowLine)item).autoDraw = false;
        }
        Cell2 c = (Cell2) item;
        Point offset = c.getOffset();
        if (c.verticalAlign != null) {
          if (c.verticalAlign.equals("top")) {
            // Worked case with lineHeight 20 and a cell 8 high whose offset.y is 8. "top" gives
            // offsetY 12 and a cell top at yTop. "center" gives 6 and yTop+6. Other values give 0
            // and a cell bottom on the line bottom.
            offsetY = lineHeight - offset.y;
          } else if (c.verticalAlign.equals("center")) {
            offsetY = (lineHeight - offset.y) / 2;
          } else {
            offsetY = 0;
          }
        }
        // Unrotated cells: around and back sit at yTop + gap, front sits c.height above that, and
        // all others stand on the line bottom raised by offsetY.
        if (c.rotation == 0) {
          if ("around".equals(c.verticalAlign)) {
            Graphics2D g2 = (Graphics2D) g.create(posX, yTop + paragraph.gap, c.width + 1, c.height + 1);
            c.paint(g2);
            g2.dispose();
          } else if ("front".equals(c.verticalAlign)) {
            Graphics2D g2 = (Graphics2D) g.create(posX, yTop + paragraph.gap - c.height, c.width + 1, c.height + 1);
            c.paint(g2);
            g2.dispose();
          } else if ("back".equals(c.verticalAlign)) {
            Graphics2D g2 = (Graphics2D) g.create(posX, yTop + paragraph.gap, c.width + 1, c.height + 1);
            c.paint(g2);
            g2.dispose();
          } else {
            Graphics2D g2 = (Graphics2D) g.create(posX, yTop + lineHeight - c.height - offsetY, c.width + 1, c.height + 1);
            c.paint(g2);
            g2.dispose();
          }
        } else {
          Point pos;
          if (c.verticalAlign.equals("around")) {
            pos = new Point(posX, yTop + paragraph.gap);
          } else if (c.verticalAlign.equals("front")) {
            pos = new Point(posX, yTop + paragraph.gap - c.height);
          } else if (c.verticalAlign.equals("back")) {
            pos = new Point(posX, yTop + paragraph.gap);
          } else {
            // Rotated cells use the same anchors, with offset.y in place of c.height for the
            // default case; the enclosing square is then built as in drawVertical.
            pos = new Point(posX, yTop + lineHeight - offset.y - offsetY);
          }
          int l = (int) Math.ceil(Math.pow(Math.pow(c.width, 2) + Math.pow(c.height, 2), 0.5));
          Graphics2D g2 = (Graphics2D) g.create(pos.x - (l - offset.x) / 2, pos.y - (l - offset.y) / 2, l, l);
          g2.transform(AffineTransform.getRotateInstance(Math.toRadians(c.rotation), l / 2, l / 2));
          g2.translate((l - c.width) / 2, (l - c.height) / 2);
          c.paint(g2);
          g2.dispose();
        }
        if (item instanceof ArrowLine) {
          ArrowLine a = (ArrowLine) item;
          Rectangle r = ArrowLine.boundsOf(a);
          if (a.verticalAlign != null) {
            if (a.verticalAlign.equals("top")) {
              offsetY = lineHeight - r.height;
            } else if (a.verticalAlign.equals("center")) {
              offsetY = (lineHeight - r.height) / 2;
            } else {
              offsetY = 0;
            }
          }
          // The arrow is raised by offsetY and half its line width: with lineHeight 20, bounds
          // height 6, lineWidth 2 and "top", offsetY is 14 and y is yTop + 20 - 6 - 14 - 1, which
          // is yTop - 1.
          a.drawLine(g, posX, yTop + lineHeight - r.height - offsetY - (int) a.lineWidth / 2);
        }
        // The cell moves posX by offset.x, its footprint along the line.
        posX += offset.x;
      }
    }
  }

  /**
   * Justify line.
   *
   * @param width  max line width
   * @param start  index of the first item to justify
   */
  public void justify(int width, int start) {
    // Passing true makes splitItem break runs at word, number and break-character boundaries, and
    // the fill sequence is empty.
    justifyItems(width, start, "", true);
  }

  /**
   * Justify line with tabs using specified fillChar as filler sequence.
   *
   * @param width     max line width
   * @param start     index of the first item to justify
   * @param fillChar  fill sequence for tab items
   */
  public void justifyWith(int width, int start, String fillChar) {
    // Passing false makes splitItem break every run without tabs into single characters.
    justifyItems(width, start, fillChar, false);
  }
  
  private void justifyItems(int width, int start, String fillChar, boolean ignorePunctuation) {
    // Widths above 2^30 - 1 leave the line untouched.
    if (width > 1073741823) {
      return;
    }
    if (items.size() > start) {
       // Splitting happens only on horizontal lines; vertical lines keep their items and only get
       // fillers between them.
       if (! vertical) {
         ArrayList justifyItems = new ArrayList();
         // Items before start are copied as they are and are never split.
         if (start > 0) {
           for (int k = 0; k < start; k++) {
             justifyItems.add(items.get(k));
           }
         }
         // split splittable text runs so that space can be distributed over the gaps
         boolean tabsAdded = false;
         for (int i = start; i < items.size(); i++) {
           if (items.get(i) instanceof TextRun2) {
             TextRun2 item = (TextRun2)items.get(i);
             if (item.isSplittable()) {
               if (splitItem(justifyItems, item, ignorePunctuation)) {
                 tabsAdded = true;
               }
             } else {
               justifyItems.add(item);
             }
           } else {
             justifyItems.add(items.get(i));
           }
         }
         // From here on items is a new list; the list given to the constructor is not modified.
         items = justifyItems;
         
         // A line left with one splittable item after start, such as a lone word, is split again
         // into single characters so there are gaps to fill.
         if (items.size() == start + 1) {
           if (items.get(start) instanceof TextRun2) {
             TextRun2 item = (TextRun2)items.get(start);
             if (item.isSplittable()) {
               items.remove(start);
               if (splitItem(items, item, false)) {
                 tabsAdded = true;
               }
             }
           }
         }
         // add more gaps, if necessary
         if ((double)(width - textWidth) / (items.size() - start - 1) > lineHeight && (! tabsAdded)) {
           // Reached when each gap would exceed lineHeight and no tab split happened: width 300,
           // textWidth 200 and 4 gaps give 25, above the default 20. With one item after start the
           // divisor is 0, and any positive remainder gives infinity, which passes.
           justifyItems = new ArrayList();
           if (start > 0) {
             for (int k = 0; k < start; k++) {
               justifyItems.add(items.get(k));
             }
           }
           for (int i = start; i < items.size(); i++) {
             if (items.get(i) instanceof TextRun2) {
               TextRun2 item = (TextRun2)items.get(i);
               if (item.isSplittable()) {
                 int pos = 0;
                 for (int k = 0; k < item.text.length(); k++) {
                   if (item.text.charAt(k) > 255) { // characters beyond Latin-1 become single items
                     if (pos < k) {
                       justifyItems.add(new TextRun2(item, item.text.substring(pos, k)));
                     }
                     justifyItems.add(new TextRun2(item, String.valueOf(item.text.charAt(k))));
                     pos = k + 1;
                   }
                 }
                 if (pos < item.text.length()) {
                   justifyItems.add(new TextRun2(item, item.text.substring(pos)));
                 }             
               } else {
                 justifyItems.add(item);
               }
             } else {
               justifyItems.add(items.get(i));
             }
           }
           items = justifyItems;
         }
       }
       
       if (items.size() > start + 1) {
         // The remainder is spread over the gaps after each item from start onward; fractions
         // accumulate and add a pixel once they reach 1, so 10 pixels over 4 gaps (space 2.5)
         // yields fillers of 2, 3, 2 and 3.
         double space = (double)(width - textWidth) / (items.size() - start - 1);
         if (space > 0) {
           Object prevItem = null;
           double fraction = 0.0;
           // The bound is read again each pass because fillers grow the list; the last item never
           // gets a filler.
           for (int k = start; k < items.size() - 1; k++) {
             int size = items.size();
             fraction += (space - (int)space);
             // Nothing is inserted while space is below 1 and the accumulated fraction has not
             // reached 1.
             if ((int)space > 0 || fraction >= 1.0) {
               if (items.get(k) instanceof TextRun2) {
                 TextRun2 item = (TextRun2)items.get(k);
                 // if tab, remove it and add a tab item covering the gap plus the tab's width
                 if (item.text.endsWith("\t")) {
                   item.text = item.text.substring(0, item.text.length() - 1);
                   // The tab filler spans the gap share plus the width of a tab in the run's font.
                   items.add(k + 1, new TabItem(item, fillChar, (int)space + (fraction >= 1.0 ? (int)fraction : 0) + (int) item.measure(item.getFont(), 
                     "\t", false).getWidth()));
                 } else {
                   // fillChar is handed to the TabItem as its fill sequence; justify passes an
                   // empty one.
                   items.add(k + 1, new TabItem(item, fillChar, (int)space + (fraction >= 1.0 ? (int)fraction : 0)));
                 }
                 if (fraction >= 1.0) {
                   fraction = fraction - (int)fraction;
                 }
               } else {
                 // Items that are not runs get a SpaceCell one pixel high and as wide as the gap
                 // share.
                 SpaceCell cell = new SpaceCell(paragraph.context, (int)space, 1);
                 if (fraction >= 1.0) {
                   cell.width += (int)fraction;
                   fraction = fraction - (int)fraction;
                 }
                 // if vertical, swap dimensions and add the cell only if its height > 0
                 if (vertical) {
                   cell.setDimensions(cell.height, cell.width);
                   if (cell.height > 0) {
                     items.add(k+1, cell);
                   }
                 } else {
                   items.add(k+1, cell);
                 }
               }
             }
             // Stepping past the inserted filler makes the next pass handle the next original
             // item.
             if (items.size() > size) {
               k++;
             }
           }
         }
       }
    }
  }

  /**
   * Sums extents into textWidth: bounds width of runs and offset.x of cells horizontally;
   * vertically, offset.y of cells and, per non-empty run, its bounds width when its first
   * character is wide, else its bounds height.
   */
  public void measureWidth() {
    int width = 0;
    if (vertical) {
      for (int i = 0; i < items.size(); i++) {
        Object item = items.get(i);
        if (item instanceof PageDocument) {
          item = ((PageDocument) item).pageLayout;
        }
        if (item instanceof TextRun2) {
          TextRun2 tr = (TextRun2) item;
          // Empty runs are skipped, since the wide test reads the first character.
          if (tr.text.length() > 0) {
            Rectangle2D r = tr.getBounds();
            if (TextRun2.isWide(tr.text.charAt(0))) {
              width += r.getWidth();
            } else {
              width += r.getHeight();
            }
          }
        } else if (item instanceof Cell2) {
          width += ((Cell2)item).getOffset().y;
        }
      }
      textWidth = width;
    } else {
      for (int i = 0; i < items.size(); i++) {
        Object item = items.get(i);
        if (item instanceof PageDocument) {
          item = ((PageDocument) item).pageLayout;
        }
        if (item instanceof TextRun2) {
          width += ((TextRun2)item).getBounds().getWidth();
        } else if (item instanceof Cell2) {
          width += ((Cell2)item).getOffset().x;
        }
      }
      textWidth = width;
    }
  }

  /**
   * Split textRun according to preference
   *
   * @param items          ArrayList
   * @param textRun        TextRun2
   * @param ignorePunctuation  whether to split at number, word and break boundaries instead of single characters
   * @return whether the run was split at tabs
   */
  private boolean splitItem(ArrayList items, TextRun2 textRun, boolean ignorePunctuation) {
    // Tabs take priority: each piece ends after a tab and keeps it, so "a\tb\tc" yields "a\t",
    // "b\t" and "c"; the tab is trimmed later when its filler is added.
    if (textRun.text.indexOf('\t') >= 0) {
      // split at tabs
      int pos = 0;
      for (int k = 0; k < textRun.text.length(); k++) {
        if (textRun.text.charAt(k) == '\t') {
          items.add(new TextRun2(textRun, textRun.text.substring(pos, k + 1)));
          pos = k + 1;
        }
      }
      if (pos < textRun.text.length()) {
        items.add(new TextRun2(textRun, textRun.text.substring(pos)));
      }
      return true;
    } else {
      if (ignorePunctuation) {
        // split at the boundaries of numbers, words and break characters
        int pos = 0;
        // A digit outside a word starts a number that runs on through digits, '.' and ','; a
        // letter starts a word that runs on through letters, digits and '_'. With no break
        // characters, "12,5kg" yields "12,5" and "kg".
        boolean inNumber = false;
        boolean inWord = false;
        for (int k = 0; k < textRun.text.length(); k++) {
          char sub = textRun.text.charAt(k);
          if ((! inWord) && (! inNumber) && (StringUtil.isDigit(sub))) {
            if (pos < k) {
              items.add(new TextRun2(textRun, textRun.text.substring(pos, k)));
            }
            pos = k;
            inNumber = true;
          } else if ((! inWord) && (StringUtil.isLetter(sub))) {
            if (pos < k) {
              items.add(new TextRun2(textRun, textRun.text.substring(pos, k)));
            }
            pos = k;
            inWord = true;
            inNumber = false;
          } else if ((inNumber) && (! StringUtil.isDigit(sub)) && sub != '.' && sub != ',') {
            // ',' and '.' stay part of the number
            if (pos < k) {
              items.add(new TextRun2(textRun, textRun.text.substring(pos, k)));
            }
            inNumber = false;
            pos = k;
          } else if ((inWord) && (! StringUtil.isLetter(sub)) && sub != '_' && (! StringUtil.isDigit(sub))) {
            if (pos < k) {
              items.add(new TextRun2(textRun, textRun.text.substring(pos, k)));
            }
            inWord = false;
            pos = k;
          } else if (Paragraph2.isBreakBefore(sub)) {
            if (pos < k) {
              items.add(new TextRun2(textRun, textRun.text.substring(pos, k)));
            }
            pos = k;
          } else if (!inNumber && Paragraph2.isBreakAfter(sub)) {
            if (pos < k + 1) {
              items.add(new TextRun2(textRun, textRun.text.substring(pos, k + 1)));
            }
            pos = k + 1;
          }
        }
        if (pos < textRun.text.length()) {
          items.add(new TextRun2(textRun, textRun.text.substring(pos)));
        }
      } else {
        // Without boundary splitting every character becomes its own run.
        for (int k = 0; k < textRun.text.length(); k++) {
          items.add(new TextRun2(textRun, String.valueOf(textRun.text.charAt(k))));
        }
      }
      // false is returned even when the run was split, since only a tab split counts.
      return false;
    }
  }  
}
