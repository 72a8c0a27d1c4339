/*
 * Swing action that, when fired, opens a new MailDialog owned by the DocBuilder it was built with.
 */
package com.hg.doc;

import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;

class DocBuilder$25 extends com.hg.swing.ActionBase {
   final DocBuilder outer;

   DocBuilder$25(DocBuilder builder, String name, ImageIcon icon, Object value) {
      super(name, icon, value);
      this.outer = builder;
   }

   public void actionPerformed(ActionEvent event) {
      (new MailDialog(this.outer)).open();
   }
}
