/*
 * Button that picks one of 21 swatches from a popup shared by every instance: a plain gray default
 * above a 5x4 grid of pattern swatches, with an opacity slider beneath. The popup, icons and
 * slider are static and built once in the class initializer. runAction points pickListener at the
 * clicked button and shows the popup under it. A pick arrives as the firing component's name,
 * which becomes the button's value and selects its icon.
 */
package com.hg.doc;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ColorSwatchButton extends com.hg.swing.ActionPanel
{
  public static JPopupMenu popup;
  public static ImageIcon[] swatchIcons;
  
 
  public void setValue(String colorKey)
  {
    super.setValue(colorKey);    
    iconLabel.setIcon(getSwatchIcon(colorKey));
  }
 


  public static JComponent owner;
  /**
   * Replaced on each runAction, so picks go to the button that opened the popup most recently.
   */
  public static ActionListener pickListener;

private static JSlider opacitySlider;
  
  
static
{
  // Shared handler for every swatch button: it forwards the event to the current pickListener, if
  // one is set, then hides the popup.
  ActionListener swatchListener = new java.awt.event.ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {

        if(pickListener != null)
        {
          pickListener.actionPerformed(e);
        }
        
        popup.setVisible(false);
      }
    };

  swatchIcons = new ImageIcon[21];// default swatch plus a 5x4 grid
  for(int i = 0; i < swatchIcons.length; i++)
  {
    BufferedImage img = new BufferedImage(16,16,BufferedImage.TYPE_INT_RGB);
    Graphics2D g2 = (Graphics2D)img.getGraphics();
    
    // Icon i > 0 gets pattern arguments (i-1)/4 and (i-1)%4, so i = 7 gives 1 and 2; icon 0 is a
    // solid gray square.
    if(i > 0)
    {
    // Paint pattern swatch
    DocGraphics.fillShapeWithPattern(
        g2,
        (i - 1) / 4,
        (i - 1) % 4,
        new Rectangle(0, 0, 16, 16),
        Color.GRAY, Color.WHITE);
    }
    else
    {
      // draw std color
      g2.setColor(Color.GRAY);
      g2.fillRect(0,0,16,16);
    }
    g2.dispose();
    
    swatchIcons[i] = new ImageIcon(img);

  }
  
  popup = new JPopupMenu();
  popup.setLayout(new BorderLayout());
  
  JButton b = new JButton();
  // The default button is named "" while grid buttons carry their index as their name, and
  // getSwatchName returns that name as the picked value.
  b.setName("");
  b.setIcon(swatchIcons[0]); 
  b.addActionListener(swatchListener);


  popup.add(b, BorderLayout.NORTH);
  
  
  JPanel p = new JPanel(new GridLayout(5,4));
  for(int i = 1; i < swatchIcons.length; i++)
  {
    b = new JButton(swatchIcons[i]);
    b.setName(String.valueOf(i));
    b.addActionListener(swatchListener);
    p.add(b);
  }
  popup.add(p, BorderLayout.CENTER);
  
  
  opacitySlider = new JSlider();
  opacitySlider.setToolTipText(com.hg.util.Messages.getText("doc.ColorGradual"));
  opacitySlider.setMinimum(0);
  opacitySlider.setMaximum(100);
  
  opacitySlider.addChangeListener(new ChangeListener()
    {
      public void stateChanged(ChangeEvent e)
      {
        // The slider names itself with its value plus "%", for example "40%", and fires
        // pickListener with itself as the source, so that name becomes the picked value; unlike a
        // swatch click, it leaves the popup open.
        opacitySlider.setName(opacitySlider.getValue() + "%");
        if(pickListener != null)
        {
          pickListener.actionPerformed(new ActionEvent(
              e.getSource(),
              0, ""));
        }
      }
    });
  
  popup.add(opacitySlider, BorderLayout.SOUTH);
}

protected void runAction()
{
  pickListener = new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        // The value is the name of whichever component fired: an index string, "" or a percent
        // string from the slider.
        setValue(getSwatchName(e.getSource()));
        fireValueChanged();

      }      
    };
  // The popup opens just below this button, aligned with its left edge.
  popup.show(this, 0, getHeight());
}

public static String getSwatchName(Object b)
{
  if(b instanceof JComponent)
    return ((JComponent)b).getName();
  else
    return "0";
}

public static Icon getSwatchIcon(String name)
{
  int swatch = com.hg.util.NumberUtil.toInt(name);
  // Any name that doesn't convert to an index from 0 to 20 falls back to the gray default icon.
  if(swatch >= 0 && swatch < swatchIcons.length)
  {

    return swatchIcons[swatch];

  }
  else
    return swatchIcons[0];
}

}
