/*
 * Page element that keeps its content in a ShapeText while acting as a Cell2. Attributes from one
 * map go to both the cell and the ShapeText. The cell's width and height are then taken from the
 * ShapeText's text bounds. Reading attributes merges both sides back into one map, and copies and
 * clones are rebuilt from that merged map. Painting and toString delegate to the ShapeText.
 */
package com.hg.doc;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.util.HashMap;

///////////////////////////////////////////////////////////////////////////////////////////
//-----------------------------------------------------------------------------------------
public class PageDocument extends Cell2
//-----------------------------------------------------------------------------------------
//
///////////////////////////////////////////////////////////////////////////////////////////
   {
   /**
    * Holds the page content; it is created with the same context as the page.
    */
   public ShapeText pageLayout;

//-----------------------------------------------------------------------------------------
   protected Element3 createCopy(Document2 context)
   //----------------------------------------------------------------------------------
      {
      // A copy is rebuilt from this page's attribute map in the given context, whereas clone keeps
      // this page's own context.
      return new PageDocument(context, getAttributes());
      }

//-----------------------------------------------------------------------------------------
   public PageDocument(Document2 context, HashMap properties)
   //----------------------------------------------------------------------------------
      {
      // this(context) runs first so pageLayout exists before setAttributes passes the map to it.
      this(context);
      setAttributes(properties);
      }
//-----------------------------------------------------------------------------------------
   public PageDocument(Document2 context)
   //----------------------------------------------------------------------------------
      {
      super(context);
      pageLayout = new ShapeText(context);
      }
   
//-----------------------------------------------------------------------------------------
   protected void initDefaults()
   //----------------------------------------------------------------------------------
      {
      super.initDefaults();
      // kind is set to "char" after the Cell2 defaults, replacing any value they assigned.
      kind = "char";
      }

//-----------------------------------------------------------------------------------------
   public void setAttributes(HashMap properties)
   //----------------------------------------------------------------------------------
      {
      super.setAttributes(properties);
      pageLayout.setAttributes(properties);
      Rectangle2D rect = pageLayout.getTextBounds();
      // Size follows the ShapeText's text bounds truncated to int, so bounds of 120.7 by 40.2 give
      // a width of 120 and a height of 40.
      width = (int)rect.getWidth();
      height = (int)rect.getHeight();
      }

//-----------------------------------------------------------------------------------------
   public HashMap getAttributes()
   //----------------------------------------------------------------------------------
      {
      HashMap properties = super.getAttributes();
      // For a key present in both maps, the ShapeText's value replaces the cell's.
      properties.putAll(pageLayout.getAttributes());
      return properties;
      }

//-----------------------------------------------------------------------------------------
   public Object clone()
   //----------------------------------------------------------------------------------
      {
      return new PageDocument(context, getAttributes());
      }

//-----------------------------------------------------------------------------------------
   public void paintContent(Graphics2D g2)
   //----------------------------------------------------------------------------------
      {
      // The whole page is drawn by the ShapeText at the origin, in its own mode.
      pageLayout.paint(g2, 0, 0, pageLayout.mode, 0);
      }

//-----------------------------------------------------------------------------------------
   public String toString()
   //----------------------------------------------------------------------------------
      {
      return pageLayout.toString();
      }
   }
