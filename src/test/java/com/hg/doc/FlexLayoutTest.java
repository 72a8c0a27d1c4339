package com.hg.doc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Dialog;
import java.awt.Rectangle;
import java.awt.Window;

import javax.swing.Timer;

import org.junit.Test;

public class FlexLayoutTest {

	// the cell of the flex preview, laid out by spec; its children are wider together than the cell
	private static Cell2 laidOut(String spec, Rectangle[] shapeBounds) throws Exception {
		Cell2 cell = (Cell2) AttributeUtil.readDocument(Res.getResStream("conf/rectLayout.xdoc")).elements.get(0);
		cell.flexSpec = spec;
		shapeBounds[0] = Cell2.toShape(cell).getBounds();
		return cell;
	}

	private static Rectangle child(Cell2 cell, int i) {
		return ((Cell2) cell.children.get(i)).getBounds();
	}

	@Test
	public void childrenFollowDirectionAndWrap() throws Exception {
		Rectangle[] b = new Rectangle[1];
		Cell2 h = laidOut("flex:h,,left,top,top", b);
		assertEquals(new Rectangle(child(h, 0).width, 0, child(h, 1).width, child(h, 1).height), child(h, 1));
		assertTrue(b[0].width > h.width + 2);

		Cell2 v = laidOut("flex:v,,left,top,top", b);
		assertEquals(new Rectangle(0, child(v, 0).height, child(v, 1).width, child(v, 1).height), child(v, 1));

		Cell2 w = laidOut("flex:h,w,left,top,top", b);
		assertTrue(b[0].width <= w.width + 2);
		Rectangle last = child(w, w.children.size() - 1);
		assertTrue(last.y > 0 && last.x + last.width <= w.width);
	}

	/** A layout written back as a spec keeps its column and row alignment in their places */
	@Test
	public void specKeepsColumnAndRowAlignment() {
		assertEquals("h,w,center,bottom,top", new AlignmentLayout("h,w,center,bottom,top").toString());
	}

	/** The Property tab's RectLayout button edits the spec in the flex layout dialog; OK writes it back to the element. */
	@Test
	public void rectLayoutButtonEditsInTheFlexDialog() {
		ModelSourceAdapter field = new ModelSourceAdapter(new DocBuilder());
		field.setValue("flex:v,w,left,top,top");
		String[] applied = new String[1];
		field.listener = e -> applied[0] = field.getValue();
		Timer ok = new Timer(300, e -> {
			for (Window w : Window.getWindows())
				if (w instanceof FlexLayoutDialog && w.isShowing()) ((FlexLayoutDialog) w).confirm();
				else if (w instanceof Dialog && w.isShowing()) w.dispose();
		});
		ok.start();
		field.runAction();
		ok.stop();
		assertEquals("flex:v,w,left,top,top", applied[0]);
	}
}
