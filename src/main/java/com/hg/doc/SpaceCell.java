package com.hg.doc;

import java.awt.Graphics2D;
import java.util.HashMap;

/**
 * An empty cell that draws nothing.
 */
public class SpaceCell extends Cell2 {

    /**
     * Constructor.
     * @param context the current document
     * @param w the width of the space
     * @param h the height of the space
     */
    public SpaceCell(Document2 context, int w, int h) {
        super(context);
        width = w;
        height = h;
    }

    public SpaceCell(Document2 context, HashMap att) {
        super(context, att);
    }

    /**
     *
     * @see com.hg.doc.Cell2#initDefaults()
     */
    protected void initDefaults() {
        super.initDefaults();
        this.kind = "space";
        this.label = "";
        this.lineColor = null;
        this.fillColor = null;
        this.width = 1;
        this.height = 1;
    }
    
    /**
     * Paint the empty space.
     * @param g graphics
     */
    public void paint(Graphics2D g) {
        // this is empty.
    }
    
    /**
     * Set the new dimensions.
     * @param w new width
     * @param h new height
     */
    public void setDimensions(int w, int h) {
        this.width = w;
        this.height = h;
    }

}
