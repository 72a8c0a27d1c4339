/*
 * Background task that posts the document, serialised by AttributeUtil, as an octet-stream request
 * to the configured serverUrl and writes the response body to the file at url. On success
 * DocBuilder records the save under the given format.
 */
package com.hg.doc;

import com.hg.util.FileHandle;
import com.hg.util.SysMgr;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.swing.JComponent;

class DocBuilder$3 extends com.hg.swing.BackgroundTask {
   final DocBuilder outer;

   private final Document2 document;
   private final String url;
   private final String format;

   DocBuilder$3(DocBuilder builder, JComponent component, Document2 document, String url, String format) {
      super(component);
      this.outer = builder;
      this.document = document;
      this.url = url;
      this.format = format;
   }

   public void doInBackground() throws Exception {
      HttpURLConnection connection = (HttpURLConnection)(new URL(SysMgr.getProperty("serverUrl") + "/xdoc?_func=" + "l5ult5dw6jc6raltg5y4y7hlxm")).openConnection();
      connection.setRequestProperty("Content-Type", "application/octet-stream");
      connection.setDoOutput(true);
      // The body is written and closed before getInputStream, which completes the exchange and
      // throws on an error status, so no file is opened then.
      OutputStream requestStream = connection.getOutputStream();
      AttributeUtil.saveDocument(this.document, requestStream);
      requestStream.flush();
      requestStream.close();
      InputStream responseStream = connection.getInputStream();
      try {
         OutputStream fileStream = (new FileHandle(this.url)).openOutputStream();
         try {
            com.hg.util.StreamUtils.copy(responseStream, fileStream);
         } finally {
            fileStream.close();
         }
      } finally {
         // The file is closed before the response stream, and the connection is released even when
         // copying fails.
         responseStream.close();
         connection.disconnect();
      }
   }

   public void onSuccess() {
      this.outer.onSaved(this.url, this.format);
   }
}
