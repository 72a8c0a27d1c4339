/*
 * Shows a document's connections, row sets and parameters as a Swing tree, and lets the user drag
 * items out as new elements or bindings, drop dragged parameters to reorder them, or drop elements
 * to take their parameters. loadForm fills the tree model from the current Document2 and opens
 * every row; the double-click, toolbar and addParameter paths change the form or a DocTreeNode and
 * then call loadForm again to rebuild. A drag started here fills selectedItems with the dragged
 * attributes, drop uses that list to tell a reorder from a foreign drop, and dragDropEnd empties
 * it. The mode field decides which kind of element buildNodeValue makes for each dragged item.
 */
package com.hg.doc;

import com.hg.data.RowSet;
import com.hg.swing.ErrorReporter;
import com.hg.swing.MultiTransferable;
import com.hg.swing.Resource;
import com.hg.util.Messages;
import com.hg.util.NamedItem;
import com.hg.util.RowSetUtil;
import com.hg.util.StringUtil;

import java.awt.Dimension;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

public class FieldTree extends JTree 
implements DropTargetListener, DragSourceListener, DragGestureListener {
    /**
     * Supplies element creation, the current page and the parameter panel to the drag and drop
     * code.
     */
    private DocBuilder context;
    /**
     * Null until loadForm runs; addParameter, the click handlers and drop all use it, so loadForm
     * must be called first.
     */
    private Document2 form;
    /**
     * Holds the ExtAttributes of a drag begun in this tree, in selection order; only attributes go
     * in, never row sets or named items.
     */
    private ArrayList selectedItems = new ArrayList();
    
    /**
     * Read when a drag starts: -6 makes the drag carry a "${name}" binding, -8 lets each
     * attribute's type pick the element kind, and any other value goes to
     * BindingHelper.createElement unchanged.
     */
    public int mode;

    public FieldTree(DocBuilder context) {
        this.context = context;

        this.setCellRenderer(new TreeNodeIconRenderer());

        setModel(new DocTreeModel());
        this.setDragEnabled(true);

        // The tree is both the drop target and the drag source for itself, so one drag can reorder
        // its own parameters.
        DropTarget dropTarget = new DropTarget(this,  this);
        DragSource dragSource = DragSource.getDefaultDragSource();
        dragSource.createDefaultDragGestureRecognizer(
                this, DnDConstants.ACTION_COPY_OR_MOVE, this);
        // a group reads its items when it opens; a double-click edits an item
        addTreeWillExpandListener(new TreeWillExpandListener() {
            public void treeWillExpand(TreeExpansionEvent e) {
                Object node = e.getPath().getLastPathComponent();
                try {
                    if (node instanceof DocTreeNode) ((DocTreeNode)node).load();
                } catch (Exception x) {
                    ErrorReporter.report(x);
                }
            }

            public void treeWillCollapse(TreeExpansionEvent e) {
            }
        });
        addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                TreePath path = getPathForLocation(e.getX(), e.getY());
                // Acts only on a node at least two levels below the root whose parent is a
                // DocTreeNode, that is an item inside a group; the group gets the item's user
                // object, then the tree is rebuilt so the change shows.
                if (e.getClickCount() == 2 && path != null && path.getPathCount() > 2 && path.getParentPath().getLastPathComponent() instanceof DocTreeNode) {
                    ((DocTreeNode)path.getParentPath().getLastPathComponent()).update(((DefaultMutableTreeNode)path.getLastPathComponent()).getUserObject());
                    loadForm(form);
                }
            }
        });
    }

    /** The bar above the tree: add an item to the selected group (parameters by default), add a built-in parameter. */
    public JToolBar createToolBar() {
        JToolBar bar = new JToolBar();
        bar.setFloatable(false);
        JButton add = new JButton(Resource.getIcon("add"));
        add.setToolTipText(Messages.getText("swing.Add"));
        add.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                TreePath path = getSelectionPath();
                while (path != null && !(path.getLastPathComponent() instanceof DocTreeNode)) path = path.getParentPath();
                // With no selection the parameters group is used; if the model has none, nothing
                // happens.
                DocTreeNode node = path == null ? ((DocTreeModel)getModel()).paramsNode : (DocTreeNode)path.getLastPathComponent();
                if (node == null) return;
                node.save();
                loadForm(form);
            }
        });
        bar.add(add);
        InnerParamMenu inner = new InnerParamMenu(context);
        inner.changeListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                loadForm(form);
            }
        };
        bar.add(inner);
        return bar;
    }

    public void loadForm(Document2 form) {
        this.form = form;

        ((DocTreeModel)getModel()).loadSources(context, form);

        updateUI();

        // getRowCount is read again on each pass, so rows revealed by one expansion are expanded
        // in turn and the whole tree ends up open; each expansion fires treeWillExpand, which
        // loads that group.
        for(int i=0; i<getRowCount(); i++) {
            expandRow(i);
        }
    }

    public void addParameter(Object param) {
        // The parameter is appended at the end of the form's list before the tree is rebuilt.
        form.params.add(param);
        loadForm(form);
    }

    /** Reloads the tree and selects the "conn", "rowset" or (else) parameter node. */
    public void select(String kind) {
        // Rebuilding first means the selected node belongs to the fresh model.
        if (form != null) loadForm(form);
        DocTreeModel model = (DocTreeModel)getModel();
        // kind must not be null; any value other than "conn" or "rowset" selects the parameters
        // group.
        DocTreeNode node = kind.equals("conn") ? model.connsNode : kind.equals("rowset") ? model.rowsetsNode : model.paramsNode;
        if (node != null) setSelectionPath(new javax.swing.tree.TreePath(node.getPath()));
    }

    public void dragGestureRecognized(DragGestureEvent event) {
        TreePath[] paths = getSelectionPaths();
        if(paths == null) {
            return;
        }

        // Drops the attributes of any earlier drag before this one is recorded.
        selectedItems.clear();

        // A separate form used only as the transfer payload, holding just the dragged items.
        Document2 form = new Document2();
        String binding = null;
        StringBuffer title = new StringBuffer();
        StringBuffer value = new StringBuffer();
        ArrayList list = new ArrayList();
        for(int i=0; i<paths.length; i++) {
            Object userObject = ((DefaultMutableTreeNode)paths[i].getLastPathComponent()).getUserObject();

            if(userObject instanceof ExtAttribute) {
                ExtAttribute a = (ExtAttribute)userObject;

                selectedItems.add(a);

                // Only the first dragged attribute becomes the binding; later ones still go into
                // the payload and the string value.
                if(mode == -6 && binding == null) {
                    binding = new StringBuffer("${").append(a.name).append("}").toString();
                }

                form.params.add(a);
                if(title.length() > 0) {
                    title.append(",");
                }
                title.append(a.getLabel());

                // Values are joined with no separator while titles use commas: dragging a and b
                // gives the value "${a}${b}" and the title "LabelA,LabelB".
                value.append(new StringBuffer("${").append(a.name).append("}").toString());

                list.add(buildNodeValue(a));
            }

            else if(userObject instanceof RowSetDef) {
                form.rowSets.put(((RowSetDef)userObject).name, userObject);
                if(title.length() > 0) {
                    title.append(",");
                }
                title.append(((RowSetDef)userObject).name);
                value.append(((RowSetDef)userObject).name);
                list.add(buildNodeValue(((RowSetDef)userObject).name));
            }

            else if(userObject instanceof NamedItem) {
                form.namedItems.put(((NamedItem)userObject).name, userObject);
                if(title.length() > 0) {
                    title.append(",");
                }
                title.append(((NamedItem)userObject).name);
                value.append(((NamedItem)userObject).name);
                list.add(buildNodeValue(((NamedItem)userObject).name));
            }
        }

        form.properties.put("title", title.toString());

        MultiTransferable transferable;

        // Without a binding the first flavor carries one element XML per dragged item; with one it
        // carries the single "${name}" string.
        if(binding == null) {
            String[] items = new String[list.size()];
            for(int i=0; i<items.length; i++) items[i] = (String)list.get(i);

            transferable = new MultiTransferable(new Object[] {
                    items, AttributeUtil.toXml(form), value.toString()},
                    new DataFlavor[] {BindingHelper.varTreeFlavor, BindingHelper.docTreeParamFlavor, DataFlavor.stringFlavor});
        }
        else {
            transferable = new MultiTransferable(new Object[] {
                    binding, AttributeUtil.toXml(form), value.toString()},
                    new DataFlavor[] {BindingHelper.bindFlavor, BindingHelper.docTreeParamFlavor, DataFlavor.stringFlavor});
        }

        // This tree is the drag source listener, so dragDropEnd clears selectedItems when the drag
        // ends.
        event.startDrag(DragSource.DefaultMoveDrop, transferable, this);
    }

    /**
     * Returns the XML of the element a dragged item would create; attributes get a fitted element,
     * anything else is created by mode with its text as both value and name.
     */
    private String buildNodeValue(Object source) {
        Element3 providesDefinition = null;
        if(source instanceof ExtAttribute) {
            ExtAttribute a = (ExtAttribute)source;

            // A local copy, so the type-based choice never changes the mode field.
            int m = this.mode;

            // Attribute types not listed keep -8.
            if(m == -8) {
                if(a.type.equals("data")) {
                    m = 15; // table
                }
                else if(a.type.equals("image")) {
                    m = 16; // image
                }
                else if(a.type.equals("xdoc") || a.type.equals("file")) {
                    m = 18; // document
                }
                else if(a.type.equals("shape")) {
                    m = 5; // shape
                }
            }

            providesDefinition = BindingHelper.createElement(context, m, 
            		new StringBuffer("${").append(a.name).append("}").toString(), a.name);
            if(providesDefinition instanceof InputElement) {
                if(a.type.equals("data")) {
                    // A data attribute that yields an input element becomes a dynamic table with
                    // one header row above one input row; the row heights 24 and 144 add up to the
                    // height 168.
                    TableElement tableElement = new TableElement(context.getCurrentPage().getDocumentData());
                    tableElement.name = a.name;
                    tableElement.data = new StringBuffer("${").append(a.name).append("}").toString();
                    tableElement.dynamic = true;
                    tableElement.headerRows = 1;
                    tableElement.height = 168;
                    tableElement.rowHeights = "24,144";
                    tableElement.colWidths = "";

                    // a.value must not be null here; when set it is read as row set text, and each
                    // field becomes a 96-wide column, so three fields give colWidths "96,96,96"
                    // and width 288.
                    if(a.value.length() > 0) {
                        RowSet rowSet = RowSetUtil.toRowSet(a.value);
                        if(rowSet.fieldSize() > 0) {
                            for(int i=0; i<rowSet.fieldSize(); i++) {
                                if(i > 0) {
                                    tableElement.colWidths = new StringBuffer(String.valueOf(tableElement.colWidths)).append(",").toString();
                                }
                                tableElement.colWidths = new StringBuffer(String.valueOf(tableElement.colWidths)).append(96).toString();

                                // Each column gets the field name as a header in row 0 and an
                                // input named after the field in row 1.
                                DataCell headerCell = new DataCell(tableElement.context);
                                headerCell.setValue(rowSet.fieldAt(i).name);
                                headerCell.row = 0;
                                headerCell.col = i;
                                tableElement.children.add(headerCell);

                                InputElement cl = new InputElement(tableElement.context);
                                cl.name = rowSet.fieldAt(i).name;
                                cl.row = 1;
                                cl.col = i;
                                tableElement.children.add(new DataCell(cl));
                            }
                            tableElement.width = 96 * rowSet.fieldSize();
                        }
                    }
                    // An empty width list means there was no value or no fields, so a single
                    // column named after the attribute is built instead.
                    if(tableElement.colWidths.length() == 0) {
                        tableElement.colWidths = String.valueOf(96);

                        DataCell headerCell = new DataCell(tableElement.context);
                        headerCell.setValue(a.name);
                        headerCell.row = 0;
                        headerCell.col = 0;
                        tableElement.children.add(headerCell);

                        InputElement cl = new InputElement(tableElement.context);
                        cl.name = a.name;
                        cl.row = 1;
                        cl.col = 0;
                        tableElement.children.add(new DataCell(cl));
                    }

                    providesDefinition = tableElement;
                }
                else {
                    InputElement cl = (InputElement)providesDefinition;

                    // Other attribute types keep the element from createElement, sized by the
                    // type's default.
                    Dimension size = FormField.defaultSize(a.type);
                    cl.width = size.width;
                    cl.height = size.height;

                    // A hidden attribute becomes a text input that is not visible.
                    if(a.type.equals("hidden")) {
                        cl.type = "text";
                        cl.visible = "false";
                    }
                    else {
                        cl.type = a.type;
                    }

                    cl.option = a.option;
                    cl.setAttribute("value", a.value);

                    // Every type except text, password and date gets this border mask.
                    if(!cl.type.equals("text") && !cl.type.equals("password") && !cl.type.equals("date")) {
                        cl.borderMask = "11110000";
                    }
                }
            }
            else if(providesDefinition instanceof DictionaryElement) {
                ((DictionaryElement)providesDefinition).items = StringUtil.parsePairs(a.option, ",", "=");
            }
        }
        else {
            // Row sets and named items reach here as their names, which serve as both the value
            // and the element name.
            providesDefinition = BindingHelper.createElement(
               context, this.mode, source.toString(), source.toString());
        }

       return AttributeUtil.toXml(providesDefinition);
    }

    public void dragEnter(DropTargetDragEvent dtde) {
    }

    /**
     * Hovering over an attribute that is not being dragged selects it; drop later takes the
     * target's group from this selection.
     */
    public void dragOver(DropTargetDragEvent dtdae) {
        if(selectedItems == null) {
            return;
        }

        TreePath path = getPathForLocation((int)dtdae.getLocation().getX(), (int)dtdae.getLocation().getY());
        if(path == null) {
            return;
        }
        Object value = path.getLastPathComponent();
        if(value == null || !(value instanceof DefaultMutableTreeNode) || !(((DefaultMutableTreeNode)value).getUserObject() instanceof ExtAttribute)) {
            return;
        }
        ExtAttribute a = (ExtAttribute)((DefaultMutableTreeNode)value).getUserObject();
        for(int i=0; i<selectedItems.size(); i++) {
            if(a == selectedItems.get(i)) {
                return;
            }
        }
        setSelectionPath(path);
    }

    public void dropActionChanged(DropTargetDragEvent dtde) {
    }

    public void dragExit(DropTargetEvent dte) {
    }



    public void dragEnter(DragSourceDragEvent dsde) {
    }

    public void dragOver(DragSourceDragEvent dsde) {
    }

    public void dropActionChanged(DragSourceDragEvent dsde) {
    }

    public void dragExit(DragSourceEvent dse) {
    }

    /**
     * Runs whether or not the drop succeeded, so the next drag starts with an empty list.
     */
    public void dragDropEnd(DragSourceDropEvent dsde) {
        selectedItems.clear();
    }

    public void drop(DropTargetDropEvent dtde) {
        // Nothing dragged from this tree: take the parameters of the dropped elements
        if(selectedItems.size() <= 0) {
            Transferable transferable = dtde.getTransferable();
            DataFlavor[] flavors = transferable.getTransferDataFlavors();
            for(int i=0; i<flavors.length; i++) {
                // The flavor is matched by identity, so only that exact DataFlavor instance is
                // accepted.
                if(flavors[i] == BindingHelper.mRectXmlFlavor) {
                    dtde.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);
                    try {
                        String[] xmlArray = (String[])transferable.getTransferData(flavors[i]);
                        for(int k=0; k<xmlArray.length; k++) {
                            String xml = xmlArray[k];
                            Cell2 bi = BuildInfo.parseElement(context.getCurrentPage().getDocumentData(), xml);
                            ComponentBase e = ComponentBase.forElement(context, bi);
                            // Only DocView components whose CdocComponent has a parameter add one
                            // to the parameter panel; other parsed elements are skipped.
                            if(e instanceof DocView) {
                                CdocComponent cd = (CdocComponent)e.element;
                                if(cd.parameter != null) {
                                    context.paramPanel.addParameter(cd.parameter);
                                }
                            }
                        }
                        dtde.dropComplete(true);
                        return;
                    }
                    catch(Exception error) {
                        ErrorReporter.report(error);
                        dtde.dropComplete(false);
                        return;
                    }
                }
            }
            return;
        }

        // From here on the drop reorders parameters dragged from this tree, and only onto an
        // attribute node.
        TreePath path = getPathForLocation((int)dtde.getLocation().getX(), (int)dtde.getLocation().getY());
        if(path == null) {
            selectedItems.clear();
            return;
        }
        Object pathCell = path.getLastPathComponent();
        if(pathCell == null || !(pathCell instanceof DefaultMutableTreeNode) || !(((DefaultMutableTreeNode)pathCell).getUserObject() instanceof ExtAttribute)) {
            selectedItems.clear();
            return;
        }

        ExtAttribute dropAttr = (ExtAttribute)((DefaultMutableTreeNode)pathCell).getUserObject();

        // Dropping onto one of the dragged attributes changes nothing.
        for(int i=0; i<selectedItems.size(); i++) {
            if(dropAttr == selectedItems.get(i)) {
                return;
            }
        }

        // All dragged attributes are removed first and then inserted from the target's new index,
        // so they land before the target in drag order: with [a,b,c,d], dragging d onto b gives
        // [a,b,c], index 1, then [a,d,b,c].
        ArrayList parent = form.params;

        // Entfernen
        for(int i=0; i<selectedItems.size(); i++) {
            parent.remove(selectedItems.get(i));
        }

        // Einfügen
        int index = parent.indexOf(dropAttr);
        for(int i=0; i<selectedItems.size(); i++) {
            parent.add(index+i, selectedItems.get(i));
        }
        // Lets the form react to the new parameter order before the tree reloads.
        form.updateParams();

        dtde.getDropTargetContext().dropComplete(true);

        // The selection, which dragOver put on the target, gives the group whose children are
        // reloaded.
        try {
            ((DocTreeNode)getSelectionPath().getParentPath().getLastPathComponent()).loadChildren();
        }
        catch(Exception error) {
            ErrorReporter.report(error);
        }
        updateUI();

        // Cleared here as well as in dragDropEnd, so a later foreign drop is not taken for a
        // reorder.
        selectedItems.clear();
    }
}
