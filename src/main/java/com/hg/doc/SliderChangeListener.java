package com.hg.doc;

import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**  
 * Listener for slider param changes.
 */
class SliderChangeListener implements ChangeListener {
  /** The parent slider param. */
  final FilterDialog.FilterParamEditor.SliderParam param;
  
  /**
   * Constructor.
   * 
   * @param aParam the slider param
   */
  SliderChangeListener(FilterDialog.FilterParamEditor.SliderParam aParam) {
    param = aParam;
  }
  
  /**
   * Event handler: slider value changed.
   * 
   * @param aEvent the change event
   */
  public void stateChanged(ChangeEvent aEvent) {
  	// This fires on every value step, including while dragging. With auto apply on, the attribute
  	// is rewritten continuously.
  	JSlider slider = (JSlider)aEvent.getSource();
  	slider.setToolTipText(String.valueOf(
  	  slider.getValue()));
  	param.editor.applyIfAuto();
  }
}
