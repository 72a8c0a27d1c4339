/*
 * A dialog that builds a "{%decode(name,value,result,...,default)%}" expression mapping data
 * values to values of one attribute, and writes it to the active editor component. The constructor
 * fills the attribute combo from the active component's type, then looks for an existing decode
 * expression in the component, paragraph or first text run and loads it through loadRows. Changing
 * the combo selection swaps the editor and renderer of the table's result column. confirm
 * serialises the rows with SqlEscaper and routes the expression to a different apply method
 * depending on the chosen attribute. The form, the table and rowModel are shared by all these
 * steps.
 */
package com.hg.doc;

import com.hg.swing.AttributeForm;
import com.hg.swing.ChartTypeComboBox;
import com.hg.swing.ChartTypeItem;
import com.hg.swing.ColorField;
import com.hg.swing.FormField;
import com.hg.swing.IconItem;
import com.hg.swing.IconListCellRenderer;
import com.hg.swing.InputField;
import com.hg.swing.MapTableModel;
import com.hg.swing.Resource;
import com.hg.util.ColorUtil;
import com.hg.util.MapUtil;
import com.hg.util.Messages;
import com.hg.util.NumberUtil;
import com.hg.sql.SqlEscaper;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public class AttributeDialog extends DialogBase {
    /**
     * Used both as the table row height and as the target size when image and path previews are
     * scaled in AttributeCellRenderer.
     */
    private static final int ROW_HEIGHT = 24;
    private JTable table;
    private MapTableModel rowModel;
    /**
     * Parallel to iconKeys and attributeLabels: index i of each array describes the same combo
     * entry, so the three arrays must keep the same length and order. The constructor also scans
     * these keys in this order and loads the first one that holds a decode expression.
     */
    private String[] attributeKeys = {
            "fillColor", "fillImg", "color", "prefix", "pbackColor", "pbackImg", "fontColor", "backColor",  "backImg", "text",
            "visible", "filter"
            };
    /**
     * Resource icon names for the combo entries, matched by index to attributeKeys.
     */
    private String[] iconKeys = {
            "cfill", "cfill&img", "cline", "prefix", "cparab", "cparab&img","cfont", "cfontb", "cfontb&img", "txt",
            "rectangle", "filter", };
    /**
     * Localized labels filled in the constructor, one per attributeKeys entry and in the same
     * order.
     */
    private String[] attributeLabels = null;
    private DocBuilder owner;
    private AttributeForm form;
    /**
     * Static cache from filter value to display label, shared by every dialog instance; it is
     * filled by the first AttributeCellRenderer created for the "filter" attribute.
     */
    private static HashMap filterNames = null;

    /**
     * Create a new dialog instance.
     *
     * @param owner
     *            the window containing the dialog.
     */
    public AttributeDialog(DocBuilder owner) {
        super(owner);
        this.owner = owner;
        String title = Messages.getText("doc.IfAtt"); //$NON-NLS-1$
        setTitle(title);
        // The active component decides which extra combo entries appear and where an existing
        // expression is read from; de is replaced later for a PageEditor.
        DocumentEditor de = this.owner.getActiveComponent();
        
        JPanel content = new JPanel(new BorderLayout());
        JComboBox combo = new JComboBox();
        combo.setRenderer(new IconListCellRenderer());
        // Component-specific entries are added before the generic ones, so index 0, which is
        // selected during setup, is the component's own attribute when it has one.
        if (de instanceof ImageTag) {
            combo.addItem(new IconItem("src", Messages.getText("doc.CompImage"), Resource.getIcon("img")));  //$NON-NLS-1$
        }
        if (de instanceof PathTool) {
            combo.addItem(new IconItem("path", Messages.getText("doc.CompPath"), Resource.getIcon("path")));  //$NON-NLS-1$
        }
        if (de instanceof BarcodeItemView) {
            combo.addItem(new IconItem("value", Messages.getText("doc.a.Value"), Resource.getIcon("text")));  //$NON-NLS-1$
        }
        
        attributeLabels = new String[] {
                Messages.getText("doc.a.FillColor"),
                Messages.getText("doc.a.FillImg"),
                Messages.getText("doc.a.Color"),
                Messages.getText("doc.ParaPrefix"),
                Messages.getText("doc.ParaBackColor"),
                Messages.getText("doc.ParaBackImg"),
                Messages.getText("doc.FontColor"),
                Messages.getText("doc.FontBackColor"),
                Messages.getText("doc.FontBackImg"),
                Messages.getText("swing.Text"), //$NON-NLS-1$
                Messages.getText("doc.a.Visible"),
                Messages.getText("doc.Filter"),
        };
        // Relies on attributeLabels and iconKeys being at least as long as attributeKeys; a
        // shorter array throws ArrayIndexOutOfBoundsException here.
        for (int i = 0; i < attributeKeys.length; i++) {
            combo.addItem(new IconItem(attributeKeys[i], attributeLabels[i], Resource.getIcon(iconKeys[i])));
        }
        // Registered after all items are added, so filling the combo triggers nothing; the first
        // call comes from setSelectedIndex(0) once the table exists. Each call builds a fresh
        // value editor and renderer for the selected attribute.
        combo.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Read through the form rather than the combo; form is assigned further down,
                // which works only because this listener runs after construction has reached the
                // combo selection.
                String att = form.getValue("att"); //$NON-NLS-1$
                JComponent field;
                if (att.equals("fillImg") || att.equals("strokeImg") || att.equals("prefix")  //$NON-NLS-1$
                        || att.equals("src") || att.equals("backImg") || att.equals("pbackImg")) { //$NON-NLS-1$
                    field = new ImageField(owner);
                } else if (att.equals("visible")) { //$NON-NLS-1$
                    ChartTypeComboBox ctc = new ChartTypeComboBox();
                    ctc.addItem(new ChartTypeItem("true", Messages.getText("doc.a.Visible"))); //$NON-NLS-1$
                    ctc.addItem(new ChartTypeItem("false", Messages.getText("doc.a.Hidden"))); //$NON-NLS-1$
                    field = ctc;
                } else if (att.equals("path")) { //$NON-NLS-1$
                    field = new PathEditor(owner);
                } else if (att.equals("filter")) { //$NON-NLS-1$
                    field = DocPropertyPanel.createFilterCombo();
                } else if (att.toLowerCase().indexOf("color") >= 0) { //$NON-NLS-1$
                    field = new ColorField(Color.BLACK);
                } else {
                    field = new InputField();
                }
                // Only column 1 (the result column) is switched; column 0 keeps the range editor
                // set up below. Existing rows are not cleared, so their values are redrawn with
                // the new attribute's renderer.
                TableColumn valCol = table.getColumnModel().getColumn(1);
                valCol.setCellRenderer(new AttributeCellRenderer(att));
                valCol.setCellEditor(new CellEditor(new FormField("", "", field))); //$NON-NLS-1$
            }
        });
        // The form holds two fields, "name" for the data expression and "att" for the attribute
        // key that the listener and confirm compare against.
        form = new AttributeForm();
        InputField nameText = new InputField();
        nameText.addKeyListener(CompletionKeyListener.getInstance(owner));
        form.items.add(new FormField("name", Messages.getText("swing.Name"), nameText));  //$NON-NLS-1$
        form.items.add(new FormField("att", Messages.getText("doc.Attribute"), combo)); //$NON-NLS-1$
        form.build();
        getContentPane().add(content, BorderLayout.NORTH);

        JToolBar toolbar = new JToolBar(Messages.getText("swing.ToolBar")); //$NON-NLS-1$
        toolbar.setRollover(true);
        JButton addButton = new JButton(Resource.getIcon("appendRow")); //$NON-NLS-1$
        addButton.setToolTipText(Messages.getText("swing.Add")); //$NON-NLS-1$
        addButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                appendRow();
            }
        });
        toolbar.add(addButton);
        JButton newButton = new JButton(Resource.getIcon("addRow")); //$NON-NLS-1$
        newButton.setToolTipText(Messages.getText("swing.Insert")); //$NON-NLS-1$
        newButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                insertRow();
            }
        });
        toolbar.add(newButton);
        JButton deleteButton = new JButton(Resource.getIcon("delRow")); //$NON-NLS-1$
        deleteButton.setToolTipText(Messages.getText("swing.Delete")); //$NON-NLS-1$
        deleteButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                deleteRows();
            }
        });
        toolbar.add(deleteButton);

        JPanel p = new JPanel(new BorderLayout());
        // The model starts with one empty row so there is something to edit; loadRows clears it
        // when an existing expression is found.
        ArrayList<Map> rows = new ArrayList<Map>();
        rows.add(new HashMap());
        // "val" and "attVal" are the row map keys that loadRows writes and confirm reads.
        rowModel = new MapTableModel(new String[] {"val", "attVal"},
                new String[] {Messages.getText("doc.DataValue"),  //$NON-NLS-1$
                        Messages.getText("doc.AttValue")}, //$NON-NLS-1$ 
                null, 
                rows);
        InputField rangeField = new InputField();
        rangeField.setToolTipText(Messages.getText("doc.RangeTip")); //$NON-NLS-1$
        rangeField.addKeyListener(CompletionKeyListener.getInstance(owner));
        table = new JTable(rowModel);
        table.setRowHeight(ROW_HEIGHT);
        // The data-value column uses an InputField with the owner's completion key listener, the
        // same kind of field as the name box.
        table.getColumnModel().getColumn(0).setCellEditor(new CellEditor(new FormField("", "", rangeField))); //$NON-NLS-1$ //$NON-NLS-2$
        p.add(toolbar, BorderLayout.NORTH);
        p.add(new JScrollPane(table), BorderLayout.CENTER);
        
        JPanel splitPanel = new JPanel(new BorderLayout());
        splitPanel.add(form, BorderLayout.NORTH);        
        splitPanel.add(p, BorderLayout.CENTER);
        splitPanel.add(super.createButtonPanel(), BorderLayout.SOUTH);
        splitPanel.setBorder(BorderFactory.createEmptyBorder(4, 4, 0, 4));
        getContentPane().add(splitPanel, BorderLayout.CENTER);
        setSize(260, 380);
        // Selecting the first entry fires the combo listener, which installs the result column's
        // editor and renderer for that attribute.
        combo.setSelectedIndex(0);
        centerOnScreen();
        // For images, paths, text shapes and barcodes, the component's own attribute is checked
        // first, and a decode expression found there ends setup. Image, path and barcode entries
        // sit at combo index 0 already; a text shape has no extra entry, so "att" is set to
        // "text".
        if (de instanceof ImageTag) {
            String v = (String) ((ImageTag) de).element.getAttribute("src", ""); //$NON-NLS-1$
            if (v.startsWith("{%decode(")) {
                loadRows((String) ((ImageTag) de).element.getAttribute("src", "")); //$NON-NLS-1$
                return;
            }
        } else if (de instanceof PathTool) {
            String v = (String) ((PathTool) de).element.getAttribute("path", ""); //$NON-NLS-1$
            if (v.startsWith("{%decode(")) { //$NON-NLS-1$
                loadRows((String) ((PathTool) de).element.getAttribute("path", "")); //$NON-NLS-1$
                return;
            }
        } else if (de instanceof TextShape2) {
            String v = (String) ((TextShape2) de).element.getAttribute("text", ""); //$NON-NLS-1$
            if (v.startsWith("{%decode(")) { //$NON-NLS-1$
                loadRows((String) ((TextShape2) de).element.getAttribute("text", "")); //$NON-NLS-1$
                form.setValue("att", "text"); //$NON-NLS-1$
                return;
            }
        } else if (de instanceof BarcodeItemView) {
            String v = (String) ((BarcodeItemView) de).element.getAttribute("value", ""); //$NON-NLS-1$
            if (v.startsWith("{%decode(")) { //$NON-NLS-1$
                loadRows((String) ((BarcodeItemView) de).element.getAttribute("value", "")); //$NON-NLS-1$
                return;
            }
        }

        // A page editor's current paragraph is cloned into a temporary Cell2 wrapped as a
        // component, so the cell branch below can read its paragraph attributes. The attribute
        // defaults to the paragraph background colour.
        if (de instanceof PageEditor) {
            Cell2 sheet = new Cell2(de.getDocumentData());
            sheet.children.add(de.getCurrentLine().context.paragraph.clone());
            de = ComponentBase.forElement(owner, sheet);
            form.setValue("att", "pbackColor"); //$NON-NLS-1$
        }
        if (de instanceof ComponentBase || de instanceof SheetPanel) {
            Paragraph2 p2 = null;
            Cell2 element;
            // The element is the grid's selected cell when a grid has a selection, otherwise the
            // sheet's selected cell, otherwise the component's synced element.
            if (de instanceof GridPanel && ((GridPanel) de).hasSelection()) {
                element = ((GridPanel) de).selectedCell();
            } else if (de instanceof SheetPanel) {
                element = ((SheetPanel) de).getSheet().selectedCell(true);
            } else {
                element = (Cell2) ((ComponentBase) de).syncElement();
            }
            String text;
            if (element instanceof CheckboxCell) {
                text = (String) ((CheckboxCell) element).getAttribute("text", ""); //$NON-NLS-1$
            } else if (element instanceof BarcodeElement) {
                text = (String) ((BarcodeElement) element).getAttribute("value", ""); //$NON-NLS-1$
            } else {
                text = element.toString();
            }
            // A bound field written as "{%total%}" gives the name "total" by dropping two
            // characters from each end.
            if (text.startsWith("{%") && text.endsWith("%}")) { //$NON-NLS-1$ //$NON-NLS-2$
                form.setValue("name", text.substring(2, text.length() - 2)); //$NON-NLS-1$
            }
            // Paragraph and first-run values are added under the dialog's own keys so that the
            // single scan below covers them. The run's backColor replaces any cell value under
            // that key.
            Map attributes = element.getAttributes();
            if (element.children.size() > 0 && element.children.get(0) instanceof Paragraph2) {
                p2 = (Paragraph2) element.children.get(0);
                String prefix = (String) p2.getAttribute("prefix", "");  //$NON-NLS-1$
                // The "img:" marker is stripped so the prefix holds a plain image value; confirm
                // adds it back.
                if (prefix.startsWith("img:")) { //$NON-NLS-1$
                    prefix = prefix.substring(4);
                }
                attributes.put("prefix", prefix); //$NON-NLS-1$
                attributes.put("pbackColor", p2.getAttribute("backColor", "")); //$NON-NLS-1$
                attributes.put("pbackImg", p2.getAttribute("backImg", "")); //$NON-NLS-1$
                if (p2.children.size() > 0 && p2.children.get(0) instanceof TextRun2) {
                    TextRun2 run = (TextRun2) p2.children.get(0);
                    attributes.put("text", run.getAttribute("text", ""));  //$NON-NLS-1$
                    attributes.put("fontColor", run.getAttribute("fontColor", ""));  //$NON-NLS-1$
                    attributes.put("backColor", run.getAttribute("backColor", ""));  //$NON-NLS-1$
                    attributes.put("backImg", run.getAttribute("backImg", ""));  //$NON-NLS-1$
                }
            }
            // The first key in attributeKeys order that holds a decode expression wins. For
            // example, if both fillColor and text hold one, fillColor is loaded and selected.
            for (int i = 0; i < attributeKeys.length; i++) {
                if (MapUtil.getString(attributes, attributeKeys[i], "").startsWith("{%decode(")) {  //$NON-NLS-1$
                    loadRows(MapUtil.getString(attributes, attributeKeys[i], ""));  //$NON-NLS-1$
                    form.setValue("att", attributeKeys[i]);  //$NON-NLS-1$
                    break;
                }
            }
            // This applies only when neither the text nor a decode expression supplied a name. The
            // wrapped binding expression is tried first, then the component's name.
            if (form.getValue("name").length() == 0 && de instanceof ComponentBase) {
                String name = BindingHelper.getWrappedExpression(((ComponentBase) de).element);
                if (name.length() == 0) {
                    name = ((ComponentBase) de).getName();
                }
                form.setValue("name", name); //$NON-NLS-1$
            }
        }
    }

    /**
     * extract the data values and attribute values from the decode expression of the
     * selected instance.
     */
    private void loadRows(String decode) {
        // strip the leading "{%decode(" and the trailing ")%}"
        String expression = decode.substring(9, decode.length() - 3);
        // The inner text is split on commas, and each piece is passed through unescape, matching
        // the escape calls in confirm. The caller must pass a string of at least twelve characters
        // that starts with "{%decode(".
        String[] hv = SqlEscaper.split(expression, ',');
        if (hv.length > 0) {
            form.setValue("name", SqlEscaper.unescape(hv[0])); //$NON-NLS-1$
        }
        // Existing rows, including the initial empty row, are replaced by the loaded ones.
        rowModel.rows.clear();
        int i = 1;
        // Pieces after the name are read in (data value, result) pairs until fewer than two
        // remain. For "score,1,red,2,blue,gray", the pairs (1,red) and (2,blue) are read and i
        // stops at 5.
        for (; i + 1 < hv.length; i += 2) {
            Map row = new HashMap();
            row.put("val", SqlEscaper.unescape(hv[i])); //$NON-NLS-1$
            row.put("attVal", SqlEscaper.unescape(hv[i + 1]));  //$NON-NLS-1$
            rowModel.rows.add(row);
        }
        // An unpaired last piece is the default result and becomes a row with an empty data value.
        // With six pieces, i ends at 5, which is hv.length - 1, so "gray" becomes the default.
        // With five pieces, i ends at 5, which equals hv.length, so there is no default row.
        if (i == hv.length - 1) {
            Map row = new HashMap();
            row.put("val", ""); //$NON-NLS-1$
            row.put("attVal", SqlEscaper.unescape(hv[i]));  //$NON-NLS-1$
            rowModel.rows.add(row);
        }
    }

    /**
     * Set the decode expression as a value of the selected property.
     */
    protected void confirm() {
        // Calling editCellAt stops any edit in progress first, so a value still being typed
        // reaches the row maps before they are read.
        table.editCellAt(-1, - 1);
        List rows = rowModel.rows;
        StringBuffer h = new StringBuffer();
        // With no rows, h stays empty and the attribute is set to an empty string below.
        if (rows.size() > 0) {
            h.append("{%decode("); //$NON-NLS-1$
            String name;
            // An empty name returns without hiding the dialog, so nothing is applied and the user
            // can fill the name in.
            if (form.isEmpty("name")) {
                return;
            }
            name = form.getValue("name");  //$NON-NLS-1$
            // Braces are removed so that "{%total%}" is written as "total" inside the expression.
            if (name.startsWith("{%") && name.endsWith("%}")) { //$NON-NLS-1$ //$NON-NLS-2$
                name = name.substring(2, name.length() - 2);
            }
            h.append(name);
            for (int i = 0; i < rows.size(); i++) {
                HashMap row = (HashMap) rows.get(i);
                h.append(","); //$NON-NLS-1$
                String key = MapUtil.getString(row, "val", ""); //$NON-NLS-1$
                // Only the last row may act as the default: with an empty data value, it is
                // written as a single value, mirroring loadRows. For example, rows (1,red) and
                // ("",gray) with name total give "{%decode(total,1,red,gray)%}". An empty data
                // value on an earlier row is still written as a pair.
                if (i == rows.size() - 1 && key.length() == 0) {
                    h.append(SqlEscaper.escape(MapUtil.getString(row, "attVal", ""))); //$NON-NLS-1$
                } else {
                    h.append(SqlEscaper.escape(key));
                    h.append(","); //$NON-NLS-1$
                    h.append(SqlEscaper.escape(MapUtil.getString(row, "attVal", ""))); //$NON-NLS-1$
                }
            }
            h.append(")%}"); //$NON-NLS-1$
        }
        DocumentEditor comp = this.owner.getActiveComponent();
        String att = form.getValue("att"); //$NON-NLS-1$
        // Run-level colours go through applyTextProperty with a ":" prefix on the key.
        if (att.equals("fontColor") || att.equals("backColor")) { //$NON-NLS-1$
            comp.applyTextProperty(":" + att, h.toString());
        } else if ((att.equals("prefix") || att.equals("pbackColor") || att.equals("pbackImg")) && comp instanceof ComponentBase
                && ((Cell2) ((ComponentBase) comp).syncElement()).children.size() > 0
                && ((ComponentBase) comp).element.children.get(0) instanceof Paragraph2) { //$NON-NLS-1$
            // a box's or shape's paragraph attributes go on its first paragraph, where they were loaded from
            ((Paragraph2) ((ComponentBase) comp).element.children.get(0)).setAttribute(att.equals("prefix") ? att : att.substring(1),
                    att.equals("prefix") ? "img:" + h : h.toString()); //$NON-NLS-1$
            ((ComponentBase) comp).updateContent();
        } else if (att.equals("prefix")) { //$NON-NLS-1$
            // "img:" is put back in front of the expression, matching the strip done when the
            // prefix was loaded.
            comp.applyProperty(att, new StringBuffer("img:").append(h.toString()).toString());  //$NON-NLS-1$
        } else if (att.equals("pbackColor") || att.equals("pbackImg")) { //$NON-NLS-1$ //$NON-NLS-2$
            // Paragraph keys drop the leading "p", so "pbackColor" is applied as ":backColor" and
            // "pbackImg" as ":backImg".
            comp.applyProperty(":" + att.substring(1), h.toString());
        } else if (att.equals("text")) { //$NON-NLS-1$
            if (comp instanceof TextShape2) {
                ((TextShape2) comp).setAttribute("text", h.toString()); //$NON-NLS-1$
            } else {
                comp.replaceText(h.toString());
            }
        } else {
            // Every remaining attribute goes to the current selection with a ":" prefix, and the
            // component is reselected afterwards.
            comp.applyPropertyToSelection(":" + att, h.toString());
            this.owner.selectComponent(comp, true);
        }
        // The dialog is hidden only after the expression has been applied; the empty-name return
        // above leaves it open.
        setVisible(false);
    }

    /**
     * Insert a new row above the current selection.
     */
    protected void insertRow() {
        // With no selection, the new row goes to the top.
        int sel = table.getSelectedRow();
        if (sel < 0) {
            sel = 0;
        }
        rowModel.rows.add(sel, new HashMap());
        // The previously selected row has moved down one place and stays selected. For example,
        // with row 2 selected, the new row takes index 2 and the old row, now 3, is selected.
        if (rowModel.rows.size() > 1) {
            table.setRowSelectionInterval(sel + 1, sel + 1);
        }
        // The rows list is changed directly rather than through a model method, and updateUI
        // redraws the table.
        table.updateUI();
    }


    /**
     * Delete the selected table rows.
     */
    protected void deleteRows() {
        int count = table.getSelectedRowCount();
        int[] selected = table.getSelectedRows();
        // Removing from the last selected row to the first keeps the indexes of the rows still to
        // be removed valid.
        for (int j = 0; j < count; j++) {
            // This guard stops a removal from being attempted once the list is already empty.
            if (rowModel.rows.size() > 0) {
                rowModel.rows.remove(selected[count - 1 - j]);
            }
        }
        // The first remaining row is selected; when no rows are left, nothing is selected.
        if (rowModel.rows.size() > 0) {
            table.setRowSelectionInterval(0, 0);
        }
        table.updateUI();
    }

    /**
     * Append a new row after the current selection.
     */
    protected void appendRow() {
        // An empty table gets its first row. Otherwise the row goes after the selection; with no
        // selection, getSelectedRow returns -1, so the new row lands at index 0.
        if (rowModel.rows.size() == 0) {
            rowModel.rows.add(new HashMap());
        } else {
            rowModel.rows.add(table.getSelectedRow() + 1, new HashMap());
        }
        table.updateUI();
    }

    /**
     * Each combo change creates a new renderer bound to the chosen attribute key, which picks how
     * result values are drawn.
     */
    class AttributeCellRenderer implements TableCellRenderer {
        private String attribute;
        public AttributeCellRenderer(String attribute) {
            this.attribute = attribute;
            // The filter names are read once from a freshly built filter combo and then reused by
            // every later renderer.
            if (attribute.equals("filter") && filterNames == null) { //$NON-NLS-1$
                filterNames = new HashMap();
                ChartTypeComboBox filter = DocPropertyPanel.createFilterCombo();
                for (int i = 0; i < filter.getItemCount(); i++) {
                    ChartTypeItem item = (ChartTypeItem) filter.getItemAt(i);
                    filterNames.put(item.value, item.label);
                }
            }
        }
        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            JLabel label = new JLabel();
            // Image values are drawn as their text rendered to an image scaled to ROW_HEIGHT. The
            // cell stays empty when loadImage returns null.
            if (attribute.equals("fillImg") || attribute.equals("strokeImg") || attribute.equals("prefix")  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    || attribute.equals("src") || attribute.equals("backImg") || attribute.equals("pbackImg")) { //$NON-NLS-1$ //$NON-NLS-2$
                BufferedImage img = ImageUtil.loadImage(null, String.valueOf(value), Color.BLACK, Color.WHITE, false);
                if (img != null) {
                    label.setIcon(new ImageIcon(ImageUtil.scale(img, ROW_HEIGHT)));
                }
            } else if (attribute.equals("visible")) { //$NON-NLS-1$
                // Any value other than the string "false", including an empty one, is shown as
                // visible.
                label.setText("false".equals(value) ? Messages.getText("doc.a.Hidden") : Messages.getText("doc.a.Visible")); //$NON-NLS-1$
            } else if (attribute.equals("filter")) { //$NON-NLS-1$
                label.setText(String.valueOf(filterNames.get(value)));
            } else if (attribute.equals("text")) { //$NON-NLS-1$
                label.setText(NumberUtil.format(value));
            } else if (attribute.equals("path")) { //$NON-NLS-1$
                // The path data is parsed into a shape and drawn as an icon scaled to the row
                // height.
                java.awt.Shape geom = PathDataEncoder.parsePath(String.valueOf(value));
                label.setIcon(new ImageIcon(ImageUtil.scale(geom, ROW_HEIGHT)));
            } else {
                // The label must be opaque for its background to show. A value that cannot be
                // parsed as a colour falls back to white.
                label.setOpaque(true);
                label.setBackground(ColorUtil.parseColor(String.valueOf(value), Color.WHITE));
            }
            return label;
        }
    }
}
