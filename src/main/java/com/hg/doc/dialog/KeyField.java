package com.hg.doc.dialog;

import com.hg.swing.InputField;
import com.hg.swing.TextValueComponent;

import java.awt.BorderLayout;

import javax.swing.JPanel;

/**
 * The key entry of the login form: a text field, with room for buttons beside it.
 */
public class KeyField extends JPanel implements TextValueComponent {
    public InputField textField = new InputField();

    public KeyField() {
        super(new BorderLayout());
        add(textField, BorderLayout.CENTER);
    }

    public String getValueText() {
        return textField.getText();
    }

    public void setValueText(String value) {
        textField.setText(value);
    }
}
