/*
 * Editor view for a cross-table element. It wraps a CrossTab and copies itself by cloning that
 * item. It fetches the table's rows through the element's queryAll, and on first placement it
 * hands itself to the builder's page view 2.
 */
package com.hg.doc;

import com.hg.data.RowSet;
import com.hg.sql.DbConnection;
import com.hg.util.HgException;

///////////////////////////////////////////////////////////////////////////////////////////
//-----------------------------------------------------------------------------------------
public class CrossTableView extends ComponentBase
//-----------------------------------------------------------------------------------------
//
///////////////////////////////////////////////////////////////////////////////////////////
   {
   public CrossTableView(DocBuilder app, CrossTab item)
   //----------------------------------------------------------------------------------
      {
      super(app, item);
      }
   
   public RowSet fetchRowSet(DbConnection con) throws HgException
      //----------------------------------------------------------------------------------
         {
         // The element is cast to DataSetComponent, so the wrapped CrossTab must be one; any
         // HgException from queryAll passes to the caller.
         return ( (DataSetComponent)element).queryAll(con);
         }

//-----------------------------------------------------------------------------------------
   public CrossTableView(DocBuilder app, Document2 context)
   //----------------------------------------------------------------------------------
      {
      this(app, new CrossTab(context));
      }

//-----------------------------------------------------------------------------------------
   protected ComponentBase createCopy()
   //----------------------------------------------------------------------------------
      {
      // The copy wraps a clone of the element rather than sharing this view's instance.
      return new CrossTableView(app, (CrossTab)element.clone());
      }

//-----------------------------------------------------------------------------------------
   protected String getImageName()
   //----------------------------------------------------------------------------------
      {
      return "crosstable";
      }

//-----------------------------------------------------------------------------------------
   protected void applyDefaults()
   //----------------------------------------------------------------------------------
      {
      // Defaults are applied by showing this view in the builder's page view at index 2.
      app.getPageView(2).show(this);
      }
   }
