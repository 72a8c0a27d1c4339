package com.hg.doc;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;

class DocBuilder$6 extends WindowAdapter {
   final DocBuilder outer;

   private final DocBuilder builder;
   private final JFrame frame;

   DocBuilder$6(DocBuilder outerBuilder, DocBuilder builder, JFrame frame) {
      this.outer = outerBuilder;
      this.builder = builder;
      this.frame = frame;
   }

   /**
    * Saves, detaches the model listener and disposes the frame before releaseAll. The "$thumb$" check
    * reads the page after the release.
    */
   public void windowClosing(WindowEvent event) {
      this.builder.saveDocument(false);
      this.builder.getCurrentPage().getDocumentData().listener = null;
      this.frame.dispose();
      this.builder.releaseAll();
      if ("$thumb$".equals(this.builder.getCurrentPage().getDocumentData().name)) {
         this.outer.inspector.showObject(null);
      }

   }
}
