/*
 * Handles the value-field button according to the element's "type". Image and sign types pick from
 * the image library, and stat picks an aggregate name. Date and time types insert a placeholder,
 * color opens a color chooser, xlabel edits nested document XML, and choice-list types pick from
 * the "option" lines. Results are written with applyProperty on "value", and each dialog branch
 * writes only when something is confirmed or chosen.
 */
package com.hg.doc;

import java.awt.Color;

import javax.swing.JColorChooser;

import com.hg.swing.ErrorReporter;
import com.hg.swing.LabeledToolBar;
import com.hg.util.ColorUtil;
import com.hg.util.Messages;

  class DocPropertyPanel$14 extends LabeledToolBar
  {
    final DocPropertyPanel panel;

    DocPropertyPanel$14(DocPropertyPanel panel)
    {
      this.panel = panel;
    }

    protected void onButton()
    {
      String type = panel.getValue("type");
      if (type.equals("image") || type.equals("sign"))
      {
        String path = panel.builder.getImageLib().openChooser();
        if (path != null)
        {
          panel.applyProperty("value", path);
        }
      }
      else if (type.equals("stat"))
      {
        StringSelectDialog dlg = new StringSelectDialog(new String[]
            {
            "sum", "avg", "count", "max", "min"}
            , Messages.getText("doc.StatType"));
        dlg.setSize(200, 200);
        dlg.setLocationRelativeTo(this);
        dlg.setVisible(true);
        if (dlg.confirmed)
        {
          panel.applyProperty("value", dlg.getSelectedValue());
        }
      }
      else if (type.equals("date"))
      {
        panel.applyProperty("value", "%date%");
      }
      else if (type.equals("time"))
      {
        panel.applyProperty("value", "%time%");
      }
      else if (type.equals("datetime"))
      {
        panel.applyProperty("value", "%datetime%");
      }
      else if (type.equals("color"))
      {
        // The chooser starts from the current value, with black passed to parseColor as its
        // fallback.
        Color c = JColorChooser.showDialog(
            panel.builder,
            Messages.getText("doc.Select", Messages.getText("doc.Color")),
            ColorUtil.parseColor(panel.getValue("value"), Color.BLACK)
            );
        // JColorChooser returns null on cancel; otherwise the color is stored as a hex string.
        if (c != null)
        {
          panel.applyProperty("value", ColorUtil.toHexString(c));
        }
      }
      else if (type.equals("xlabel"))
      {
        EditDialog dlg = new EditDialog(panel.builder);
        dlg.loadXdoc(panel.getValue("value"));
        dlg.refresh();
        if (dlg.confirmed)
        {
          panel.applyProperty("value", dlg.toXmlString());
        }
      }
      else if ("combo,select,list,radio,check,pcheck".indexOf(type) >= 0)
      {
        // The type test above is a substring search in that comma list. An empty option list is
        // first filled with a default text and stored, so the chooser below has at least one
        // entry.
        String s = panel.getValue("option");
        if (s.length() == 0)
        {
          s = Messages.getText("doc.a.Option");
          panel.applyProperty("option", s);
        }
        String[] arr = s.split("\n");
        // Each line keeps only the text before its first comma, so the line "1,Yes" is offered as
        // "1".
        for (int i = 0; i < arr.length; i++)
        {
          if (arr[i].indexOf(",") >= 0)
          {
            arr[i] = arr[i].substring(0, arr[i].indexOf(","));
          }
        }
        // combo, select and radio take one value; the other list types take several, joined with
        // commas.
        if ("combo,select,radio".indexOf(type) >= 0)
        {
          int index = ErrorReporter.chooseOption(
              panel.builder,
              Messages.getText("swing.Select"),
              arr, 0);
          // Only an index of 0 or more is applied.
          if (index >= 0)
          {
            panel.applyProperty("value", arr[index]);
          }
        }
        else
        {
          int[] indices = ErrorReporter.chooseOptions(
              panel.builder,
              Messages.getText("swing.Select"),
              arr);
          if (indices != null)
          {
            StringBuffer sb = new StringBuffer();
            // Chosen entries are joined in the order of the returned indices, e.g. indices {0, 2}
            // over [a, b, c] give "a,c".
            for (int i = 0; i < indices.length; i++)
            {
              if (i > 0)
              {
                sb.append(",");
              }
              sb.append(arr[indices[i]]);
            }
            panel.applyProperty("value", sb.toString());
          }
        }
      }
    }
}
