/*
 * Paints before, then its own content moved by the offset's left and top margins, then after in
 * the original coordinates; both neighbours must be set.
 */
package com.hg.doc;

import java.awt.Graphics2D;

public class ShiftedContainer extends Cell2 {

	public PageSetup offset;
	public Cell2 after;
	public Cell2 before;
	
	public ShiftedContainer(Document2 doc) {
		super(doc);
	}

	public void paint(Graphics2D g) {
		before.paint(g);
		g.translate(offset.getLeftMargin(), offset.getTopMargin());
		
		super.paint(g);
		
		g.translate(-offset.getLeftMargin(), -offset.getTopMargin());
		after.paint(g);
	}
}
