/*
 * Builds the edit context menu and an edit toolbar for the document editor, all driven by one
 * lazily built map of actions keyed by id, so menu items and toolbar buttons share the same action
 * objects. Each action looks up its target only when it fires, through
 * editor.getActiveComponent(). If that component has a selection it acts itself; if it is a
 * ComponentBase floating inside another DocumentEditor, the parent acts on its own selection
 * instead. Group and ungroup turn selected floats into a ShapeElement that stores them as XML in a
 * GroupRef, and back again. Inbox and outbox move content between the text flow and embedded or
 * floating boxes.
 */
package com.hg.doc;

import com.hg.swing.ActionBase;
import com.hg.swing.ErrorReporter;
import com.hg.swing.FormField;
import com.hg.swing.Resource;
import com.hg.util.Messages;
import com.hg.util.XmlUtil;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.text.JTextComponent;

/**
 * A context menu for editing tasks.
 * Most commands operate on the selection.
 */
public class EditPopupMenu extends JPopupMenu {

 /**
  * Application window, read each time an action runs: active component, current page, grid size,
  * messages and the shared brush action.
  */
 DocBuilder editor;
 /**
  * Null until the first actions() call, then filled once; every later caller gets the same map and
  * the same action instances.
  */
 private HashMap actionCache;

 public EditPopupMenu(DocBuilder app) {
  this.editor = app;
  // The list also holds the "Copy as" JMenu, which the cast accepts because JMenu is a JMenuItem.
  ArrayList menu = buildMenuItems();
  for (int i=0; i<menu.size(); i++) {
   add((JMenuItem) menu.get(i));
  }
 }

 /**
  * Picks the editor that copy commands work on. A component with its own selection wins, then the
  * parent of a nested float. Otherwise the current item is marked as selected first, so a copy
  * with nothing selected still has something to copy. That last branch expects the current item to
  * be a TextRun3 or a ComponentBase; anything else fails the cast.
  */
 final DocumentEditor currentTarget() {
  if (editor.getActiveComponent().hasSelection()) {
   return editor.getActiveComponent();
  } else if (editor.getActiveComponent() instanceof ComponentBase &&
          editor.getActiveComponent().getParent() instanceof DocumentEditor) {
   return (DocumentEditor)editor.getActiveComponent().getParent();
  } else { //nothing is selected -> mark the current item
   DocumentEditor ed = editor.getActiveComponent();
   // For text, getRunsAround(true) marks the runs at the caret instead of a flag on a component.
   if (ed.getCurrentItem() instanceof TextRun3) {
    ed.getRunsAround(true);
   } else {
    ComponentBase ce = (ComponentBase)ed.getCurrentItem();
    ce.selected = true;
   }
   return ed;
  }
 }

 /**
  * A collection of actions with translated labels and icons
  * @return a HashMap
  */
 public HashMap actions() {
  // Built on first use only; labels and icons are looked up once, at that moment.
  if (actionCache == null) {
   actionCache = new HashMap();

   // Same two-way choice as currentTarget but without the marking fallback, so with no selection
   // and no enclosing editor, cut does nothing.
   actionCache.put("cut", new ActionBase(
   Messages.getText("swing.Cut"), Resource.getIcon("cut")) {
    public void actionPerformed(ActionEvent p1) {
     if (editor.getActiveComponent().hasSelection()) {
      editor.getActiveComponent().cutSelection();
     } else if (editor.getActiveComponent() instanceof ComponentBase &&
        editor.getActiveComponent().getParent() instanceof DocumentEditor) {
      ((DocumentEditor)editor.getActiveComponent().getParent()).cutSelection();
     }
    }
   });

   actionCache.put("copy", new ActionBase(
   Messages.getText("swing.Copy"), Resource.getIcon("copy")) {
    public void actionPerformed(ActionEvent p1) {
     // Through currentTarget, copy with nothing selected first marks the current item and then
     // copies it.
     currentTarget().copyAsDocument();
    }
   });

   actionCache.put("copyXml", new ActionBase("XDOC "+Messages.getText("swing.Text"), Resource.getIcon("xml")) {
    public void actionPerformed(ActionEvent p1) {
     // Each "Copy as" entry differs only in the format key passed to copySelection, which decides
     // how the selection is rendered.
     currentTarget().copySelection("xml");
    }
   });

   actionCache.put("copyJson", new ActionBase("JSON "+Messages.getText("swing.Text"), Resource.getIcon("json")) {
    public void actionPerformed(ActionEvent p1) {
     currentTarget().copySelection("json");
    }
   });

   actionCache.put("copyXmlFile", new ActionBase(Messages.getText("doc.Share")+".xdoc",
          Resource.getIcon("xdoc")) {
    public void actionPerformed(ActionEvent p1) {
     currentTarget().copySelection("share");
    }
   });

   actionCache.put("copySvg", new ActionBase("SVG "+Messages.getText("swing.Text"), Resource.getIcon("svg")) {
    public void actionPerformed(ActionEvent p1) {
     currentTarget().copySelection("svg");
    }
   });

   actionCache.put("copyTxt", new ActionBase(Messages.getText("swing.Text"), Resource.getIcon("txt")) {
    public void actionPerformed(ActionEvent p1) {
     currentTarget().copySelection("txt");
    }
   });

   actionCache.put("copyImg", new ActionBase(Messages.getText("doc.CompImage"), Resource.getIcon("img")) {
    public void actionPerformed(ActionEvent p1) {
     currentTarget().copySelection("img");
    }
   });

   actionCache.put("copyImgUri", new ActionBase(Messages.getText("doc.CompImage")+"(URI)", Resource.getIcon("img")) {
    public void actionPerformed(ActionEvent p1) {
     currentTarget().copySelection("imguri");
    }
   });

   actionCache.put("paste", new ActionBase(
   Messages.getText("swing.Paste"), Resource.getIcon("paste")) {
    public void actionPerformed(ActionEvent p1) {
     // Unlike cut, the switch to the parent also requires that no text is being edited, so
     // typing-mode paste stays in the float's own text.
     DocumentEditor ed = editor.getActiveComponent();
     // A selected float whose text is not being edited pastes beside itself, in its parent, as copy takes it from there.
     if (!ed.hasSelection() && !ed.isTextEditing() && ed instanceof ComponentBase && ed.getParent() instanceof DocumentEditor) {
      ed = (DocumentEditor)ed.getParent();
     }
     ed.pasteAtCaret();
    }
   });

   actionCache.put("delete", new ActionBase(
   Messages.getText("swing.Delete"), Resource.getIcon("delete")) {
    public void actionPerformed(ActionEvent p1) {
     // With a selection only, deletion stays in the active component and the active component is
     // left unchanged.
     if (editor.getActiveComponent().hasSelection()) {
      editor.getActiveComponent().deleteSelectedAll();
     } else if (editor.getActiveComponent() instanceof ComponentBase &&
             editor.getActiveComponent().getParent() instanceof DocumentEditor) {
      DocumentEditor p = (DocumentEditor)editor.getActiveComponent().getParent();
      p.deleteSelectedAll();
      // The active component was a float of p; making p active keeps later commands on an editor
      // still in the page.
      editor.setActiveComponent(p);
     }
    }
   });

   actionCache.put("search", new ActionBase(
   Messages.getText("swing.Search"), Resource.getIcon("query")) {
    public void actionPerformed(ActionEvent p1) {
     editor.searchReplace();
    }
   });

   actionCache.put("selectAll", new ActionBase(
   Messages.getText("swing.SelectAll"), Resource.getIcon("selectall")) {
    public void actionPerformed(ActionEvent p1) {
     editor.getActiveComponent().selectAll();
    }
   });

   actionCache.put("undo", new ActionBase(
   Messages.getText("swing.Undo"), Resource.getIcon("undo")) {
    public void actionPerformed(ActionEvent p1) {
     // Undo and redo go to the current page's controller, not to the active component, so history
     // is kept per page.
     editor.getCurrentPage().controller.undo();
    }
   });
   actionCache.put("redo", new ActionBase(
   Messages.getText("swing.Redo"), Resource.getIcon("redo")) {
    public void actionPerformed(ActionEvent p1) {
     editor.getCurrentPage().controller.redo();
    }
   });

   actionCache.put("inout", new ActionBase(
   Messages.getText("doc.FloatEmbed"), Resource.getIcon("inout")) {
    public void actionPerformed(ActionEvent p1) {
     // A GridPanel with a selection skips the first branch and is handled only if it is itself a
     // float inside another editor.
     if (editor.getActiveComponent().hasSelection() &&
             ! (editor.getActiveComponent() instanceof GridPanel)) {
      editor.getActiveComponent().reflowSelection();
     } else if (editor.getActiveComponent() instanceof ComponentBase &&
        editor.getActiveComponent().getParent() instanceof DocumentEditor) {
      ((DocumentEditor)editor.getActiveComponent().getParent()).reflowSelection();
     }
    }
   });

   actionCache.put("edit", new ActionBase(
   Messages.getText("doc.EditText"), Resource.getIcon("edit")) {
    public void actionPerformed(ActionEvent p1) {
     // A focused Swing text field takes precedence over the document component, so the edit dialog
     // opens on that field.
     Component c = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
     if (c instanceof JTextComponent) {
      FormField ff = new FormField((JTextComponent)c);
      editor.getExtraLib().open(ff);
     } else {
      DocumentEditor comp = editor.getActiveComponent();
      // startEditing can change which component is active, so the active component is read again
      // before opening the form.
      if (comp instanceof GridPanel) {
       ((GridPanel)comp).startEditing();
       comp = editor.getActiveComponent();
      }
      FormField ff = new FormField(comp);
      editor.getExtraLib().open(ff);
     }
    }
   });

   actionCache.put("group", new ActionBase(
   Messages.getText("doc.Group"), Resource.getIcon("g")) {
    public void actionPerformed(ActionEvent p1) {
     group();
    }
   });
   actionCache.put("ungroup", new ActionBase(
   Messages.getText("doc.UnGroup"), Resource.getIcon("ug")) {
    public void actionPerformed(ActionEvent p1) {
     ungroup();
    }
   });

   actionCache.put("inbox", new ActionBase(
   Messages.getText("doc.InBox"), Resource.getIcon("inbox")) {
    public void actionPerformed(ActionEvent p1) {
     createInbox();
    }
   });
   actionCache.put("outbox", new ActionBase(
   Messages.getText("doc.OutBox"), Resource.getIcon("outbox")) {
    public void actionPerformed(ActionEvent p1) {
     createOutbox();
    }
   });

   actionCache.put("brush", new ActionBase(
   Messages.getText("doc.StyleBrush"), Resource.getIcon("brush")) {
    public void actionPerformed(ActionEvent p1) {
     // Clicking the application's brush button keeps one shared brush state for menu and toolbar.
     editor.appActions.brush.doClick();
    }
   });

  }
  return actionCache;
 }

 /*
  * Combines the selected components into a ShapeElement object.
  */
 final void group() {
  DocumentEditor comp = editor.getActiveComponent();
  // the active component among several selected ones: its parent groups them all
  if (!comp.hasSelection() && comp.getParent() instanceof DocumentEditor && ((DocumentEditor)comp.getParent()).hasMultipleSelected())
   comp = (DocumentEditor)comp.getParent();
  // An embedded component cannot be grouped; a message is shown and nothing changes.
  if (comp.isEmbeddedInParent()) {
   editor.showMessage(Messages.getText("doc.CompGroup"));
   return;
  }
  Rectangle r = comp.getSelectionBounds();
  // A positive width means the editor has selected floats. Example: grid m=10 and selection
  // (100,50,200,80) give group bounds (90,40,220,100), a root of 221x101, and each part moved 10
  // right and 10 down inside it.
  if (r.width > 0) {
   ComponentBase root = comp.createElementFromSelection(comp.getDocumentData(), false, true);
   int m = editor.getGridSize();
   r.setBounds(r.x-m, r.y-m, r.width+m*2, r.height+m*2);
   root.setBounds(0, 0, r.width+1, r.height+1);
   // the parts keep their place: one grid step in from the enlarged group's edge
   for (int i=0; i<root.floats.size(); i++) {
    Component f = (Component)root.floats.get(i);
    f.setLocation(f.getX()+m, f.getY()+m);
   }
   GroupRef t = new GroupRef(comp.getDocumentData());
   t.cachedElement = null;
   // The grouped cell is stored as XML text in the GroupRef; ungroup parses this text back into
   // elements.
   t.text = AttributeUtil.toXml(root.syncElement());
   ShapeElement shape = new ShapeElement(editor, t);
   shape.setBounds(r);
   comp.removeSelectedFloats();
   comp.addFloating(shape);
   shape.selected = true;
   shape.requestFocus();
   editor.refreshCurrentPage();
  } else if (comp instanceof ComponentBase) {
   DocumentEditor p = (DocumentEditor)comp.getParent();
   // Components inside a grid, and page items that are not in the page's float list, cannot be
   // wrapped this way.
   if (p instanceof GridPanel || (p instanceof PageEditor && ! p.floats.contains(comp))) {
    return;
   }
   GroupRef t = new GroupRef(comp.getDocumentData());
   t.text = AttributeUtil.toXml(((ComponentBase)comp).syncElement());
   ShapeElement shape = new ShapeElement(editor, t);
   shape.setBounds(((ComponentBase)comp).getBounds());
   p.removeFloating((ComponentBase)comp);
   p.addFloating(shape);
   shape.selected = true;
   p.requestFocus();
   editor.refreshCurrentPage();
  } else {
   // Neither a selection nor a component: the user is asked to select something.
   ErrorReporter.showMessage(editor, Messages.getText("swing.PleaseSelect", Messages.getText("doc.CompPath") ));
  }
 }

 /*
  * Replaces the ShapeElement object with the cells stored in its group.
  */
 final void ungroup() {
  DocumentEditor comp = editor.getActiveComponent();
  // Embedded shapes cannot be ungrouped; a message is shown instead.
  if (comp.isEmbeddedInParent()) {
   editor.showMessage(Messages.getText("doc.CompRect"));
   return;
  }
  if (comp instanceof ShapeElement) {
   String s = ((GroupRef)(((ShapeElement)comp).element)).text;
   // Only text starting with "<" is parsed as XML; any other text leaves the shape as it is, with
   // no message.
   if (s.startsWith("<")) {
    try {
     Element3 e1 = AttributeUtil.fromXml(comp.getDocumentData(), XmlUtil.parseText(s).getRootElement());
     DocumentEditor parent = (DocumentEditor)comp.getParent();
     if (e1 instanceof Cell2) {
      // Each child's stored position is relative to the group, so the shape's location is added
      // back. Example: shape at (90,40) and child at (10,10) give (100,50).
      if (BuildInfo.isGroup((Cell2)e1)) {
       ArrayList elements = ((Cell2)e1).getChildCells();
       for (int i=0; i < elements.size(); i++) {
        ComponentBase child = ComponentBase.forElement(editor, (Cell2)elements.get(i));
        child.setBounds(comp.getLocation().x + child.getLocation().x,
          comp.getLocation().y + child.getLocation().y,
               child.getWidth(), child.getHeight());
        child.selected = true;
        parent.addFloating(child);
       }
       // Content held by the shape itself is kept as an extra float built from a copy of its
       // cell's attributes and children.
       if (comp.hasAnyContent()) {
        Cell2 cell = (Cell2)((ShapeElement)comp).syncElement();
        Cell2 c = new Cell2(cell.context, cell.getAttributes());
        c.children.addAll((cell).children);
        parent.addFloating(new ComponentBase(editor, c));
       }
      } else {
       // A single non-group cell is restored at the shape's own location.
       ComponentBase child = ComponentBase.forElement(editor, (Cell2)e1);
       child.setLocation( ((ComponentBase)comp).getLocation());
       parent.addFloating(child);
       if (comp.hasAnyContent()) {
        Cell2 cell = (Cell2)((ShapeElement)comp).syncElement();
        Cell2 c = new Cell2(cell.context, cell.getAttributes());
        c.children.addAll((cell).children);
        parent.addFloating(new ComponentBase(editor, c));
       }
      }
      // The shape is removed only after its contents are added; a parse failure goes to the catch
      // first and leaves the shape in place.
      parent.removeFloating((ComponentBase)comp);
      parent.requestFocus();
      editor.refreshCurrentPage();
     }
    } catch (Exception ex) {
     // Parse and rebuild errors are reported to the user rather than thrown.
     ErrorReporter.report(editor, ex);
    }
   }
  } else {
   ErrorReporter.showMessage(editor, Messages.getText("swing.PleaseSelect", Messages.getText("doc.CompGroup") ));
  }
 }

 /**
  * List order is menu order. Accelerators are set only on top-level items; the "Copy as" entries
  * have none.
  */
 public ArrayList buildMenuItems() {
  ArrayList menu = new ArrayList();
  HashMap act = actions();
  JMenuItem mi;

  mi = new JMenuItem((ActionBase)act.get("inout"));
  mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_I, InputEvent.CTRL_MASK));
  menu.add(mi);

  mi = new JMenuItem((ActionBase)act.get("cut"));
  mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, InputEvent.CTRL_MASK));
  menu.add(mi);

  mi = new JMenuItem((ActionBase)act.get("copy"));
  mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_MASK));
  menu.add(mi);

  JMenu cp = new JMenu(Messages.getText("doc.CopyAs"));
  cp.setIcon(Resource.getIcon("copy"));
  cp.add(new JMenuItem((ActionBase)act.get("copyXml")));
  cp.add(new JMenuItem((ActionBase)act.get("copyJson")));
  cp.add(new JMenuItem((ActionBase)act.get("copyXmlFile")));
  cp.add(new JMenuItem((ActionBase)act.get("copySvg")));
  cp.add(new JMenuItem((ActionBase)act.get("copyTxt")));
  cp.add(new JMenuItem((ActionBase)act.get("copyImg")));
  cp.add(new JMenuItem((ActionBase)act.get("copyImgUri")));
  menu.add(cp);

  mi = new JMenuItem((ActionBase)act.get("paste"));
  mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.CTRL_MASK));
  menu.add(mi);

  mi = new JMenuItem((ActionBase)act.get("delete"));
  mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
  menu.add(mi);

  mi = new JMenuItem((ActionBase)act.get("selectAll"));
  mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_A, InputEvent.CTRL_MASK));
  menu.add(mi);

  mi = new JMenuItem((ActionBase)act.get("edit"));
  mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_E, InputEvent.CTRL_MASK));
  menu.add(mi);

  mi = new JMenuItem((ActionBase)act.get("group"));
  mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_G, InputEvent.CTRL_MASK));
  menu.add(mi);

  mi = new JMenuItem((ActionBase)act.get("ungroup"));
  mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_G, InputEvent.CTRL_MASK + InputEvent.SHIFT_DOWN_MASK));
  menu.add(mi);

  mi = new JMenuItem((ActionBase)act.get("inbox"));
  mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_B, InputEvent.CTRL_MASK));
  menu.add(mi);

  mi = new JMenuItem((ActionBase)act.get("outbox"));
  mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_B, InputEvent.CTRL_MASK + InputEvent.SHIFT_DOWN_MASK));
  menu.add(mi);

  mi = new JMenuItem((ActionBase)act.get("search"));
  mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F, InputEvent.CTRL_MASK));
  menu.add(mi);
  return menu;
 }

 public JToolBar createToolBar() {
  JToolBar tool = new JToolBar(Messages.getText("swing.Edit"));
  tool.setRollover(true);
  HashMap act = actions();
  // Toolbar order: these actions first, then the application's brush, then search at the end.
  String[] ids = {"undo", "redo", "cut", "copy", "paste", "delete","selectAll","inout"};
  for (int i=0; i<ids.length; i++) {
   tool.add((ActionBase)act.get(ids[i]));
  }
  tool.add(editor.appActions.brush);
  tool.add((ActionBase)act.get("search"));
  return tool;
 }

 //Moves the selected content into a new embedded box placed at the selection.
 public ComponentBase createInbox() {
  DocumentEditor ed = editor.getActiveComponent();
  // With no text range, the runs around the caret are marked; if there is still no range, null is
  // returned and nothing changes.
  if (! ed.selection.hasRange()) {
   ed.getRunsAround(true);
  }
  if (ed.selection.hasRange()) {
   ComponentBase box = ed.createElementFromSelection(ed.getDocumentData(), true, false);
   box.syncElement();
   for (int i=0; i<box.paragraphs.size(); i++) {
    ((DocContext)box.paragraphs.get(i)).paragraph.indent = 0;
   }
   // Laid out first at its natural size. Example: natural width 600 with content width 480 is
   // relaid out at width 480 with autoheight, so it grows downward. Then the size mode is set back
   // to normal so these bounds stay fixed.
   box.element.name = "";
   box.element.sizeMode = "autosize";
   box.element.layout();
   //too wide for the editor: keep the available width and let the height grow
   if (box.element.width > ed.getContentWidth()) {
    box.element.sizeMode = "autoheight";
    box.element.width = ed.getContentWidth();
    box.element.layout();
   }
   box.element.sizeMode = "normal";
   box.syncBounds();
   // The position is captured before deleteSelection shifts the text; the caret is then found
   // again at that point, where the box is inserted.
   Point p = ed.getPointOf(ed.selection.start);
   ed.deleteSelection();
   ed.caret = ed.findCaretAt(p);
   ed.insertElementInline(box);
   box.requestFocus();
   return box;
  }
  return null;
 }

 public void createOutbox() {
  DocumentEditor ed = editor.getActiveComponent();
  // Only an embedded ComponentBase is moved out; any other active component leaves the call doing
  // nothing.
  if (ed instanceof ComponentBase && ((ComponentBase)ed).isEmbeddedInParent()) {
   DocumentEditor p = (DocumentEditor)ed.getParent();
   // The box is selected in its parent, taken out of the text flow at the caret, and added back as
   // a float at that point.
   p.selectEmbedded(ed);
   Point loc = p.getCaretPoint();
   p.deleteSelection();
   p.caret = p.findCaretAt(loc);
   p.addFloatingAt((ComponentBase)ed, loc);
   // For a TextShape2 the element is read as a CheckboxCell, and a float holding its text run is
   // added at the same point.
   if (ed instanceof TextShape2) {
    Cell2 cell = new Cell2(ed.getDocumentData());
    Paragraph2 par = new Paragraph2(cell.context);
    par.children.add(((CheckboxCell)(((ComponentBase)ed).element)).toTextRun());
    cell.children.add(par);
    p.addFloatingAt(new ComponentBase(ed.app, cell), loc);
   } else if (ed instanceof BarcodeItemView) {
    // For a barcode, the barcode's value is also pasted as text into the parent.
    p.pasteText(((BarcodeElement)((BarcodeItemView)ed).element).value);
   }
  }
 }

}
