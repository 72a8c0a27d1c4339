/*
 * Runs showObject again on the object the inspector already holds.
 */
package com.hg.doc;

import com.hg.swing.ActionPanel;

  class DocPropertyPanel$10 extends ActionPanel
  {
    final DocPropertyPanel panel;

    DocPropertyPanel$10(DocPropertyPanel panel)
    {
      this.panel = panel;
    }

    protected void runAction()
    {
      panel.builder.inspector.showObject(panel.builder.inspector.currentObject);
    }
}
