package com.hg.xdoc;

import java.awt.Component;
import java.awt.event.ActionListener;

/**
 * Edits the parameter string of an image filter.
 */
public interface XImgFilterEditor {
  Component getComp();

  /**
   * The listener is told when the parameter changes.
   */
  void setChangeListener(ActionListener listener);

  String getParam();

  void setParam(String param);
}
