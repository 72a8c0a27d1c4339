/*
 * Lets callers read and set x, y, width and height through one set of methods on a target that is
 * either an AWT Component or a Rectangle. Each getter checks the target's type and returns 0 for
 * null or any other object. setBounds2 writes to whichever of the two types the target is and does
 * nothing otherwise.
 */
package com.hg.doc;

import java.awt.Component;
import java.awt.Rectangle;

/**
 * Uniform bounds access for either a Component or a Rectangle.
 */

public class BoundsAccessor {
    // a Component or a Rectangle
    public Object target;

    public BoundsAccessor(Object target) {
        this.target = target;
    }

    public int getX2() {
        // Stays 0 when the target is null or neither type, since instanceof is false for null.
        int ret = 0;
        if (target instanceof Component) {
            ret = ((Component)target).getX();
        } else if (target instanceof Rectangle) {
            // Rectangle.getX returns a double built from the int field, so the cast back to int
            // loses nothing.
            ret = (int)((Rectangle)target).getX();
        }
        return ret;
    }

    public int getY2() {
        int ret = 0;
        if (target instanceof Component) {
            ret = ((Component)target).getY();
        } else if (target instanceof Rectangle) {
            ret = (int)((Rectangle)target).getY();
        }
        return ret;
    }

    public int getWidth2() {
        int ret = 0;
        if (target instanceof Component) {
            ret = ((Component)target).getWidth();
        } else if (target instanceof Rectangle) {
            ret = (int)((Rectangle)target).getWidth();
        }
        return ret;
    }

    public int getHeight2() {
        int ret = 0;
        if (target instanceof Component) {
            ret = ((Component)target).getHeight();
        } else if (target instanceof Rectangle) {
            ret = (int)((Rectangle)target).getHeight();
        }
        return ret;
    }

    /**
     * Silently ignored for a target that is neither a Component nor a Rectangle.
     */
    public void setBounds2(int x2, int y2, int w, int h) {
        if (target instanceof Component) {
            ((Component)target).setBounds(x2, y2, w, h);
        } else if (target instanceof Rectangle) {
            ((Rectangle)target).setBounds(x2, y2, w, h);
        }
    }
}
