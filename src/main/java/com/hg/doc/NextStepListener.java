/*
 * Forwards a click on the guide's Next button to goNext, which advances the wizard or completes
 * it.
 */
package com.hg.doc;

import java.awt.event.ActionEvent;

import com.hg.swing.ActionHandler;

class NextStepListener extends ActionHandler {

  final GuideDialog dialog;

  NextStepListener(GuideDialog dialog, Object source) {
    super(source);
    this.dialog = dialog;
  }

  public void actionPerformed(ActionEvent e) {
    dialog.goNext();
  }

}
