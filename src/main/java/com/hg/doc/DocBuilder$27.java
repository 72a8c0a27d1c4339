/*
 * Background task that loads a document for DocBuilder, downloading it from the logged-in server
 * when the url starts with "./" and the server is available. Otherwise the url, even a "./" one,
 * goes to loadDocument as it is. Both outcomes end in finishOpen, with a null error on success.
 */
package com.hg.doc;

import javax.swing.JComponent;

class DocBuilder$27 extends com.hg.swing.BackgroundTask {
   private Document2 xdocResult;
   final DocBuilder outer;

   private final String url;
   private final String format;
   private final String template;
   private final boolean openNew;

   DocBuilder$27(DocBuilder builder, JComponent component, String url, String format, String template, boolean openNew) {
      super(component);
      this.outer = builder;
      this.url = url;
      this.format = format;
      this.template = template;
      this.openNew = openNew;
   }

   public void doInBackground() throws Exception {
      // "./" paths are files of the server the designer is logged in to
      if (this.url.startsWith("./") && this.outer.isServerAvailable(false)) {
         java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
         this.outer.serverPanel.server.download(out, this.url.substring("./".length()));
         this.xdocResult = ZipPageWriter.loadDocument(new java.io.ByteArrayInputStream(out.toByteArray()), this.format);
      } else
      this.xdocResult = ZipPageWriter.loadDocument(this.url, this.format);
   }

   public void onSuccess() {
      this.outer.finishOpen(this.url, this.template, this.openNew, this.xdocResult, null);
   }

   public void showError(Exception error) {
      // xdocResult is still null here when loading threw before it was assigned.
      this.outer.finishOpen(this.url, this.template, this.openNew, this.xdocResult, error);
   }
}
