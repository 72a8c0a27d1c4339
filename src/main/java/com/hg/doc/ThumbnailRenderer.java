/*
 * List cell renderer that shows each value as an image thumbnail produced by an ImageRenderer,
 * with an optional caption below it. One panel is reused for every cell:
 * getListCellRendererComponent sets the icon, caption and colours, then returns the panel itself.
 * The repaint and property-change methods are overridden to do nothing, as DefaultListCellRenderer
 * does, because the panel serves only as a painting stamp.
 */
package com.hg.doc;

import com.hg.util.ClsUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;

class ThumbnailRenderer extends JPanel implements ListCellRenderer
{
   private final TextureLabel thumbnail;
   private final JLabel captionLabel;
   private ImageRenderer item;
   private boolean showCaption = true;

   public ThumbnailRenderer(boolean devicePixels, ImageRenderer item)
   {
      super(new BorderLayout());
      thumbnail = new TextureLabel(devicePixels);
      this.item = item;
      thumbnail.setHorizontalAlignment(SwingConstants.CENTER);
      thumbnail.setVerticalAlignment(SwingConstants.CENTER);
      add(thumbnail, BorderLayout.CENTER);
      captionLabel = new JLabel();
      captionLabel.setHorizontalAlignment(SwingConstants.CENTER);
      add(captionLabel, BorderLayout.SOUTH);

      setCellSize(60);
      setBorder(BorderFactory.createEtchedBorder());
   }

   public ImageRenderer getItem()
      {
      return item;
      }
   public void setCellSize(int size)
   {
      // 20 pixels below the square are kept for the caption, so setCellSize(60) requests 60 by 80.
      setPreferredSize(new Dimension(size, size + 20));
      thumbnail.setBounds(0, 0, size, size);
      repaint();
   }
   public void setCellSizeRect(int w, int h)
   {
      setPreferredSize(new Dimension(w, h));
      // Here h includes the 20-pixel caption strip, so the thumbnail gets h - 20.
      thumbnail.setBounds(0, 0, w, h - 20);
      repaint();
   }
   public void setCaptionVisible(boolean visible)
   {
      showCaption = visible;
   }
   public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
   {
     // A new icon is rendered from value on each call; value must be non-null, since its toString
     // is called below.
     thumbnail.setIcon(new ImageIcon(item.render(value)));
     captionLabel.setText("");
     if (showCaption)
        {
        // only values with their own text get a caption
        if (value.toString().indexOf(ClsUtil.getSimpleName(value)) < 0)
           captionLabel.setText(value.toString());
        }

     // Selection colours come from the list, so the cell matches the list's other rows.
     captionLabel.setForeground(isSelected ? list.getSelectionForeground() : list.getForeground());
     setBackground(isSelected ? list.getSelectionBackground() : list.getBackground());
     return this;
   }
   
public void repaint(long tm, int x, int y, int width, int height) { }
public void repaint(Rectangle r) { }
protected void firePropertyChange(String propertyName, Object oldValue, Object newValue) { }
public void firePropertyChange(String propertyName, byte oldValue, byte newValue) { }
public void firePropertyChange(String propertyName, char oldValue, char newValue) { }
public void firePropertyChange(String propertyName, short oldValue, short newValue) { }
public void firePropertyChange(String propertyName, int oldValue, int newValue) { }
public void firePropertyChange(String propertyName, long oldValue, long newValue) { }
public void firePropertyChange(String propertyName, float oldValue, float newValue) { }
public void firePropertyChange(String propertyName, double oldValue, double newValue) { }
public void firePropertyChange(String propertyName, boolean oldValue, boolean newValue) { }
}
