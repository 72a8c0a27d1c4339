package com.hg.swing;

import com.hg.util.HgException;
import com.hg.util.Messages;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.border.Border;

/**
 * Base class of generic input form dialogs with OK and Cancel buttons at the bottom.
 */
public class FormDialog extends JDialog {
  /**
   * Shared by every form panel built here: 4 top, 10 left, 0 bottom, 4 right.
   */
  public static Border defaultBorder = BorderFactory.createEmptyBorder(4, 10, 0, 4);

  /**
   * Holds FormField entries. The lookups below cast each entry and match it by name.
   */
  public ArrayList items = new ArrayList();

  /**
   * Number of columns for form labels.
   */
  protected int labelColumns = 1;

  /**
   * Put label above the field. Labels on the left side of fields is default.
   */
  protected boolean labelAbove = false;

  /**
   * Full width option passed to the form.
   */
  protected boolean fullWidth = false;

  /**
   * Indicates that the user has pressed OK to confirm changing all the fields.
   */
  public boolean confirmed = false;

  public FormDialog()
  {
    // Parented to the application's owner frame, with the app icon applied to the dialog.
    this(SwingUtil.getOwnerFrame());
    SwingUtil.applyAppIcon(this);
  }

  public FormDialog(Frame owner)
  {
    super(owner);
  }

  /**
   * Validate inputs on the form.
   * 
   * @throws HgException
   */
  protected void checkInputs() throws HgException {
  }

  protected JPanel buildFormPanel()
  {
    // Items and layout flags must be set before build, which reads them.
    AttributeForm form = new AttributeForm();

    // Inflate meta set to form panel.
    form.items = items;

    // Apply other parameters.
    form.labelColumns = labelColumns;
    form.labelAbove = labelAbove;
    form.fullWidth = fullWidth;

    // build form.
    form.build();
    form.setBorder(defaultBorder);

    return form;
  }

  /**
   * Keys are field names. When two fields share a name, the later one's value wins.
   */
  public Map getValues() {
    Map map = new HashMap();

    for (int i = 0; i < items.size(); i++) {
      FormField item = (FormField) items.get(i);
      map.put(item.name, item.getComponentValue());
    }

    return map;
  }

  public String getItemValue(String name)
  {
    FormField item = findItem(name);
    // An unknown name yields an empty string.
    return (item != null) ? item.getComponentValue() : "";
  }

  public boolean isItemSelected(String name) {
    return (findItem(name).checkBox.isSelected());
  }

  public void setItemValue(String name, String value) {
    FormField item = findItem(name);

    if (item != null) {
      item.setComponentValue(value);
    }
  }

  /**
   * Linear search; the first field with the name wins.
   */
  public FormField findItem(String itemName) {
    for (int i = 0; i < items.size(); i++) {
      FormField item = (FormField) items.get(i);

      if (item.name.equals(itemName)) {
        return item;
      }
    }

    return null;
  }

  public void showMessage(String msg) {
    JOptionPane.showMessageDialog(this, msg);
  }

  public void showError(Exception ex) {
    ErrorReporter.report(this, ex);
  }

  public void centerOnScreen() {
    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    // Centers on the full screen size, the same rule as SwingUtil.centerWindow.
    setLocation((screenSize.width - getWidth()) / 2, (screenSize.height - getHeight()) / 2);
  }

  /**
   * Create the OK and Cancel buttons.
   */
  protected ArrayList createButtons() {
    ArrayList btns = new ArrayList();
    JButton btn = new JButton(Messages.getText("swing.OK"), Resource.getIcon("ok"));
    // The dialog is passed to the handler and read back as target.
    btn.addActionListener(new ActionHandler(this) {

      public void actionPerformed(ActionEvent ae) {
        ((FormDialog) target).confirm();
      }
    });

    btns.add(btn);

    btns.add(createCancelButton());

    return btns;
  }

  /**
   * Create the button panel. The OK and Cancel button always exist.
   */
  protected JPanel createButtonPanel() {
    JPanel buttonPanel = new JPanel();
    ArrayList btns = createButtons();

    for (int i = 0; i < btns.size(); i++) {
      buttonPanel.add((Component) btns.get(i));
    }

    return buttonPanel;
  }

  /**
   * Create the Cancel button with predefined label, icon and Escape key binding.
   */
  protected JButton createCancelButton() {
    JButton btn2 = new JButton(Messages.getText("swing.Cancel"), Resource.getIcon("cancel"));

    btn2.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ae) {
        cancel();
      }
    });

    Action action = new AbstractAction() {
      public void actionPerformed(ActionEvent ae) {
        cancel();
      }
    };
    // The Escape character. Bound WHEN_IN_FOCUSED_WINDOW, so Escape anywhere in the dialog
    // cancels, not only when the button has focus.
    KeyStroke stroke = KeyStroke.getKeyStroke('\u001b');

    InputMap im = btn2.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
    ActionMap am = btn2.getActionMap();

    if ((im != null) && (am != null)) {
      im.put(stroke, "cancel");
      am.put("cancel", action);
    }

    return btn2;
  }

  /**
   * The handler of the OK button.
   */
  protected void confirm()
  {
    // The dialog is only hidden, not disposed, so the caller can still read confirmed and the
    // field values.
    confirmed = true;
    
    setVisible(false);
  }

  /**
   * The handler of the Cancel button.
   */
  protected void cancel()
  {
    confirmed = false;
    
    setVisible(false);
  }

  /**
   * Check if the field has value. If not, show the error and focus on the item.
   *
   * @param item the field name
   * @return <code>true</code> if the field is null.
   */
  public boolean requireField(String item) {
    // Returns true when the field is empty, after showing a message with the field's value text
    // and moving focus to its component.
    boolean emptyField = false;

    if (getItemValue(item).length() == 0) {
      JOptionPane.showMessageDialog(this, Messages.getText("swing.CanNotNull", findItem(item).value));
      findItem(item).component.requestFocus();

      emptyField = true;
    }

    return emptyField;
  }
}
