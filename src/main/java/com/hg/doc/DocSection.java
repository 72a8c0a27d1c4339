/*
 * Text run whose open state is kept as a range: 0 to 1 when open, cleared when closed.
 */
package com.hg.doc;

public class DocSection extends TextRun3 {
	
	public DocSection(DocContext page, ShapeText el2) {
		super(page, el2);
	}
	
	public void setOpen(boolean open) {
		if (open) {
			setRange(0, 1);
		}
		else {
			clearRange();
		}
	}
	
	public String getLabel() {
		return run.toString();
	}
}
