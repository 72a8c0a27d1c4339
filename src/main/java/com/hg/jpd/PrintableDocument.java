package com.hg.jpd;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.util.ArrayList;

import javax.swing.JComponent;

/**
 * A document printed page by page: the subclass draws a page's content, then the page's form
 * items are painted over it.
 */
public abstract class PrintableDocument implements Printable {

	protected Object source;
	/** 0: the form items are not printed */
	protected int printItem;
	/** {label, value} pairs */
	protected ArrayList headers = new ArrayList();
	protected ArrayList footers = new ArrayList();
	/** the page being printed */
	protected int pageIndex;

	public PrintableDocument(Object source, int printItem) {
		this.source = source;
		this.printItem = printItem;
	}

	/**
	 * Whether the page exists.
	 */
	public abstract boolean acceptPage(Graphics2D g2, int page, int printItem);

	/**
	 * The Items of the page being printed, in page coordinates.
	 */
	public abstract ArrayList getItems();

	/**
	 * Draws page pageIndex into the clip of g2 and leaves g2 in page coordinates for the items.
	 */
	public abstract void printContent(Graphics2D g2, boolean scaleToSingleArea);

	public int print(Graphics g, PageFormat pf, int page) {
		Graphics2D g2 = (Graphics2D) g.create();
		try {
			if (!acceptPage(g2, page, printItem)) {
				return NO_SUCH_PAGE;
			}
			pageIndex = page;
			g2.translate(pf.getImageableX(), pf.getImageableY());
			g2.clip(new Rectangle2D.Double(0, 0, pf.getImageableWidth(), pf.getImageableHeight()));
			printContent(g2, true);
			if (printItem != 0) {
				ArrayList items = getItems();
				for (int i = 0; i < items.size(); i++) {
					Item item = (Item) items.get(i);
					JComponent comp = item.getComp();
					comp.setBounds(item.bounds);
					Item.paintComp(g2, comp);
				}
			}
			return PAGE_EXISTS;
		} finally {
			g2.dispose();
		}
	}
}
