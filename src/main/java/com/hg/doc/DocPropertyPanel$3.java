/*
 * Embeds an external component document: the file at src is loaded into owner, then src and format
 * are cleared so the component uses the inline copy.
 */
package com.hg.doc;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import com.hg.swing.ErrorReporter;

  class DocPropertyPanel$3 implements ActionListener
  {
    final DocPropertyPanel.ToolbarTextField field;

    DocPropertyPanel$3(DocPropertyPanel.ToolbarTextField field)
    {
      this.field = field;
    }

    public void actionPerformed(ActionEvent evt)
    {
      CdocComponent comp = (CdocComponent) ( (ComponentBase) field.panel.currentObject).element;
      if (comp.src.length() > 0)
      {
        try
        {
          comp.owner = ZipPageWriter.loadDocument(comp.src, field.panel.getValue("format"));
          comp.src = "";
          comp.format = "";
          // The panel's src property is cleared too, so it matches the component.
          field.panel.applyProperty("src", "");
        }
        catch (Exception e)
        {
          ErrorReporter.report(null, e);
        }
      }
      // The change is fired even when src was empty or loading failed.
      field.fireChanged();
    }
  }
