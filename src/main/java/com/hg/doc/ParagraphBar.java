/*
 * Toolbar that edits the paragraph formatting of the builder's active component: heading level,
 * alignment, line spacing, left and right indents, a paragraph prefix, background color or image,
 * and a page break. Every control ends in applyProperty, which sets one named property on the
 * active component and refreshes the current page. readFrom loads the controls from a DocContext
 * with the updating flag raised, so the listeners fired by those programmatic changes write
 * nothing back, and writeTo copies the control values into a DocContext. The current prefix string
 * is kept as the prefixButton's component name, which the prefix popup, the first-line indent
 * toggle, readFrom and writeTo all read or set.
 */
package com.hg.doc;

import com.hg.swing.Resource;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Bar of paragraph settings.
 */
public class ParagraphBar extends JToolBar implements ChangeListener {

    /**
     * Supplies the active component, the nav bar, the image library and the dialogs the controls
     * act on.
     */
    private DocBuilder builder;
    private JToggleButton[] alignButtons;
    public com.hg.swing.SliderPanel lineSpacingSlider;
    private com.hg.swing.SliderPanel indentLeftSlider;
    private com.hg.swing.SliderPanel indentRightSlider;
    private JToggleButton indentFirstButton;
    private com.hg.swing.PopupButton prefixButton;
    private com.hg.swing.ColorButton backColorChooser;
    private JToggleButton breakPageButton;
    private com.hg.swing.ToolbarCombo headingCombo;

    /**
     * True only while readFrom runs; applyProperty and the heading listener check it so that
     * loading values does not write them back into the document.
     */
    private boolean updating = false;
    /**
     * Holds paragraph.label from readFrom until writeTo; no control edits it, so the label is
     * written back unchanged.
     */
    private String extraStyle = "";

    public ParagraphBar(DocBuilder builder) {
        super(com.hg.util.Messages.getText("doc.ParaBar"));
        this.builder = builder;
        setRollover(true);

        int h = com.hg.swing.SwingUtil.getButtonHeight();

        headingCombo = new com.hg.swing.ToolbarCombo();
        headingCombo.addItem(com.hg.util.Messages.getText("doc.HeadingNormal"));
        // Index 0 is the normal entry and indexes 1 to 6 are headings, so the selected index is
        // the heading level that readFrom and writeTo exchange with paragraph.headingLevel.
        for (int i=1; i<7; i++) {
            headingCombo.addItem(com.hg.util.Messages.getText("doc.Heading")+i);
        }
        headingCombo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
               // The heading property goes through applyProperty, which does its own updating
               // check; the outer check below is needed because navBar.setProperty is called
               // directly and would otherwise fire during readFrom.
               applyProperty("heading", String.valueOf(headingCombo.getSelectedIndex()));
               if (!updating) {
                   int lev = headingCombo.getSelectedIndex();
                   // Level 0 gets the default font and bottom vertical alignment; levels 1 to 6
                   // get the title font and center alignment, with size and line spacing taken
                   // from BuildInfo for that level.
                   builder.navBar.setProperty("fontName", lev != 0 ? XFont.titleFontName : XFont.defaultFontName);
                   builder.navBar.setProperty("fontSize", String.valueOf(BuildInfo.headingFontSize(lev)));
                   builder.navBar.setProperty("valign", lev == 0 ? "bottom" : "center");
                   applyProperty("lineSpacing", String.valueOf(BuildInfo.headingLineSpacing(lev)));
               }
            }
        });
        headingCombo.setToolTipText(com.hg.util.Messages.getText("doc.Heading"));
        headingCombo.setPreferredSize(new Dimension(com.hg.util.Messages.chooseByLocale(68, 88), h));
        headingCombo.setMaximumSize(headingCombo.getPreferredSize());
        add(headingCombo);
        ButtonGroup g = new ButtonGroup();
        alignButtons = new JToggleButton[5];
        // The lower-case names become the button names, which are the values sent as "align" and
        // matched against the context in readFrom; the capitalised names only build message keys.
        String[] alignL = { "left", "center", "right", "justify", "distribute" };
        String[] alignLT = { "Left", "Center", "Right", "Justify", "Distribute" };
        ActionListener alignA = new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
               applyProperty("align", ((JToggleButton)ev.getSource()).getName());
            }
        };
        for (int i=0; i<alignL.length; i++) {
            alignButtons[i] = new JToggleButton(
                    Resource.getIcon("align"+alignL[i]+(alignL[i].equals("center") ? "h" : "")));
            alignButtons[i].setToolTipText(com.hg.util.Messages.getText("doc.Align"+alignLT[i]));
            alignButtons[i].setName(alignL[i]);
            alignButtons[i].addActionListener(alignA);
            // The ButtonGroup keeps at most one alignment button selected.
            g.add(alignButtons[i]);
            add(alignButtons[i]);
        }
        com.hg.swing.SwingUtil.addToolBarSeparator(this);

        lineSpacingSlider = new com.hg.swing.SliderPanel(com.hg.util.Messages.getText("doc.ParaLinespace"), "linespace", 0, 80, 2, 10);
        // Each slider's name is the property name stateChanged sends, and it is also checked there
        // when deciding whether to skip updates during a drag.
        lineSpacingSlider.slider.setName("lineSpacing");
        lineSpacingSlider.slider.addChangeListener(this);
        add(lineSpacingSlider);
        com.hg.swing.PopupButton rateButton = new com.hg.swing.PopupButton(com.hg.util.Messages.getText("doc.ParaLinespaceRate"));
        String[] rates = {"1", "1.25", "1.5", "1.75", "2", "2.5", "3"};
        JPopupMenu menu = rateButton.getPopupMenu();
        ActionListener al = new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                 // The chosen menu text, for example "1.5", is sent unchanged as the value of
                 // "RLS".
                 applyProperty("RLS", ((JMenuItem) ev.getSource()).getText());
            }
        };
        for (int i=0; i<rates.length; i++) {
            JMenuItem mi = new JMenuItem(rates[i]);
            mi.addActionListener(al);
            menu.add(mi);
        }
        add(rateButton);

        indentLeftSlider = new com.hg.swing.SliderPanel(com.hg.util.Messages.getText("doc.ParaIndentLeft"), "indent", -100, 400, 10, 100);
        indentLeftSlider.slider.setName("indent");
        indentLeftSlider.slider.addChangeListener(this);
        indentFirstButton = new JToggleButton(Resource.getIcon("tab"));
        indentFirstButton.setToolTipText(com.hg.util.Messages.getText("doc.ParaIndentFirst"));
        indentFirstButton.setPreferredSize(new Dimension(indentFirstButton.getPreferredSize().height,indentFirstButton.getPreferredSize().height));
        indentFirstButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                // "{t}" is the same token the tab button in the prefix popup produces, and
                // readFrom selects this toggle only when the prefix is exactly "{t}".
                String text = indentFirstButton.isSelected() ? "{t}" : "";
                applyProperty("prefix", text);
                // Keeps the stored prefix in step, so writeTo and the popup's edit and text
                // buttons see the new value.
                prefixButton.setName(text);
            }
        });
        indentLeftSlider.labelPanel.add(indentFirstButton, "West");
        add(indentLeftSlider);
        indentRightSlider = new com.hg.swing.SliderPanel(com.hg.util.Messages.getText("doc.ParaIndentRight"), "indent2", -100, 400, 10, 100);
        indentRightSlider.slider.setName("rightIndent");
        indentRightSlider.slider.addChangeListener(this);
        add(indentRightSlider);

        prefixButton = new com.hg.swing.PopupButton(com.hg.util.Messages.getText("doc.ParaPrefix"), "prefix");
        prefixButton.setName(""); // holds the current prefix
        JPopupMenu psm = prefixButton.getPopupMenu();
        psm.setLayout(new GridLayout(7,4));
        ActionListener pal = new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                 // The popup is hidden before any chooser, dialog or prompt below is opened.
                 prefixButton.popupMenu.setVisible(false);
                 JButton b = (JButton) ev.getSource();
                 String text = b.getText();
                 // Popup buttons are told apart by tooltip; the bullet-symbol buttons have none,
                 // so they match no branch and their label text becomes the prefix.
                 if (com.hg.util.Messages.getText("doc.PrefixImg").equals(b.getToolTipText())) {
                    // A null result means the chooser was cancelled, and the prefix is left
                    // unchanged.
                    text = builder.getImageLib().chooseImage(4);
                    if (text == null)
                        return;
                    // The "img:" and "shape:" tags are what the edit branch checks to rebuild an
                    // element from the stored prefix.
                    text = "img:"+text;
                 } else if (com.hg.util.Messages.getText("doc.PrefixShape").equals(b.getToolTipText())) {
                    text = builder.findShape("");
                    if (text == null)
                        return;
                    text = "shape:"+text;
                 } else if (com.hg.util.Messages.getText("doc.PrefixEdit").equals(b.getToolTipText())) {
                    // The edit branch turns the stored prefix into XML for the dialog: "img:"
                    // becomes an ImageElement, "shape:" a 100 by 100 PatternShape with black
                    // outline and no fill, plain text a TextRun2, and a prefix already starting
                    // with "<" is passed as it is.
                    EditDialog ep = new EditDialog(builder);
                    text = prefixButton.getName();
                    if (text.startsWith("img:")) {
                        ImageElement oi = new ImageElement(new Document2());
                        oi.imageData = text.substring(4);
                        // The image is laid out in autosize mode and then switched to normal
                        // before it is serialised.
                        oi.sizeMode = "autosize";
                        oi.layout();
                        oi.sizeMode = "normal";
                        text = AttributeUtil.toXml(oi);
                    } else if (text.startsWith("shape:")) {
                        PatternShape oi = new PatternShape(new Document2());
                        oi.path = text.substring(6);
                        oi.width = oi.height = 100;
                        oi.lineColor = Color.black;
                        oi.fillColor = null;
                        text = AttributeUtil.toXml(oi);
                    } else if (!text.startsWith("<")) {
                        Object tr = new TextRun2(new Document2());
                        ((TextRun2)tr).text = text;
                        text = AttributeUtil.toXml(tr);
                    }
                    ep.loadXdoc(text);
                    ep.refresh();
                    // Cancelling the dialog leaves the prefix unchanged; on confirm the XML it
                    // returns starts with "<", so the next edit loads it directly.
                    if (!ep.confirmed)
                        return;
                    text = ep.toXmlString();
                 } else if (com.hg.util.Messages.getText("swing.Text").equals(b.getToolTipText())) {
                    // The prompt is prefilled with the current prefix, and a null result means
                    // cancel.
                    text = com.hg.swing.ErrorReporter.promptText(
                             builder,
                             com.hg.util.Messages.getText("swing.Text"),
                             prefixButton.getName());
                    if (text == null)
                        return;
                 } else if (com.hg.util.Messages.getText("doc.PrefixIndent").equals(b.getToolTipText()))
                    text = "{t}";
                 else if (com.hg.util.Messages.getText("swing.Clear").equals(b.getToolTipText()))
                    text = "";
                 // Reached for bullet symbols, the tab token, text, shape, image, confirmed edits
                 // and clear, which stores an empty prefix.
                 applyProperty("prefix", text);
                 prefixButton.setName(text);
            }
        };
        // The first and last entries of bulletSymbols get no button; with ten entries, buttons are
        // made for indexes 1 to 8.
        for (int i=1; i<DocPropertyPanel.bulletSymbols.length - 1; i++) {
            JButton ib = new JButton(DocPropertyPanel.bulletSymbols[i]);
            ib.addActionListener(pal);
            psm.add(ib);
        }
        JButton tb = new JButton(Resource.getIcon("tab"));
        tb.setToolTipText(com.hg.util.Messages.getText("doc.PrefixIndent"));
        tb.addActionListener(pal);
        psm.add(tb);
        tb = new JButton(Resource.getIcon("three"));
        tb.setToolTipText(com.hg.util.Messages.getText("swing.Text"));
        tb.addActionListener(pal);
        psm.add(tb);
        tb = new JButton(Resource.getIcon("path2"));
        tb.setToolTipText(com.hg.util.Messages.getText("doc.PrefixShape"));
        tb.addActionListener(pal);
        psm.add(tb);
        tb = new JButton(Resource.getIcon("img"));
        tb.setToolTipText(com.hg.util.Messages.getText("doc.PrefixImg"));
        tb.addActionListener(pal);
        psm.add(tb);
        tb = new JButton(Resource.getIcon("edit"));
        tb.setToolTipText(com.hg.util.Messages.getText("doc.PrefixEdit"));
        tb.addActionListener(pal);
        psm.add(tb);
        tb = new JButton(Resource.getIcon("clear"));
        tb.setToolTipText(com.hg.util.Messages.getText("swing.Clear"));
        tb.addActionListener(pal);
        psm.add(tb);
        add(prefixButton);

        backColorChooser = new com.hg.swing.ColorButton(
                "backColor",
                com.hg.util.Messages.getText("doc.ParaBackColor"),
                "cparab",
                null);
        // Color changes reach stateChanged, which applies the button's name with its value.
        backColorChooser.changeListener = this;
        add(backColorChooser);
        JButton _bbi = new JButton(Resource.getIcon("cparab&img"));
        _bbi.setToolTipText(com.hg.util.Messages.getText("doc.ParaBackImg"));
        _bbi.addActionListener(new ActionListener() {
           public void actionPerformed(ActionEvent ev) {
               String bimg = builder.getImageLib().openChooser();
               if (bimg != null) {
                   // A null from the chooser means nothing was picked, so no property is set.
                   applyProperty(":backImg", bimg);
               }
           }
        });
        // The image button is handed to the color chooser as its extra button rather than added to
        // the toolbar here.
        backColorChooser.extraButton = _bbi;
        breakPageButton = new JToggleButton(Resource.getIcon("bp"));
        breakPageButton.setToolTipText(com.hg.util.Messages.getText("doc.ParaBreakPage"));
        breakPageButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                // The value is sent as the string "true" or "false".
                applyProperty("breakPage", String.valueOf(breakPageButton.isSelected()));
            }
        });
        add(breakPageButton);
        com.hg.swing.SwingUtil.addToolBarSeparator(this);
        JButton b = new JButton(Resource.getIcon("p"));
        b.setToolTipText(com.hg.util.Messages.getText("doc.ParaAttribute"));
        b.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                showDataSource();
            }
        });
        add(b);
        b = new JButton(Resource.getIcon("t"));
        b.setToolTipText(com.hg.util.Messages.getText("doc.TextAttribute"));
        b.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                showSettings();
            }
        });
        add(b);
    }

    protected void showSettings() {
        builder.showSettings();
    }

    protected void showDataSource() {
        // the paragraph attributes of the caret's paragraph
        DocLine line = builder.getActiveComponent().getCurrentLine();
        // null is passed when the active component has no current line.
        builder.editAttributes(line == null ? null : line.context);
    }


    /* (non-Javadoc)
     * @see javax.swing.event.ChangeListener#stateChanged(javax.swing.event.ChangeEvent)
     */
    public void stateChanged(ChangeEvent e) {
        // Only color buttons and sliders are handled; events from any other source are ignored.
        if (e.getSource() instanceof com.hg.swing.ColorButton) {
            com.hg.swing.ColorButton cc = (com.hg.swing.ColorButton)e.getSource();
            applyProperty(cc.getName(), cc.getValue());
        } else if (e.getSource() instanceof JSlider) {
            JSlider slider = (JSlider) e.getSource();
            // While a slider is being dragged over a PageEditor selection that spans more than 100
            // offsets, for example offsets 20 to 250 (230 apart), the intermediate values are
            // dropped; the final event, once dragging ends, is always applied.
            if (slider.getValueIsAdjusting()) {
                if ((slider.getName().equals("indent")
                    || slider.getName().equals("rightIndent")
                    || slider.getName().equals("lineSpacing"))
                    && builder.getActiveComponent() instanceof PageEditor
                    && builder.getActiveComponent().hasSelection()) {
                    // skip live updates while dragging over a large selection
                    if (Math.abs(builder.getActiveComponent().selection.end.offset
                            - builder.getActiveComponent().selection.start.offset) > 100)
                        return;
                }
            }
            applyProperty(slider.getName(), String.valueOf(slider.getValue()));
        }
    }

    /**
     * Single route from every control to the document; each call sets one property and refreshes
     * the page, and nothing happens while updating is true.
     */
    protected void applyProperty(String name, Object value) {
        if (!updating) {
            builder.getActiveComponent().setProperty(name, value);
            builder.refreshCurrentPage();
        }
    }

    /**
     * Read this panels values from a doc context.
     * @param context DocContext
     */
    public void readFrom(DocContext context) {
        // Raised first because setting the combo index and the slider values fires the same
        // listeners that user input does.
        this.updating = true;
        this.headingCombo.setSelectedIndex(context.paragraph.headingLevel);
        this.lineSpacingSlider.setValue(context.getLineSpacing());
        this.indentLeftSlider.setValue(context.getIndentLeft());
        this.indentRightSlider.setValue(context.getIndentRight());
        // When no button matches the context alignment, the previous selection stays.
        for (int i=0; i<alignButtons.length; i++) {
            if (alignButtons[i].getName().equals(context.getAlign())) {
                alignButtons[i].setSelected(true);
                break;
            }
        }
        breakPageButton.setSelected(context.isBreakPage());
        this.prefixButton.setName(context.paragraph.prefix);
        // The prefix must not be null here, since equals is called on it.
        this.indentFirstButton.setSelected(context.paragraph.prefix.equals("{t}"));
        // The background color is converted to a hex string because that is the form the color
        // button holds.
        this.backColorChooser.setValue(com.hg.util.ColorUtil.toHexString(context.paragraph.background));
        extraStyle = context.paragraph.label;
        this.updating = false;
    }

    /**
     * Write this panels values into a doc context.
     * @param context DocContext.
     */
    public void writeTo(DocContext context) {
        context.setLineSpacing(this.lineSpacingSlider.slider.getValue());
        context.setIndentLeft(this.indentLeftSlider.slider.getValue());
        context.setIndentRight(this.indentRightSlider.slider.getValue());
        // The first selected button supplies the alignment; if none is selected, the context
        // alignment is not set.
        for (int i=0; i<alignButtons.length; i++) {
            if (alignButtons[i].isSelected()) {
                alignButtons[i].setSelected(true);
                context.setAlignment(alignButtons[i].getName());
                break;
            }
        }
        context.paragraph.headingLevel = headingCombo.getSelectedIndex();
        context.paragraph.prefix = prefixButton.getName();
        // null is passed as the fallback value for parseColor.
        context.paragraph.background = com.hg.util.ColorUtil.parseColor(backColorChooser.getValue(), null);
        context.paragraph.label = extraStyle;
    }

    /**
     * @return Left indent value.
     */
    public int getIndentLeft() {
        // Read directly from the slider.
        return indentLeftSlider.slider.getValue();
    }
}
