/*
 * Editor view for a chart element. It wraps a ChartItem and copies itself by cloning that item. On
 * first placement it opens a ChartSamplePanel and writes the confirmed data and type back as
 * properties. Text formatting requests are stored as element attributes while the view has no
 * content, and are passed to ComponentBase otherwise.
 */
package com.hg.doc;

import java.awt.Color;

///////////////////////////////////////////////////////////////////////////////////////////
//-----------------------------------------------------------------------------------------
public class ChartView extends ComponentBase
//-----------------------------------------------------------------------------------------
//
///////////////////////////////////////////////////////////////////////////////////////////
   {

//-----------------------------------------------------------------------------------------
   public ChartView(DocBuilder app, ChartItem item)
   //----------------------------------------------------------------------------------
      {
      super(app, item);
      }
   
   public ChartView(DocBuilder app, Document2 context)
      //----------------------------------------------------------------------------------
         {
         this(app, new ChartItem(context));
         }

//-----------------------------------------------------------------------------------------
   protected ComponentBase createCopy()
   //----------------------------------------------------------------------------------
      {
      // The copy wraps a clone of the element rather than sharing this view's instance.
      return new ChartView(app, (ChartItem)element.clone());
      }

//-----------------------------------------------------------------------------------------
   protected String getImageName()
   //----------------------------------------------------------------------------------
      {
      return "chart";
      }

//-----------------------------------------------------------------------------------------
   protected void applyDefaults()
   //----------------------------------------------------------------------------------
      {
      ChartSamplePanel designer = new ChartSamplePanel(app);
      // The panel starts from the item's current rows and chart type. confirmed is read only after
      // showChart returns, so a panel that is not confirmed leaves the element untouched.
      designer.showChart(((ChartItem)element).rows, ((ChartItem)element).chartType);
      if (designer.confirmed)
         {
         // Daten übertragen
         applyProperty("data", designer.getData());
         applyProperty("type", designer.getSelectedType());
      
         app.selectComponent(this, true);
         }
      }

//-----------------------------------------------------------------------------------------
   public void applyTextProperty(String property, Object value)
   //----------------------------------------------------------------------------------
      {
      // Without content, only fontColor, fontName, fontSize and zoom are handled here, each stored
      // as an element attribute and followed by a repaint; any other property is ignored in this
      // case.
      if (! hasAnyContent())
         {
         if (property.equals("fontColor"))
            {
            // Colors are stored as hex strings through ColorUtil, so value must be a Color here.
            applyProperty(property, com.hg.util.ColorUtil.toHexString((Color)value));
            repaint();
            }
         else if (property.equals("fontName"))
            {
            applyProperty(property, value);
            repaint();
            }
         else if (property.equals("fontSize"))
            {
            applyProperty(property, value);
            repaint();
            }
         else if (property.equals("zoom"))
            {
            String key = "fontSize";
            // zoom is a relative step: the current fontSize attribute (XFont.defaultFontSize when
            // it doesn't convert) plus value as an int, floored at 6. For example, size 10 with
            // zoom -6 gives 4, which is raised to 6.
            int fontSize = com.hg.util.NumberUtil.toInt(element.getAttribute("fontSize"), XFont.defaultFontSize)
                  + com.hg.util.NumberUtil.toInt(value, 0);
            if (fontSize < 6)
               fontSize = 6;

            applyProperty(key, String.valueOf(fontSize));
            repaint();
            }
         }
      else
         super.applyTextProperty(property, value);
      }
   }
