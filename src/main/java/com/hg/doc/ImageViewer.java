/*
 * Displays either a bitmap or a filled vector shape scaled to fit the component, with user zoom
 * and pan on top. setImage and setShape each clear the other, so only one is painted at a time.
 * Wheel, key and drag listeners change the shared zoom, offsetX and offsetY through zoomBy and
 * pan, which repaint; paintComponent combines fit scale, zoom and offset on every paint.
 */
package com.hg.doc;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;

/**
	Shows an image or a shape; zooms with the mouse wheel or -/= keys and
	pans by dragging or with the arrow keys.
*/
public class ImageViewer extends JComponent {
  
  private Shape shape;
  private BufferedImage image = null;
  private Rectangle shapeBounds;
  
  public void setImage(BufferedImage image) {
    this.image = image;
    this.shape = null;
    this.shapeBounds = null;
    repaint();
  }
  
  public void setShape(Shape shape) {
    this.shape = shape;
    Rectangle r0 = this.shape.getBounds();
    
    AffineTransform at = new AffineTransform();
    // Moving the shape so its bounding box starts at the origin lets paintComponent scale it from
    // 0,0 using shapeBounds alone.
    at.translate(-r0.getX(), - r0.getY());
    this.shape = at.createTransformedShape(this.shape);
    this.shapeBounds = this.shape.getBounds();
    
    this.image = null;
    repaint();
  }
  
  private static final int STEP = 50;
  private static final double ZOOM_STEP = 0.15;
  
  private boolean dragging = false;
  private Point lastPoint;
  private Point currentPoint;
  
  /**
   * Offsets are in component pixels and are added after centering; zoom multiplies the
   * fit-to-window scale.
   */
  public int offsetX = 0, offsetY = 0;
  public double zoom = 1.0;
  
  public ImageViewer() {
    this.addMouseWheelListener(new MouseWheelListener() {
      public void mouseWheelMoved(MouseWheelEvent mwe) {
        // A negative rotation, the wheel turned away from the user, zooms in; any other value
        // zooms out.
        if ( mwe.getWheelRotation() < 0 ) {
          zoomBy(ZOOM_STEP);
        } else {
          zoomBy(-ZOOM_STEP);
        }
      }
    });
    
    this.addMouseListener(new MouseListener() {
      public void mouseClicked(MouseEvent e) {
      }
      public void mousePressed(MouseEvent e) {
        lastPoint = e.getPoint();
        dragging = true;
      }
      public void mouseReleased(MouseEvent e) {
        dragging = false;
      }
      public void mouseEntered(MouseEvent e) {
      }
      public void mouseExited(MouseEvent e) {
      }
    });
    
    this.addMouseMotionListener(new MouseMotionListener() {
      public void mouseDragged(MouseEvent e) {
        // Each drag event pans by the distance since the previous one, so lastPoint must advance
        // after every step.
        if ( dragging ) {
          currentPoint = e.getPoint();
          pan(currentPoint.x - lastPoint.x, currentPoint.y - lastPoint.y);
          lastPoint = currentPoint;
        }
      }
      public void mouseMoved(MouseEvent e) {
      }
    });
    
    this.addKeyListener(new KeyListener() {
      public void keyTyped(KeyEvent e) {
      }
      public void keyPressed(KeyEvent e) {
        int code = e.getKeyCode();
        if ( code == KeyEvent.VK_UP ) {
          pan(0, -STEP);
        } else if ( code == KeyEvent.VK_DOWN ) {
          pan(0, STEP);
        } else if ( code == KeyEvent.VK_LEFT ) {
          pan(-STEP, 0);
        } else if ( code == KeyEvent.VK_RIGHT ) {
          pan(STEP, 0);
        } else if ( code == 45 ) {  // -
          zoomBy(-ZOOM_STEP);
        } else if ( code == 61 ) {  // =
          zoomBy(ZOOM_STEP);
        }
      }
      public void keyReleased(KeyEvent e) {
      }
    });
    
    // Focusable so the key listener receives the arrow and zoom keys.
    this.setFocusable(true);
  }
  
  protected void pan(int dx, int dy) {
    offsetX += dx;
    offsetY += dy;
    repaint();
  }
  
  protected void zoomBy(double z) {
    // Refuses steps that would make zoom zero or negative; stepping down from 1.0 by 0.15 stops
    // near 0.10, since the next step would go below zero.
    if ( zoom + z <= 0 ) {
      return;
    }
    
    zoom += z;
    // Shifting by half the size change keeps the view centred: for a 200 by 100 image in a 400 by
    // 300 component, zoom 1.0 to 1.15 lowers offsetX by 30, and the 460-pixel-wide image then
    // spans -30 to 430 around centre 200.
    offsetX -= getWidth() * z / 2;
    offsetY -= getHeight() * z / 2;
    repaint();
  }
  
  protected void paintComponent(Graphics g) {
    super.paintComponent(g);
    
    double sx=0, sy=0, scale;
    
    Graphics2D g2 = (Graphics2D)g.create();
    
    if ( image != null ) {
      int w0 = image.getWidth(); 
      int h0 = image.getHeight();
      
      // The smaller ratio wins so the whole picture fits; the 200 by 100 image in 400 by 300 gets
      // min(2, 3) = 2 before zoom.
      scale = Math.min((double)getWidth() / w0, (double)getHeight() / h0);
      scale *= zoom;
      
      double w1 = w0 * scale;
      double h1 = h0 * scale;
      
      // Centering uses the zoomed component size; in that example at zoom 1, sx is 0 and sy is
      // (300 - 200) / 2 = 50.
      sx += (getWidth() * zoom - w1) / 2;
      sy += (getHeight() * zoom - h1) / 2;
      g2.translate(offsetX + sx, offsetY + sy);
      g2.drawImage(image, 0, 0, (int)w1, (int)h1, null);
      g2.dispose();
    }
    
    if ( shape != null ) {
      int w0 = shapeBounds.width;
      int h0 = shapeBounds.height;
      
      scale = Math.min((double)getWidth() / w0, (double)getHeight() / h0);
      scale *= zoom;
      
      double w1 = w0 * scale;
      double h1 = h0 * scale;
      
      sx += (getWidth() * zoom - w1) / 2;
      sy += (getHeight() * zoom - h1) / 2;
      
      // The child graphics is clipped to the scaled shape's box at the offset position, then
      // scaled so shape coordinates fill that box.
      Graphics2D g3 = (Graphics2D)g2.create((int)(offsetX + sx), (int)(offsetY + sy), (int)w1, (int)h1);
      g3.setColor(Color.BLACK);
      g3.scale(w1 / w0, h1 / h0);
      ImageUtil.applyRenderingHints(g3);
      g3.fill(shape);
      g3.dispose();
      
      g2.dispose();
    }
  }
  
  public Image getImage() {
    // Without a bitmap, e.g. while a shape is shown, a 1 by 1 RGB image is returned instead of
    // null.
    if ( image != null ) return image;
    
    return new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
  }
  
}
