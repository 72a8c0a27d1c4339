/*
 * Swing action that, when fired, calls openChosenFile(false) on its DocBuilder; name, icon and
 * value go to ActionBase.
 */
package com.hg.doc;

import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;

class DocBuilder$17 extends com.hg.swing.ActionBase {
   final DocBuilder outer;

   DocBuilder$17(DocBuilder builder, String name, ImageIcon icon, Object value) {
      super(name, icon, value);
      this.outer = builder;
   }

   public void actionPerformed(ActionEvent event) {
      this.outer.openChosenFile(false);
   }
}
