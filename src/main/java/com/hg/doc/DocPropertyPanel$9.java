/*
 * Listens to the OK button of the font-style popup and calls the owner's applyChanges, which
 * writes the selection and hides the popup.
 */
package com.hg.doc;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

  class DocPropertyPanel$9 implements ActionListener
  {
    final DocPropertyPanel$8 owner;

    DocPropertyPanel$9(DocPropertyPanel$8 owner)
    {
      this.owner = owner;
    }

    public void actionPerformed(ActionEvent evt)
    {
      owner.applyChanges();
    }
}
