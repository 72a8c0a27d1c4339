package com.hg.doc;

import com.hg.swing.ErrorReporter;
import com.hg.util.ColorUtil;
import com.hg.util.Messages;

/**
 * A graphical short text editor.
 */
public class TextShape2 extends ComponentBase {

  /**
   * Creates a text shape for the given cell. 
   */
  public TextShape2(DocBuilder fr, CheckboxCell cell) {
    super(fr, cell);
    // Set after the superclass constructor has run, for every text shape created.
    cell.textMode = true;
  }

  /**
   * Creates a new textshape.
   * @param fr the frame belonging to this editing sheet
   * @param state state of new object
   */
  public TextShape2(DocBuilder fr, Document2 state) {
    this(fr, new CheckboxCell(state));
  }


  /**
   * Returns an exact copy of this filled shape.
   */
  protected ComponentBase createCopy() {
    return new TextShape2(app,  (CheckboxCell)element.clone());
  }

  /**
   * Returns default name "stext" for text shapes without text.
   */
  protected String getImageName() {
    //--- Use "stext" if there is no text.
    return (((CheckboxCell)element).text.length() > 0) ? null : "stext";
  }

  /**
   * Opens a dialog for editing this shape's text.
   */
  protected void applyDefaults() {
    String s = ErrorReporter.promptText(app, Messages.getText("swing.Text"),
      ((CheckboxCell)element).text, CompletionKeyListener.getInstance(app));
    // A cancelled prompt returns null and leaves the text unchanged.
    if (s != null) {
      //--- Modify text.
      applyProperty("text", s);
    }
  }

  /**
   * Applies the specified text property to the shape.
   * @param key property name of the document setting
   * @param value property value of the document setting 
   */
  public void applyTextProperty(String key, Object value) {
    // While editing, the superclass handles the property. Otherwise the keys are mapped onto shape
    // attributes, and unknown keys are ignored.
    if (!isTextEditing()) {
      if (key.equals("fontName")) {
        applyProperty(key, value);
        repaint();
      }
      else if (key.equals("fontBold")) {
        applyProperty("bold", value);
        repaint();
      }
      else if (key.equals("fontItalic")) {
        applyProperty("italic", value);
        repaint();
      }
      else if (key.equals("fontColor")) {
        // Colors are stored as hex strings. The font color goes to "fillColor" and the back color
        // to "color".
        value = ColorUtil.toHexString((java.awt.Color)value);
        applyProperty("fillColor", value);
        repaint();
      }
      else if (key.equals("backColor")) {
        value = ColorUtil.toHexString((java.awt.Color)value);
        applyProperty("color", value);
        repaint();
      }
      else if (key.equals(":format")) {
        applyProperty("format", value);
        repaint();
      }
    }
    else {
      super.applyTextProperty(key, value);
    }
  }
}
