package com.hg.doc;

import javax.swing.JComponent;

class DocBuilder$4 extends com.hg.swing.BackgroundTask {
   final DocBuilder outer;

   private final Document2 document;
   private final String url;
   private final String format;

   DocBuilder$4(DocBuilder builder, JComponent component, Document2 document, String url, String format) {
      super(component);
      this.outer = builder;
      this.document = document;
      this.url = url;
      this.format = format;
   }

   /**
    * Saves through ZipPageWriter.saveDocument off the UI thread. onSaved runs only if that call returns
    * without throwing.
    */
   public void doInBackground() throws Exception {
      ZipPageWriter.saveDocument(this.document, this.url);
   }

   public void onSuccess() {
      this.outer.onSaved(this.url, this.format);
   }
}
