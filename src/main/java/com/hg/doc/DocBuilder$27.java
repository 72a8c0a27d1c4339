package com.hg.doc;

import javax.swing.JComponent;

class DocBuilder$27 extends com.hg.swing.BackgroundTask {
   private Document2 xdocResult;
   final DocBuilder outer;

   private final String val$url;
   private final String val$format;
   private final String val$template;
   private final boolean val$openNew;

   DocBuilder$27(DocBuilder builder, JComponent component, String url, String format, String template, boolean openNew) {
      super(component);
      this.outer = builder;
      this.val$url = url;
      this.val$format = format;
      this.val$template = template;
      this.val$openNew = openNew;
   }

   /**
    * Conversion runs off the UI thread. Its result is kept for onSuccess or showError.
    */
   public void doInBackground() throws Exception {
      // "./" paths are files of the server the designer is logged in to
      if (this.val$url.startsWith("./") && this.outer.isServerAvailable(false)) {
         java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
         this.outer.serverPanel.server.download(out, this.val$url.substring("./".length()));
         this.xdocResult = ZipPageWriter.loadDocument(new java.io.ByteArrayInputStream(out.toByteArray()), this.val$format);
      } else
      this.xdocResult = ZipPageWriter.loadDocument(this.val$url, this.val$format);
   }

   public void onSuccess() {
      this.outer.finishOpen(this.val$url, this.val$template, this.val$openNew, this.xdocResult, null);
   }

   /**
    * Errors also end in finishOpen, with the exception passed along. xdocResult may still be null
    * here.
    */
   public void showError(Exception error) {
      this.outer.finishOpen(this.val$url, this.val$template, this.val$openNew, this.xdocResult, error);
   }
}
