/*
 * On every resize, this holder panel sets the current type's component panel to a preferred width
 * of 0 and keeps that panel's preferred height.
 */
package com.hg.doc;

import java.awt.Dimension;

import javax.swing.JPanel;

  class DocPropertyPanel$6 extends JPanel
  {
    final DocPropertyPanel panel;

    DocPropertyPanel$6(DocPropertyPanel panel)
    {
      this.panel = panel;
    }

    public void setBounds(int x, int y, int width, int height)
    {
      super.setBounds(x, y, width, height);
      if (panel.componentPanels[panel.currentType] != null)
      {
        panel.componentPanels[panel.currentType].setPreferredSize(
            new Dimension(0, panel.componentPanels[panel.currentType].getPreferredSize().height)
            );
      }
    }
}
