/*
 * Opens the document behind an embedded component. With no source path it edits the inline
 * document in a window; otherwise it opens the source file using the panel's "format" value.
 */
package com.hg.doc;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import com.hg.util.Messages;

  class DocPropertyPanel$2 implements ActionListener
  {
    final DocPropertyPanel.ToolbarTextField field;

    DocPropertyPanel$2(DocPropertyPanel.ToolbarTextField field)
    {
      this.field = field;
    }

    public void actionPerformed(ActionEvent evt)
    {
      CdocComponent comp = (CdocComponent) ( (ComponentBase) field.panel.currentObject).element;
      if (comp.src.length() == 0)
      {
        // The inline document is created on first open, so there is always one to show.
        if (comp.owner == null)
        {
          comp.owner = new Document2();
        }
        comp.owner.title = "[" + Messages.getText("doc.CompCDoc") + "]:" + comp.name;
        field.panel.builder.openInWindow(comp.owner, comp);
      }
      else if (!field.panel.builder.isReadOnly())
      {
        field.panel.builder.openPath(comp.src, field.panel.getValue("format"));
      }
      else
      {
        // A read-only builder opens the file in a separate frame.
        Features.openFrame(comp.src, field.panel.getValue("format"));
      }
    }
}
