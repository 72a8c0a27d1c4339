/*
 * Opens a multi-select dialog of the panel's field names, with the comma-separated "dataItem"
 * value preselected, and writes the chosen names into this action panel.
 */
package com.hg.doc;

import com.hg.data.Field;
import com.hg.swing.ActionPanel;

import java.util.List;

  class DocPropertyPanel$13 extends ActionPanel
  {
    final DocPropertyPanel panel;

    DocPropertyPanel$13(DocPropertyPanel panel)
    {
      this.panel = panel;
    }

    protected void runAction()
    {
      List list = panel.getFieldList();
      // Without a field list no dialog opens.
      if (list == null)
      {
        return;
      }
      String[] fieldArr = new String[list.size()];
      for (int i = 0; i < fieldArr.length; i++)
      {
        fieldArr[i] = ( (Field) list.get(i)).name;
      }
      FieldSelectDialog dlg = new FieldSelectDialog(panel.builder, fieldArr,
                                                    panel.getValue("dataItem").split(","));
      dlg.setLocationRelativeTo(panel.getField("dataItem").component);
      dlg.setVisible(true);
      String s = dlg.getSelectedValues();
      // A null result leaves the value as it was.
      if (s != null)
      {
        this.setValue(s);
      }
    }
}
