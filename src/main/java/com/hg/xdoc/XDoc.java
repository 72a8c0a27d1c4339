package com.hg.xdoc;

import com.hg.doc.AttributeUtil;
import com.hg.doc.Document2;

/**
 * A document handed to the viewer.
 */
public class XDoc {

  private Document2 document;

  public XDoc(Document2 document) {
    this.document = document;
  }

  public Document2 getDocument() {
    return document;
  }

  /**
   * The XML source of the document.
   */
  public String toXml() {
    return AttributeUtil.toXml(document);
  }
}
