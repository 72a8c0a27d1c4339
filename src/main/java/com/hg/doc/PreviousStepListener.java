/*
 * Forwards a click on the guide's Back button to goBack, which returns the wizard to the previous
 * step.
 */
package com.hg.doc;

import java.awt.event.ActionEvent;

import com.hg.swing.ActionHandler;

class PreviousStepListener extends ActionHandler {

  final GuideDialog dialog;

  PreviousStepListener(GuideDialog dialog, Object source) {
    super(source);
    this.dialog = dialog;
  }

  public void actionPerformed(ActionEvent e) {
    dialog.goBack();
  }

}
