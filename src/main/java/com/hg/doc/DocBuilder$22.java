/*
 * Swing action that, when fired, asks the DocBuilder it was built with to run search and replace.
 */
package com.hg.doc;

import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;

class DocBuilder$22 extends com.hg.swing.ActionBase {
   final DocBuilder outer;

   DocBuilder$22(DocBuilder builder, String name, ImageIcon icon, Object value) {
      super(name, icon, value);
      this.outer = builder;
   }

   public void actionPerformed(ActionEvent event) {
      this.outer.searchReplace();
   }
}
