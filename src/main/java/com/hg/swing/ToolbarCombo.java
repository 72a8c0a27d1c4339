package com.hg.swing;

import javax.swing.JComboBox;

/**
 * Combo box placed on a toolbar.
 */
public class ToolbarCombo extends JComboBox {

}
