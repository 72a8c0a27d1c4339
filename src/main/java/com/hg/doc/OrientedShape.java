package com.hg.doc;

import java.awt.Graphics2D;

/**
 * A line that can be flipped to any orientation.
 */
public class OrientedShape extends ComponentBase {

  /**
   * Arrow orientation 0.
   */
  private final static int ORIENT_0 = 0;

  /**
   * Arrow orientation 1.
   */
  private final static int ORIENT_1 = 1;

  /**
   * Arrow orientation 2.
   */
  private final static int ORIENT_2 = 2;

  /**
   * Arrow orientation 3.
   */
  private final static int ORIENT_3 = 3;


  /**
   * Line orientation.
   */
  public int orientation = ORIENT_0;
  
  /**
   * Creates new oriented shape.
   * @param fr the frame belonging to this editing sheet
   * @param state state of new object
   */
  public OrientedShape(DocBuilder fr, Document2 state) {
    // The new line's points decide the orientation in the constructor below.
    this(fr, new ArrowLine(state));
  }

  /**
   * Returns an exact copy of the current shape.
   */
  protected ComponentBase createCopy() {
    // The clone's points are analyzed again, so the copy gets the same orientation.
    return new OrientedShape(app, (ArrowLine)element.clone());
  }

  /**
   * Creates oriented line cell wrapping the given line.
   * @param fr the frame belonging to this editing sheet
   * @param line the vector shape to use
   */
  public OrientedShape(DocBuilder fr, ArrowLine line) {
    // The four tests cover every case, so orientation is always set. Ties go to the first match,
    // e.g. a horizontal left-to-right line or a single point gives ORIENT_0.
    super(fr, line);

    //--- Set orientation according to actual points.
    if ((line.startX <= line.endX)
      &&  (line.startY <= line.endY)) {
      //--- Point to right/bottom.
      orientation = ORIENT_0;
    }
    else if ((line.startX >= line.endX)
      &&  (line.startY >= line.endY)) {
      //--- Point to left/top.
      orientation = ORIENT_1;
    }
    else if ((line.startX <= line.endX)
      &&  (line.startY >= line.endY)) {
      //--- Point to right/top.
      orientation = ORIENT_2;
    }
    else if ((line.startX >= line.endX)
      &&  (line.startY <= line.endY)) {
      //--- Point to left/bottom.
      orientation = ORIENT_3;
    }
  }

  /**
   * Sets line endpoints according to actual bounds and orientation.
   */
  protected void applyOrientation() {
    ArrowLine line = (ArrowLine)this.element;
    // Maps the bounding box onto the two endpoints. For bounds (10,20,30,40) and ORIENT_2: start
    // (10,60), end (40,20).
    if (orientation == ORIENT_0) {
      //--- Point to right/bottom.
      line.startX = this.element.x;
      line.startY = this.element.y;
      line.endX = this.element.x + this.element.width;
      line.endY = this.element.y + this.element.height;
    }
    else if (orientation == ORIENT_1) {
      //--- Point to left/top.
      line.startX = this.element.x + this.element.width;
      line.startY = this.element.y + this.element.height;
      line.endX = this.element.x;
      line.endY = this.element.y;
    }
    else if (orientation == ORIENT_2) {
      //--- Point to right/top.
      line.startX = this.element.x;
      line.startY = this.element.y + this.element.height;
      line.endX = this.element.x + this.element.width;
      line.endY = this.element.y;
    }
    else {
      //--- Point to left/bottom.
      line.startX = this.element.x + this.element.width;
      line.startY = this.element.y;
      line.endX = this.element.x;
      line.endY = this.element.y + this.element.height;
    }
  }

  /**
   * Sets the bounds and updates the line endpoints.
   * @param x the x position
   * @param y the y position
   * @param width the width
   * @param height the height
   */
  public void setBounds(int x, int y,
      	int width, int height) {
    //--- Apply size to shape.
    super.setBounds(x, y,
      width, height);

    // While adjusting, the endpoints are left as they are and the bounds change alone.
    if (!syncing) {
      applyOrientation();
    }
  }

  /**
   * Flips line orientation.
   * @param horPosition negative to flip horizontally
   * @param verPosition negative to flip vertically
   */
  public void flipOrientation(int horPosition, int verPosition) {
    //--- Check flip direction.
    if ((horPosition < 0) && (verPosition < 0)) {
      // Flipping both axes swaps 0 with 1 and 2 with 3.
      if (orientation == ORIENT_0) {
        orientation = ORIENT_1;
      }
      else if (orientation == ORIENT_1) {
        orientation = ORIENT_0;
      }
      else if (orientation == ORIENT_2) {
        orientation = ORIENT_3;
      }
      else {
        orientation = ORIENT_2;
      }
    }
    else if (horPosition < 0) {
      // A horizontal flip swaps 0 with 3 and 1 with 2. Only the field changes; the endpoints
      // follow on the next applyOrientation.
      if (orientation == ORIENT_0) {
        orientation = ORIENT_3;
      }
      else if (orientation == ORIENT_1) {
        orientation = ORIENT_2;
      }
      else if (orientation == ORIENT_2) {
        orientation = ORIENT_1;
      }
      else {
        orientation = ORIENT_0;
      }
    }
    else if (verPosition < 0) {
      // A vertical flip swaps 0 with 2 and 1 with 3.
      if (orientation == ORIENT_0) {
        orientation = ORIENT_2;
      }
      else if (orientation == ORIENT_1) {
        orientation = ORIENT_3;
      }
      else if (orientation == ORIENT_2) {
        orientation = ORIENT_0;
      }
      else {
        orientation = ORIENT_1;
      }
    }
  }

  /**
   * Sets the rotation angle of the associated vector object.
   * @param angle the new rotation angle
   */
  public void setRotation(double angle) {
    super.setRotation(angle);

    //--- Let the document editor sync the current paragraph.
    if ((getParent() instanceof DocumentEditor)
        && (isEmbeddedInParent())) {
      ((DocumentEditor)getParent()).syncCurrentParagraph();
    }
    // The parent is repainted whether or not a paragraph sync took place.
    if ((getParent() != null)) {
      getParent().repaint();
    }
  }

  /**
   * Paints the shape if it can be drawn.
   * @param g Graphics2D context
   */
  protected void paintShape(Graphics2D g) {
    if (Cell2.isBoxed(element)) {
      super.paintShape(g);
    }
  }
}
