/*
 * Pops up a grid of toggle buttons and a vertical slider to pick a dock position and an optional
 * margin, stored as a string such as "left" or "left,20". The popup, button group and slider are
 * static and built once, so all choosers share them. runAction records the opening chooser in
 * instance and loads its value into the controls before the popup is shown. The button listener
 * writes through instance without a null check, so it relies on runAction having run first.
 */
package com.hg.doc;

import com.hg.swing.ActionPanel;
import com.hg.swing.Resource;
import com.hg.util.Messages;
import com.hg.util.NumberUtil;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Widget to set the attribute for the layout dock position
 */

public class DockMarginChooser extends ActionPanel {
  /**
   * The chooser that last opened the popup; both shared listeners write their result to it.
   */
  private static DockMarginChooser instance;
  private static JPopupMenu popup;
  private static ButtonGroup positionGroup;
  private static JSlider marginSlider;

  static {
    // A button's name is the position. A positive slider value is appended as a margin, except for
    // center and for the empty name of the clear button. So top with the slider at 15 gives
    // top,15, while center stays center.
    ActionListener actionListener = new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        String position = ((JToggleButton) evt.getSource()).getName();
        if (position.length() > 0 && !position.equals("center"))
          if (marginSlider.getValue() > 0)
            position += "," + marginSlider.getValue();
        instance.setValue(position);
        instance.fireValueChanged();
        popup.setVisible(false);
      }
    };
    popup = new JPopupMenu();
    popup.setLayout(new BorderLayout());

    // panel of toggle buttons to select the docking position
    GridBagLayout gbl = new GridBagLayout();
    // Constraint fields carry over between adds, so each button resets only the fields that differ
    // from the previous one.
    GridBagConstraints gbc = new GridBagConstraints();
    JPanel posPanel = new JPanel(gbl);
    posPanel.setBorder(BorderFactory.createEmptyBorder(0, 3, 0, 3));
    positionGroup = new ButtonGroup();

    gbc.fill = GridBagConstraints.BOTH;
    gbc.weightx = 100;
    gbc.weighty = 100;

    // The buttons form a 5 by 5 grid: corners at columns 0 and 4 of rows 0 and 4, top and bottom
    // spanning columns 1 to 3, left and right spanning rows 1 to 3, and a cross of center buttons
    // in the middle.
    gbc.gridy = 0;
    gbc.gridx = 0;
    gbc.gridwidth = 1;
    JToggleButton b0 = new JToggleButton();
    positionGroup.add(b0);
    b0.setName("lefttop");
    b0.addActionListener(actionListener);
    posPanel.add(b0, gbc);
    gbc.gridx = 1;
    gbc.gridwidth = 3;

    JToggleButton b1 = new JToggleButton();
    positionGroup.add(b1);
    b1.setName("top");
    b1.addActionListener(actionListener);
    posPanel.add(b1, gbc);
    gbc.gridx = 4;
    gbc.gridwidth = 1;

    JToggleButton b2 = new JToggleButton();
    positionGroup.add(b2);
    b2.setName("righttop");
    b2.addActionListener(actionListener);
    posPanel.add(b2, gbc);

    gbc.gridy = 1;
    gbc.gridx = 0;
    gbc.gridheight = 3;
    JToggleButton b3 = new JToggleButton();
    positionGroup.add(b3);
    b3.setName("left");
    b3.addActionListener(actionListener);
    posPanel.add(b3, gbc);
    gbc.gridx = 2;
    gbc.gridwidth = 1;
    // gridheight goes back to 1 here; otherwise topcenter would span three rows like left.
    gbc.gridheight = 1;

    JToggleButton b4 = new JToggleButton();
    positionGroup.add(b4);
    b4.setName("topcenter");
    b4.addActionListener(actionListener);
    posPanel.add(b4, gbc);
    gbc.gridx = 4;
    gbc.gridheight = 3;

    JToggleButton b5 = new JToggleButton();
    positionGroup.add(b5);
    b5.setName("right");
    b5.addActionListener(actionListener);
    posPanel.add(b5, gbc);

    gbc.gridy = 2;
    gbc.gridx = 1;
    gbc.gridheight = 1;
    JToggleButton b6 = new JToggleButton();
    positionGroup.add(b6);
    b6.setName("leftcenter");
    b6.addActionListener(actionListener);
    posPanel.add(b6, gbc);
    gbc.gridx = 2;

    JToggleButton b7 = new JToggleButton();
    positionGroup.add(b7);
    b7.setName("center");
    b7.addActionListener(actionListener);
    posPanel.add(b7, gbc);
    gbc.gridx = 3;

    JToggleButton b8 = new JToggleButton();
    positionGroup.add(b8);
    b8.setName("rightcenter");
    b8.addActionListener(actionListener);
    posPanel.add(b8, gbc);
    gbc.gridy = 3;
    gbc.gridx = 2;

    JToggleButton b9 = new JToggleButton();
    positionGroup.add(b9);
    b9.setName("bottomcenter");
    b9.addActionListener(actionListener);
    posPanel.add(b9, gbc);

    gbc.gridy = 4;
    gbc.gridx = 0;
    JToggleButton b10 = new JToggleButton();
    positionGroup.add(b10);
    b10.setName("leftbottom");
    b10.addActionListener(actionListener);
    posPanel.add(b10, gbc);
    gbc.gridx = 1;
    gbc.gridwidth = 3;

    JToggleButton b11 = new JToggleButton();
    positionGroup.add(b11);
    b11.setName("bottom");
    b11.addActionListener(actionListener);
    posPanel.add(b11, gbc);
    gbc.gridx = 4;
    gbc.gridwidth = 1;

    JToggleButton b12 = new JToggleButton();
    positionGroup.add(b12);
    b12.setName("rightbottom");
    b12.addActionListener(actionListener);
    posPanel.add(b12, gbc);

    // Named with the empty string, so choosing it sets an empty dock value.
    JToggleButton clearB = new JToggleButton(Resource.getIcon("clear"));
    positionGroup.add(clearB);
    clearB.setName("");
    clearB.addActionListener(actionListener);
    popup.add(posPanel, BorderLayout.CENTER);

    // slider to select margin
    marginSlider = new JSlider(JSlider.VERTICAL);
    marginSlider.setMaximum(100);
    marginSlider.setMinimum(0);
    marginSlider.setValue(0);
    marginSlider.addChangeListener(new ChangeListener() {
      // Moving the slider re-applies the margin to the current position, and an empty value is
      // left alone. For example, left,20 with the slider at 35 becomes left,35, and at 0 it
      // becomes left.
      public void stateChanged(ChangeEvent e) {
        if (instance != null) {
          String pos = instance.getValue();
          if (pos.length() > 0) {
            int margin = marginSlider.getValue();
            // Drops any old margin before the new one is added.
            pos = pos.split(",")[0];
            if (margin > 0 && !pos.equals("center"))
              pos += "," + margin;
            instance.setValue(pos);
            instance.fireValueChanged();
          }
        }
      }
    });
    marginSlider.setToolTipText(Messages.getText("doc.DockMargin"));
    popup.add(marginSlider, BorderLayout.EAST);

    popup.add(clearB, BorderLayout.SOUTH);
    popup.setPopupSize(160, 160);
  }

  public void setValue(String pos) {
    super.setValue(pos);
  }

  protected void runAction() {
    instance = this;
    // split drops trailing empty strings, so a value made only of commas yields an empty array.
    // That array is replaced by one empty name, which matches the clear button. An empty value
    // already yields one empty string.
    String[] value = getValue().split(",");
    if (value.length == 0)
      value = new String[] { "" };
    Enumeration enumeration = positionGroup.getElements();
    while (enumeration.hasMoreElements()) {
      JToggleButton button = (JToggleButton) enumeration.nextElement();
      if (button.getName().equals(value[0])) {
        // Selecting a button in the group deselects the others.
        button.setSelected(true);
        break;
      }
    }
    // The slider shows the stored margin, or 0 when no margin is stored.
    if (value.length > 1)
      marginSlider.setValue(NumberUtil.toInt(value[1]));
    else
      marginSlider.setValue(0);
    // Shown just below the chooser.
    popup.show(this, 0, getHeight());
  }

}
