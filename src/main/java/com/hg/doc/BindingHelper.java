/*
 * Applies dragged data bindings to document elements and reads them back. createElement builds an
 * element either from the side palette or as a plain text component, then sends the expression
 * through applyFrameBinding. bindingName maps each cell type to the attribute that holds its
 * binding. applyBinding, applyFrameBinding and getBindingExpression all go through it, so adding a
 * cell type there changes where all three write and read. Condition cells store a rewritten
 * expression, and getBindingExpression turns the count form back into a plain path.
 */
package com.hg.doc;

import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;

/**
 * Helper class to apply data binding when creating new document elements.
 */

public class BindingHelper {

  /**
   * Drag-and-drop flavors that share the representation class from Res and differ only by their
   * presentable names.
   */
  public static final DataFlavor varTreeFlavor = new DataFlavor(Res.getResClass(), "varTree");
  public static final DataFlavor docTreeFlavor = new DataFlavor(Res.getResClass(), "docTree");
  public static final DataFlavor docTreeParamFlavor = new DataFlavor(Res.getResClass(), "docTreeParam");
  public static final DataFlavor xdataFlavor = new DataFlavor(Res.getResClass(), "xdataFlavor");
  public static final DataFlavor bindFlavor = new DataFlavor(Res.getResClass(), "bindFlavor");
  public static final DataFlavor mRectXmlFlavor = new DataFlavor(Res.getResClass(),"mRectXml");
  public static final DataFlavor sRectXmlFlavor = new DataFlavor(Res.getResClass(),"sRectXml");
  public static final DataFlavor sRectXmlTxtFlavor = new DataFlavor(Res.getResClass(),"sRectXmlTxt");

  public static final DataFlavor slideFlavor = new DataFlavor(Res.getResClass(), "slideFlavor");

  public static Rectangle scratchRect = new Rectangle();

  private final static String decodePrefix = "{%decode(${";

  /**
   * With a positive methodIndex, the palette figure gets bindingExpr as its link target and
   * dataSet as its bound expression. Otherwise a text component shows dataSet and is added to
   * navBar. Images are then set to a 120 by 120 autosize box, and the element is synced and
   * returned.
   */
  public static Cell2 createElement(DocBuilder doc, int methodIndex, String dataSet, String bindingExpr) {
    ComponentBase e;

    if (methodIndex > 0) {
      e = doc.sidePalette.createFigure(methodIndex);
      if (e instanceof GridPanel)
        e.element.sizeMode = "autoheight";
      e.element.linkTarget = bindingExpr;
      BindingHelper.applyFrameBinding(doc, e, dataSet);
    }
    else {
      e = new ComponentBase(doc, doc.getCurrentPage().getDocumentData());
      e.element.linkTarget = "__blank";
      e.setText(dataSet);
      doc.navBar.addEditor(e);
    }

    if (e instanceof ImageTag) {
      e.element.sizeMode = "autosize";
      e.setSize(120, 120);
    }
    return (Cell2) e.syncElement();
  }

  /**
   * @return the name of the attribute (or property) of the cell that takes
   *         a dragged binding expression, or null if there is none
   */
  private static String bindingName(Cell2 cell) {
    String bind = null;
    if (cell instanceof TableElement || cell instanceof DataSetComponent || cell instanceof ChartItem)
      bind = "data";
    else if (cell instanceof CheckboxCell || cell instanceof GroupRef || cell instanceof GroupCell)
      bind = "text";
    else if (cell instanceof BarcodeElement || cell instanceof InputElement)
      bind = "value";
    else if (cell instanceof ExtElement)
      bind = ((ExtElement) cell).getExtEle().getValueName();
    else if (cell instanceof ImageElement || cell instanceof CdocComponent)
      bind = "src";
    else if (cell instanceof TarShapeSettings)
      bind = "condition";
    else if (cell instanceof SwitchField)
      bind = "item";
    else if (cell instanceof PatternShape)
      bind = "shape";
    // Cells not listed return null, and callers then store the expression as plain text.
    return bind;
  }

  public static void applyBinding(DocBuilder doc, Cell2 cell, String expr) {
    String bind = bindingName(cell);
    if (bind != null) {
      if (cell instanceof TarShapeSettings) {
        if (expr.startsWith("${") && expr.endsWith("}")) {
          String xpath = expr.substring(2, expr.length()-1);
          // When the path does not resolve in the cell's context, the condition tests whether the
          // node exists. For example, ${items/item[2]/text()} loses /text() and its last [..]
          // predicate and becomes ${count(items/item)} > 0. A path that does resolve is replaced
          // by ${bind}.
          if (cell.context.lookup(xpath, null) == null) {
            if (xpath.endsWith("/text()"))
              xpath = xpath.substring(0, xpath.length()-7);
            if (xpath.endsWith("]"))
              xpath = xpath.substring(0, xpath.lastIndexOf("["));
            expr = "${count(" + xpath + ")} > 0";
          }
          else
            expr = "${bind}";
        }
        else if (expr.startsWith("{%") && expr.endsWith("%}"))
          expr = "{%" + expr.substring(2, expr.length()-2) + "!=''%}";

        cell.setAttribute(bind, expr);
      }
      else if (cell instanceof CdocComponent) {
        // The first parameter of the embedded document, if there is one, takes the binding; otherwise the src
        // property does.
        CdocComponent cdocCell = (CdocComponent) cell;
        if (cdocCell.owner != null && cdocCell.owner.params.size() > 0)
          cdocCell.setAttribute(((ExtAttribute) cdocCell.owner.params.get(0)).name, expr);
        else
          cdocCell.setAttribute(bind, expr);
      }
      else
        cell.setAttribute(bind, expr);
    }
    else
      Cell2.setText(cell, expr);
  }

  public static void applyFrameBinding(DocBuilder doc, ComponentBase e, String expr) {
    // Read before the new expression is applied, so that an existing decode wrapper can be kept.
    String target = getBindingExpression(e.element);
    // When the current binding is a decode expression, the new expression's path replaces the
    // one between the decode prefix and the first '}' of the old binding.
    if (expr.startsWith("${") && expr.endsWith("}") &&
        target.startsWith(decodePrefix) && target.indexOf("}") > 0) { // enclose in 'decode'
      if (expr.startsWith("${") && expr.endsWith("}"))
        expr = expr.substring(2, expr.length()-1);
      // For example, an old binding {%decode(${old/path},...%} and a new ${new/path} give
      // {%decode(${new/path},...%}. The prefix is kept, the new path is inserted, and everything
      // from the old first '}' onward is reused.
      expr = target.substring(0, decodePrefix.length()) + expr + target.substring(target.indexOf("}"));
    }
    // Looked up on the wrapped element, so the attribute name follows the element type.
    String bind = bindingName(e.element);
    if (bind != null) {
      if (e instanceof IfBlock) {
        if (expr.startsWith("${") && expr.endsWith("}")) {
          String xpath = expr.substring(2, expr.length()-1);
          // Same rewrite as in applyBinding, except that a script expression {%x%} becomes
          // {%length(x)%} > 0.
          if (e.element.context.lookup(xpath, null) == null) {
            if (xpath.endsWith("/text()"))
              xpath = xpath.substring(0, xpath.length()-7);
            if (xpath.endsWith("]"))
              xpath = xpath.substring(0, xpath.lastIndexOf("["));
            expr = "${count(" + xpath + ")} > 0";
          }
          else
            expr = "${bind}";
        }
        else if (expr.startsWith("{%") && expr.endsWith("%}"))
          expr = "{%length(" + expr.substring(2, expr.length()-2) + ")%} > 0";

        e.setAttribute(bind, expr);
      }
      else if (e instanceof DocView) { // target cell is a CdocComponent
        CdocComponent cdocCell = (CdocComponent) e.element;
        if (cdocCell.owner != null && cdocCell.owner.params.size() > 0)
          cdocCell.setAttribute(((ExtAttribute) cdocCell.owner.params.get(0)).name, expr);
        else
          cdocCell.setAttribute(bind, expr);
      }
      else {
        e.setAttribute(bind, expr);
        if (e instanceof HtmlComponent && expr.startsWith("${") && expr.endsWith("}")) {
          // The lookup defaults to an empty string, so a path with no data leaves the language
          // attribute unchanged.
          String data = e.getDocumentData().lookup(expr.substring(2, expr.length()-1), "");
          if (data.length() > 0) { // guess the editor language from the bound data
            // For example, data starting with <html gives html, data starting with <, { or [ gives
            // xdoc, and anything else gives txt.
            String format = "txt";
            if (data.startsWith("<html"))
              format = "html";
            else if (data.startsWith("<") || data.startsWith("{") || data.startsWith("["))
              format = "xdoc";
            e.setAttribute("language", format);
          }
        }
      }
    }
    else
      e.setText(expr);
  }

  /**
   * @return an XPath or 'decode' expression for the binding variable of the cell or an empty string
   */
  public static String getBindingExpression(Cell2 cell) {
    String target = "";
    String bindAttr = bindingName(cell);
    if (bindAttr != null) {
      target = (String) cell.getAttribute(bindAttr, "");
      if (cell instanceof CdocComponent) {
        CdocComponent cdocCell = (CdocComponent) cell;
        if (cdocCell.owner != null && cdocCell.owner.params.size() > 0)
          target = (String) cdocCell.getAttribute(((ExtAttribute) cdocCell.owner.params.get(0)).name, "");
      }
      // Cutting the 8-character ${count( prefix and the 6-character )} > 0 suffix turns
      // ${count(items/item)} > 0 back into ${items/item}. Any /text() or predicate removed when it
      // was written is not restored. A value that is neither ${...} nor {%...%} is discarded.
      if (cell instanceof TarShapeSettings && target.startsWith("${count(") && target.endsWith("} > 0"))
        target = "${" + target.substring(8, target.length()-6) + "}";
      else if (!target.startsWith("${") || !target.endsWith("}"))
        if (!target.startsWith("{%") || !target.endsWith("%}"))
          target = "";
    }
    // With no usable binding, non-button inputs and dynamic tables fall back to their linkTarget
    // wrapped as ${...}.
    if (target.length() == 0) {
      if (cell instanceof InputElement && !((InputElement) cell).type.equals("button")
          || cell instanceof TableElement && ((TableElement) cell).dynamic)
        target = "${" + cell.linkTarget + "}";
    }
    return target;
  }

  public static String getWrappedExpression(Cell2 cell) {
    String target = getBindingExpression(cell);
    // For example, {%decode(${a/b},...%} gives ${a/b}: the 11-character prefix is dropped and the
    // text up to and including the first '}' is kept. Any other binding is returned unchanged.
    if (target.startsWith(decodePrefix) && target.indexOf("}") > 0)
      target = "${" + target.substring(decodePrefix.length(), target.indexOf("}")+1);
    return target;
  }

}
