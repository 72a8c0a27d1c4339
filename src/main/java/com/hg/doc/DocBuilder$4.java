package com.hg.doc;

import javax.swing.JComponent;

class DocBuilder$4 extends com.hg.swing.BackgroundTask {
   final DocBuilder outer;

   private final Document2 val$document;
   private final String val$url;
   private final String val$format;

   DocBuilder$4(DocBuilder builder, JComponent component, Document2 document, String url, String format) {
      super(component);
      this.outer = builder;
      this.val$document = document;
      this.val$url = url;
      this.val$format = format;
   }

   /**
    * Saves through ZipPageWriter.saveDocument off the UI thread. onSaved runs only if that call returns
    * without throwing.
    */
   public void doInBackground() throws Exception {
      ZipPageWriter.saveDocument(this.val$document, this.val$url);
   }

   public void onSuccess() {
      this.outer.onSaved(this.val$url, this.val$format);
   }
}
