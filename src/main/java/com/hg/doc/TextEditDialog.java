package com.hg.doc;

import com.hg.swing.FormField;
import com.hg.swing.Resource;
import com.hg.swing.SwingUtil;
import com.hg.swing.ToolBarPanel;
import com.hg.util.Messages;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JToolBar;
import javax.swing.text.JTextComponent;

/**
 * A dialog for the text input.
 */
public class TextEditDialog extends DialogBase implements ActionListener {
  protected JToolBar toolBar;
  public ShortcutPanel editor;
  public FormField target;

  /**
   * Creates the text edit dialog.
   */
  public TextEditDialog(DocBuilder fr) {
    super(fr);
    editor = new ShortcutPanel(fr);
    // The editor fills the center; the confirm buttons go south and the toolbar north.
    getContentPane().add(SwingUtil.wrapWithPadding(editor,4), BorderLayout.CENTER);
    getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
    setSize(320, 240);
    centerOnScreen();

    //--- Create toolbar.
    toolBar = new JToolBar();
    toolBar.setRollover(true);
    
    // Each button's name is the command read back in actionPerformed.
    JButton but = new JButton(Resource.getIcon("cut"));
    but.setName("cut");
    but.setToolTipText(Messages.getText("swing.Cut"));
    but.addActionListener(this);
    // Non-focusable buttons leave the keyboard focus in the text area.
    but.setFocusable(false);
    toolBar.add(but);

    but = new JButton(Resource.getIcon("copy"));
    but.setName("copy");
    but.setToolTipText(Messages.getText("swing.Copy"));
    but.addActionListener(this);
    but.setFocusable(false);
    toolBar.add(but);

    but = new JButton(Resource.getIcon("paste"));
    but.setName("paste");
    but.setToolTipText(Messages.getText("swing.Paste"));
    but.addActionListener(this);
    but.setFocusable(false);
    toolBar.add(but);

    but = new JButton(Resource.getIcon("selectall"));
    but.setName("selectall");
    but.setToolTipText(Messages.getText("swing.SelectAll"));
    but.addActionListener(this);
    but.setFocusable(false);
    toolBar.add(but);

    getContentPane().add(new ToolBarPanel(toolBar, this), BorderLayout.NORTH);

    setTitle(Messages.getText("doc.EditText"));
    // Modal, so setVisible blocks until closed, and editText can read the result right after.
    setModal(true);
  }

  /**
   * Writes editor content into the target field.
   */
  protected void confirm() {
    if (target != null) {
      // A read-only text component is never overwritten. Other component types are always written.
      if (target.component instanceof JTextComponent) {
        //--- Write value back to text component only if it's editable.
        if (((JTextComponent)target.component).isEditable()) {
          target.setComponentValue(editor.getText());
        }
      }
      else {
        target.setComponentValue(editor.getText());
      }
    }
    super.confirm();
  }

  /**
   * Opens dialog with the specified value. On confirmation the text will be written back
   * into the specified target field.
   * @param target the target to use
   */
  public void open(FormField target) {
    this.target = target;
    editor.setText(target.getComponentValue());
    editor.textArea.setCaretPosition(0);
    setLocationRelativeTo(target.component);
    editor.textArea.requestFocus();
    // The editor mirrors the target's editability, so read-only text can be viewed but not
    // changed.
    if ((target.component instanceof JTextComponent)
        && (!((JTextComponent)target.component).isEditable())) {
      //--- If component is not editable, then editor should not be editable as well.
      editor.textArea.setEditable(false);
    }
    else {
      editor.textArea.setEditable(true);
    }
    setVisible(true);
  }

  /**
   * Opens dialog with the specified value for editing. On confirmation the entered value will
   * be returned.
   * @param value the value to edit
   */
  public String editText(String value) {
    centerOnScreen();
    // With no target, confirm writes nothing back; the text is returned instead.
    target = null;
    editor.setText(value);
    editor.textArea.setCaretPosition(0);
    editor.textArea.requestFocus();
    setVisible(true);
    // null means the dialog was cancelled.
    return (confirmed) ? editor.getText() : null;
  }

  /**
   * Executes text editor actions.
   */
  public void actionPerformed(ActionEvent actionEvent) {
    String cmd = ((JButton)actionEvent.getSource()).getName();
    if (cmd.equals("cut")) {
      // With no selection, cut and copy act on the whole text.
      if (editor.textArea.getSelectedText() == null) {
        editor.textArea.selectAll();
      }
      editor.textArea.cut();
    }
    else if (cmd.equals("copy")) {
      if (editor.textArea.getSelectedText() == null) {
        editor.textArea.selectAll();
      }
      editor.textArea.copy();
    }
    else if (cmd.equals("paste")) {
      editor.textArea.paste();
    }
    else if (cmd.equals("selectall")) {
      editor.textArea.selectAll();
    }
  }
}
