/*
 * File-chooser task whose result is the xdoc parsed from the selected file, or null when BuildInfo
 * finds the file unreadable or parsing throws.
 */
package com.hg.doc;

import javax.swing.JFileChooser;

class DocBuilder$5 extends com.hg.swing.FileChooserTask {
   final DocBuilder outer;

   DocBuilder$5(DocBuilder builder, JFileChooser fileChooser) {
      super(fileChooser);
      this.outer = builder;
   }

   public void run() {
      String path = this.chooser.getSelectedFile().getPath();
      if (BuildInfo.isReadable(path)) {
         try {
            this.setResult(BuildInfo.parseXdoc(BuildInfo.readPath(path)));
         } catch (Exception e) {
            this.setResult(null);
         }
      } else {
         this.setResult(null);
      }

   }
}
