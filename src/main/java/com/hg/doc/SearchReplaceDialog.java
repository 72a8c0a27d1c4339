/*
 * Non-modal search and replace dialog that works on the editor's active document. Its form holds
 * three named items, "str", "replace" and "ignoreCase", and its methods read them by those names
 * through getItemValue. Pressing Enter in the search field or clicking Search calls findNext.
 * Replace calls replaceNext, which swaps the current selection for the replacement text and then
 * finds the next match. Replace All starts from the first match and repeats replaceNext. While it
 * runs, the replacing flag stops findNext from wrapping around or showing a not-found message.
 */
package com.hg.doc;

import com.hg.swing.ErrorReporter;
import com.hg.swing.FormField;
import com.hg.swing.InputField;
import com.hg.util.Messages;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;

public class SearchReplaceDialog extends DialogBase implements ActionListener {
  private DocBuilder editor;
  private InputField searchField;
  /**
   * True only while Replace All runs.
   */
  private boolean replacing = false;
  
  public SearchReplaceDialog(DocBuilder editor) {
    super(editor);
    this.editor = editor;
    // Builds the form and buttons before the title is set.
    checkInputs();
    setModal(false);
    setTitle(Messages.getText("doc.SearchAndReplace"));
  }
  
  public void checkInputs() {
    searchField = new InputField();
    searchField.addActionListener(this);
    items.add(new FormField("str", Messages.getText("swing.Search"), searchField));
    items.add(new FormField("replace", Messages.getText("doc.Replace"), new InputField()));
    items.add(new FormField("ignoreCase", "", new JCheckBox(Messages.getText("doc.IgnoreCase"), false)));
    getContentPane().add(buildFormPanel(), BorderLayout.CENTER);
    getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
    setSize(380, 146);
    centerOnScreen();
  }

  protected ArrayList createButtons() {
    ArrayList arrayList = new ArrayList();
    JButton button;
    button = new JButton(Messages.getText("swing.Search"));
    button.addActionListener(this);
    arrayList.add(button);
    button = new JButton(Messages.getText("doc.Replace"));
    button.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        replaceNext();
      }
    });
    arrayList.add(button);
    button = new JButton(Messages.getText("doc.ReplaceAll"));
    button.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        replacing = true;
        int n = 0;
        // An empty search string does nothing and shows no count.
        String nibble = getItemValue("str");
        if (nibble.length() > 0) {
          boolean found = editor.getActiveComponent().findFirst(nibble, getItemValue("ignoreCase").equals("true"));
          if (found) {
            n = 1;
            while (replaceNext() && ++n <= 5000);
          }
          editor.showMessage(Messages.getText("doc.NReplaced", String.valueOf(n)));
        }
        replacing = false;
      }
    });
    arrayList.add(button);
    button = createCancelButton();
    button.setText(Messages.getText("swing.Close"));
    arrayList.add(button);
    return arrayList;
  }

  protected boolean findNext() {
    DocumentEditor document = editor.getActiveComponent();
    DocumentEditor.CaretPosition anchor = document.caret;
    boolean ignoreCase = getItemValue("ignoreCase").equals("true");
    String token = getItemValue("str");
    if (token.length() > 0) {
      boolean found = document.findNext(token, ignoreCase);
      if (!found && !replacing) {
        if (anchor.line == 0 && anchor.item == 0 && anchor.offset == 0) {
          ErrorReporter.showMessage(Messages.getText("swing.NotFound"));
        }
        else {
          // Otherwise the search wraps to the first match from the start.
          found = document.findFirst(getItemValue("str"), ignoreCase);
          if (!found) {
            ErrorReporter.showMessage(Messages.getText("swing.NotFound"));
          }
        }
      }
      return found;
    }
    return false;
  }
  
  protected boolean replaceNext() {
    DocumentEditor document = editor.getActiveComponent();
    if (document.hasSelection()) {
      // The selection is assumed to be the last match found; an empty replacement string only
      // deletes it.
      document.deleteSelection();
      String nibble = getItemValue("replace");
      if (nibble.length() > 0) {
        document.insertText(nibble);
      }
    }
    return findNext();
  } 

  public void fillFromSelection() { 
    try {
      // Turns the selection into an element, then into plain text, and trims it. On any exception
      // the search field is left as it was, and the dialog is shown either way.
      setItemValue("str", 
        DocTextWriter.toText(editor.getActiveComponent().createElementFromSelection(editor.getActiveComponent().getDocumentData(), true, false).syncElement(), false).trim());
    }
    catch(Exception e) {
      // leave the search field unchanged
    }
    setVisible(true);
  }
  
  public void actionPerformed(ActionEvent e) {
    findNext();
  }
}
