/*
 * Offers three preset mappings for the "item" property, with one "value=label" pair per line.
 */
package com.hg.doc;

import com.hg.swing.ErrorReporter;
import com.hg.swing.LabeledToolBar;
import com.hg.util.Messages;

  class DocPropertyPanel$16 extends LabeledToolBar
  {
    final DocPropertyPanel panel;

    DocPropertyPanel$16(DocPropertyPanel panel)
    {
      this.panel = panel;
    }

    protected void onButton()
    {
      int choice = ErrorReporter.chooseOption(
          panel.builder, Messages.getText("doc.Example"),
          new String[]
          {
          Messages.getText("doc.TrueFalse"), Messages.getText("doc.a.Check"), Messages.getText("doc.a.Radio")}
          , 0);
      if (choice == 0)
      {
        panel.applyProperty("item",
                      "1=" + Messages.getText("swing.True") + "\n" +
                      "2=" + Messages.getText("swing.False"));
      }
      else if (choice == 1)
      {
        // Value 1 shows a checked box and an empty value shows an empty box; the radio preset does
        // the same with a filled and a hollow circle.
        panel.applyProperty("item", "1=\u2611\n=\u2610");
      }
      else if (choice == 2)
      {
        panel.applyProperty("item", "1=\u25CF\n=\u25CB");
      }
    }
  }
