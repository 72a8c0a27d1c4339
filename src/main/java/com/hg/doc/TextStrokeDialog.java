/*
 * Modal dialog that edits a text stroke, which is stored as one string: a layout leader character,
 * an optional font name in parentheses, then the text. refreshFromSelection parses that string
 * from the active component into the form before showing the dialog. confirm rebuilds the string
 * into the text field.
 */
package com.hg.doc;

import com.hg.sql.SqlEscaper;
import com.hg.swing.ChartTypeComboBox;
import com.hg.swing.ChartTypeItem;
import com.hg.swing.FormField;
import com.hg.swing.InputField;
import com.hg.util.Messages;

import java.awt.BorderLayout;
import java.awt.Point;

public class TextStrokeDialog extends DialogBase {
    /**
     * Holds the encoded stroke after confirm, e.g. "#(Arial)Hello"; otherwise it stays empty.
     */
    public String text="";
    private DocBuilder owner;
    private FontComboBox fontChooser;

    public TextStrokeDialog(DocBuilder owner) {
        super(owner);
        // owner must be set before checkInputs, which reads the owner's current page and passes
        // the owner to the completion listener.
        this.owner=owner;
        checkInputs();
        setModal(true);
        setTitle(Messages.getText("doc.TextStroke"));
    }

    public void checkInputs() {
        // The font list is bound to the document data of the owner's current page.
        fontChooser=new FontComboBox();
        fontChooser.setDocument(owner.getCurrentPage().getDocumentData());

        InputField ifText=new InputField("XDOC");
        ifText.addKeyListener(CompletionKeyListener.getInstance(owner));

        items.add(new FormField("text",Messages.getText("swing.Text"),
              ifText));
        items.add(new FormField("font",Messages.getText("doc.Font"),
              fontChooser));

        ChartTypeComboBox cmbLayout=new ChartTypeComboBox();
        // The stored values @, # and $ are the leader characters that refreshFromSelection looks
        // for and that confirm writes first.
        cmbLayout.addItem(new ChartTypeItem("@",Messages.getText("doc.TSRepeat")));
        cmbLayout.addItem(new ChartTypeItem("#",Messages.getText("doc.TSNotRepeat")));
        cmbLayout.addItem(new ChartTypeItem("$",Messages.getText("doc.TSDistribute")));

        items.add(new FormField("layout",Messages.getText("doc.TSLayout"),
              cmbLayout));

        getContentPane().add(buildFormPanel(),BorderLayout.CENTER);
        getContentPane().add(createButtonPanel(),BorderLayout.SOUTH);
        setSize(280,160);
        centerOnScreen();
    }

    public void refreshFromSelection() {
        if ((owner.getActiveComponent()) instanceof ComponentBase) {
            ComponentBase ed=(ComponentBase) owner.getActiveComponent();
            String text=ed.getPlainText();
            if (ed instanceof GridPanel) {
                Point p=((GridPanel) ed).selStart;
                // For a grid, the text comes from the cell at the selection start, indexed
                // [row][column].
                text=((GridPanel) ed).cells[p.y][p.x].toString();
            }
            // Only strings of at least two characters that start with a leader are parsed;
            // anything else leaves the form unchanged.
            if (text.length()>1) {
                char leader=text.charAt(0);
                if (leader=='@' ||
                  leader=='#' || leader=='$') {
                    setItemValue("layout",String.valueOf(leader));
                    text=text.substring(1);
                    String font="";
                    // "#(Arial)Hello" yields layout "#", font "Arial" and text "Hello"; an opening
                    // parenthesis with no closing one leaves the font empty and keeps the
                    // parenthesis in the text.
                    if (text.startsWith("(") && text.indexOf(")")>0) {
                        font=text.substring(1,text.indexOf(")"));
                        text=text.substring(text.indexOf(")")+1);
                    }
                    setItemValue("font",font);
                    setItemValue("text",text);
                    // The font size comes from the first paragraph's text run, or is the default
                    // size when there are no paragraphs.
                    setItemValue("size",String.valueOf(ed.paragraphs.isEmpty() ? XFont.defaultFontSize : ((DocContext) ed.paragraphs.get(0)).paragraph.getTextRun().fontSize));
                }
            }
        }
        setVisible(true);
    }

    public String encodeItem(String name) {
        // Returns the item value escaped with SqlEscaper.
        return SqlEscaper.escape(getItemValue(name));
    }

    public void confirm() {
        StringBuffer textStroke=new StringBuffer();
        textStroke.append(getItemValue("layout"));
        // Parentheses are written only for a non-empty font, matching the optional part that
        // refreshFromSelection parses.
        if (getItemValue("font").length()>0) {
            textStroke.append("(").append(getItemValue("font")).append(")");
        }
        textStroke.append(getItemValue("text"));
        text=textStroke.toString();
        super.confirm();
    }
}
