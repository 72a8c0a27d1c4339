/*
 * Swing action that, when fired, asks the DocBuilder it was built with to open a new blank
 * document.
 */
package com.hg.doc;

import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;

class DocBuilder$16 extends com.hg.swing.ActionBase {
   final DocBuilder outer;

   DocBuilder$16(DocBuilder builder, String name, ImageIcon icon, Object value) {
      super(name, icon, value);
      this.outer = builder;
   }

   public void actionPerformed(ActionEvent event) {
      this.outer.openBlankDoc();
   }
}
