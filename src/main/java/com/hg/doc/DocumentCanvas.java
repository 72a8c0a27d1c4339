/*
 * Paints the document view by hand in a fixed order: paintChildren is empty, and paintComponent
 * draws the tool bar, shadow page, pages, editing frame, crop marks, ruler and selection. The
 * editing frame is rebuilt by showPage and placed by updateFrameBounds from the page setup.
 * rebuildLayout re-adds every component after removeAll, and syncChildren and getCurrentPage read
 * the edited page back from the frame.
 */
package com.hg.doc;

import com.hg.util.HgException;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;

import javax.swing.JComponent;

/**
 * A view of a DocBuilder document. The Canvas paints the tool bar, the
 * page layout and the pages of its DocumentPane, and holds the editor
 * of the currently shown page.
 */
public class DocumentCanvas extends JComponent {
	private DocumentPane model;
	public ComponentBase pageFrame;
	
	public DocumentPane getModel() {
		return model;
	}

	public DocumentCanvas(DocumentPane owner) {
		model = owner;
		// The tool bar is 28 pixels high, and the same 28 is the offset used to place the tool bar
		// and the page frame.
		model.toolBar.setSize(model.toolBar.getPreferredSize().width, 28);
		setLayout(null);
	}

	public Dimension getPreferredSize() {
		Dimension size = model.backPage.getSize();
		// Adds 28 pixels on each side of the back page.
		size.setSize(size.width + 56, size.height + 56);
		return size;
	}

	public void showPage(Cell2 page) {
		// The old frame is removed first, so only one editor frame is ever a child.
		if(pageFrame != null)
			remove(pageFrame);
		pageFrame = ComponentBase.forElement(model.app, page);
		pageFrame.selectable = false;
		updateFrameBounds();
		add(pageFrame);
		pageFrame.requestFocus();
	}

	public void updateFrameBounds() {
		int grid = model.app.getGridSize();
		PageSetup layout = model.documentData.getPageSetup();
		// The frame starts one grid step before the margin and is two steps larger than the
		// printable area; for example, a grid of 8 and a left margin of 100 pixels give x = 28 - 8
		// + 100 = 120.
		pageFrame.setBounds(
			28 - grid + model.app.toPixels((double)layout.getLeftMargin()),
			28 - grid + model.app.toPixels((double)layout.getTopMargin()),
			model.app.toPixels((double)layout.getPrintableWidth())	+ grid * 2,
			model.app.toPixels((double)layout.getPrintableHeight()) + grid * 2);
	}

	public void refresh() {
		if(pageFrame != null) {
			pageFrame.updateContent();
			updateFrameBounds();
		}
		model.backPage.updateContent();
		model.frontPage.updateContent();
		model.backgroundPage.updateContent();
		model.layoutPage(model.backPage);
		model.layoutPage(model.frontPage);
		repaint();
	}

	protected void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g;
		paintChild(g, model.toolBar);
		if(model.app.isEditable()) {
			ImageUtil.applyRenderingHints(g2);
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		}
		Rectangle pageBounds = model.backPage.getBounds();
		int grid = model.app.getGridSize();
		// Shrinks the back page bounds by one grid step on every side, the inverse of the padding
		// in updateFrameBounds.
		pageBounds.setBounds(pageBounds.x + grid, pageBounds.y + grid,
												 pageBounds.width  - grid * 2,
												 pageBounds.height - grid * 2);
		model.pageLayout.drawShadowPage(g2, pageBounds.x, pageBounds.y);

		if(model.frontPage.isVisible()) {
			paintChild(g, model.frontPage);

		} else if(model.backPage.isVisible()) {
			paintChild(g, model.backPage);

		} else {
			paintChild(g, model.backPage);
			boolean selectionShown = pageFrame.showSelection;
			pageFrame.showSelection = false;
			paintChild(g, pageFrame);
			pageFrame.showSelection = selectionShown;
			paintChild(g, model.frontPage);
		}

		model.pageLayout.drawCropMarks(g2, pageBounds.x, pageBounds.y);
		model.pageLayout.drawRuler(g2, pageBounds.x, pageBounds.y);
		if(model.frontPage.isVisible() || model.backPage.isVisible())
			model.selectionBox.paintSelection(g2);
	}

	private void paintChild(Graphics g, JComponent c) {
		// The child graphics is translated and clipped to the child's bounds, so it paints in its
		// own coordinates; finally disposes it even if painting throws.
		Graphics cg = g.create(c.getX(), c.getY(), c.getWidth(), c.getHeight());
		try {
			c.paint(cg);
		} finally {
			cg.dispose();
		}
	}

	/**
	 * Children are painted only by paintComponent; Swing's default would paint them a second time,
	 * outside the fixed order.
	 */
	protected void paintChildren(Graphics g) {
		// do nothing
	}

	public void syncChildren(Cell2 dataPage) {
		boolean modified = false;
		Cell2 currentPage = (Cell2)pageFrame.syncElement();
		// copy child cells missing from the current page
		for(int i = 0; i < dataPage.children.size(); ++i) {
			if(!(dataPage.children.get(i) instanceof Cell2))
				continue;
			Cell2 cell = (Cell2)dataPage.children.get(i);
			boolean exists = false;
			for(int j = 0; j < currentPage.children.size(); ++j) {
				if(currentPage.children.get(j) instanceof Cell2 &&
					 ((Cell2)currentPage.children.get(j)).name.equals(cell.name)) {
					exists = true;
					break;
				}
			}
			if(!exists) {
				try {
					// On a table page, the copied cell is wrapped in a DataCell.
					if(currentPage instanceof TableElement) {
						currentPage.children.add(new DataCell((Cell2)Element3.copyTree(currentPage.context, cell)));
					} else
						currentPage.children.add(Element3.copyTree(currentPage.context, cell));
					modified = true;
				} catch(HgException x) {}
			}
		}
		// The frame is rebuilt only when a cell was added, so its editor shows the new children.
		if(modified)
			showPage(currentPage);

		model.app.refreshCurrentPage();
	}

	public Cell2 getCurrentPage() {
		Cell2 cell = (Cell2)pageFrame.syncElement();
		// Clears the owner of the synced page before handing it out.
		cell.owner = null;
		return cell;
	}
	
	public void rebuildLayout() {
		removeAll();
		add(model.toolBar);
		model.toolBar.setLocation(28, 0);
		add(model.backPage);
		add(model.frontPage);
		model.layoutPage(model.backPage);
		model.layoutPage(model.frontPage);
		model.layoutPage(model.backgroundPage);
		if(pageFrame != null) {
			add(pageFrame);
			updateFrameBounds();
		}
	}

	public DocBuilder getRuler() {
		return model.app;
	}

}
