/*
 * Swing action that, when fired, calls saveDocument(true) on its DocBuilder, the counterpart of
 * DocBuilder$19, which passes false.
 */
package com.hg.doc;

import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;

class DocBuilder$20 extends com.hg.swing.ActionBase {
   final DocBuilder outer;

   DocBuilder$20(DocBuilder builder, String name, ImageIcon icon, Object value) {
      super(name, icon, value);
      this.outer = builder;
   }

   public void actionPerformed(ActionEvent event) {
      this.outer.saveDocument(true);
   }
}
