/*
 * Background task that packs the document into an in-memory zip, with the entry named from the
 * url, and hands it to the server panel under the url minus "./". On success it records the save,
 * sets serverPending and runs DocBuilder.afterSave with the form flag and format.
 */
package com.hg.doc;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.swing.JComponent;

class DocBuilder$57 extends com.hg.swing.BackgroundTask {
   final DocBuilder outer;

   private final Document2 xdoc;
   private final String url;
   private final boolean form;
   private final String format;

   DocBuilder$57(DocBuilder builder, JComponent component, Document2 xdoc, String url, boolean form, String format) {
      super(component);
      this.outer = builder;
      this.xdoc = xdoc;
      this.url = url;
      this.form = form;
      this.format = format;
   }

   public void doInBackground() throws Exception {
      ByteArrayOutputStream stream = new ByteArrayOutputStream();
      ZipPageWriter.write(this.xdoc, stream, ZipPageWriter.entryName(this.url));
      // The first two characters of url are removed unconditionally, so url is expected to start
      // with "./".
      this.outer.serverPanel.loadConfig(new ByteArrayInputStream(stream.toByteArray()), this.url.substring("./".length()));
   }

   public void onSuccess() {
      // This is recorded as "xdoc" whatever format holds. format goes to afterSave, which
      // runs only after a successful upload.
      this.outer.onSaved(this.url, "xdoc");
      this.outer.serverPending = true;
      DocBuilder.afterSave(this.outer, this.url, this.form, this.format);
   }
}
