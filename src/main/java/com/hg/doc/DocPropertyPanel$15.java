/*
 * Handles the option-field button according to the element's "type". Choice-list types get one of
 * two sample option sets, xselect edits the options as a data table, and button edits the link of
 * the form field's input element.
 */
package com.hg.doc;

import com.hg.swing.ErrorReporter;
import com.hg.swing.LabeledToolBar;
import com.hg.util.Messages;
import com.hg.util.RowSetUtil;

  class DocPropertyPanel$15 extends LabeledToolBar
  {
    final DocPropertyPanel panel;

    DocPropertyPanel$15(DocPropertyPanel panel)
    {
      this.panel = panel;
    }

    protected void onButton()
    {
      String type = panel.getValue("type");
      if ("combo,select,list,radio,check,pcheck".indexOf(type) >= 0)
      {
        int choice = ErrorReporter.chooseOption(
            this,
            Messages.getText("doc.Example"),
            new String[]
            {
            Messages.getText("doc.TrueFalse"), Messages.getText("doc.TrueFalseWithCode")}
            , 0);
        if (choice == 0)
        {
          panel.applyProperty("option",
                        Messages.getText("swing.True") + "\n" +
                        Messages.getText("swing.False"));
        }
        else if (choice == 1)
        {
          // Each line is "code,label"; the value-field chooser keeps only the text before the
          // comma, so these lines offer the values 1 and 2.
          panel.applyProperty("option",
                        "1," + Messages.getText("swing.True") + "\n" +
                        "2," + Messages.getText("swing.False"));
        }
      }
      else if (type.equals("xselect"))
      {
        DataEditDialog dlg = new DataEditDialog(panel);
        dlg.setLocationRelativeTo(panel);
        // The option text becomes a row set for the table editor and is written back as text only
        // when the dialog is confirmed.
        dlg.showData(RowSetUtil.toRowSet(panel.getValue("option")));
        if (dlg.confirmed)
        {
          panel.applyProperty("option", dlg.getDataText());
        }
      }
      else if (type.equals("button"))
      {
        // currentObject is cast to FormField here; after the link edit its action label is
        // refreshed and the field is selected again.
        Features.editHref(panel.builder, (InputElement) ( (FormField) panel.currentObject).element, this);
        ( (FormField) panel.currentObject).setActionLabel();
        panel.builder.selectComponent( (FormField) panel.currentObject, true);
      }
    }
}
