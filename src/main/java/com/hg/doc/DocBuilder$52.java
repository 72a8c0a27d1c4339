/*
 * Background task that shares the active document: it stamps the document with a generated id,
 * uploads it to the share server, then shows report and form links with an option to copy them.
 * baseUrl carries the link prefix from doInBackground to onSuccess.
 */
package com.hg.doc;

import com.hg.util.Messages;
import com.hg.util.StringUtil;
import com.hg.util.SysMgr;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;

class DocBuilder$52 extends com.hg.swing.BackgroundTask {
   private String baseUrl;
   final DocBuilder outer;

   private final ShareDialog shareForm;

   DocBuilder$52(DocBuilder builder, JComponent component, ShareDialog shareForm) {
      super(component);
      this.outer = builder;
      this.shareForm = shareForm;
   }

   public void doInBackground() throws Exception {
      String server = SysMgr.getProperty("doc.server");
      // An empty doc.server property falls back to BuildInfo.defaultServer, and a trailing "/" is
      // added so the share name can be appended directly.
      if (server.length() == 0) {
         server = BuildInfo.defaultServer;
      }

      if (!server.endsWith("/")) {
         server = server + "/";
      }

      this.baseUrl = server;
      String key = this.outer.serverPanel.server.getKey();
      Document2 document = this.outer.getActiveDoc();
      // share id: padded key followed by the padded document value
      String shareId = "a_" + StringUtil.pad(key, 10, "0") + StringUtil.pad(String.valueOf(System.currentTimeMillis()), 14, "0");
      // The id is stored in the document before it is written, so the uploaded copy carries the
      // same id as its links.
      document.properties.put("id", shareId);
      this.baseUrl += "_" + shareId;
      RemoteClient client = new RemoteClient();
      client.login(server, "");
      ByteArrayOutputStream stream = new ByteArrayOutputStream();
      ZipPageWriter.write(document, stream, "xdoc");
      // Uploaded as "_" + id + ".xdoc", together with the key and the dialog's name and runtip
      // values.
      client.uploadWithLog(new ByteArrayInputStream(stream.toByteArray()), "_" + shareId + ".xdoc", key, this.shareForm.getItemValue("name"), this.shareForm.getItemValue("runtip"));
   }

   public void onSuccess() {
      JEditorPane pane = new JEditorPane();
      pane.setBorder(BorderFactory.createEtchedBorder());
      pane.setContentType("text/html");
      pane.addHyperlinkListener(new DocBuilder$53(this));
      pane.setEditable(false);
      String runTip = this.shareForm.getItemValue("runtip");
      StringBuffer links = new StringBuffer();
      StringBuffer plainLinks = new StringBuffer();
      String xdocSuffix = ".xdoc";
      // runtip is matched by substring, so a value containing both "report" and "form" yields two
      // links, joined by <br> in the HTML and by a newline in the copied text; a value containing
      // neither shows an empty pane.
      if (runTip.indexOf("report") >= 0) {
         String suffix = ".pdoc";
         links.append("<a href=\"").append(this.baseUrl).append(suffix).append("\">[").append(Messages.getText("doc.Report")).append("]:").append(this.baseUrl).append(".pdoc</a>");
         plainLinks.append(this.baseUrl).append(suffix);
      }

      if (runTip.indexOf("form") >= 0) {
         if (links.length() > 0) {
            links.append("<br>");
            plainLinks.append("\n");
         }

         String suffix = ".form";
         links.append("<a href=\"").append(this.baseUrl).append(suffix).append("\">[").append(Messages.getText("doc.Form")).append("]:").append(this.baseUrl).append(".form</a>");
         plainLinks.append(this.baseUrl).append(suffix);
      }

      pane.setText("<html><body>" + links.toString() + "</body></html>");
      com.hg.swing.SwingUtil.fitPane(pane);
      // Copy is option 0; choosing OK or closing the dialog, which returns -1, leaves the
      // clipboard untouched.
      if (JOptionPane.showOptionDialog(this.outer, pane, Messages.getText("doc.ShareSuccess"), JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE, null, new Object[]{Messages.getText("swing.Copy"), Messages.getText("swing.OK")}, null) == 0) {
         Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(plainLinks.toString()), null);
      }

   }
}
