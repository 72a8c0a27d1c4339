/*
 * Holds a choice's text, code and index; toString returns only the text for display.
 */
package com.hg.doc;

public class ChoiceItem {
  
  public String text;
  public int code;
  public int index;
  
  public ChoiceItem( String text, int code, int index ) {
    this.text = text;
    this.code = code;
    this.index = index;
  }
  
  public String toString() {
    return text;
  }
  
}
