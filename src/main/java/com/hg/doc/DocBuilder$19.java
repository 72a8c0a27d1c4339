/*
 * Swing action that, when fired, calls saveDocument(false) on its DocBuilder; DocBuilder$20 fires
 * the true variant.
 */
package com.hg.doc;

import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;

class DocBuilder$19 extends com.hg.swing.ActionBase {
   final DocBuilder outer;

   DocBuilder$19(DocBuilder builder, String name, ImageIcon icon, Object value) {
      super(name, icon, value);
      this.outer = builder;
   }

   public void actionPerformed(ActionEvent event) {
      this.outer.saveDocument(false);
   }
}
