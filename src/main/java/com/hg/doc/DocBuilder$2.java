/*
 * Background task that packs a document into an in-memory zip, with the entry name taken from the
 * url, and hands the bytes to the server panel under the url without its "./" prefix. On success
 * it records the save and sets serverPending.
 */
package com.hg.doc;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.swing.JComponent;

class DocBuilder$2 extends com.hg.swing.BackgroundTask {
   final DocBuilder outer;

   private final Document2 document;
   private final String url;
   private final String format;

   DocBuilder$2(DocBuilder builder, JComponent component, Document2 document, String url, String format) {
      super(component);
      this.outer = builder;
      this.document = document;
      this.url = url;
      this.format = format;
   }

   public void doInBackground() throws Exception {
      ByteArrayOutputStream stream = new ByteArrayOutputStream();
      ZipPageWriter.write(this.document, stream, ZipPageWriter.entryName(this.url));
      this.outer.serverPanel.loadConfig(new ByteArrayInputStream(stream.toByteArray()), this.url.substring("./".length()));
   }

   public void onSuccess() {
      this.outer.onSaved(this.url, this.format);
      this.outer.serverPending = true;
   }
}
