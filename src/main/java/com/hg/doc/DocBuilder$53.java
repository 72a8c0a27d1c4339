/*
 * Hyperlink listener for the share dialog that opens a clicked link in the system browser and
 * ignores hover enter and exit events.
 */
package com.hg.doc;

import com.hg.util.FileUtil;

import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

class DocBuilder$53 implements HyperlinkListener {
   final DocBuilder$52 outer;

   DocBuilder$53(DocBuilder$52 task) {
      this.outer = task;
   }

   public void hyperlinkUpdate(HyperlinkEvent event) {
      if (event.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
         FileUtil.openInBrowser(event.getURL().toString());
      }

   }
}
