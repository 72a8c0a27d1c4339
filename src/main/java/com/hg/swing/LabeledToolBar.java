/*
 * Pairs a TextEditor, which fills the center at an 80-pixel height, with a button on the east
 * edge; subclasses choose the button icon through getIconName and its action through onButton.
 * Focus on the editor's inner text area drives state: gaining focus snapshots the text, and losing
 * focus notifies the single changeListener. The TextValueComponent methods simply read and write
 * the editor.
 */
package com.hg.swing;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JToolBar;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Labeled tool bar.
 */
public class LabeledToolBar extends JToolBar implements FocusListener, TextValueComponent {
 
  protected TextEditor editor;
  protected JButton button;
  protected String text = "";
  /**
   * Only one listener is held; while it is null, fireChanged does nothing.
   */
  public ChangeListener changeListener;

  public LabeledToolBar() {
    this("");
  }
  
  public LabeledToolBar(String value) {
    setLayout(new BorderLayout());
    setFloatable(false);
    setRollover(true);
    setBorder(null);

    editor = new TextEditor(value);
    // A zero width lets BorderLayout stretch the editor horizontally while its height stays at 80.
    editor.setPreferredSize(new Dimension(0, 80));
    editor.setMinimumSize(new Dimension(0, 80));
    // The listener goes on the inner text area because that component, not the editor wrapper,
    // receives focus.
    editor.textArea.addFocusListener(this);
    
    // getIconName is called from the constructor, so a subclass override runs before that
    // subclass's own fields are initialised.
    button = new JButton(Resource.getIcon(getIconName()));
    button.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        onButton();
      }
    });
    
    add(editor, BorderLayout.CENTER);
    add(button, BorderLayout.EAST);
  }
  
  public String getText2() {
    return editor.getText();
  }
  
  public void setText2(String value) {
    editor.setText(value);
  }
  
  /**
   * Gets the resource name of the icon displayed in this tool bar
   * @return resource name
   */
  protected String getIconName() {
    return "three";
  }
  
  /**
   * Invoked when the details button is clicked
   */
  protected void onButton() {
  }

  private void syncText() {
    text = editor.getText();
  }
  
  private void syncAndNotify() {
    fireChanged();
  }
  
  public void focusGained(FocusEvent e) {
    syncText();
  }

  public void focusLost(FocusEvent e) {
    // A change is reported on every focus loss, whether or not the text actually changed.
    syncAndNotify();
  }
  
  public void fireChanged() {
    if (changeListener != null) {
      changeListener.stateChanged(new ChangeEvent(this));
    }
  }

  public TextEditor getEditor() {
    return editor;
  }
  
  /**
   * Not forwarded to super, so the tooltip appears on the editor and button rather than the
   * toolbar itself.
   */
  public void setToolTipText(String text) {
    editor.setToolTipText(text);
    button.setToolTipText(text);
  }
  
  public void setButtonIcon(Icon icon) {
    button.setIcon(icon);
  }
  
  /**
   * Snapshot first, then the button action, then notification, so listeners see whatever onButton
   * leaves in the editor.
   */
  protected void syncAll() {
    syncText();
    onButton();
    syncAndNotify();
  }
  
  public String getValueText() {
    return getText2();
  }

  public void setValueText(String value) {
    setText2(value);
  }
  
}
