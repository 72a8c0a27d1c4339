/*
 * Swing action that cancels the guide dialog; the cancel button binds it to the Escape key.
 */
package com.hg.doc;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class CancelAction extends AbstractAction {

  final GuideDialog dialog;

  CancelAction(GuideDialog dialog) {
    this.dialog = dialog;
  }

  public void actionPerformed(ActionEvent e) {
    dialog.cancel();
  }
}
