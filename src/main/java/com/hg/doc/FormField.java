/*
 * Swing editing component for a form input element: it applies property edits to the element's
 * font, format and alignment, maps field types to image names, labels buttons by their action
 * option, and supplies default sizes. normalizeType first maps a raw type to a canonical tag.
 * resolveType then narrows that tag to the image name used by getImageName, or null.
 * setActionLabel derives a button's text from its option, and updateText runs it after the
 * button's href has been edited.
 */
package com.hg.doc;

import com.hg.swing.ErrorReporter;
import com.hg.util.ColorUtil;
import com.hg.util.MapUtil;
import com.hg.util.Messages;
import com.hg.util.NumberUtil;

import java.awt.Color;
import java.awt.Dimension;

/**
  * Form field component
  */

public class FormField extends ComponentBase {

      /**
       * Form fields cannot be resized in the editor.
       */
      public FormField(DocBuilder builder, InputElement element) {
            super(builder, element);
            setResizable(false);
      }

      /**
       * A leading ":" is ignored. A font key loses its "font" prefix and is lowercased, so
       * "fontBold" sets "bold". A Color value is stored as a hex string, and null is stored as "".
       */
      public void applyTextProperty(String s, Object value) {
            // handle text element properties
            if(s.startsWith(":")) s = s.substring(1);
            if(s.equals("fontName") || s.equals("fontSize") || s.equals("fontColor") || s.equals("fontBold")
                 || s.equals("fontStyle") || s.equals("fontItalic") || s.equals("fontUnderline")) {
                  if(value == null) value = "";
                  else if(value instanceof Color) value = ColorUtil.toHexString((Color) value, false);
                  ((InputElement) element).setFontProperty(s.substring(4).toLowerCase(), value.toString());
                  repaint();
            }
            else if(s.equals("zoom")) {
                  // Adds value to the current size, or to the default size when none is set; 12
                  // with -2 gives 10, and a result of 0 or less is ignored.
                  int fontSize = MapUtil.getInt(((InputElement) element).getFontMap(), "size", XFont.defaultFontSize);
                  fontSize += NumberUtil.toInt(value);
                  if(fontSize > 0) {
                        ((InputElement) element).setFontProperty("size", String.valueOf(fontSize));
                        repaint();
                  }
            }
            // format
            else if(s.equals("format")) {
                  ((InputElement) element).format = value.toString();
            }
            // valign
            else if(s.equals("valign")) {
                  ((InputElement) element).verticalAlign = value.toString();
            }
      }

      /**
       * Does nothing when editField is null.
       */
      protected void syncEditor() {
            // Only refreshes the property panel while an edit field is open.
            if(editField == null) return;
            app.inspector.showObject(this);
      }

      /**
       * Only "align" is handled; it is stored as a font property, like the text properties above.
       */
      public void applyProperty(String s, Object value) {
            if(s.startsWith(":")) s = s.substring(1);
            if(s.equals("align")) {
                  ((InputElement) element).setFontProperty("align", value.toString());
                  repaint();
            }
      }

      /**
       * Creates a field around a new input element in the given document.
       */
      public FormField(DocBuilder builder, Document2 doc) {
            this(builder, new InputElement(doc));
      }

      /**
       * The copy wraps a clone of the element.
       */
      protected ComponentBase createCopy() {
            return new FormField(app, (InputElement) element.clone());
      }

      /**
       * May return null for types that resolveType maps to no tag.
       */
      protected String getImageName() {
            return resolveType(((InputElement) element).type);
      }

      /**
       * The list is searched with commas on both sides, so only whole type names match. Unknown
       * types, and null (which concatenates to ",null,"), become "" and then "textfield". Known
       * types are either remapped below or returned unchanged, for example "select" becomes
       * "combo2" and "date" stays "date".
       */
      public static String normalizeType(String type) {
            String def = type;
            if(",text,textarea,html,label,xlabel,date,password,combo,select,list,radio,check,pcheck,image,audio,video,file,sign,button,xselect,time,stat,barcode,verify,color,table,".indexOf(',' + type + ',') < 0) {
                  def = "";
            }

            if(def.equals("text") || def.equals("")) {
                  // plain text field
                  def = "textfield";
            }

            else if(def.equals("select")) {
                  def = "combo2";
            }
            else if(def.equals("image")) {
                  def = "iimg";
            }
            else if(def.equals("file")) {
                  def = "open";
            }
            else if(def.equals("sign")) {
                  def = "edit&textfield";
            }
            else if(def.equals("html")) {
                  def = "format";
            }
            else if(def.equals("stat")) {
                  def = "sum";
            }
            else if(def.equals("barcode")) {
                  def = "qr";
            }
            else if(def.equals("table")) {
                  def = "textfield&xtable";
            }
            else if(def.equals("pcheck")) {
                  def = "check&query";
            }
            else if(def.equals("xlabel")) {
                  def = "label&xdoc";
            }
            return def;
      }

      /**
       * Returns null for the tags listed below; for example "select" normalizes to "combo2" and
       * returns null, while "pcheck" returns "check&query".
       */
      public static String resolveType(String type) {
            String tag = normalizeType(type);

            // these types have no tag
            if(tag.equals("radio") || tag.equals("check") || tag.equals("select") || tag.equals("button")
                 || tag.equals("time") || tag.equals("format") || tag.equals("combo") || tag.equals("combo2")
                 || tag.equals("xselect") || tag.equals("date")) {
                  tag = null;
            }
            return tag;
      }

      /**
       * A button edits its href and then refreshes its label; every other type prompts for the
       * element name.
       */
      protected void updateText() {
            if(((InputElement) element).type.equals("button")) {
                  Features.editHref(app, (InputElement) element, this);
                  setActionLabel();
            }
            // set label (name)
            else {
                  String data = ErrorReporter.promptText(null, Messages.getText("swing.Name"), element.name);
                  // A null result from the prompt leaves the name unchanged.
                  if(data != null) {
                        element.name = data;
                  }
            }
      }

      /**
       * The "save" and "layout" options match by prefix, so any suffix after "act:save" is
       * accepted, while the others need an exact match; any other option, including "", gets the
       * submit label. The label is written into value and comp is cleared.
       */
      public void setActionLabel() {
            String label = "";
            String option = ((InputElement) element).option;
            if(option.equals("act:open")) {
                  label = Messages.getText("doc.ActOpen");
            }
            else if(option.startsWith("act:save")) {
                  label = Messages.getText("doc.ActSave");
            }
            else if(option.equals("act:print")) {
                  label = Messages.getText("doc.ActPrint");
            }
            else if(option.startsWith("act:layout")) {
                  label = Messages.getText("doc.ActLayout");
            }
            else if(option.equals("act:reset")) {
                  label = Messages.getText("doc.ActReset");
            }
            else {
                  label = Messages.getText("doc.ActSubmit");
            }
            ((InputElement) element).value = label;
            ((InputElement) element).comp = null;
      }

      /**
       * Tests the raw type, not the normalized tag; any type not listed, such as "text", gets 96
       * by 24.
       */
      public static Dimension defaultSize(String type) {
            Dimension size;
            if(type.equals("textarea")) {
                  size = new Dimension(600, 100);
            }
            else if(type.equals("list")) {
                  size = new Dimension(160, 100);
            }
            else if(type.equals("image")) {
                  size = new Dimension(200, 200);
            }
            else if(type.equals("sign")) {
                  size = new Dimension(200, 100);
            }
            else if(type.equals("audio")) {
                  size = new Dimension(200, 24);
            }
            else if(type.equals("video")) {
                  size = new Dimension(300, 200);
            }
            else {
                  size = new Dimension(96, 24);
            }
            return size;
      }

}
