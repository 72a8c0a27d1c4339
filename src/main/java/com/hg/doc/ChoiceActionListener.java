package com.hg.doc;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/** 
 * Listener for choice param changes.
 */
class ChoiceActionListener implements ActionListener {
  /** The parent choice param. */
  final FilterDialog.FilterParamEditor.ChoiceParam param;
  
  /**
   * Constructor.
   * @param aParam the choice param
   */
  ChoiceActionListener(FilterDialog.FilterParamEditor.ChoiceParam
    aParam) {
    param = aParam;
  }
  
  /**
   * Event handler: combo box selection changed.
   * 
   * @param aEvent the action event.
   */
  public void actionPerformed(ActionEvent aEvent) {
  	// The editable combo box fires this both on selection and on committing a typed value, and
  	// each goes through the auto apply check.
  	param.editor.applyIfAuto();
  }
}
