/*
 * Holds a formula string and a renderer built from it; a build failure is kept and rethrown on
 * draw, and the size reads as zero then.
 */
package com.hg.doc;

import java.awt.Dimension;
import java.awt.Graphics2D;

public class FormulaBox {
	private String formula = "";
	private SvgImageRenderer renderer;
	
	private Throwable error;
	
	public void setFormula(String formula) {
		if (!this.formula.equals(formula)) {
			this.formula = formula;
			
			renderer = null;
			error = null;
		}
		
		// Builds only for a non-empty formula with no renderer yet, so an unchanged formula whose
		// build failed is tried again.
		if (this.formula.length() > 0 && renderer == null) {
			try {
				renderer = new SvgImageRenderer(formula);
			} catch (Throwable e) {
				error = e;
			}
		}
	}
	
	public void draw(Graphics2D g, String alignment, 
			int imageWidth, int lineSpace) throws Throwable {
		
		if (formula.length() > 0) {
			if (error != null) {
				throw error;
			} else {
				if (renderer != null) {
					renderer.paintScaled(g, alignment, imageWidth, lineSpace);
				}
			}
		}
	}

	public Dimension getSize() {
		if (formula.length() > 0 && error == null && renderer != null) {
			return renderer.getImageSize();
		} else {
			return new Dimension(0, 0);
		}
	}
}
