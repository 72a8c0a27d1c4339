/*
 * A popup button whose popup menu holds a slider. Every slider change redraws the button's icon as
 * the current value written in text.
 */
package com.hg.swing;

import com.hg.doc.DocGraphics;
import com.hg.doc.XFont;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class SliderPanel2 extends PopupButton implements ChangeListener
{
  public JSlider slider = new JSlider();
  public JPanel panel;

  public SliderPanel2(String caption, int vmin, int vmax, int minorTicks, int majorTicks)
  {
    super(caption, "");
    slider.setPreferredSize(new Dimension(200, 60));
    slider.setPaintTicks(true);
    slider.setPaintLabels(true);
    slider.setMinimum(vmin);
    slider.setMaximum(vmax);
    slider.addChangeListener(this);

    slider.setMinorTickSpacing(minorTicks);
    slider.setMajorTickSpacing(majorTicks);
    // The listener is already registered, so if this call changes the value, the icon is rendered
    // for 0.
    slider.setValue(0);

    popupMenu.setLayout(new BorderLayout());
    popupMenu.add(slider, BorderLayout.CENTER);
  }

  public void stateChanged(ChangeEvent ce)
  {
    renderLabel(String.valueOf(slider.getValue()));
  }

  private void renderLabel(String text)
  {
    Font font = XFont.createFont("Dialog", Font.PLAIN, 12.0F);
    Rectangle bound = DocGraphics.getTextOutline(text, font).getBounds();
    // The image width comes from the text's outline bounds and the height is fixed at 16. The text
    // is drawn at baseline bound.height + 2.
    BufferedImage image = new BufferedImage(bound.width, 16, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = (Graphics2D) image.getGraphics();
    g.setColor(Color.BLACK);
    g.setFont(font);
    g.drawString(text, 0, bound.height + 2);
    g.dispose();
    setIcon(new ImageIcon(image));
  }

  public void setValue(int p)
  {
    slider.setValue(p);
    // The icon is rendered explicitly because setting an unchanged value fires no change event.
    // The value is read back because the slider clamps it into its range.
    renderLabel(String.valueOf(slider.getValue()));
  }

  public int getValue()
  {
    return slider.getValue();
  }
}
