/*
 * Handles a file-picker text field: it opens a file chooser limited to the known document
 * extensions and starting from the field's text, then stores the chosen path.
 */
package com.hg.doc;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

  class DocPropertyPanel$1 implements ActionListener
  {
    final DocPropertyPanel.ToolbarTextField field;

    DocPropertyPanel$1(DocPropertyPanel.ToolbarTextField field)
    {
      this.field = field;
    }

    public void actionPerformed(ActionEvent e)
    {
      //选择文件
      String res = Features.chooseFile(field.panel.builder, BuildInfo.getFileExtensions(), field.getText2());
      // A null result leaves the value and listeners untouched.
      if (res != null)
      {
        field.setText2(res);
        field.fireChanged();
      }
    }
}
