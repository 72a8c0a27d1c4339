package com.hg.swing;

import javax.swing.JTextArea;

/**
 * Multi-line plain text input of the forms.
 */
public class TextComponent extends JTextArea {

}
