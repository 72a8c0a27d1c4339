/*
 * Popup button offering quick page settings for the builder's current page: paper size,
 * orientation and equal margins. Each menu action fetches the current page's PageSetup, changes it
 * and sends it back through refreshDocument. Every change therefore goes to whichever page is
 * current at click time. Sizes and margins are in units of 96 per inch, as the paper conversion
 * and the margin labels show.
 */
package com.hg.doc;

import com.hg.swing.Resource;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.print.attribute.standard.MediaSize;
import javax.print.attribute.standard.MediaSizeName;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

///////////////////////////////////////////////////////////////////////////////////////////
//-----------------------------------------------------------------------------------------
public class PageSetupMenu extends com.hg.swing.PopupButton
//-----------------------------------------------------------------------------------------
//
///////////////////////////////////////////////////////////////////////////////////////////
   {
   private DocBuilder document;
   /**
    * ChoiceItem entries where code holds the width and index holds the height. Each paper menu
    * item finds its entry through its name, which is the entry's list position.
    */
   private ArrayList paperSizes;

//-----------------------------------------------------------------------------------------
   public PageSetupMenu(DocBuilder document)
   //----------------------------------------------------------------------------------
      {
      super(com.hg.util.Messages.getText("doc.QuickPageSetup"));
      this.document = document;

         // Paper Menu
         JMenu jm = new JMenu(com.hg.util.Messages.getText("doc.Paper"));
         popupMenu.add(jm);

            MediaSizeName[] msn = { MediaSizeName.ISO_A3, MediaSizeName.ISO_A4, MediaSizeName.ISO_A5, MediaSizeName.ISO_B4, MediaSizeName.ISO_B5 };
            String[] msnTexts = { "A3", "A4", "A5", "B4", "B5" };
            paperSizes = new ArrayList();
            for (int i=0; i<msn.length; i++)
               {
               MediaSize paper = MediaSize.getMediaSizeForName(msn[i]);
               if (paper != null)
                  paperSizes.add(new ChoiceItem(msnTexts[i], (int)(paper.getX(MediaSize.INCH) * 96f), (int)(paper.getY(MediaSize.INCH) * 96f)));
               }
            paperSizes.add(new ChoiceItem("400x300", 400, 300));
            paperSizes.add(new ChoiceItem("440x600", 440, 600));
            paperSizes.add(new ChoiceItem("640x480", 640, 480));
            paperSizes.add(new ChoiceItem("800x600", 800, 600));

       ActionListener al = new ActionListener()
            {
            public void actionPerformed(ActionEvent ae)
               {
               ChoiceItem ci = (ChoiceItem)paperSizes.get(com.hg.util.NumberUtil.toInt(((JMenuItem)ae.getSource()).getName()));
               PageSetup rps = getPageSettings();
               // Only width, height and paperName change, using the entry's orientation as given,
               // so choosing 640x480 yields a page wider than it is tall.
               rps.width = ci.code;
               rps.height = ci.index;
               rps.paperName = ci.text;
               refreshDocument();
               }
            };
         for (int i=0; i<paperSizes.size(); i++)
            {
            JMenuItem ji = jm.add(new JMenuItem(((ChoiceItem)paperSizes.get(i)).text));
            ji.setName(String.valueOf(i));
            ji.addActionListener(al);
            // The separator goes after position msn.length - 1, which divides the ISO sizes from
            // the fixed sizes when all five ISO sizes were found.
            if (i == msn.length-1)
               jm.addSeparator();
            }


         // Paper Direction Menu
         jm = new JMenu(com.hg.util.Messages.getText("doc.PaperDirection"));
         popupMenu.add(jm);
            JMenuItem jmi = jm.add(new JMenuItem(com.hg.util.Messages.getText("doc.PaperVertical"), Resource.getIcon("setup")));
            jmi.addActionListener(new ActionListener()
               {
               public void actionPerformed(ActionEvent ae)
                  {
                  PageSetup rps = getPageSettings();
                  // Portrait puts the smaller side in width, so 1122 by 793 becomes 793 by 1122; a
                  // page that is already upright is unchanged.
                  int w = Math.min(rps.width, rps.height);
                  int h = Math.max(rps.width, rps.height);
                  rps.width = w;
                  rps.height = h;
                  refreshDocument();
                  }
               });

            jmi = jm.add(new JMenuItem(com.hg.util.Messages.getText("doc.PaperHorizontal"), Resource.getIcon("setup2")));
            jmi.addActionListener(new ActionListener()
               {
               public void actionPerformed(ActionEvent ae)
                  {
                  PageSetup rps = getPageSettings();
                  // Landscape does the reverse: the larger side becomes the width.
                  int w = Math.max(rps.width, rps.height);
                  int h = Math.min(rps.width, rps.height);
                  rps.width = w;
                  rps.height = h;
                  refreshDocument();
                  }
               });

         // Margins
         jm = new JMenu(com.hg.util.Messages.getText("doc.PaperMargin"));
         popupMenu.add(jm);

            al = new ActionListener()
                  {
                  public void actionPerformed(ActionEvent ae)
                     {
                     // The item's name holds the margin in units and is applied to all four sides;
                     // 24, 48 and 96 match 0.25, 0.5 and 1 inch at 96 per inch.
                     getPageSettings().setAllMargins(Integer.parseInt(((JMenuItem)ae.getSource()).getName()));
                     refreshDocument();
                     }
                  };
            String[][] mts = {
               { "0", com.hg.util.Messages.getText("doc.NoMargin") },
               { "24", com.hg.util.Messages.getText("doc.Inch", "0.25") },
               { "48", com.hg.util.Messages.getText("doc.Inch", "0.5") },
               { "96", com.hg.util.Messages.getText("doc.Inch", "1") }
               };
            for (int i=0; i<mts.length; i++)
               {
               jmi = jm.add(new JMenuItem(mts[i][1]));
               jmi.setName(mts[i][0]);
               jmi.addActionListener(al);
               }
      }

//-----------------------------------------------------------------------------------------
   protected void refreshDocument()
   //----------------------------------------------------------------------------------
      {
      // Pushes the edited settings back to the builder's current page, which is how each menu
      // change takes effect.
      document.getCurrentPage().setPageSettings(getPageSettings());
      }

//-----------------------------------------------------------------------------------------
   protected PageSetup getPageSettings()
   //----------------------------------------------------------------------------------
      {
      // Settings are read from the current page on each call, so no page is held between menu
      // actions.
      return document.getCurrentPage().getPageSettings();
      }
   }
