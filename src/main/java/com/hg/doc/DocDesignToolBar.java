/*
 * Builds the designer's vertical toolbar and popup menus, whose listeners act on the DocBuilder's
 * active component or current page at click time. They insert components, fields, logos, titles,
 * watermarks, page numbers, barcodes, contents tables, blank pages or highlighted code, export a
 * PNG, or show the page as XML or JSON. Most menu items carry their command in their text or name,
 * which a shared listener passes to a protected method. autoFillLabels walks sheet cells, table
 * cells and paragraphs, turning blank cells and fill-in text patterns into input fields named
 * after nearby labels. One fieldNames set keeps those names unique, and the four small action
 * classes call back into this toolbar.
 */
package com.hg.doc;

import com.hg.swing.JsonSplitPane;
import com.hg.swing.PopupButton;
import com.hg.swing.ErrorReporter;
import com.hg.swing.FileChooser;
import com.hg.swing.Resource;
import com.hg.swing.TypeFileFilter;
import com.hg.swing.SwingUtil;
import com.hg.swing.XmlSplitPane;
import com.hg.util.ColorUtil;
import com.hg.util.Messages;
import com.hg.util.NumberUtil;
import com.hg.util.StringUtil;
import com.hg.util.XmlUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;

/**
 * The toolbar keeps only the builder reference and the menus built in the constructor, so each
 * command looks up the builder's current page or active component when it runs rather than holding
 * on to a document.
 */
public class DocDesignToolBar extends JToolBar {

    public static HashMap cache;

    /**
     * Menu shown by the convert button, filled once in the constructor with the component items,
     * the path, input and advanced submenus, and the report and form actions.
     */
    private JPopupMenu popupMenu;

    private DocBuilder builder;

    /**
     * Input kinds offered in the input submenu; insertComponent searches the same array to map a
     * localized label back to "textfield:<kind>", so the label for "date" yields "textfield:date".
     */
    private String[] inputTypes = "text,textarea,date,password,select,list,radio,check,image,file,button,sign".split(",");

    protected String fontName = XFont.defaultFontName;

    private PopupButton specialCharPopup;
    /**
     * Each character becomes one button in the 4x4 special-character popup; the four action
     * buttons for path, local font, image and other characters take the remaining cells, so twelve
     * plus four fills the grid.
     */
    public static final String[] specialChars = {
            "\u25cf", "\u25cb", "\u25c6", "\u25c7", "\u25a0", "\u25a1", "\u2605", "\u2606",
            "\u221a", "\u203b", "\u25ce", "\u00a7"
    };

    /**
     * Parallel to componentTypes: entry i supplies the message key "doc.Comp" + name for the menu
     * label, and componentTypes[i] gives the inserted element type and icon name. The constructor
     * places items by index, so reordering either array moves items between submenus.
     */
    private static String[] componentNames = {
            "Rect", "SText", "Line", "Arc", "Polygon", "Path", "Group",
            "Table", "Cell", "Image",
            "Input", "Chart", "Barcode",
            "ML", "CDoc", "Ext", "Http", "Dict",
            "Switch", "For", "List", "PageSet", "GroupSet", "Cross", "If"

    };

    /**
     * Type strings handed to replaceElement or createElementOfType; index 10, "textfield", is the
     * slot where the input submenu is placed instead of a plain item.
     */
    private static String[] componentTypes = {
            "rectangle", "stext", "line", "ellipse", "polygon", "path", "gshape",
            "xtable", "cross", "img",
            "textfield", "chart", "barcode",
            "html", "xdoc", "extele", "http", "dic",
            "switch", "for", "table", "pageset", "group", "crosstable", "if"
    };

    /**
     * Replaces the active document with the result of PlaceholderResolver.processDocument and
     * redraws; FormItem calls this from the form entry of the convert menu.
     */
    protected void editForm() {
        builder.updateDocument(PlaceholderResolver.processDocument(builder.getActiveDoc()));
        builder.refreshView();
    }

    /**
     * Replaces the active document with its report version, then redraws, and runs it with its
     * data and parameter values: the result is shown in the viewer.
     */
    protected void runReport() {
        builder.updateDocument(PlaceholderResolver.resolveDocument(builder.getActiveDoc()));
        builder.refreshView();
        // Each result gets a new 800x600 frame with its own viewer, titled with the localized
        // report text.
        new BackgroundRunner(builder, new ResultCallback() {
            public void accept(Document2 result) {
                javax.swing.JFrame frame = new javax.swing.JFrame(Messages.getText("doc.Report"));
                com.hg.xdoc.XDocViewer viewer = new com.hg.xdoc.XDocViewer();
                frame.getContentPane().add(viewer);
                frame.setBounds(0, 0, 800, 600);
                frame.setVisible(true);
                viewer.open(new com.hg.xdoc.XDoc(result));
            }
        }, builder.getActiveDoc()).run();
    }

    /**
     * The delete item in the title submenu passes an empty string, and the left item passes
     * "justify"; the value goes to the current page unchanged.
     */
    protected void setTitleAlignment(String align) {
        builder.getCurrentPage().setTitle(align);
    }

    /**
     * With no selected range, getRunsAround(true) first tries to select the runs around the caret;
     * if there is still no range, nothing changes. Otherwise the selection is serialized through
     * syncElement().toString(), split into coloured lines by SyntaxHighlighter2 for the mime type
     * of mode, which is the menu text such as "java", wrapped in a new Cell2 and pasted where the
     * selection began.
     */
    private void highlightCode(String mode) {
        DocumentEditor dv = builder.getActiveComponent();
        if (!dv.selection.hasRange()) {
            dv.getRunsAround(true);
        }
        if (dv.selection.hasRange()) {
            String text = dv.createElementFromSelection(dv.getDocumentData(), true, false).syncElement().toString();
            Cell2 cell = new Cell2(dv.getDocumentData());
            cell.children = SyntaxHighlighter2.createLines(dv.getDocumentData(), text,
                    SyntaxHighlighter2.mimeTypeFor(mode));
            // Read before deleteSelection, because deleting the text changes the selection the
            // point is taken from.
            Point pt = dv.getPointOf(dv.selection.start);
            dv.deleteSelection();
            dv.pasteElement(ComponentBase.forElement(builder, cell), pt);
            builder.refreshView();
        }
    }

    /**
     * Uses the same select-or-expand, cut and paste-back steps as highlightCode. The pasted
     * fragment is the selection's own element tree, cleaned in place by sanitizeTree; the cast to
     * Cell2 relies on syncElement returning a cell for a selection fragment.
     */
    private void cleanUp() {
        DocumentEditor dv = builder.getActiveComponent();
        if (!dv.selection.hasRange()) {
            dv.getRunsAround(true);
        }
        if (dv.selection.hasRange()) {
            ComponentBase frag = dv.createElementFromSelection(dv.getDocumentData(), true, false);
            Point pt = dv.getPointOf(dv.selection.start);
            dv.deleteSelection();
            dv.pasteElement(ComponentBase.forElement(builder, (Cell2) sanitizeTree(frag.syncElement())), pt);
            builder.refreshView();
        }
    }

    private Element3 sanitizeTree(Element3 elt) {
        if (elt instanceof TextRun2) {
            TextRun2 tr = ((TextRun2) elt);
            if (tr.mode == 0) {
                String text = tr.getText();
                StringBuffer sb = new StringBuffer();
                for (int i = 0; i < text.length(); i++) {
                    if (Character.isDefined(text.charAt(i)) && text.charAt(i) != '\u00a0') {
                        sb.append(text.charAt(i));
                    } else {
                        sb.append(' ');
                    }
                }
                tr.setText(sb.toString());
            }
        }
        // Children are cleaned before the paragraph trim looks at them, so the trim sees the
        // replaced spaces; in a one-run paragraph that run is both first and last and gets both
        // trims.
        for (int i = 0; i < elt.children.size(); i++) {
            sanitizeTree((Element3) elt.children.get(i));
            if (elt instanceof Paragraph2) {
                if (i == 0 && elt.children.get(i) instanceof TextRun2) {
                    TextRun2 tr = ((TextRun2) elt.children.get(i));
                    if (tr.mode == 0) {
                        tr.setText(StringUtil.trimStart(tr.getText()));
                    }
                }
                if (i == elt.children.size() - 1 && elt.children.get(i) instanceof TextRun2) {
                    TextRun2 tr = ((TextRun2) elt.children.get(i));
                    if (tr.mode == 0) {
                        tr.setText(StringUtil.trimEnd(tr.getText()));
                    }
                }
            }
        }
        return elt;
    }

    /**
     * tag is "1" to "6" from the blank page menu, or "n" to ask for a count with 7 offered. A
     * count of zero or less does nothing. Page views add pages through pageList, sheet editors add
     * tabs, and other editors get paragraph-level page breaks.
     */
    protected void insertBlankPages(String tag) {
        int count = 0;
        if (tag.equals("n")) {
            count = ErrorReporter.askInt(builder, Messages.getText("doc.InsertBlank"), 7);
        } else {
            count = Integer.parseInt(tag);
        }
        if (count > 0) {
            if (builder.getCurrentPage() instanceof DocumentPane) {
                DocumentPane dv = (DocumentPane) builder.getCurrentPage();
                for (int i = 0; i < count; i++) {
                    dv.pageList.addNewPage();
                }
            } else if (builder.getCurrentPage() instanceof SheetEditorPanel) {
                SheetEditorPanel se = (SheetEditorPanel) builder.getCurrentPage();
                for (int i = 0; i < count; i++) {
                    se.addNewTab();
                }
            } else {
                // Text editor path: the caret's paragraph is given a page break and count new
                // paragraphs, each holding one empty run, go right after it. Only the last new
                // paragraph lacks a break, so for count 3 the first two blank paragraphs each end
                // a page and the third shares its page with the text that followed the caret's
                // paragraph.
                DocumentEditor de = builder.getCurrentPage();
                // Rebuilt first so the paragraph list matches the current lines before the index
                // search; if the caret's context is not found, insertIndex stays 0 and the blanks
                // go after the first paragraph.
                de.rebuildParagraphs();
                int insertIndex = 0;
                de.getCurrentLine().context.setPageBreak(true);
                for (int i = 0; i < de.paragraphs.size(); i++) {
                    if (de.paragraphs.get(i).equals(de.getCurrentLine().context)) {
                        insertIndex = i;
                        break;
                    }
                }
                for (int i = 0; i < count; i++) {
                    DocContext pg = new DocContext(builder, de.getDocumentData());
                    if (i < count - 1) {
                        pg.setPageBreak(true);
                    }
                    TextRun3 tl = new TextRun3(pg);
                    tl.setText("");
                    pg.items.add(tl);
                    de.paragraphs.add(insertIndex + i + 1, pg);
                }
                // Layout and a second rebuild turn the inserted paragraphs into lines before the
                // repaint.
                de.layoutLines();
                de.rebuildParagraphs();
                de.repaint();
            }
        }
    }

    /**
     * tag is a page number menu item's name. "$progress$" adds a progress item, and "..." asks for
     * a template starting as "$[page]/$[pages]"; cancelling that prompt returns without change.
     * Any other value, including the empty name of the delete item, goes to setPageNumber as the
     * template.
     */
    protected void insertPageNumber(String tag) {
        if (tag.equals("$progress$")) {
            builder.getCurrentPage().addPageNumberItem();
        } else {
            if (tag.equals("...")) {
                tag = ErrorReporter.promptText(builder, Messages.getText("doc.Page"), "$[page]/$[pages]",
                        CompletionKeyListener.getInstance(builder));
                if (tag == null) {
                    return;
                }
            }
            builder.getCurrentPage().setPageNumber(tag);
        }
    }

    /**
     * Dispatches on the visible text of a watermark item, so these comparisons must use the same
     * localized strings the constructor used for the labels. The path label picks a shape and the
     * image label picks an image. The page and print date labels add text watermarks. The fixed
     * literal label that only Chinese menus contain adds a shape watermark with the flag true.
     */
    protected void insertFromMenu(String key) {
        if (key.equals(Messages.getText("doc.CompPath"))) {
            String path = builder.findShape("");
            if (path != null) {
                builder.getCurrentPage().addWatermark(path, false);
            }
        } else if (key.equals(Messages.getText("doc.CompImage"))) {
            String img = builder.getImageLib().openChooser();
            if (img != null) {
                builder.getCurrentPage().addImageWatermark(img);
            }
        } else if (key.equals(Messages.getText("doc.Page"))) {
            builder.getCurrentPage().addTextWatermark();
        } else if (key.equals(Messages.getText("doc.PrintDate"))) {
            // The print date watermark is the expression "$[date()]" stored as the text value.
            builder.getCurrentPage().addTextWatermarkValue("$[date()]");
        } else if (key.equals("\u9875\u7801\u56fe\u5f62")) {
            String path = builder.findShape("");
            if (path != null) {
                builder.getCurrentPage().addWatermark(path, true);
            }
        } else {
            // Any other label becomes the watermark text itself; "Other" first asks for the text
            // (cancel returns) and the delete label is turned into an empty text.
            if (key.equals(Messages.getText("doc.Other"))) {
                key = ErrorReporter.promptText(builder, Messages.getText("doc.WaterMark"), "",
                        CompletionKeyListener.getInstance(builder));
                if (key == null) {
                    return;
                }
            }
            if (key.equals(Messages.getText("swing.Delete"))) {
                key = "";
            }
            builder.getCurrentPage().addTextWatermarkValue(key);
        }
    }

    /**
     * The image is chosen from the image library; false stores it as the logo image, true passes
     * the chosen value to setLogoText. A cancelled chooser returns null and changes nothing.
     */
    protected void insertLogo(boolean vec) {
        String img = builder.getImageLib().openChooser();
        if (img != null) {
            if (!vec) {
                builder.getCurrentPage().setLogoImage(img);
            } else {
                builder.getCurrentPage().setLogoText(img);
            }
        }
    }

    /**
     * Loads into the current page a new document holding one 120x160 CdocComponent. title is the
     * chosen item's name ("true", "__comp", "__app" and so on) and is stored as the component's
     * run. The component is named after the owner's title, or after the menu text when that title
     * is empty; "__comp" gets a black "rect" target and every other choice a "content" target.
     */
    protected void addTitleText(String title, String name) {
        Document2 doc = new Document2();
        PageEditor pe = builder.getCurrentPage();
        CdocComponent tl = new CdocComponent(doc);
        // collectDocument runs before loadDocument, so owner holds the page contents as they were
        // before the new document is loaded.
        tl.owner = pe.collectDocument();
        tl.name = tl.owner.getTitle();
        if (tl.name.length() == 0) {
            tl.name = name;
        }
        tl.run = title;
        tl.width = 120;
        tl.height = 160;
        if (title.equals("__comp")) {
            tl.tarType = "rect";
            tl.lineColor = Color.BLACK;
        } else {
            tl.tarType = "content";
        }
        Paragraph2 pg = new Paragraph2(doc);
        pg.children.add(tl);
        doc.paragraphs.add(pg);
        pe.loadDocument(doc);
    }

    /**
     * Shows the current page's collected document as XML in an 800x600 dialog; the split pane is
     * given the dialog through replaceToolBar after it is added to the content pane.
     */
    protected void viewXml() {
        XmlSplitPane ste = new XmlSplitPane();
        Document2 doc = builder.getCurrentPage()
                .collectDocument();
        ste.setXml("xdoc", AttributeUtil.toXml(doc));
        DialogBase dlg = new DialogBase(builder);
        dlg.getContentPane().add(ste, BorderLayout.CENTER);
        dlg.setSize(800, 600);
        dlg.centerOnScreen();
        ste.replaceToolBar(dlg);
        dlg.setTitle(Messages.getText("doc.ViewSource", "XML"));
        dlg.setVisible(true);
    }

    /**
     * Same dialog as viewXml, with the document encoded by XdocCodec.toJsonText in a JSON pane.
     */
    protected void viewJson() {
        JsonSplitPane jme = new JsonSplitPane();
        Document2 doc = builder.getCurrentPage()
                .collectDocument();
        jme.setJson("xdoc", XdocCodec.toJsonText(doc));
        DialogBase dlg = new DialogBase(builder);
        dlg.getContentPane().add(jme, BorderLayout.CENTER);
        dlg.setSize(800, 600);
        dlg.centerOnScreen();
        jme.replaceToolBar(dlg);
        dlg.setTitle(Messages.getText("doc.ViewSource", "JSON"));
        dlg.setVisible(true);
    }

    /**
     * Builds a DataSetComponent with direction 3 and query "from hs()" whose single paragraph
     * shows "{%ht()%}" linked to "#:{%hi()%}". It spans the content width and sits one grid step
     * up and left of the caret; sheet panels get nothing inserted.
     */
    protected void insertScript() {
        DocumentEditor dv = builder.getActiveComponent();
        DataSetComponent gs = new DataSetComponent(dv.getDocumentData());
        gs.direction = 3;
        gs.sqlText = "from hs()";
        Paragraph2 pg = new Paragraph2(dv.getDocumentData());
        gs.children.add(pg);
        TextRun2 tr = pg.getTextRun();
        tr.text = "{%ht()%}";
        tr.link = "#:{%hi()%}";
        gs.width = dv.getContentWidth();
        Point pt = dv.getCaretPoint();
        gs.x = pt.x - builder.getGridSize();
        gs.y = pt.y - builder.getGridSize();
        if (!(dv instanceof SheetPanel)) {
            dv.insertElementInline(ComponentBase.forElement(builder, gs));
        }
    }

    /**
     * A cell is blank when it has no children, or holds one paragraph that is empty or holds one
     * text run whose text trims to nothing. A cell with a single run "  " is blank; one with a run
     * "x", or with two runs, is not.
     */
    private static boolean isBlank(Cell2 cell) {
        return (cell.children.size() == 0 || ((cell.children.size() == 1) && (cell.children.get(0) instanceof Paragraph2)
                && ((((Paragraph2) (cell.children.get(0))).children.size() == 0) || ((((Paragraph2) (cell.children.get(0))).children.size() == 1)
                        && (((Paragraph2) (cell.children.get(0))).children.get(0) instanceof TextRun2)
                        && ((TextRun2) (((Paragraph2) (cell.children.get(0))).children.get(0))).text.trim().length() == 0))));
    }

    /**
     * The buttons and menus are built once here. The listeners call back into the protected
     * methods, which read the builder's state when clicked, so the toolbar needs no rebuilding
     * when the active document changes.
     */
    public DocDesignToolBar(DocBuilder mv) {
        super(Messages.getText("swing.ToolBar"));
        builder = mv;
        setRollover(true);
        setOrientation(JToolBar.VERTICAL);
        JButton btn = new JButton(Resource.getIcon("cast"));
        btn.setToolTipText(Messages.getText("doc.Convert"));
        btn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The popup is anchored to the source component, so only a JComponent source can
                // show it.
                if (e.getSource() instanceof JComponent) {
                    showPopup((JComponent) e.getSource());
                }
            }
        });
        popupMenu = new JPopupMenu();
        JMenu path2 = new JMenu(Messages.getText("doc.CompPath"));
        path2.setIcon(Resource.getIcon("path"));
        JMenu mi2 = new JMenu(Messages.getText("doc.CompInput"));
        mi2.setIcon(Resource.getIcon("textfield"));
        // Input items get a leading space in their label; insertComponent uses that space to tell
        // them from component items and strips it before matching.
        for (int i = 0; i < inputTypes.length; i++) {
            mi2.add(new InsertComponentItem(this, " "
                    + Messages.getText("doc.input." + inputTypes[i]), Resource
                        .getIcon(FormField.normalizeType(inputTypes[i])), popupMenu));
        }
        JMenu advance = new JMenu(Messages.getText("doc.CompAdvance"));
        advance.setIcon(Resource.getIcon("advance"));
        // Placement follows the index. Indexes 2 to 6 (Line to Group) go into the path submenu,
        // which is added to the popup when index 2 is reached. At index 10 (Input) the input
        // submenu is added and that item is dropped. Indexes 15 and up (Ext to If) go into the
        // advanced submenu, added at index 15. The rest go straight into the popup, giving Rect,
        // SText, path submenu, Table, Cell, Image, input submenu, Chart, Barcode, ML, CDoc,
        // advanced submenu.
        for (int i = 0; i < componentTypes.length; i++) {
            InsertAdvanceItem mi = new InsertAdvanceItem(this, Messages.getText("doc.Comp" + componentNames[i]),
                    Resource.getIcon(componentTypes[i]), popupMenu);
            if (i > 1 && i < 7) {
                if (i == 2) {
                    popupMenu.add(path2);
                }
                path2.add(mi);
            } else if (i == 10) {
                popupMenu.add(mi2);
            } else if (i > 14) {
                if (i == 15) {
                    popupMenu.add(advance);
                }
                advance.add(mi);
            } else {
                popupMenu.add(mi);
            }
        }
        // The report and form actions follow a separator and call runReport and editForm through
        // ReportItem and FormItem.
        popupMenu.addSeparator();
        popupMenu.add(new ReportItem(this, Messages.getText("doc.Report"), Resource
                .getIcon("report&run"), popupMenu));
        popupMenu.add(new FormItem(this, Messages.getText("doc.Form"), Resource
                .getIcon("report&edit"), popupMenu));

        this.add(btn);
        // Document package button: each item's name holds the command passed to addTitleText along
        // with the item's visible text.
        PopupButton insertBtn = new PopupButton(Messages.getText("doc.DocPackage"), "close&xdoc");
        insertBtn.setPopupPosition(2);
        JPopupMenu miMenu = insertBtn.getPopupMenu();
        String[][] miNames = {
                { "true", Messages.getText("doc.CompCDoc"), "xdoc" },
                { "__comp", Messages.getText("doc.CDocComp"), "gen&xdoc" },
                { "__app", Messages.getText("doc.CDocApp"), "run" },
                { "__template", Messages.getText("doc.CDocTemplate"), "new" },
                { "__back", Messages.getText("doc.CDocBack"), "back" },
                { "__front", Messages.getText("doc.CDocFront"), "front" },
                { "__param", Messages.getText("doc.CDocParam"), "xparam" },
                { "__xdata", Messages.getText("doc.CDocXData"), "tree&xdoc" }
        };
        ActionListener miListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                addTitleText(((JMenuItem) e.getSource()).getName(), ((JMenuItem) e.getSource())
                        .getText());
            }
        };
        for (int i = 0; i < miNames.length; i++) {
            // The separator goes before "__template", splitting the first three entries from the
            // rest.
            if (miNames[i][0].equals("__template")) {
                miMenu.addSeparator();
            }
            JMenuItem mi = miMenu.add(new JMenuItem(miNames[i][1], Resource.getIcon(miNames[i][2])));
            mi.setName(miNames[i][0]);
            mi.addActionListener(miListener);
        }
        this.add(insertBtn);
        // Opens a new AttributeDialog for the builder on each click.
        btn = new JButton(Resource.getIcon("if&xmlatt"));
        btn.setToolTipText(Messages.getText("doc.IfAtt"));
        btn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                new AttributeDialog(builder).setVisible(true);
            }
        });
        this.add(btn);
        // Shows a fill colour menu under the button through showColorMenu.
        btn = new JButton(Resource.getIcon("ccolor"));
        btn.setToolTipText(Messages.getText("doc.InterlacedDiscoloration"));
        btn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                showColorMenu((JComponent) e.getSource());
            }
        });
        this.add(btn);
        // Centers the active component through alignCenter.
        btn = new JButton(Resource.getIcon("aligncenter"));
        btn.setToolTipText(Messages.getText("doc.AlignCenter"));
        btn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                alignCenter();
            }
        });
        this.add(btn);
        // One listener serves every button in this popup and hides the popup first. Character
        // buttons have no tooltip, so their text goes to insertText. The four icon buttons are
        // told apart by tooltip, and since their text is empty, nothing more is inserted after
        // their action unless the other-character picker returns a string.
        specialCharPopup = new PopupButton(Messages.getText("doc.InsertSpecialCharacters"), "char&undo");
        specialCharPopup.setPopupPosition(2);
        ActionListener al = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                specialCharPopup.popupMenu.setVisible(false);
                JButton btn = (JButton) e.getSource();
                String sss = btn.getText();
                String hint = btn.getToolTipText();
                if (hint != null) {
                    if (hint.equals(Messages.getText("doc.OtherChar"))) {
                        sss = CharPickerDialog.showDialog(builder);
                    } else if (hint.equals(Messages.getText("doc.LocalFont"))) {
                        // When the local font picker is confirmed, each entered character becomes
                        // a glyph component, followed by a repaint.
                        CharPickerDialog pd = builder.getShapeLib().getCharPicker();
                        pd.setVisible(true);
                        if (pd.confirmed) {
                            addGlyphs(pd.getGlyphShapes(), pd.getEnteredText());
                            builder.getActiveComponent().repaint();
                        }
                    } else if (hint.equals(Messages.getText("doc.CompImage"))) {
                        String url = builder.getImageLib().chooseImage(4);
                        if (url != null) {
                            addImage(url);
                            builder.getActiveComponent().repaint();
                        }
                    } else if (hint.equals(Messages.getText("doc.CompPath"))) {
                        String path = builder.findShape("");
                        if (path != null) {
                            // While the shared char picker is active, the glyphs entered there are
                            // added instead of the single path returned by findShape; otherwise
                            // that path is added with no text and no bounds.
                            if (builder.getShapeLib().isPickerActive()) {
                                CharPickerDialog pd = builder.getShapeLib().getCharPicker();
                                addGlyphs(pd.getGlyphShapes(), pd.getEnteredText());
                            } else {
                                addGlyph(path, "", null);
                            }
                            builder.getActiveComponent().repaint();
                        }
                    }
                }
                if (sss != null && sss.length() > 0) {
                    builder.getActiveComponent().insertText(sss);
                }
            }

            // shapes hold a bounds rectangle and a glyph outline for each character
            private void addGlyphs(Shape[] shaps, String txts) {
                // Character i uses shaps[2i+1] encoded as path data and shaps[2i] as its bounds;
                // the loop runs from the last character down, so for "ab" the glyph for b is
                // inserted before the one for a.
                for (int i = txts.length() - 1; i >= 0; i--) {
                    addGlyph(PathDataEncoder.encode(shaps[i * 2 + 1]),
                            String.valueOf(txts.charAt(i)), (Rectangle2D) shaps[i * 2]);
                }
            }

            // Wraps a path in a PageDocument whose layout holds the shape, its character and, when
            // rect is given, bounds cut to ints as "x,y,w,h"; (1.7, 2.2, 10.9, 12.0) becomes
            // "1,2,10,12". The component is selected in the navigation bar and sized before it is
            // inserted inline.
            private void addGlyph(String path, String txt, Rectangle2D rect) {
                PageDocument pd = new PageDocument(builder.getCurrentPage().getDocumentData());
                if (rect != null) {
                    pd.pageLayout.setBoundsText((int) rect.getX() + "," +
                            (int) rect.getY() + "," +
                            (int) rect.getWidth() + "," +
                            (int) rect.getHeight());
                }
                pd.pageLayout.setShape(path);
                pd.pageLayout.setText(txt);
                FloatingComponent lv = (FloatingComponent) ComponentBase.forElement(builder, pd);
                builder.navBar.select(lv.layout);
                lv.updateSize();
                builder.getActiveComponent().insertElementInline(lv);
            }

            // Same steps as addGlyph, but the layout carries only an "img" attribute with the
            // chosen URL.
            private void addImage(String url) {
                PageDocument pd = new PageDocument(builder.getCurrentPage().getDocumentData());
                pd.pageLayout.setAttribute("img", url);
                FloatingComponent lv = (FloatingComponent) ComponentBase.forElement(builder, pd);
                builder.navBar.select(lv.layout);
                lv.updateSize();
                builder.getActiveComponent().insertElementInline(lv);
            }
        };
        // The 4x4 grid takes the twelve character buttons followed by the four action buttons.
        specialCharPopup.popupMenu.setLayout(new GridLayout(4, 4));
        String[] schs = specialChars;
        for (int i = 0; i < specialChars.length; i++) {
            JButton bt = new JButton(schs[i]);
            bt.addActionListener(al);
            specialCharPopup.popupMenu.add(bt);
        }
        JButton btn1 = new JButton(Resource.getIcon("path2"));
        btn1.setToolTipText(Messages.getText("doc.CompPath"));
        btn1.addActionListener(al);
        specialCharPopup.popupMenu.add(btn1);
        btn1 = new JButton(Resource.getIcon("font&undo"));
        btn1.setToolTipText(Messages.getText("doc.LocalFont"));
        btn1.addActionListener(al);
        specialCharPopup.popupMenu.add(btn1);
        btn1 = new JButton(Resource.getIcon("img"));
        btn1.setToolTipText(Messages.getText("doc.CompImage"));
        btn1.addActionListener(al);
        specialCharPopup.popupMenu.add(btn1);
        btn1 = new JButton(Resource.getIcon("three"));
        btn1.setToolTipText(Messages.getText("doc.OtherChar"));
        btn1.addActionListener(al);
        specialCharPopup.popupMenu.add(btn1);
        this.add(specialCharPopup);
        // Insert popup: logo, title, watermark, page number and barcode submenus, then a contents
        // table submenu after a separator.
        insertBtn = new PopupButton(Messages.getText("doc.InsertComp"), "page&undo");
        insertBtn.setPopupPosition(2);
        miMenu = insertBtn.getPopupMenu();
        JMenu logo = new JMenu(Messages.getText("doc.Logo"));
        logo.setIcon(Resource.getIcon("img"));
        miMenu.add(logo);
        JMenuItem mi = logo.add(new JMenuItem(Messages.getText("doc.Logo")));
        mi.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                insertLogo(false);
            }
        });
        mi.setIcon(Resource.getIcon("img"));
        mi = logo.add(new JMenuItem(Messages.getText("doc.VectorLogo")));
        mi.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                insertLogo(true);
            }
        });
        mi.setIcon(Resource.getIcon("img&gshape"));
        logo.addSeparator();
        // Deleting the logo stores an empty image through setLogoImage.
        mi = logo.add(new JMenuItem(Messages.getText("swing.Delete")));
        mi.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                builder.getCurrentPage().setLogoImage("");
            }
        });
        mi.setIcon(Resource.getIcon("delete"));
        JMenu title = new JMenu(Messages.getText("doc.Title"));
        title.setIcon(Resource.getIcon("alignleft"));
        miMenu.add(title);
        mi = title.add(new JMenuItem(Messages.getText("doc.TitleLeft")));
        mi.setIcon(Resource.getIcon("alignleft"));
        mi.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setTitleAlignment("justify");
            }
        });
        mi = title.add(new JMenuItem(Messages.getText("doc.TitleCenter")));
        mi.setIcon(Resource.getIcon("aligncenter"));
        mi.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setTitleAlignment("center");
            }
        });
        mi = title.add(new JMenuItem(Messages.getText("doc.TitleRight")));
        mi.setIcon(Resource.getIcon("alignright"));
        mi.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setTitleAlignment("right");
            }
        });
        title.addSeparator();
        mi = title.add(new JMenuItem(Messages.getText("swing.Delete")));
        mi.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setTitleAlignment("");
            }
        });
        mi.setIcon(Resource.getIcon("delete"));
        JMenu ich = new JMenu(Messages.getText("doc.WaterMark"));
        ich.setIcon(Resource.getIcon("text&img"));
        miMenu.add(ich);
        // Watermark items are routed by their visible text, which insertFromMenu compares against
        // the same localized strings.
        ActionListener al2 = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                insertFromMenu(((JMenuItem) e.getSource()).getText());
            }
        };
        // The four fixed literal watermark texts appear only in Chinese menus; when chosen,
        // insertFromMenu matches none of its labels and uses them as the watermark text.
        if (Messages.isChinese()) {
            String[] specialMarks = {
                    "\u673a\u5bc6", "\u7edd\u5bc6", "\u4e25\u7981\u590d\u5236", "\u5185\u90e8\u8d44\u6599"
            };
            for (int i = 0; i < specialMarks.length; i++) {
                mi = ich.add(new JMenuItem(specialMarks[i]));
                mi.setIcon(Resource.getIcon("text"));
                mi.addActionListener(al2);
            }
        }
        String[] marks2 = {
                Messages.getText("doc.PrintDate"),
                Messages.getText("doc.Page"),
                Messages.getText("doc.Other"),
                Messages.getText("doc.CompPath"),
                Messages.getText("doc.CompImage"),
                Messages.getText("swing.Delete")
        };
        String[] iconNames2 = {
                "date", "text", "text", "path", "img", "delete"
        };
        // Chinese menus get an extra shape-based page item right after the page entry, and
        // separators follow the "Other" and image entries.
        for (int i = 0; i < marks2.length; i++) {
            mi = ich.add(new JMenuItem(marks2[i]));
            mi.setIcon(Resource.getIcon(iconNames2[i]));
            mi.addActionListener(al2);
            if (Messages.isChinese() && marks2[i].equals(Messages.getText("doc.Page"))) {
                mi = ich.add(new JMenuItem("\u9875\u7801\u56fe\u5f62"));
                mi.setIcon(Resource.getIcon("text&path2"));
                mi.addActionListener(al2);
            }
            if (marks2[i].equals(Messages.getText("doc.Other")) ||
                    marks2[i].equals(Messages.getText("doc.CompImage"))) {
                ich.addSeparator();
            }
        }
        JMenu page = new JMenu(Messages.getText("doc.Page"));
        page.setIcon(Resource.getIcon("text"));
        miMenu.add(page);
        ActionListener al3 = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                insertPageNumber(((JMenuItem) e.getSource()).getName());
            }
        };
        // Each row is {template stored as the item name, visible label}, and insertPageNumber
        // receives the name. The delete row, with an empty name, is last in both arrays, so it is
        // the entry that gets a separator before it and the delete icon.
        String[][] pageNumberTemplates = {
                { "$[page]", "\u9875\u53f7" },
                { "$[page]/$[pages]", "\u9875\u53f7/\u9875\u6570" },
                { "- $[page] -", "- \u9875\u53f7 -" },
                { "- $[page]/$[pages] -", "- \u9875\u53f7/\u9875\u6570 -" },
                { "\u7b2c$[page]\u9875", "\u7b2c..\u9875" },
                { "\u7b2c$[page]\u9875 \u5171$[pages]\u9875", "\u7b2c..\u9875 \u5171..\u9875" },
                { "...", Messages.getText("doc.Other") },
                { "$progress$", "\u9875\u7801\u8fdb\u5ea6" },
                { "", Messages.getText("swing.Delete") }
        };
        // Menus in other languages keep only the page and page/pages templates, "Other" and
        // delete, without the progress item.
        if (!Messages.isChinese()) {
            pageNumberTemplates = new String[][] {
                    { "$[page]", "page" },
                    { "$[page]/$[pages]", "page/pages" },
                    { "- $[page] -", "- page -" },
                    { "- $[page]/$[pages] -", "- page/pages -" },
                    { "...", Messages.getText("doc.Other") },
                    { "", Messages.getText("swing.Delete") }
            };
        }
        for (int i = 0; i < pageNumberTemplates.length; i++) {
            if (pageNumberTemplates[i][0].length() == 0) {
                page.addSeparator();
            }
            mi = page.add(new JMenuItem(pageNumberTemplates[i][1]));
            mi.setName(pageNumberTemplates[i][0]);
            mi.addActionListener(al3);
            if (i == pageNumberTemplates.length - 1) {
                mi.setIcon(Resource.getIcon("delete"));
            } else if (pageNumberTemplates[i][0].equals("$progress$")) {
                mi.setIcon(Resource.getIcon("progress"));
            } else {
                mi.setIcon(Resource.getIcon("txt"));
            }
        }
        // Barcode submenu: a 3x3 grid of position buttons plus a delete button, built by
        // createBarcodeMenu.
        createBarcodeMenu(miMenu);
        miMenu.addSeparator();
        // Inserts a contents table as wide as the printable width and 24 high, linking each entry
        // to "#_H_${index}". The item name is the leader character: "-" sets the paragraph align
        // to "distribute-" and the text to heading, tab, page reference. The "\\" style keeps the
        // default alignment and separates heading and page with " \\ " instead of a tab.
        ActionListener al4 = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                String style = ((JMenuItem) e.getSource()).getName();
                Document2 doc = builder.getCurrentPage()
                        .getDocumentData();
                TocDocument toc = new TocDocument(doc);
                toc.width = doc.getPageSetup().getPrintableWidth();
                toc.height = 24;
                toc.lineColor = null;
                toc.href = "#_H_${index}";
                Paragraph2 pg = new Paragraph2(doc);
                if (!style.equals("\\")) {
                    pg.align = "distribute" + style;
                }
                toc.children.add(pg);
                pg.getTextRun().text = "${heading}" + (style.equals("\\") ? " \\ "
                        : "\t") + "$[$hp.${index}]";
                DirectoryPanel ste = (DirectoryPanel) ComponentBase.forElement(builder, toc);
                DocumentEditor pv = builder.getActiveComponent();
                pv.insertElementInline(ste);
            }
        };
        JMenu toc = new JMenu(Messages.getText("doc.CompToc"));
        toc.setIcon(Resource.getIcon("dir"));
        String[][] tocStyles = {
                { ".", "H.....1" },
                { "-", "H-----1" },
                { "_", "H_____1" },
                { " ", "H     1" },
                { "\\", "H \\ 1" }
        };
        for (int i = 0; i < tocStyles.length; i++) {
            JMenuItem mi1 = toc.add(new JMenuItem(tocStyles[i][1]));
            mi1.setIcon(Resource.getIcon("dir"));
            mi1.setName(tocStyles[i][0]);
            mi1.addActionListener(al4);
        }
        miMenu.add(toc);
        this.add(insertBtn);
        // One click runs cleanUp on the selection, or on the runs around the caret when nothing is
        // selected.
        btn = new JButton(Resource.getIcon("clear&gen"));
        btn.setToolTipText("\u4e00\u952e\u6e05\u7406");
        btn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                cleanUp();
            }
        });
        this.add(btn);

        // Exports the selection picked by getSelectedCell as a PNG. ".png" is appended when the
        // name lacks it, so "chart" becomes "chart.png", while "a.PNG" is kept because the check
        // lowercases the name.
        btn = new JButton(Resource.getIcon("saveas&img"));
        btn.setToolTipText(Messages.getText("doc.SaveAsImage"));
        btn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                FileChooser jfc = new FileChooser();
                jfc.setSelectedFile(new File("xdoc.png"));
                jfc.setFileFilter(new TypeFileFilter("png", "png"));
                if (jfc.showSaveDialog(builder) == JFileChooser.APPROVE_OPTION) {
                    try {
                        File file = jfc.getSelectedFile();
                        if (!file.getName().toLowerCase().endsWith(".png")) {
                            file = new File(file.getPath() + ".png");
                        }
                        // The stream is opened before the document is built and closed in finally,
                        // so it is closed even when building or writing throws; each exception is
                        // reported through ErrorReporter.
                        FileOutputStream fout = new FileOutputStream(file);
                        try {
                        Document2 doc = new Document2();
                        // Autosize with zero margin and the cell at the origin, so the image is
                        // only as large as the exported cell.
                        doc.body.sizeMode = "autosize";
                        doc.getPageSetup().setAllMargins(0);
                        Cell2 cell = getSelectedCell();
                        cell.x = 0;
                        cell.y = 0;
                        doc.elements.add(cell);
                        ZipPageWriter.write(doc, fout, "png");
                        } finally {
                            fout.close();
                        }
                    } catch (Exception ex) {
                        ErrorReporter.report(builder, ex);
                    }
                }
            }
        });
        this.add(btn);
        // Items "1" to "6" carry their count as their name, and "More" carries "n", which makes
        // insertBlankPages ask for the count.
        insertBtn = new PopupButton(Messages.getText("doc.InsertBlank"));
        insertBtn.setIcon(Resource.getIcon("bpage&undo"));
        insertBtn.setPopupPosition(2);
        miMenu = insertBtn.getPopupMenu();
        ActionListener al54 = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                insertBlankPages(((JMenuItem) e.getSource()).getName());
            }
        };
        for (int i = 1; i < 7; i++) {
            mi = miMenu.add(new JMenuItem(String.valueOf(i)));
            mi.setName(String.valueOf(i));
            mi.addActionListener(al54);
        }
        mi = miMenu.add(new JMenuItem(Messages.getText("doc.More")));
        mi.setName("n");
        mi.addActionListener(al54);
        this.add(insertBtn);
        // Each item's text, such as "java", becomes the mode passed to highlightCode and then to
        // SyntaxHighlighter2.mimeTypeFor.
        insertBtn = new PopupButton(Messages.getText("doc.CodeHighLight"));
        insertBtn.setIcon(Resource.getIcon("format"));
        insertBtn.setPopupPosition(2);
        miMenu = insertBtn.getPopupMenu();
        ActionListener al55 = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                highlightCode(((JMenuItem) e.getSource()).getText());
            }
        };
        String[][] modes = { { "actionscript", "as" }, { "c" }, { "cpp" }, { "cs" }, { "css" },
                { "java" }, { "javascript", "js" }, { "jsp" }, { "mxml" }, { "perl" },
                { "php" },
                { "python", "py" }, { "ruby", "rb" }, { "sql" }, { "bat" }, { "xml" } };
        for (int i = 0; i < modes.length; i++) {
            mi = miMenu.add(new JMenuItem(modes[i][0]));
            mi.addActionListener(al55);
        }
        this.add(insertBtn);
        SwingUtil.addToolBarSeparator(this);
        btn = new JButton(Resource.getIcon("xml"));
        btn.setToolTipText(Messages.getText("doc.ViewSource", "XML"));
        btn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                viewXml();
            }
        });
        this.add(btn);
        btn = new JButton(Resource.getIcon("json"));
        btn.setToolTipText(Messages.getText("doc.ViewSource", "JSON"));
        btn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                viewJson();
            }
        });
        this.add(btn);
    }

    /**
     * Maps a menu label back to an element type. A label starting with a space is an input item:
     * the rest is matched against the localized input names to give "textfield:<kind>", or plain
     * "textfield" when none match. Other labels are matched against the localized "doc.Comp"
     * names, and the matching index selects componentTypes[i].
     */
    protected void insertComponent(String typ) {
        String t = null;
        DocumentEditor de = builder.getActiveComponent();
        if (!(de instanceof PageEditor)) {
            int i = 0;
            if (typ.startsWith(" ")) {
                i = 10;
                for (int j = 0; j < inputTypes.length; j++) {
                    if (Messages.getText("doc.input." + inputTypes[j]).equals(typ.substring(1))) {
                        t = "textfield:" + inputTypes[j];
                        break;
                    }
                }
                if (t == null) {
                    t = "textfield";
                }
            } else {
                for (i = 0; i < componentNames.length; i++) {
                    if (Messages.getText("doc.Comp" + componentNames[i]).equals(typ)) {
                        break;
                    }
                }
                t = componentTypes[i];
            }
            // A grid panel with a selection gets the type through applyStyleToSelection, and a
            // sheet panel through setCellType; both return without replacing the component.
            if (de instanceof GridPanel) {
                GridPanel tv = (GridPanel) de;
                if (tv.hasSelection()) {
                    tv.applyStyleToSelection(t);
                    return;
                }
            } else if (de instanceof SheetPanel) {
                ((SheetPanel) de).setCellType(t);
                return;
            }
            // Otherwise the active component is swapped for a new element of the type. A nested
            // editor asks its parent editor to replace it; one under a DocumentCanvas is rebuilt
            // from the canvas ruler and shown as the page. The new element becomes the active,
            // selected and focused component.
            ComponentBase ce = null;
            if (de.getParent() instanceof DocumentEditor) {
                ce = ((DocumentEditor) de.getParent()).replaceElement((ComponentBase) de, t);
            } else if (de.getParent() instanceof DocumentCanvas) {
                DocumentCanvas ste = (DocumentCanvas) de.getParent();
                ce = DocumentEditor.createElementOfType(ste.getRuler(), (ComponentBase) de, t);
                ste.showPage((Cell2) ce.syncElement());
            }
            if (ce != null) {
                builder.setActiveComponent((DocumentEditor) ce);
                ce.selected = true;
                ce.requestFocus();
            }
        } else {
            // A page editor is not replaced itself. In text view (a "view" attribute of "text" or
            // empty), its first embedded component becomes active and the call repeats on it; with
            // nothing embedded, or in another view, nothing changes.
            PageEditor pv = (PageEditor) de;
            if (pv.getDocumentData().getAttribute("view").equals("text")
                    || pv.getDocumentData().getAttribute("view").equals(
                            "")) {
                ComponentBase ce = pv.embedded.isEmpty() ? null : (ComponentBase) pv.embedded.get(0);
                if (ce != null) {
                    builder.setActiveComponent((DocumentEditor) ce);
                    insertComponent(typ);
                }
            }
        }
    }

    /**
     * Sets center alignment both as a property and as an attribute of the active component, then
     * refreshes the view and selects the component again.
     */
    private void alignCenter() {
        builder.getActiveComponent().setProperty("align", "center");
        builder.getActiveComponent().setAttribute("align", "center");
        builder.refreshView();
        builder.selectComponent(builder.getActiveComponent(), true);
    }

    private void showPopup(JComponent btn) {
        SwingUtil.showPopup(btn, popupMenu, 2);
    }

    /**
     * Picks what to export: the current selection if there is one. Otherwise, for a component, its
     * parent editor's selection when nested, or the component itself. Otherwise the runs around
     * the caret, or the current item marked selected. The chosen component is synced to a Cell2
     * and normalized before it is returned.
     */
    private Cell2 getSelectedCell() {
        DocumentEditor de = builder.getActiveComponent();
        ComponentBase ce;
        if (de.hasSelection()) {
            ce = de.createElementFromSelection(de.getDocumentData(), true, true);
        } else if (de instanceof ComponentBase) {
            if (de.getParent() instanceof DocumentEditor) {
                ce = ((DocumentEditor) de.getParent()).createElementFromSelection(de.getDocumentData(), true,
                        true);
            } else {
                ce = (ComponentBase) de;
            }
        } else {
            if (de.getCurrentItem() instanceof TextRun3) {
                de.getRunsAround(true);
            } else {
                ((ComponentBase) de.getCurrentItem()).selected = true;
            }
            ce = de.createElementFromSelection(de.getDocumentData(), true, true);
        }
        Cell2 cell = (Cell2) ce.syncElement();
        cell.normalize();
        return cell;
    }

    /**
     * The submenu holds one menu item used as a container for a 3x3 grid of unlabelled buttons
     * named "lefttop" to "rightbottom", and a delete button named "". The shared listener hides
     * the parent popup and passes the button name to insertBarcode. The returned item is the
     * container.
     */
    private JMenuItem createBarcodeMenu(final JPopupMenu miMenu) {
        JMenu jm = new JMenu(Messages.getText("doc.CompBarcode"));
        jm.setIcon(Resource.getIcon("barcode"));
        miMenu.add(jm);
        JMenuItem miBarcode = new JMenuItem();
        jm.add(miBarcode);
        miBarcode.setLayout(new BorderLayout());
        ActionListener al = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                miMenu.setVisible(false);
                insertBarcode(((JComponent) e.getSource()).getName());
            }
        };
        JPanel panel = new JPanel(new GridLayout(3, 3));
        String[] styles = { "lefttop", "topcenter", "righttop", "leftcenter", "center", "rightcenter",
                "leftbottom", "bottomcenter", "rightbottom" };
        for (int i = 0; i < styles.length; i++) {
            JButton b = new JButton();
            b.setName(styles[i]);
            panel.add(b);
            b.addActionListener(al);
        }
        miBarcode.add(panel, BorderLayout.CENTER);
        JButton b = new JButton(Messages.getText("swing.Delete"), Resource.getIcon("delete"));
        b.setName("");
        b.setPreferredSize(new Dimension(0, 24));
        b.addActionListener(al);
        miBarcode.add(b, BorderLayout.SOUTH);
        miBarcode.setPreferredSize(new Dimension(120, 120));
        return miBarcode;
    }

    /**
     * The empty style from the delete button calls addBarcode with empty text without asking. Any
     * position asks for the text first, and cancelling returns without change.
     */
    protected void insertBarcode(String style) {
        String text = "";
        if (style.length() > 0) {
            text = ErrorReporter.promptText(builder, Messages.getText("swing.Text"), "",
                    CompletionKeyListener.getInstance(builder));
            if (text == null) {
                return;
            }
        }
        builder.getCurrentPage().addBarcode(style, text);
    }

    /**
     * Fields are filled before resolution, so the resolved document includes the generated inputs.
     */
    public void applyChanges() {
        autoFillLabels();
        builder.updateDocument(PlaceholderResolver.resolveDocument(builder.getActiveDoc()));
        builder.resetSideView();
    }

    /**
     * fieldNames gathers each assigned name so later duplicates get numeric suffixes. Document
     * panes are processed from their page frame, sheet editors through the selected sheet's cell
     * map, and other editors directly.
     */
    public void autoFillLabels() {
        HashSet<String> fieldNames = new HashSet<String>();
        PageEditor pe = builder.getCurrentPage();
        if (pe instanceof DocumentPane) {
            DocumentPane dp = (DocumentPane) pe;
            processContainer(dp.pageView.pageFrame, fieldNames);
        } else if (pe instanceof SheetEditorPanel) {
            SheetEditorPanel sp = (SheetEditorPanel) pe;
            CellGrid s = sp.getSelectedEditor().getSheet();
            Map<CellKey, Cell2> map = s.cells;
            int idx = 0;
            // Input cells are left alone. Blank cells become inputs named after a nearby label
            // cell, and other cells are processed as containers; put on an existing key replaces
            // the cell in place.
            for (CellKey key : map.keySet()) {
                Cell2 cell = map.get(key);
                if (cell instanceof InputElement) {
                    continue;
                }
                if (isBlank(cell)) {
                    InputElement inp = new InputElement(pe.getDocumentData());
                    inp.lineColor = cell.lineColor;
                    boolean filled = false;
                    // The label comes from the cell to the left first. If that cell is missing or
                    // strips to empty, the nearest non-empty cell above is used, and the row
                    // distance is appended after assignFieldType, so a "Name" label two rows up
                    // gives "Name2".
                    if (key.col > 0) {
                        if (map.containsKey(new CellKey(key.row, key.col - 1))) {
                            String sss = stripPunctuation((map.get(new CellKey(key.row, key.col - 1)))
                                    .toString());
                            if (sss.length() > 0) {
                                inp.name = sss;
                                assignFieldType(inp, fieldNames);
                                filled = true;
                            }
                        }
                    }
                    if (!filled) {
                        if (key.row > 0) {
                            for (int row = key.row - 1; row >= 0; row--) {
                                if (map.containsKey(new CellKey(row, key.col))) {
                                    String sss = stripPunctuation((map
                                            .get(new CellKey(row, key.col))).toString());
                                    if (sss.length() > 0) {
                                        inp.name = sss;
                                        assignFieldType(inp, fieldNames);
                                        inp.name = (inp.name + (key.row - row));
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    cell = inp;
                } else {
                    // A non-blank cell is processed through a component view and synced back with
                    // its name cleared; a cell holding just one paragraph with one input is
                    // replaced by that input, given a black line colour.
                    ComponentBase ce = ComponentBase.forElement(builder, cell);
                    processContainer(ce, fieldNames);
                    cell = (Cell2) ce.syncElement();
                    cell.name = "";
                    if (cell.children.size() == 1 && cell.children.get(0) instanceof Paragraph2) {
                        if (((Paragraph2) cell.children.get(0)).children.size() == 1
                                && ((Paragraph2) cell.children.get(0)).children
                                        .get(0) instanceof InputElement) {
                            cell = (Cell2) ((Paragraph2) cell.children.get(0)).children.get(0);
                            cell.lineColor = Color.BLACK;
                        }
                    }
                }
                map.put(key, cell);
            }
        } else {
            processContainer(pe, fieldNames);
        }
    }

    /**
     * Reduces label text to a field name. After trimming, a listed punctuation mark that is not
     * the last character throws away everything collected so far, while a final mark is kept.
     * "a,b" keeps "b" and "ab." keeps "ab."; the ASCII colon is not in the list. The result then
     * goes through XmlUtil.fixName.
     */
    private String stripPunctuation(String sss) {
        sss = sss.trim();
        String punc = ",.!?\uff0c\u3001\u3002\uff0e\uff1b\uff1a\uff1f\uff01\ufe30\u2026\ufe50\ufe51\ufe52\ufe54\ufe55\ufe56\ufe57";
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < sss.length(); i++) {
            if (punc.indexOf(sss.charAt(i)) >= 0 && i < sss.length() - 1) {
                sb.setLength(0);
            } else {
                sb.append(sss.charAt(i));
            }
        }
        sss = sb.toString();
        sss = XmlUtil.fixName(sss, "");
        return sss;
    }

    /**
     * Converts fill-in patterns inside an editor into fields, recursing into nested editors with
     * the same fieldNames set. Grid panels are handled cell by cell and return before the float
     * and layout steps. Other editors have their runs split and their nested items processed,
     * followed by passes per paragraph that merge date triples and adjacent text fields, name
     * fields from the run before them, and fix sizes and types.
     */
    private void processContainer(DocumentEditor dv, Set fieldNames) {
        if (dv instanceof GridPanel) {
            GridPanel gv = (GridPanel) dv;
            for (int row = 0; row < gv.cells.length; row++) {
                for (int col = 0; col < gv.cells[row].length; col++) {
                    // Skipped: empty slots, cells with a parent, and cells whose inner element is
                    // already an input.
                    if (gv.cells[row][col] == null || gv.cells[row][col].parent != null
                            || gv.cells[row][col].resolveInner() instanceof InputElement) {
                        continue;
                    }
                    Cell2 ce;
                    if (isBlank(gv.cells[row][col].resolveInner())) {
                        InputElement inp = new InputElement(gv.element.context);
                        inp.lineColor = gv.cells[row][col].resolveInner().lineColor;
                        boolean filled = false;
                        // The left search steps past empty and parented slots to the first real
                        // cell and tries only that one, so an empty label there ends the search.
                        int deltaCol = 1;
                        while (col - deltaCol >= 0) {
                            if (gv.cells[row][col - deltaCol] == null
                                    || gv.cells[row][col - deltaCol].parent != null) {
                                deltaCol++;
                                continue;
                            }
                            String sss = stripPunctuation(gv.cells[row][col - deltaCol].toString());
                            if (sss.length() > 0) {
                                inp.name = sss;
                                assignFieldType(inp, fieldNames);
                                filled = true;
                            }
                            break;
                        }
                        // The upward search takes the nearest non-empty cell in the same column
                        // and appends the row distance before assignFieldType, so a "Qty" label
                        // one row up gives "Qty1".
                        if (!filled) {
                            if (row > 0) {
                                for (int row1 = row - 1; row1 >= 0; row1--) {
                                    if (gv.cells[row1][col] != null) {
                                        String sss = stripPunctuation(gv.cells[row1][col].toString());
                                        if (sss.length() > 0) {
                                            inp.name = sss + (row - row1);
                                            assignFieldType(inp, fieldNames);
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        ce = inp;
                    } else {
                        ComponentBase cv = ComponentBase.forElement(builder, gv.cells[row][col].resolveInner());
                        processContainer(cv, fieldNames);
                        ce = (Cell2) cv.syncElement();
                        ce.name = "";
                        // As in the sheet path, a cell reduced to one paragraph holding one input
                        // is replaced by that input with a black line colour.
                        if (ce.children.size() == 1 && ce.children.get(0) instanceof Paragraph2) {
                            if (((Paragraph2) ce.children.get(0)).children.size() == 1
                                    && ((Paragraph2) ce.children.get(0)).children.get(0) instanceof InputElement) {
                                ce = (Cell2) ((Paragraph2) ce.children.get(0)).children.get(0);
                                ce.lineColor = Color.BLACK;
                            }
                        }
                    }
                    gv.cells[row][col].setInner(ce);
                }
            }
            return;
        } else {
            dv.rebuildParagraphs();
            for (int i = 0; i < dv.paragraphs.size(); i++) {
                DocContext pg = (DocContext) dv.paragraphs.get(i);
                for (int j = 0; j < pg.items.size(); j++) {
                    if (pg.items.get(j) instanceof TextRun3) {
                        TextRun3 tl = (TextRun3) pg.items.get(j);
                        // A run ending in an ASCII or full-width colon right before a field
                        // already labels it, so it is left unsplit.
                        if (j < pg.items.size() - 1
                                && (tl.run.text.endsWith(":") || tl.run.text.endsWith("\uff1a"))
                                && pg.items.get(j + 1) instanceof FormField) {
                        } else {
                            // splitText returns null when no pattern applies. Otherwise its pieces
                            // replace the run in order, new components are registered as embedded,
                            // and j moves past them so they are not split again.
                            List vec = splitText(tl);
                            if (vec != null) {
                                pg.items.remove(j);
                                for (int k = 0; k < vec.size(); k++) {
                                    if (vec.get(k) instanceof ComponentBase) {
                                        dv.addEmbedded((ComponentBase) vec.get(k));
                                    }
                                    pg.items.add(j + k, vec.get(k));
                                }
                                j += (vec.size() - 1);
                            }
                        }
                    } else {
                        // Any item that is not a text run is treated as a nested editor and
                        // processed recursively.
                        processContainer((DocumentEditor) pg.items.get(j), fieldNames);
                    }
                }
                // merge "field year field month field day" into one date field
                for (int j = 0; j < pg.items.size(); j++) {
                    // Needs six items from j: field, year text, field, month text, field, and a
                    // run starting with the day mark. Removing at j repeatedly shifts the list, so
                    // the three fields and two marker runs are taken out in order. The day run is
                    // then dropped or cut after its first day mark, and one 148x32 date field
                    // styled from it is inserted at j.
                    if (pg.items.get(j) instanceof FormField
                            && j + 5 < pg.items.size()
                            && pg.items.get(j + 1) instanceof TextRun3
                            && ((TextRun3) pg.items.get(j + 1)).run.text.trim().equals("\u5e74")
                            && pg.items.get(j + 2) instanceof FormField
                            && pg.items.get(j + 3) instanceof TextRun3
                            && ((TextRun3) pg.items.get(j + 3)).run.text.trim().equals("\u6708")
                            && pg.items.get(j + 4) instanceof FormField
                            && pg.items.get(j + 5) instanceof TextRun3
                            && ((TextRun3) pg.items.get(j + 5)).run.text.trim().startsWith("\u65e5")) {
                        dv.removeEmbedded((ComponentBase) pg.items.remove(j));
                        pg.items.remove(j);
                        dv.removeEmbedded((ComponentBase) pg.items.remove(j));
                        pg.items.remove(j);
                        dv.removeEmbedded((ComponentBase) pg.items.remove(j));
                        TextRun3 tl = (TextRun3) pg.items.get(j);
                        if (tl.run.text.trim().equals("\u65e5")) {
                            pg.items.remove(j);
                        } else {
                            tl.run.text = tl.run.text.substring(tl.run.text.indexOf("\u65e5") + 1);
                        }
                        FormField ff = new FormField(builder, new InputElement(pg.paragraph.context));
                        copyStyle((InputElement) ff.element, tl.run);
                        ff.setProperty("type", "date");
                        ff.setProperty("line", "0001");
                        ff.setProperty("format", "d:yyyy\u5e74MM\u6708dd\u65e5");
                        ff.setSize(148, 32);
                        dv.addEmbedded(ff);
                        pg.items.add(j, ff);
                    }
                }
                // Only fields of type "text" or empty take part; a field of another type ends the
                // merge.
                for (int j = 0; j < pg.items.size(); j++) {
                    if (pg.items.get(j) instanceof FormField) {
                        FormField ff = (FormField) pg.items.get(j);
                        if (((InputElement) ff.element).type.equals("text")
                                || ((InputElement) ff.element).type.equals("")) {
                            // A run of plain text fields collapses into the first one, which adds
                            // the width of each field it absorbs.
                            while (j + 1 < pg.items.size()
                                    && pg.items.get(j + 1) instanceof FormField) {
                                FormField ff2 = (FormField) pg.items.get(j + 1);
                                if (((InputElement) ff2.element).type.equals("text")
                                        || ((InputElement) ff2.element).type.equals("")) {
                                    dv.removeEmbedded(ff2);
                                    pg.items.remove(j + 1);
                                    ff.setSize(ff.getWidth() + ff2.getWidth(), ff.getHeight());
                                } else {
                                    break;
                                }
                            }
                            // A field wider than the content area becomes a textarea as wide as
                            // the content, with one default-font line per content width covered
                            // plus five grid steps. The width read is the width before resizing,
                            // so 1000 wide on 400 of content, with font size 14 and grid 8, gives
                            // ceil(2.5) = 3 lines and a height of 3*14+40 = 82.
                            if (ff.getWidth() > dv.getContentWidth()) {
                                ((InputElement) ff.element).type = "textarea";
                                ff.setSize(dv.getContentWidth(), ((int) Math.ceil(ff.getWidth()
                                        / (double) dv.getContentWidth()) * XFont.defaultFontSize)
                                        + builder.getGridSize() * 5);
                            }
                        }
                    }
                }
                // A text run directly before a field names it with its stripped text, so a run
                // "Name" names the next field "Name", and j skips that field. A run that strips to
                // empty leaves the name as it was.
                ArrayList elements = pg.items;
                for (int j = 0; j < elements.size(); j++) {
                    if (elements.get(j) instanceof TextRun3) {
                        TextRun3 tl = (TextRun3) elements.get(j);
                        if (j + 1 < elements.size()
                                && elements.get(j + 1) instanceof FormField) {
                            String sss = stripPunctuation(tl.run.text);
                            if (sss.length() > 0) {
                                ((FormField) elements.get(j + 1)).element.name = sss;
                                j++;
                            }
                        }
                    }
                }
                // Last pass per field: the height is raised to toPixels(size+18) when below
                // size+8, so size 12 and height 15 give toPixels(30). Names with the first two
                // checked suffixes get 180x88 and the next two 168x168, the same suffixes that
                // assignFieldType turns into "sign" and "image" fields.
                for (int j = 0; j < elements.size(); j++) {
                    if (elements.get(j) instanceof FormField) {
                        FormField ff = ((FormField) elements.get(j));
                        InputElement ie = (InputElement) ff.element;
                        int size = NumberUtil.toInt(ie.getFontMap().get("size"), XFont.defaultFontSize);
                        if (ie.height < size + 8) {
                            ff.setSize(ff.getWidth(), builder.toPixels((double) (size + 10 + 8)));
                        }
                        if (ie.name.endsWith("\u7b7e\u5b57") || ie.name.endsWith("\u7b7e\u540d")) {
                            ff.setSize(180, 88);
                        } else if (ie.name.endsWith("\u76d6\u7ae0") || ie.name.endsWith("\u516c\u7ae0")) {
                            ff.setSize(168, 168);
                        }
                        assignFieldType(ie, fieldNames);
                    }
                }
            }
        }
        // Floats are processed with the same fieldNames set, so names stay unique across them too,
        // and the final layout picks up the replaced and resized items.
        for (int i = 0; i < dv.floats.size(); i++) {
            processContainer((DocumentEditor) dv.floats.get(i), fieldNames);
        }
        dv.layoutLines();
    }

    private List splitText(TextRun3 tl) {
        List vec = null;
        String txt = tl.getText();
        // In underlined runs a space counts as one underscore, and a tab, a no-break space or an
        // ideographic space counts as two; an underlined "Name   " becomes "Name___" and is split.
        if (tl.getUnderline() > 0) {
            txt = StringUtil.replace(txt, new String[] {
                    " ", "\t", String.valueOf('\u00A0'), String.valueOf('\u3000')
            },
                    new String[] {
                            "_", "__", "__", "__"
                    });
        }
        int index = txt.indexOf("__");
        // The run's font size is the width unit for every field built below.
        int indent = tl.run.fontSize;
        if (index >= 0) {
            vec = new ArrayList();
            // Each round emits the text before the underscores, then one field sized by the
            // underscore count n: width n*fontSize/3 plus four grid steps, height fontSize plus
            // five. With font 12 and grid 8, "Name____ here" gives "Name", a 48x52 field and "
            // here". An underscore run that reaches the end is counted through the last index and
            // clears txt.
            while (index >= 0) {
                if (index > 0) {
                    TextRun3 tl2 = new TextRun3(tl);
                    tl2.setText(txt.substring(0, index));
                    vec.add(tl2);
                    txt = txt.substring(index);
                }
                for (int i = 0; i < txt.length(); i++) {
                    if (txt.charAt(i) == '_') {
                        if (i == txt.length() - 1) {
                            FormField ff = new FormField(builder, new InputElement(tl.run.context));
                            copyStyle((InputElement) ff.element, tl.run);
                            ff.setSize((i + 1) * indent / 3 + builder.getGridSize() * 4, indent + builder.getGridSize() * 5);
                            ff.setProperty("line", "0001");
                            vec.add(ff);
                            txt = "";
                        }
                        continue;
                    }
                    FormField ff = new FormField(builder, new InputElement(tl.run.context));
                    ff.setSize(i * indent / 3 + builder.getGridSize() * 4, indent + builder.getGridSize() * 5);
                    ff.setProperty("line", "0001");
                    copyStyle((InputElement) ff.element, tl.run);
                    txt = txt.substring(i);
                    vec.add(ff);
                    break;
                }
                index = txt.indexOf("__");
            }
            if (txt.length() > 0) {
                TextRun3 tl2 = new TextRun3(tl);
                tl2.setText(txt);
                vec.add(tl2);
            }
        } else if (txt.indexOf("\u5e74") >= 0 && txt.indexOf(" \u6708") > 0 && txt.indexOf(" \u65e5") > 0) {
            int from = txt.indexOf("\u5e74");
            int to = txt.indexOf(" \u65e5");
            if (to > from && txt.substring(from, to + 2).replaceAll(" ", "").equals("\u5e74\u6708\u65e5")) {
                // Spaces just before the year marker are moved out of the preceding run and into
                // the field's span.
                while (from > 0 && txt.charAt(from - 1) == ' ') {
                    from--;
                }
                vec = new ArrayList();
                if (from > 0) {
                    TextRun3 tl2 = new TextRun3(tl);
                    tl2.setText(txt.substring(0, from));
                    vec.add(tl2);
                }
                FormField ff = new FormField(builder, new InputElement(tl.run.context));
                ff.element.name = "\u65e5\u671f";
                copyStyle((InputElement) ff.element, tl.run);
                ff.setProperty("type", "date");
                ff.setProperty("line", "0001");
                ff.setProperty("format", "d:yyyy\u5e74MM\u6708dd\u65e5");
                ff.setSize(140, 32);
                vec.add(ff);
                if (to + 2 < txt.length()) {
                    TextRun3 tl2 = new TextRun3(tl);
                    tl2.setText(txt.substring(to + 2));
                    vec.add(tl2);
                }
            }
        } else if (txt.indexOf(":") > 0 || txt.indexOf("\uff1a") > 0) {
            StringBuffer sb = new StringBuffer();
            vec = new ArrayList();
            for (int i = 0; i < txt.length(); i++) {
                char ch = txt.charAt(i);
                if (ch == ':' || ch == '\uff1a') {
                    int spaceCount = 0;
                    while (i + 1 < txt.length()) {
                        i++;
                        if (txt.charAt(i) != ' ') {
                            i--;
                            break;
                        } else {
                            spaceCount++;
                        }
                    }
                    TextRun3 tl2 = new TextRun3(tl);
                    tl2.setText(sb.toString() + ch);
                    vec.add(tl2);
                    // && binds tighter than ||. With font 12 and grid 8, "Name: " has one space
                    // and gets 12*6+32 = 104, while five spaces give 5*6+32 = 62.
                    if (spaceCount == 0 && i == txt.length() - 1 || spaceCount > 0
                            && spaceCount < 3) {
                        spaceCount = 12;
                    }
                    if (spaceCount > 0) {
                        FormField ff = new FormField(builder, new InputElement(tl.run.context));
                        ff.element.name = stripPunctuation(sb.toString());
                        copyStyle((InputElement) ff.element, tl.run);
                        ff.setSize(spaceCount * indent / 2 + builder.getGridSize() * 4, indent + builder.getGridSize() * 5);
                        ff.setProperty("line", "0001");
                        vec.add(ff);
                    }
                    sb.setLength(0);
                } else {
                    sb.append(ch);
                }
            }
            if (sb.length() > 0) {
                TextRun3 tl2 = new TextRun3(tl);
                tl2.setText(sb.toString());
                vec.add(tl2);
            }
        } else {
            // a bracket pair holding only spaces becomes an input field
            String s1 = "<{([\u3016\u3010\u300a\uff08";
            String s2 = ">})]\u3017\u3011\u300b\uff09";
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < txt.length(); i++) {
                char ch = txt.charAt(i);
                sb.append(ch);
                // Only an opening bracket whose matching closer follows at least one space
                // qualifies, and the first character that is not a space ends the scan either way.
                // "(   )" gives a run "(", a field (3*fontSize/2 plus four grid steps wide), and
                // the closer starting the next text piece.
                index = s1.indexOf(ch);
                if (index >= 0) {
                    int j;
                    for (j = i + 1; j < txt.length(); j++) {
                        ch = txt.charAt(j);
                        if (ch == ' ') {
                            continue;
                        } else if (ch == s2.charAt(index) && j > i + 1) {
                            if (vec == null) {
                                vec = new ArrayList();
                            }
                            TextRun3 tl2 = new TextRun3(tl);
                            tl2.setText(sb.toString());
                            vec.add(tl2);
                            FormField ff = new FormField(builder, new InputElement(tl.run.context));
                            copyStyle((InputElement) ff.element, tl.run);
                            ff.setSize((j - i - 1) * indent / 2 + builder.getGridSize() * 4, indent + builder.getGridSize() * 5);
                            ff.setProperty("line", "0001");
                            vec.add(ff);
                            sb.setLength(0);
                            sb.append(ch);
                            i = j;
                        }
                        break;
                    }
                }
            }
            // Trailing text is added only once a field was found, so a run without a qualifying
            // bracket pair still returns null.
            if (vec != null && sb.length() > 0) {
                TextRun3 tl2 = new TextRun3(tl);
                tl2.setText(sb.toString());
                vec.add(tl2);
            }
        }
        if (vec != null && vec.size() > 0 && vec.get(0) instanceof TextRun3) {
            String t = ((TextRun3) vec.get(0)).run.text;
            if (t.startsWith("\u25a1")) {
                vec.remove(0);
                vec.addAll(0, splitCheckboxes(tl.run, t));
            }
        } else if (vec == null && txt.startsWith("\u25a1")) {
            vec = splitCheckboxes(tl.run, txt);
        }
        return vec;
    }

    /**
     * Copies the run's font name, size, bold, italic and colour into the input's font properties
     * as strings, and uses the run colour as the line colour when one is set.
     */
    private void copyStyle(InputElement ie, TextRun2 tr) {
        ie.setFontProperty("name", tr.fontName);
        ie.setFontProperty("size", String.valueOf(tr.fontSize));
        ie.setFontProperty("bold", String.valueOf(tr.bold));
        ie.setFontProperty("italic", String.valueOf(tr.italic));
        ie.setFontProperty("color", ColorUtil.toHexString(tr.color));
        if (tr.color != null) {
            ie.lineColor = tr.color;
        }
    }

    /**
     * Chooses the type from the name's suffix, checked in order: borderless "sign" and "image"
     * fields with no line colour, then "file", "date", a "select" with two options, a "stat" with
     * value "sum" for one exact name, or a number data type. Another suffix adds the "rmb" format.
     * A taken name gets the smallest free number, so with "Qty" and "Qty1" taken it becomes
     * "Qty2"; check fields keep shared names.
     */
    private void assignFieldType(InputElement inp, Set fieldNames) {
        String name = inp.name;
        if (name.endsWith("\u7b7e\u5b57") || name.endsWith("\u7b7e\u540d")) {
            inp.type = "sign";
            inp.borderMask = "00000000";
            inp.lineColor = null;
        } else if (name.endsWith("\u76d6\u7ae0") || inp.name.endsWith("\u516c\u7ae0")) {
            inp.type = "image";
            inp.borderMask = "00000000";
            inp.lineColor = null;
        } else if (name.endsWith("\u9644\u4ef6")) {
            inp.type = "file";
        } else if (name.endsWith("\u65e5\u671f") || name.endsWith("\u65f6\u95f4")) {
            inp.type = "date";
        } else if (name.endsWith("\u6027\u522b")) {
            inp.type = "select";
            inp.option = "\n\u7537\n\u5973";
        } else if (name.equals("\u5408\u8ba1")) {
            inp.type = "stat";
            inp.value = "sum";
        } else if (name.endsWith("\u6570") || name.endsWith("\u8d39") || name.endsWith("\u91cf")) {
            inp.dataType = "number";
        }
        if (name.endsWith("\u5927\u5199")) {
            inp.format = "rmb";
        }
        if (fieldNames.contains(name) && !inp.type.equals("check")) {
            int i = 1;
            while (fieldNames.contains(name + i)) {
                i++;
            }
            inp.name = name + i;
        }
        fieldNames.add(inp.name);
        inp.tarType = "rect";
    }

    private List splitCheckboxes(TextRun2 tr, String t) {
        ArrayList vec = new ArrayList();
        if (!t.equals("\u25a1")) {
            String vs[] = t.split("\u25a1");
            for (int i = 0; i < vs.length; i++) {
                vs[i] = vs[i].trim();
                if (vs[i].length() > 0) {
                    String opt = vs[i], name = "";
                    String punc = ",.!?\uff0c\u3001\u3002\uff0e\uff1b\uff1a\uff1f\uff01\ufe30\u2026\ufe50\ufe51\ufe52\ufe54\ufe55\ufe56\ufe57";
                    for (int k = 0; k < opt.length(); k++) {
                        if (punc.indexOf(opt.charAt(k)) >= 0 && k > 0) {
                            name = opt.substring(k + 1);
                            opt = opt.substring(0, k + 1);
                            break;
                        }
                    }
                    FormField ff = new FormField(builder, new InputElement(tr.context));
                    copyStyle((InputElement) ff.element, tr);
                    ff.setSize(tr.fontSize * (opt.length() + 2) + builder.getGridSize() * 4, tr.fontSize + builder.getGridSize() * 5);
                    ff.setProperty("color", "");
                    ff.setProperty("type", "check");
                    ff.setProperty("option", opt);
                    ff.element.name = stripPunctuation(opt);
                    vec.add(ff);
                    if (name.length() > 0) {
                        vec.add(new TextRun3(new DocContext(builder, tr.context), new TextRun2(tr, name)));
                    }
                }
            }
        } else {
            FormField ff = new FormField(builder, new InputElement(tr.context));
            copyStyle((InputElement) ff.element, tr);
            ff.setProperty("color", "");
            ff.setProperty("type", "check");
            vec.add(ff);
        }
        return vec;
    }

    /**
     * Each click builds a new FillColorMenu for the builder and pops it up under the button.
     */
    protected void showColorMenu(JComponent btn) {
        SwingUtil.showPopup(btn, new FillColorMenu(builder), 2);
    }

}
