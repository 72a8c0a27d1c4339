package com.hg.doc;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.swing.JComponent;

class DocBuilder$57 extends com.hg.swing.BackgroundTask {
   final DocBuilder outer;

   private final Document2 val$xdoc;
   private final String val$url;
   private final boolean val$form;
   private final String val$format;

   DocBuilder$57(DocBuilder builder, JComponent component, Document2 xdoc, String url, boolean form, String format) {
      super(component);
      this.outer = builder;
      this.val$xdoc = xdoc;
      this.val$url = url;
      this.val$form = form;
      this.val$format = format;
   }

   public void doInBackground() throws Exception {
      ByteArrayOutputStream stream = new ByteArrayOutputStream();
      ZipPageWriter.write(this.val$xdoc, stream, ZipPageWriter.entryName(this.val$url));
      // Drops the leading two characters, as in "./a.xdoc" becoming "a.xdoc".
      this.outer.serverPanel.loadConfig(new ByteArrayInputStream(stream.toByteArray()), this.val$url.substring("./".length()));
   }

   public void onSuccess() {
      // This is recorded as "xdoc" whatever val$format holds. val$format goes to afterSave, which
      // runs only after a successful upload.
      this.outer.onSaved(this.val$url, "xdoc");
      this.outer.serverPending = true;
      DocBuilder.afterSave(this.outer, this.val$url, this.val$form, this.val$format);
   }
}
