/*
 * Handles a menu item for an auto-generate field: the item's text goes to generateValue, the
 * result becomes the field value, and listeners are notified.
 */
package com.hg.doc;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;

  class DocPropertyPanel$4 implements ActionListener
  {
    final DocPropertyPanel.AutoGenerateField field;

    DocPropertyPanel$4(DocPropertyPanel.AutoGenerateField field)
    {
      this.field = field;
    }

    public void actionPerformed(ActionEvent evt)
    {
      JMenuItem item = (JMenuItem) evt.getSource();
      field.setValue(field.generateValue(item.getText()));
      field.fireValueChanged();
    }
}
