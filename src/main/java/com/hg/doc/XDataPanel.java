/*
 * Displays and edits the XML data held in a Document2 as a vertical split panel. The top is a URL
 * bar with a recent-list menu. The bottom is a toolbar above an XmlTreePanel. Importing stores the
 * URL in the document's xdataFile, loads it through a database connection into xdata, and rebuilds
 * the tree with refreshView. That tree can then be edited while the lock toggle is off, exported
 * as XML or JSON, or dragged out as cell markup. Nearly every method reads the shared document
 * field, so setDocument must run before data operations, and refreshView must follow any change to
 * xdata.
 */
package com.hg.doc;

import com.hg.swing.ErrorReporter;
import com.hg.swing.JsonSplitPane;
import com.hg.swing.PopupButton;
import com.hg.swing.Resource;
import com.hg.swing.SwingUtil;
import com.hg.swing.TextComponent;
import com.hg.swing.XmlSplitPane;
import com.hg.swing.xml.tree.XmlAttributeObject;
import com.hg.swing.xml.tree.XmlElementObject;
import com.hg.swing.xml.tree.XmlLeafNode;
import com.hg.swing.xml.tree.XmlTree;
import com.hg.swing.xml.tree.XmlTreeListener;
import com.hg.swing.xml.tree.XmlTreeNode;
import com.hg.swing.xml.tree.XmlTreePanel;
import com.hg.sql.AttributedField;
import com.hg.sql.DbConnection;
import com.hg.util.FileHandle;
import com.hg.util.FileUtil;
import com.hg.util.JsonUtil;
import com.hg.util.Messages;
import com.hg.util.NumberUtil;
import com.hg.util.XmlUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.tree.TreePath;

import org.dom4j.Attribute;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * XPath data table browser and designer.
 */
public class XDataPanel extends JSplitPane implements XmlTreeListener, Listener {
    /**
     * These keys name the actions that the constructor registers in the panel's ActionMap, and
     * XDataAction compares its NAME value against them to decide which operation to run.
     */
    private static final String IMPORT_KEY = "imp";
    private static final String EXPORT_KEY = "exp";
    private static final String LOCK_KEY = "lock";
    private static final String ADD_ELEMENT_KEY = "addEle";
    private static final String ADD_ATTRIBUTE_KEY = "addAtt";
    private static final String EDIT_KEY = "edit";
    private static final String DELETE_KEY = "delete";

    /**
     * Eingabefeld für die URL, mehrzeilig mit Zeilenumbruch.
     */
    private TextComponent urlArea;

    private JToolBar urlToolBar;
    /**
     * Set to true initially and by showUrlBar, and to false by getCompactToolBar. While true,
     * choosing a recent URL imports it at once, a file choice asks whether to import, and the URL
     * dialog is placed over this panel instead of the URL toolbar.
     */
    private boolean importPrompt = true;
    private PopupButton recentMenu;

    private JToggleButton lockToggle;
    public XmlTreePanel tree;
    /**
     * Shared data model: xdata is null when nothing is loaded, and xdataFile holds the URL it came
     * from; the methods that touch data dereference this field without a null check.
     */
    public Document2 document;
    private JButton dragButton;
    private ElementMenu dragMenu;
    private PopupButton addAttMenu;
    /**
     * Cell type passed to BindingHelper.createElement when building drag markup in exportData;
     * starts at 0 and is changed through itemSelected.
     */
    private int dragType;
    private DocBuilder context;

    private DataSelectDialog urlDialog;

    /**
     * Built on the first press of the export action by XDataAction and reused afterwards.
     */
    private JPopupMenu exportMenu;

    /**
     * Dieser Dialog dient der Eingabe von Name-Wert-Paaren beim Ändern und Hinzufügen von
     * XPath-Elementen.
     */
    private AttributeDialog2 inputDialog;

    /**
     * Created once by refreshView and kept so the same instance can be removed before it is added
     * again.
     */
    private MouseListener treeMouseListener;

    /**
     * Builds the panel in a fixed order: actions first, then the toolbars and tree, then the drag
     * button, which itemSelected needs, and finally setEditable(false), which needs lockToggle,
     * addAttMenu and tree to exist, so the panel starts locked.
     */
    public XDataPanel(DocBuilder context) {
        super(JSplitPane.VERTICAL_SPLIT);
        this.context = context;
        JPanel jp;
        setBorder(BorderFactory.createEmptyBorder());
        setDividerSize(6);
        // Each row holds the ActionMap key, the localized tooltip and the icon resource name; the
        // key also becomes the action's NAME.
        String[][] actions = {
            {IMPORT_KEY, Messages.getText("doc.ImportXData"), "imp"},
            {EXPORT_KEY, Messages.getText("doc.ExportXData"), "exp"},
            {LOCK_KEY, Messages.getText("doc.Lock"), "lock"},
            {ADD_ELEMENT_KEY, Messages.getText("swing.Add"), "add"},
            {EDIT_KEY, Messages.getText("swing.Edit"), "edit"},
            {DELETE_KEY, Messages.getText("swing.Delete"), "delete"},
        };
        ActionMap am = getActionMap();
        for (int a = 0; a < actions.length; a++) {
            am.put(actions[a][0], new XDataAction(this, actions[a][0], actions[a][1], actions[a][2]));
        }
        OverflowToolBar bar2 = new OverflowToolBar();
        bar2.setFloatable(false);
        bar2.add(am.get(IMPORT_KEY));
        bar2.add(am.get(EXPORT_KEY));
        SwingUtil.addToolBarSeparator(bar2);
        // The toggle shares the lock action, and its text is cleared so only the icon shows; its
        // selected state means locked.
        lockToggle = new JToggleButton(am.get(LOCK_KEY));
        lockToggle.setText(""); //$NON-NLS-1$
        bar2.add(lockToggle);
        bar2.add(am.get(ADD_ELEMENT_KEY));
        // Attribute adding is offered through a popup button whose menu holds a single item that
        // calls addAttribute; no ActionMap entry is used for it.
        addAttMenu = new PopupButton(null);
        JMenuItem item = new JMenuItem(Messages.getText("doc.AddAtt"), Resource.getIcon("xmlatt&add")); //$NON-NLS-1$
        item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                addAttribute();
            }
        });
        addAttMenu.getPopupMenu().add(item);
        bar2.add(addAttMenu);
        bar2.add(am.get(EDIT_KEY));
        bar2.add(am.get(DELETE_KEY));

        JPanel jpp = new JPanel(new BorderLayout());
        jpp.add(bar2, BorderLayout.NORTH);

        tree = new XmlTreePanel();
        tree.setEditable(true);
        // Registering this panel as the tree's listener routes in-place text edits to setNodeText.
        tree.listener = this;
        jpp.add(tree, BorderLayout.CENTER);

        dragButton = new JButton();
        tree.getToolBar().add(dragButton);
        // Sets the initial drag type 0 with the text label and icon; this has to run after
        // dragButton exists, because itemSelected writes to it.
        itemSelected(0, Messages.getText("swing.Text"), Resource.getIcon("text")); //$NON-NLS-1$
        dragMenu = new ElementMenu(true);
        dragButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (e.getSource() instanceof JComponent) {
                    // The listener is attached on every click, so a selection from the menu comes
                    // back through itemSelected.
                    dragMenu.setListener(XDataPanel.this);
                    SwingUtil.showPopup((JComponent) e.getSource(), dragMenu, 4);
                }
            }
        });
        SwingUtil.setEmptySize(jpp);

        jp = jpp;
        // getUrlToolBar also creates urlArea, which setDocument, getUrl and setUrl use later, so
        // this call must happen during construction.
        setTopComponent(getUrlToolBar());
        setBottomComponent(jp);
        setEditable(false);
    }

    /**
     * Callback from ElementMenu: remembers the chosen cell type for later drags and shows its
     * label and icon on the drag button.
     */
    public void itemSelected(int pType, String pLabel, Icon pIcon) {
        dragType = pType;
        dragButton.setToolTipText(Messages.getText("doc.DragType") + ":" + pLabel);
        dragButton.setIcon(pIcon);
    }

    /**
     * Builds the XML of a new cell whose content is the placeholder "${name}", for example
     * "${price}" for pName "price", using the current dragType. Only a GroupCell gets a language
     * attribute: "xdoc" for pType 1 and "html" for pType 2; any other type leaves the cell
     * unchanged.
     */
    public String exportData(String pName, int pType, String pId) {
        String content = "${" + pName + "}";
        Cell2 elem = BindingHelper.createElement(context, dragType, content, pId);
        if (elem instanceof GroupCell) {
            if (pType == 1) {
                elem.setAttribute("language", "xdoc"); //$NON-NLS-1$
            } else if (pType == 2) {
                elem.setAttribute("language", "html"); //$NON-NLS-1$
            }
        }
        return AttributeUtil.toXml(elem);
    }

    /**
     * Puts the URL bar back on top, sizes the divider to the bar's minimum height, and turns
     * import prompting on again.
     */
    public void showUrlBar() {
        setTopComponent(getUrlToolBar());
        setDividerLocation(getUrlToolBar().getMinimumSize().height);
        importPrompt = true;
    }

    public int getDragType() {
        return dragType;
    }

    /**
     * Built lazily on the first call, so urlArea and recentMenu stay null until then; later calls
     * return the same toolbar.
     */
    public JToolBar getUrlToolBar() {
        if (urlToolBar == null) {
            urlToolBar = new JToolBar();
            urlToolBar.setRollover(true);
            urlToolBar.setFloatable(false);
            urlToolBar.setLayout(new BorderLayout());
            urlToolBar.add(new JLabel(Messages.getText("doc.XDataURL") + ":"), BorderLayout.WEST); //$NON-NLS-1$
            urlArea = new TextComponent();
            // Key presses in the URL field go through the shared completion listener of the
            // builder context.
            urlArea.addKeyListener(CompletionKeyListener.getInstance(context));
            urlArea.setLineWrap(true);
            urlToolBar.add(new JScrollPane(urlArea), BorderLayout.CENTER);
            JToolBar bar = new JToolBar();
            bar.setLayout(new BorderLayout());
            bar.setRollover(true);
            bar.setFloatable(false);
            bar.setBorder(BorderFactory.createEmptyBorder());
            JButton openButton = new JButton(Resource.getIcon("open"));
            openButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    importFromFile();
                }
            });
            bar.add(openButton, BorderLayout.CENTER);
            recentMenu = new PopupButton(Messages.getText("doc.RecentXData"));
            // Runs after recentMenu has been assigned, because refreshRecentMenu reads it and may
            // hide it.
            refreshRecentMenu();
            bar.add(recentMenu, BorderLayout.EAST);
            urlToolBar.add(bar, BorderLayout.EAST);
        }
        return urlToolBar;
    }

    /**
     * Rebuilds the recent-URL popup from AppSettings.xdatas. Picking an entry puts its URL into
     * the URL field, imports it if importPrompt is set, and records it again in the recent list.
     * The close button of an entry removes it from the list. The whole button is hidden while the
     * list is empty.
     */
    private void refreshRecentMenu() {
        ArrayList recent = AppSettings.xdatas;
        JPopupMenu popup = recentMenu.getPopupMenu();
        if (popup != null) {
            popup.removeAll();
        }
        if (popup != null && recent.size() > 0) {
            Features.addMenuItems(recent, recentMenu.getPopupMenu(), new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    JMenuItem target = (JMenuItem) e.getSource();
                    // The menu item's tooltip carries the full URL, which is copied into the
                    // field.
                    urlArea.setText(target.getToolTipText());
                    if (importPrompt) {
                        importData();
                    }
                    AppSettings.addXdata(urlArea.getText());
                    refreshRecentMenu();
                }
            }, new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // The close button's name holds the entry's list index as text, and that index
                    // is removed from the shared settings list.
                    AppSettings.xdatas.remove(NumberUtil.toInt(((CloseButton) e.getSource()).getName()));
                    recentMenu.getPopupMenu().setVisible(false);
                    refreshRecentMenu();
                    // The popup is hidden before the rebuild and shown again when the button is
                    // still visible, so the user can go on removing entries.
                    if (recentMenu.isVisible()) recentMenu.showPopup();
                }
            });
        }
        recentMenu.setVisible(recent.size() > 0);
    }

    /**
     * Asks for a data source, writes it into the URL field and, in prompting mode, imports it only
     * after a yes answer; a null answer from the dialog does nothing.
     */
    protected void importFromFile() {
        String url = askUrl();
        if (url != null) {
            // Only a non-empty, single-line, relative path is added to the recent list; multi-line
            // content and absolute paths are put in the field but not remembered.
            if (url.length() > 0 && url.indexOf('\n') < 0 && FileUtil.isRelativePath(url)) {
                AppSettings.addXdata(url);
                refreshRecentMenu();
            }
            urlArea.setText(url);
            if (importPrompt) {
                int answer = JOptionPane.showConfirmDialog(this, Messages.getText("doc.ImportConfirm"), Messages.getText("doc.Import"),
                    JOptionPane.YES_NO_OPTION);
                if (answer == JOptionPane.YES_OPTION) {
                    importData();
                }
            }
        }
    }

    /**
     * Opens a dialog showing the loaded data in the requested format; with no data, hasData shows
     * a message and nothing opens. Any failure while building the dialog is reported.
     */
    protected void showExportWindow(String pFormat) {
        if (hasData()) {
            try {
                DialogBase dialog = new DialogBase(context);
                dialog.setTitle(pFormat.toUpperCase());
                // The format string is the name of the chosen menu item; only the exact value
                // "xml" gives the XML view, and every other value goes to JSON.
                if (pFormat.equals("xml")) {
                    XmlSplitPane exporter = new XmlSplitPane();
                    exporter.setXml("xdata", document.xdata);
                    dialog.getContentPane().add(exporter, BorderLayout.CENTER);
                    exporter.replaceToolBar(dialog);
                } else {
                    // A LinkedHashMap keeps the keys in the order fillMap adds them, so the JSON
                    // follows document order.
                    Map map = new LinkedHashMap();
                    fillMap(map, document.xdata.getRootElement());
                    JsonSplitPane exporter = new JsonSplitPane();
                    String json = JsonUtil.toJson(map, true);
                    exporter.setJson("xdata", json);
                    dialog.getContentPane().add(exporter, BorderLayout.CENTER);
                    exporter.replaceToolBar(dialog);
                }
                dialog.setSize(800, 600);
                dialog.centerOnScreen();
                dialog.setVisible(true);
            } catch (Exception x) {
                ErrorReporter.report(x);
            }
        }
    }

    private void fillMap(Map target, Element node) {
        Iterator it = node.attributeIterator();
        while (it.hasNext()) {
            Attribute a = (Attribute) it.next();
            addEntry(target, "@" + a.getName(), a.getValue()); //$NON-NLS-1$
        }
        it = node.elementIterator();
        while (it.hasNext()) {
            Element e = (Element) it.next();
            // A child that has attributes or child elements becomes a nested map; a plain child
            // becomes its untrimmed text.
            if (e.attributeIterator().hasNext() || e.elementIterator().hasNext()) {
                Map map = new LinkedHashMap();
                fillMap(map, e);
                addEntry(target, e.getName(), map);
            } else {
                addEntry(target, e.getName(), e.getText());
            }
        }
        // Non-blank own text is stored trimmed under "$text" after the children, and a later call
        // for the same map overwrites it instead of making a list.
        if (node.getTextTrim().length() > 0) {
            target.put("$text", node.getTextTrim()); //$NON-NLS-1$
        }
    }

    /**
     * Stores the first value under a key as it is. On the second value it wraps the old and new
     * values in a new list, and from the third value on it appends to that list. For example, "a"
     * then "b" then "c" gives "a", then ["a","b"], then ["a","b","c"].
     */
    private void addEntry(Map map, String key, Object data) {
        if (map.containsKey(key)) {
            Object object = map.get(key);
            List list = null;
            if (object instanceof List) {
                list = (List) object;
            } else {
                list = new ArrayList();
                list.add(object);
            }
            list.add(data);
            data = list;
        }
        map.put(key, data);
    }

    /**
     * Erzeugt ein neues Dokument, wenn {@link #document} null ist.
     * 
     * @return Wurzelelement des neuen Dokuments, null wenn Anwender abgebrochen hat.
     */
    private Element createDocument() {
        // A new empty document is assigned before the dialog opens; if the user cancels, it is
        // reset to null so the panel stays without data.
        document.xdata = DocumentHelper.createDocument();
        getInputDialog().openForAdd(false);
        if (getInputDialog().confirmed) {
            String name = getInputDialog().getItemValue("name");
            Element elem = document.xdata.addElement(name);
            String value = getInputDialog().getItemValue("value");
            if (value.length() > 0) elem.setText(value);
            refreshView();
            // Selects row 0, the new root, so later adds and edits target it.
            tree.treeView.setSelectionRow(0);
            storeDataParam();
            return document.xdata.getRootElement();
        }
        document.xdata = null;
        return null;
    }

    private AttributeDialog2 getInputDialog() {
        if (inputDialog == null) {
            inputDialog = new AttributeDialog2(context);
            inputDialog.setLocationRelativeTo(this);
        }
        return inputDialog;
    }

    /**
     * With no data, the first add creates the document and its root instead of adding a child.
     * Otherwise, new elements go under the selected element, or under the root when nothing is
     * selected.
     */
    protected void addElement() {
        if (document.xdata == null) {
            createDocument();
        } else {

            Element parent = getSelectedElement();
            if (parent != null) {
                boolean addMore = true;
                // The loop always runs once and repeats while the dialog reports continuingAdd.
                // Each pass resets the dialog fields and adds a child only when the dialog reports
                // confirmed, with text set only for a non-empty value.
                while (addMore || getInputDialog().continuingAdd) {
                    addMore = false;
                    getInputDialog().clearFields();
                    if (getInputDialog().confirmed) {
                        String name = getInputDialog().getItemValue("name");
                        Element elem = parent.addElement(name);
                        String value = getInputDialog().getItemValue("value");
                        if (value.length() > 0) elem.setText(value);
                    }
                }
            }
            expandSelected();
        }
    }

    /**
     * Reloads the selected tree node, or the parent element of a selected text leaf, so model
     * changes show up, then expands it. Errors are reported, not thrown.
     */
    private void expandSelected() {
        if (tree.treeView.getSelectionPath() != null) {
            TreePath path = tree.treeView.getSelectionPath();
            Object o = path.getLastPathComponent();
            // A text leaf has no children of its own, so its parent element is the node to reload.
            if (o instanceof XmlLeafNode) {
                path = path.getParentPath();
                o = path.getLastPathComponent();
            }
            try {
                ((XmlTreeNode) o).reload();
                tree.treeView.expandPath(path);
                tree.treeView.updateUI();
            } catch (Exception x) {
                ErrorReporter.report(x);
            }
        }
    }

    /**
     * Adds attributes to the selected element, or to a new root created by createDocument when
     * there is no data; if that creation is cancelled, nothing happens. Like addElement, it
     * repeats while the dialog keeps continuingAdd set.
     */
    protected void addAttribute() {
        Element elem;
        if (document.xdata == null) {
            elem = createDocument();
        } else {
            elem = getSelectedElement();
        }
        if (elem != null) {
            boolean addMore = true;
            while (addMore || getInputDialog().continuingAdd) {
                addMore = false;
                getInputDialog().clearFields();
                if (getInputDialog().confirmed) {
                    String name = getInputDialog().getItemValue("name");
                    String value = getInputDialog().getItemValue("value");
                    elem.addAttribute(name, value);
                }
            }
            expandSelected();
        }
    }

    /**
     * Returns false and shows the "no data" message when xdata is null, so callers can guard with
     * a single check.
     */
    private boolean hasData() {
        if (document.xdata == null) {
            ErrorReporter.showMessage(this, Messages.getText("doc.NoData"));
            return false;
        }
        return true;
    }

    /**
     * Removes every selected element or attribute after one confirmation, reloading each removed
     * node's parent in the tree. Deleting the root clears xdata, refreshes the view and stops at
     * once.
     */
    protected void deleteSelected() {
        if (hasData()) {
            TreePath[] paths = tree.treeView.getSelectionPaths();
            if (paths != null && paths.length > 0 && ErrorReporter.confirmDelete(this)) {
                if (paths != null) {
                    try {
                        for (int a = 0; a < paths.length; a++) {
                            TreePath parent = paths[a].getParentPath();
                            // a text node stands for its element, one level up
                            if (paths[a].getLastPathComponent() instanceof XmlLeafNode) parent = parent.getParentPath();
                            // if we deleted the root document
                            if (parent == null) {
                                document.xdata = null;
                                refreshView();
                                return;
                            }
                            // Anything other than an element user object is treated as an
                            // attribute and removed from its owning element.
                            Object o = ((XmlTreeNode) paths[a].getLastPathComponent()).getUserObject();
                            if (o instanceof XmlElementObject) {
                                ((XmlElementObject) o).element.getParent().remove(((XmlElementObject) o).element);
                            } else {
                                ((XmlAttributeObject) o).attribute.getParent().remove(((XmlAttributeObject) o).attribute);
                            }
                            ((XmlTreeNode) parent.getLastPathComponent()).reload();
                        }
                    } catch (Exception x) {
                        ErrorReporter.report(this, x);
                    }
                    // Runs after the loop even when an exception stopped it part way, so nodes
                    // already removed are reflected.
                    tree.treeView.updateUI();
                }
            }
        }
    }

    /**
     * Edits the selected node, or the root when nothing is selected, in the input dialog; the tree
     * is refreshed only when the dialog is confirmed.
     */
    protected void editSelected() {
        if (hasData()) {
            Object o = getSelectedUserObject();
            if (o instanceof XmlElementObject) {
                getInputDialog().openForEdit(((XmlElementObject) o).element);
            } else {
                getInputDialog().openForEdit(((XmlAttributeObject) o).attribute);
            }
            if (getInputDialog().confirmed) {
                expandSelected();
            }
        }
    }

    /**
     * Returns the user object of the selected node, or that of the tree root when nothing is
     * selected.
     */
    private Object getSelectedUserObject() {
        Object o;
        TreePath path = tree.treeView.getSelectionPath();
        if (path == null) {
            o = ((XmlTreeNode) tree.treeView.getModel().getRoot()).getUserObject();
        } else {
            o = ((XmlTreeNode) path.getLastPathComponent()).getUserObject();
        }
        return o;
    }

    /**
     * Returns the element to add children to. When an attribute is selected, the document is
     * changed: the attribute is removed from its element and replaced by a child element of the
     * same name holding the attribute's text, and that new element is returned.
     */
    private Element getSelectedElement() {
        Object o = getSelectedUserObject();
        if (o instanceof XmlElementObject) return ((XmlElementObject) o).element;
        
        // The owning element sits one step up the selection path, at index pathCount minus 2.
        Attribute a = ((XmlAttributeObject) o).attribute;
        TreePath path = tree.treeView.getSelectionPath();
        Element e = ((XmlElementObject) ((XmlTreeNode) path.getPathComponent(path.getPathCount() - 2)).getUserObject()).element;
        e.remove(a);
        Element newElem = e.addElement(a.getName());
        newElem.setText(a.getText());
        return newElem;
    }

    /**
     * Setzt das angegebene XDatenmodell ein.
     * 
     * @param pDoc
     */
    public void setDocument(Document2 pDoc) {
        // The URL field shows the document's xdataFile before the tree is rebuilt from its data.
        document = pDoc;
        urlArea.setText(pDoc.xdataFile);
        refreshView();
    }

    /**
     * Rebuilds the tree from xdata, enabling export only when data exists. With data, it installs
     * the edit popup, the Delete key binding, drag support and the double-click editor; without
     * data, it clears the tree. Tree editing is allowed only with data and with the lock off.
     */
    protected void refreshView() {
        getActionMap().get(EXPORT_KEY).setEnabled(document.xdata != null);

        if (document.xdata != null) {
            tree.setRootElement(document.xdata.getRootElement());
            EditPopupMenu2.install(tree.treeView);
            // The tree's Delete key runs the same delete action as the toolbar button.
            tree.treeView.getActionMap().put(DELETE_KEY, getActionMap().get(DELETE_KEY));
            tree.treeView.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), DELETE_KEY);
            tree.treeView.setDragEnabled(true);
            tree.treeView.setTransferHandler(new XDataTransferHandler(this));
            // A double left-click on a node edits it, but only when the panel is unlocked; clicks
            // on empty tree space are ignored.
            if (treeMouseListener == null) treeMouseListener = new MouseListener() {
                public void mouseClicked(MouseEvent e) {
                    if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2 && isEditable()) {
                        if (tree.treeView.getPathForLocation(e.getX(), e.getY()) != null) {
                            editSelected();
                        }
                    }
                }

                public void mousePressed(MouseEvent e) {
                }

                public void mouseReleased(MouseEvent e) {
                }

                public void mouseEntered(MouseEvent e) {
                }

                public void mouseExited(MouseEvent e) {
                }
            };
            // Removing before adding keeps a single registration however often refreshView runs.
            tree.treeView.removeMouseListener(treeMouseListener);
            tree.treeView.addMouseListener(treeMouseListener);
        } else {
            tree.setRootElement((Element) null); // clear tree
        }
        tree.setEditable(document.xdata != null && isEditable());
    }

    /**
     * Liefert für den angegebenen XPath-Ausdruck die Liste der möglichen
     * Spalten: zuerst die Attribute, dann die direkten Kindelemente; gibt es
     * keine, den Text des Knotens. Ist der XPath-Ausdruck nicht eindeutig, wird
     * nur der erste Knoten berücksichtigt.
     * 
     * @param path
     * @return Liste mit allen möglichen Spaltennamen bzw. XPath-Elementen.
     */

    public ArrayList getXPathColumns(String path) {
        // Builds the column list for the matched node. For example, children <a/><b/><a/> give
        // "a[1]" with alias "a_1", then "b" with alias "b", then "a[2]" with alias "a_2". Every
        // name finally gets the "__xpath__" prefix, so "@id" becomes "__xpath__@id". When xdata is
        // null or the path matches nothing, an empty list is returned.
        ArrayList names = new ArrayList();
        if (document.xdata != null) {
            Node node = document.xdata.selectSingleNode(path);
            if (node != null) {
                if (node instanceof Element) {
                    Element e = (Element) node;
                    String text = "";
                    List list = e.attributes();
                    for (int a = 0; a < list.size(); a++) {
                        String cname = ((Attribute) (list.get(a))).getName();
                        AttributedField af = new AttributedField("@" + cname, Types.VARCHAR);
                        af.attributes.put("ALISE", cname);
                        names.add(af);
                    }
                    list = e.elements();
                    int counter = 0;
                    int asList = 0;
                    for (int a = 0; a < list.size(); a++) {
                        String cname = ((Element) (list.get(a))).getName();
                        // calculate number of occurences
                        int count = 0;
                        int multi = 0;
                        // The scan stops at the second element with the same name; multi only
                        // records whether the name repeats.
                        for (int b = 0; b < list.size(); b++) {
                            if (((Element) (list.get(b))).getName().equals(cname)) {
                                count++;
                                if (count > 1) {
                                    multi = 1;
                                    break;
                                }
                            }
                        }
                        // list index of repeated elements
                        int index = 0;
                        // A repeated name gets a 1-based position among its namesakes, which a
                        // unique name does not need.
                        if (multi != 0) {
                            // 1 plus the number of same-named elements before this one
                            index = 1;
                            for (int b = 0; b < a; b++) {
                                if (((Element) (list.get(b))).getName().equals(cname)) {
                                    index++;
                                }
                            }
                        }
                        String suffix = "";
                        if (index > 0) {
                            suffix = "[" + index + "]";
                        }
                        AttributedField af = new AttributedField(cname + suffix, Types.VARCHAR);
                        af.attributes.put("ALISE", cname + (index > 0 ? "_" + index : ""));
                        // Children that have attributes or children of their own select only their
                        // own text with "/text()", giving for example "b/text()".
                        if (((Element) (list.get(a))).attributeIterator().hasNext() || ((Element) (list.get(a))).elementIterator().hasNext()) {
                            af.name += "/text()";
                        }
                        names.add(af);
                    }
                }
                // This also covers a node that is not an element, such as an attribute match,
                // which gets a single "text()" column named after the node.
                if (names.size() == 0) {
                    AttributedField af = new AttributedField("text()", Types.VARCHAR);
                    af.attributes.put("ALISE", node.getName());
                    names.add(af);
                }
                for (int a = 0; a < names.size(); a++) {
                    AttributedField af = (AttributedField) names.get(a);
                    af.name = "__xpath__" + af.name;
                }
            }
        }
        return names;
    }

    /**
     * Öffnet einen Dialog und fordert, die Eingabe der Datenquelle, also der
     * URL, aus der die XDaten importiert, bzw. zur der sie exportiert werden.
     * 
     * @return URL oder null, wenn keine angegeben
     */
    private String askUrl() {
        // The dialog opens with the current URL field text as its starting content.
        getUrlDialog().setLocationRelativeTo(importPrompt ? this : urlToolBar);
        String url = getUrlDialog().openContent(getUrl());
        return url;
    }

    public DataSelectDialog getUrlDialog() {
        if (urlDialog == null) {
            urlDialog = new DataSelectDialog(context);
        }
        return urlDialog;
    }

    public String getUrl() {
        return urlArea.getText();
    }

    public DocBuilder getContext() {
        return context;
    }

    public Document2 getDataSource() {
        return document;
    }

    /**
     * Shows the data source of the current page again.
     */
    public void reloadItems() {
        setDocument(context.getCurrentPage().getDocumentData().dataSource);
    }

    /**
     * Takes the URL and the XML data of the document again.
     */
    public void reloadXml() {
        setDocument(document);
    }

    /**
     * Asks for the URL of the data source; cancelling keeps the old one.
     */
    public void showDataSourceDialog() {
        String url = askUrl();
        // A null answer leaves the URL field unchanged.
        if (url != null) setUrl(url);
    }

    public void setUrl(String pUrl) {
        urlArea.setText(pUrl);
    }

    /**
     * Unlocked means editable; the toggle's selected state means locked.
     */
    public boolean isEditable() {
        return !lockToggle.isSelected();
    }

    /**
     * Applies the editable state to the lock toggle, the add, edit and delete actions, the
     * attribute menu and the tree, and copies it into the current page's unusedFlag. Any exception
     * while reaching the current page is ignored.
     */
    public void setEditable(boolean flag) {
        lockToggle.setSelected(!flag);
        String[] ka = new String[] {ADD_ELEMENT_KEY, EDIT_KEY, DELETE_KEY};
        ActionMap am = getActionMap();
        for (int a = 0; a < ka.length; a++)
            am.get(ka[a]).setEnabled(flag);
        addAttMenu.setEnabled(flag);
        tree.setEditable(flag);
        try {
            context.getCurrentPage().unusedFlag = flag;
        } catch (Exception x) {}
    }

    /**
     * Reloads the panel's data through the given connection only when the URL field differs from
     * the stored xdataFile; an unchanged URL leaves the loaded data alone.
     */
    public static void updateDocument(XDataPanel pPanel, DbConnection pConn) throws Exception {
        if (!pPanel.getUrl().equals(pPanel.document.xdataFile)) {
            pPanel.document.xdataFile = pPanel.getUrl();
            pPanel.document.load(pConn);
            pPanel.refreshView();
        }
    }

    /**
     * Loads the data source into the document. In the section editor, the URL comes from the
     * owning HttpElement, and an empty one is asked for once. Otherwise it comes from the URL
     * field. Replacing existing data needs a yes answer. After loading, the view is refreshed and
     * the URL is stored as the "_xdata" parameter. Any failure is reported.
     */
    public void importData() {
        try {
            String url = ""; //$NON-NLS-1$
            boolean isData = false;
            if (context.getCurrentPage().isSectionEditor()) {
                HttpElement hs = (HttpElement) context.getCurrentPage().owner;
                if (hs.url.length() == 0) {
                    String input = ErrorReporter.promptText(context, Messages.getText("doc.a.url"));
                    if (input == null || input.length() <= 0) {
                        return;
                    }
                    hs.url = input;
                }
                // The request URL is built from the HTTP element's URL, method and charset
                // together with the document's parameters.
                url = FileHandle.buildUrl(hs.url, hs.method, hs.charset, document.paramMap);
                isData = true;
            } else {
                url = getUrl();
            }
            // An empty URL still proceeds when the parameters define "_xdata", leaving the load to
            // use that parameter.
            if (url.length() > 0 || document.paramMap.containsKey("_xdata")) {
                boolean doImport = false;
                if (document.xdata == null) {
                    doImport = true;
                } else if (JOptionPane.showConfirmDialog(this, Messages.getText("doc.ImportReplaceConfirm"), Messages.getText("doc.ImportXData"),
                    JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                    doImport = true;
                }

                if (doImport) {
                    // The connection is opened for the document and closed in the finally block
                    // whatever happens during the load; errors from closing are ignored.
                    DbConnection conn = Iterators.openConnection(document);
                    try {
                        document.xdataFile = url;
                        document.load(conn);
                        Element data = document.xdata.getRootElement();
                        // unwrap the first <row> of an <xdata> result
                        if (data.getName().equals("xdata") && data.elementIterator().hasNext()) {
                            data = data.elementIterator().next();
                            // If the first child of an <xdata> root is a <row>, that row is
                            // re-parsed to become the whole document, so the tree starts at the
                            // record instead of the wrapper.
                            if (data != null && data.getName().equals("row")) {
                                document.xdata = XmlUtil.parseText(data.asXML());
                            }
                        }
                        setDocument(document);
                        refreshView();
                        storeDataParam();
                        context.showMessage(Messages.getText("doc.ImportComplete"));
                    } finally {
                        try {
                            conn.close();
                        } catch (Exception x) {}
                    }
                }
            } else {
                // The missing-URL warning is skipped on the section editor path, where the URL is
                // not taken from the field.
                if (!isData) warnNoUrl();
            }
        } catch (Exception x) {
            ErrorReporter.report(x);
        }
    }

    /**
     * Asks for the URL and moves the focus to the URL field.
     */
    public void warnNoUrl() {
        JOptionPane.showMessageDialog(this, Messages.getText("swing.PleaseInput", Messages.getText("doc.XDataURL")));
        urlArea.requestFocus();
    }

    /**
     * Records the current xdataFile as the document's "_xdata" parameter. Pages whose title starts
     * with the bracketed HTTP component label followed by ":" are skipped.
     */
    public void storeDataParam() {
        String cmpHttp = "[" + Messages.getText("doc.CompHttp") + "]:";
        if (!context.getCurrentPage().getDocumentData().title.startsWith(cmpHttp)) {
            for (int a = 0; a < document.params.size(); a++) {
                ExtAttribute va = (ExtAttribute) document.params.get(a);
                // An existing "_xdata" entry only has its value updated, and the method returns
                // without rebuilding the parameter list.
                if (va.name.equals("_xdata")) {
                    va.value = document.xdataFile;
                    document.setParam(va.name, va.value);
                    return;
                }
            }
            // A new entry is typed "xdata" and appended; updateParams then runs and the builder's
            // data panel is refreshed from this document.
            ExtAttribute va = new ExtAttribute("_xdata", document.xdataFile, Messages.getText("doc.a.Data"));
            va.type = "xdata";
            document.params.add(va);
            document.updateParams();
            context.dataPanel.setDocument(document);
        }
    }

    /**
     * Using the compact toolbar turns off import prompting, so choosing a recent URL no longer
     * imports it at once.
     */
    public JToolBar getCompactToolBar() {
        importPrompt = false;
        return getUrlToolBar();
    }

    public ArrayList getColumnNames() {
        ArrayList cols = new ArrayList();
        if (tree.treeView != null) {
            Element root = ((XmlElementObject) ((XmlTreeNode) tree.treeView.getModel().getRoot()).getUserObject()).element;
            List attributes = root.attributes();
            for (int a = 0; a < attributes.size(); a++) {
                String name = ((Attribute) attributes.get(a)).getName();
                cols.add("@" + name);
            }
            List elements = root.elements();
            for (int a = 0; a < elements.size(); a++) {
                String name = ((Element) elements.get(a)).getName();
                // Repeated child names are listed once; the "@" prefix keeps attribute names apart
                // from element names.
                if (!cols.contains(name)) {
                    cols.add(name);
                }
            }
            return cols;
        }
        return cols;
    }

    /**
     * One action class serves every toolbar button; its NAME is the ActionMap key, and
     * actionPerformed uses it to call the matching panel method.
     */
    static class XDataAction extends AbstractAction {
        final XDataPanel panel;

        public XDataAction(XDataPanel panel, String actionName, String toolTip, String icon) {
            super(actionName, Resource.getIcon(icon));
            this.panel = panel;
            putValue(SHORT_DESCRIPTION, toolTip);
        }

        public void actionPerformed(ActionEvent e) {
            String name = (String) getValue(NAME);
            if (name.equals(IMPORT_KEY)) panel.importData();
            else if (name.equals(EXPORT_KEY)) {
                // The XML and JSON items carry the format in their component names, which
                // showExportWindow receives.
                if (panel.exportMenu == null) {
                    panel.exportMenu = new JPopupMenu();
                    ActionListener al = new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            panel.showExportWindow(((JMenuItem) e.getSource()).getName());
                        }
                    };
                    JMenuItem item = new JMenuItem("XML", Resource.getIcon("xml")); //$NON-NLS-1$
                    item.setName("xml");
                    item.addActionListener(al);
                    panel.exportMenu.add(item);
                    item = new JMenuItem("JSON", Resource.getIcon("json")); //$NON-NLS-1$
                    item.setName("json");
                    item.addActionListener(al);
                    panel.exportMenu.add(item);
                }
                // The export menu pops up at the button that fired the action.
                SwingUtil.showPopup((Component) e.getSource(), panel.exportMenu, 3);
            } else if (name.equals(LOCK_KEY)) panel.setEditable(!panel.lockToggle.isSelected());
            else if (name.equals(ADD_ELEMENT_KEY)) panel.addElement();
            else if (name.equals(ADD_ATTRIBUTE_KEY)) panel.addAttribute();
            else if (name.equals(EDIT_KEY)) panel.editSelected();
            else if (name.equals(DELETE_KEY)) panel.deleteSelected();
        }
    }

    /**
     * Tree edit callback: writes the edited text into the selected element or attribute and does
     * nothing when nothing is selected.
     */
    public void setNodeText(XmlTree pTree, String pText) {
        TreePath path = pTree.getSelectionPath();
        if (path != null) {
            Object target = ((XmlTreeNode) path.getLastPathComponent()).getUserObject();
            if (target instanceof XmlElementObject) {
                ((XmlElementObject) target).element.setText(pText);
            } else {
                ((XmlAttributeObject) target).attribute.setText(pText);
            }
        }
    }
}
