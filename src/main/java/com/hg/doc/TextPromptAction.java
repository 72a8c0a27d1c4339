package com.hg.doc;

import com.hg.swing.ActionPanel;

/**
 * Action panel that asks the document builder for a file name
 * and posts it to the component.
 */
public class TextPromptAction extends ActionPanel {

  /**
   * The doc builder instance.
   */
  private DocBuilder owner;

  /**
   * Creates new action panel.
   */
  public TextPromptAction(DocBuilder owner) {
    this.owner = owner;
  }

  /**
   * Distributes the action.
   */
  protected void runAction() {
    //--- Query for file name.
    String fileName  = owner.askFileName(this);
    //--- Post value to component.
    if (fileName != null) {
      // A null file name, from a cancelled prompt, leaves the current value unchanged.
      setValue(fileName);
    }
  }
}
