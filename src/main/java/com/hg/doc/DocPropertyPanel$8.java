/*
 * Provides a font-style picker for the "fontStyle" field. The first click builds a popup with a
 * toggle button for each style plus an OK button, and later clicks reuse it. The buttons are set
 * from the current text; OK, through DocPropertyPanel$9, writes the selected names back and fires
 * a change.
 */
package com.hg.doc;

import com.hg.swing.ActionPanel;
import com.hg.swing.Resource;
import com.hg.util.Messages;

import java.awt.GridLayout;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;

  class DocPropertyPanel$8 extends ActionPanel
  {
    private JPopupMenu popupMenu;
    private JToggleButton[] styleButtons;

    final DocPropertyPanel panel;

    DocPropertyPanel$8(DocPropertyPanel panel)
    {
      this.panel = panel;
    }

    protected void runAction()
    {
      if (popupMenu == null)
      {
        String[][] items =
            {
            {"bold", "Bold", "bold"},
            {"italic", "Italic", "italic"},
            {"underline", "Underline", "underline"},
            {"through", "Throughline", "throughline"},
            {"aboveline", "Aboveline", "aboveline"},
            {"shadow", "Shadow", "shadow"},
            {"outline", "Outline", "outline"},
            {"stext", "Blank", "blank"},
            {"stress", "Stress", "stress"},
            {"circle", "Circle", "circle"},
            {"rectc", "Rect", "rect"},
        };
        // This local panel hides the panel field, so the field is reached as this.panel below; the
        // 4 by 3 grid holds the 11 styles and OK.
        JPanel panel = new JPanel(new GridLayout(4, 3));
        styleButtons = new JToggleButton[items.length];
        for (int i = 0; i < items.length; i++)
        {
          styleButtons[i] = new JToggleButton(Resource.getIcon(items[i][0]));
          styleButtons[i].setToolTipText(Messages.getText("doc.Font" + items[i][1]));
          // The component name is the style token that is both matched against the text and
          // written back.
          styleButtons[i].setName(items[i][2]);
          panel.add(styleButtons[i]);
        }
        JButton btnOk = new JButton(Resource.getIcon("ok"));
        btnOk.setToolTipText(Messages.getText("swing.OK"));
        btnOk.addActionListener(new DocPropertyPanel$9(this));
        panel.add(btnOk);
        popupMenu = new JPopupMenu();
        popupMenu.add(panel);
      }
      String s = textField.getText();
      for (int i = 0; i < styleButtons.length; i++)
      {
        // This is a substring test, so the text "bold,shadow" selects exactly the bold and shadow
        // buttons.
        styleButtons[i].setSelected(s.indexOf(styleButtons[i].getName()) >= 0);
      }
      JComponent c = this.panel.getField("fontStyle").component;
      popupMenu.show(c, 0, c.getHeight());
    }

    protected void applyChanges()
    {
      // Selected names are joined in button order; with italic and bold selected the result is
      // "bold,italic".
      StringBuffer sb = new StringBuffer();
      for (int i = 0; i < styleButtons.length; i++)
      {
        if (styleButtons[i].isSelected())
        {
          if (sb.length() > 0)
          {
            sb.append(",");
          }
          sb.append(styleButtons[i].getName());
        }
      }
      textField.setText(sb.toString());
      popupMenu.setVisible(false);
      fireValueChanged();
    }
  }
