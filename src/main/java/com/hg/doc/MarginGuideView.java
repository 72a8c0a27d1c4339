/*
 * Editor overlay for a page's margins. It paints four dashed lines, one per margin, inset from the
 * edges by the builder's grid size, and lets each line be dragged to change the page setup. A
 * press stores the handle found by hitTestHandle (1 top, 2 bottom, 3 left, 4 right, 0 none). While
 * dragging, that handle rewrites its margin and shows the value near the pointer, and a release
 * clears it. When no handle is hit, press, drag, release and cursor updates fall through to
 * ComponentBase.
 */
package com.hg.doc;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.geom.Line2D;
import java.text.NumberFormat;

///////////////////////////////////////////////////////////////////////////////////////////
//-----------------------------------------------------------------------------------------
public class MarginGuideView extends ComponentBase
//-----------------------------------------------------------------------------------------
//
///////////////////////////////////////////////////////////////////////////////////////////
   {
   /**
    * 0 means no handle; 1 to 4 are top, bottom, left and right, as returned by hitTestHandle.
    */
   private int selectedHandle = 0;
   /**
    * Last pointer position during a handle drag; paintComponent places the margin label relative
    * to it.
    */
   private Point dragPoint2 = new Point(0,0);

//-----------------------------------------------------------------------------------------
   public MarginGuideView(DocBuilder app, Cell2 cell)
   //----------------------------------------------------------------------------------
      {
      super(app,cell);
      }
//-----------------------------------------------------------------------------------------
   public MarginGuideView(DocBuilder app, Document2 document)
   //----------------------------------------------------------------------------------
      {
      this(app, new Cell2(document));
      }

//-----------------------------------------------------------------------------------------
   protected ComponentBase createCopy()
   //----------------------------------------------------------------------------------
      {
      return new MarginGuideView(app, (Cell2)element.clone());
      }

//-----------------------------------------------------------------------------------------
   protected void paintComponent(Graphics g)
   //----------------------------------------------------------------------------------
      {
      super.paintComponent(g);

      Graphics2D g2 = (Graphics2D)g;
      g2.setStroke(new BasicStroke(
         1, // line thickness in pixels
         BasicStroke.CAP_SQUARE, // line cap
         BasicStroke.JOIN_MITER, // line join
         20.0f, // miter limit
         new float[] { 6.0f, 2.0f }, // dash pattern (length, space)
         1.0f)); // dash phase offset in pixels
      g2.setColor(com.hg.swing.SwingUtil.getSelectionBackground());

      PageSetup pageSetup = element.context.getPageSetup();
      if (isVisible())
         {
         // Each line sits at gridSize plus the margin in pixels from its own edge. With gridSize
         // 10 and a top margin of 50 pixels, the top line is at y = 60 and runs from x = 10 to
         // width - 10.
         g2.draw(new Line2D.Double(
            app.getGridSize(),
            app.getGridSize() + app.toPixels(pageSetup.getTopMargin()),
            getWidth() - app.getGridSize(),
            app.getGridSize() + app.toPixels(pageSetup.getTopMargin())));

         g2.draw(new Line2D.Double(
            app.getGridSize(),
            getHeight() - app.getGridSize() - app.toPixels(pageSetup.getBottomMargin()),
            getWidth() - app.getGridSize(),
            getHeight() - app.getGridSize() - app.toPixels(pageSetup.getBottomMargin())));

         g2.draw(new Line2D.Double(
            app.getGridSize() + app.toPixels(pageSetup.getLeftMargin()),
            app.getGridSize(),
            app.getGridSize() + app.toPixels(pageSetup.getLeftMargin()),
            getHeight() - app.getGridSize()));

         g2.draw(new Line2D.Double(
            getWidth() - app.getGridSize() - app.toPixels(pageSetup.getRightMargin()),
            app.getGridSize(),
            getWidth() - app.getGridSize() - app.toPixels(pageSetup.getRightMargin()),
            getHeight() - app.getGridSize()));

         // The value label is drawn only while a handle is held, with a fixed offset per handle
         // added to the drag point.
         if (selectedHandle > 0)
            {
            int margin = 0;
            Point offset = new Point(0,0);
            if (selectedHandle == 1)
               {
               margin = pageSetup.getTopMargin();
               offset.x = 10;
               offset.y = 24;
               }
            else if (selectedHandle == 2)
               {
               margin = pageSetup.getBottomMargin();
               offset.x = 10;
               offset.y = -10;
               }
            else if (selectedHandle == 3)
               {
               margin = pageSetup.getLeftMargin();
               offset.x = 12;
               offset.y = -10;
               }
            else if (selectedHandle == 4)
               {
               margin = pageSetup.getRightMargin();
               offset.x = -42;
               offset.y = -10;
               }

            g2.setColor(Color.black);
            // The font scales with the builder's zoom through toPixels but is never smaller than
            // 12.
            g2.setFont(new Font("Dialog", Font.PLAIN, Math.max(12, app.toPixels(12))));
            String text = String.valueOf(margin);
            int gridMode = app.getGridMode();
            // Grid mode 2 shows centimetres and mode 3 shows inches. The divisors 37.79527559 (96
            // / 2.54) and 96 treat margins as 1/96 inch, so 96 shows as 1 inch or about 2.54 cm.
            // Other modes show the raw number.
            if (gridMode > 0)
               {
               if (gridMode == 2)
                  text = NumberFormat.getInstance().format(margin / 37.79527559d) + com.hg.util.Messages.getText("doc.gridCm");
               else if (gridMode == 3)
                  text = NumberFormat.getInstance().format(margin / 96.0d) + com.hg.util.Messages.getText("doc.gridInch");
               }
            DocGraphics.drawStrokedText(g2, text, dragPoint2.x + offset.x, dragPoint2.y + offset.y);
            }
         }
      }

//-----------------------------------------------------------------------------------------
   private int hitTestHandle(Point point)
   //----------------------------------------------------------------------------------
      {
      PageSetup pageSetup = element.context.getPageSetup();
      // Each zone starts at the margin in pixels from its edge and runs 2 * gridSize further,
      // which centres the drawn line inside it. With gridSize 10 and a top margin of 50 pixels,
      // the top zone is y in (50, 70) and the line is at 60. Zones are tested top, bottom, left,
      // right, so where they overlap near a corner the earlier one wins.
      if (point.y > app.toPixels(pageSetup.getTopMargin())
         && point.y < app.toPixels(pageSetup.getTopMargin()) + 2 * app.getGridSize())
         return 1;
      else if (point.y > getHeight() - 2 * app.getGridSize() - app.toPixels(pageSetup.getBottomMargin())
         && point.y < getHeight() - app.toPixels(pageSetup.getBottomMargin()))
         return 2;
      else if (point.x > app.toPixels(pageSetup.getLeftMargin())
         && point.x < 2 * app.getGridSize() + app.toPixels(pageSetup.getLeftMargin()))
         return 3;
      else if (point.x > getWidth() - 2*app.getGridSize() - app.toPixels(pageSetup.getRightMargin())
         && point.x < getWidth() - app.toPixels(pageSetup.getRightMargin()))
         return 4;
      return 0;
      }

//-----------------------------------------------------------------------------------------
   protected void updateCursor(MouseEvent me)
   //----------------------------------------------------------------------------------
      {
      // Hovering a handle shows the matching edge resize cursor; elsewhere the base class sets the
      // cursor.
      int handle = hitTestHandle(me.getPoint());
      if (handle > 0)
         {
         Cursor cursor = null;
         if (handle == 1)
            cursor = Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR);
         else if (handle == 2)
            cursor = Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR);
         else if (handle == 3)
            cursor = Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR);
         else if (handle == 4)
            cursor = Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR);
         if (cursor != null)
            setCursor(cursor);
         }
      else
         super.updateCursor(me);
      }

//-----------------------------------------------------------------------------------------
   protected void onPressAt(int startTabColumn, int startLine, MouseEvent me)
   //----------------------------------------------------------------------------------
      {
      // The handle is chosen on press and kept for the whole gesture, so dragging across other
      // zones doesn't switch margins.
      selectedHandle = hitTestHandle(me.getPoint());
      if (selectedHandle == 0)
         super.onPressAt(startTabColumn, startLine, me);
      }
//-----------------------------------------------------------------------------------------
   protected void onReleaseAt(int startTabColumn, int startLine, MouseEvent me)
   //----------------------------------------------------------------------------------
      {
      if (selectedHandle > 0)
         {
         // Clearing the handle and repainting removes the value label.
         selectedHandle = 0;
         repaint();
         }
      else
         super.onReleaseAt(startTabColumn, startLine, me);
      }

//-----------------------------------------------------------------------------------------
   protected void onDragAt(int startTabColumn, int startLine, MouseEvent me)
   //----------------------------------------------------------------------------------
      {
      if (selectedHandle > 0)
         {
         dragPoint2 = me.getPoint();
         PageSetup pageSetup = element.context.getPageSetup();
         // Each margin inverts the line position used in paintComponent, converted with toUnits
         // and floored at 0. Dragging the top line to y = 60 with gridSize 10 sets the top margin
         // to toUnits(50).
         if (selectedHandle == 1)
            pageSetup.setTopMargin(Math.max(app.toUnits(dragPoint2.y - app.getGridSize()), 0));
         else if (selectedHandle == 2)
            pageSetup.setBottomMargin(Math.max(app.toUnits(getHeight() - app.getGridSize() - dragPoint2.y), 0));
         else if (selectedHandle == 3)
            pageSetup.setLeftMargin(Math.max(app.toUnits(dragPoint2.x - app.getGridSize()), 0));
         else if (selectedHandle == 4)
            pageSetup.setRightMargin(Math.max(app.toUnits(getWidth() - app.getGridSize() - dragPoint2.x), 0));

         // The setter has already changed pageSetup; the current page is sent the new settings
         // only while both printable width and height stay above XFont.defaultFontSize.
         if (pageSetup.getPrintableWidth() > XFont.defaultFontSize && pageSetup.getPrintableHeight() > XFont.defaultFontSize)
            app.getCurrentPage().setPageSettings(pageSetup, false);
         }
      else
         super.onDragAt(startTabColumn, startLine, me);
      }
   }
