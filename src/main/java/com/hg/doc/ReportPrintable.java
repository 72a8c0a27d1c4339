/*
 * Adapts a page renderer to the printable-document interface: the constructor converts header,
 * footer and column-table entries into the base class's structures, and printing delegates to the
 * renderer for the current page.
 */
package com.hg.doc;

import com.hg.jpd.Item;
import com.hg.jpd.PrintableDocument;
import com.hg.swing.BoundedItem;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.print.PrinterException;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A PrintableDocument instance with a PageRenderer.
 */
public class ReportPrintable extends PrintableDocument {
	private ArrayList items;
	private PageRenderer renderer;
	
	public ReportPrintable (final PageRenderer renderer, final int printItem, final List items,
	final List header, final List footer) {
		super(null, printItem);
		// set variables
		this.renderer = renderer;
		this.headers = new ArrayList();
		this.footers = new ArrayList();		
		// Each header or footer value is stored twice in a two-element array; header, footer and
		// items must all be non-null lists.
		for (int i = 0; i < header.size(); i++) {
			BoundedItem item = (BoundedItem )header.get(i);
			this.headers.add(new Object[] {item.value, item.value});
		}
		for (int i = 0; i < footer.size(); i++) {
			BoundedItem item = (BoundedItem )footer.get(i);
			this.footers.add(new Object[] {item.value, item.value});
		}
		this.items = new ArrayList();
		for (int i = 0; i < items.size(); i++) {
			ColumnTable ct = (ColumnTable )items.get(i);
			// The table's shape must be a Rectangle, otherwise this cast throws
			// ClassCastException.
			this.items.add(new Item(ct.value, (Rectangle )ct.shape, ct.name, ct.attributes));
		}
	}
	
	/**
	 * Every page is accepted, and none of the placeholder, annotation or page-image queries below
	 * supply content.
	 */
	public boolean acceptPage (final Graphics2D g2, final int page, final int printItem) {
		return true;
	}
	
	public ArrayList getPlaceholders () {
		return new ArrayList();
	}
	
	public ArrayList getItems () {
		return items;
	}
	
	public boolean isPaginated () {
		return false;
	}

	public BufferedImage getPageImage (final int pageIndex) {
		return null;
	}

	public InputStream openResource (final String resName) {
		// Every resource resolves to an empty stream instead of null, so callers can read it
		// without a null check.
		return new ByteArrayInputStream(new byte[0]);
	}

	public void setScale (final double scaleX, final double scaleY) {
	}

	/**
	 * scaleToSingleArea is ignored. Renderer PrinterExceptions are rethrown as unchecked
	 * exceptions, so the caller learns that the page failed.
	 */
	public void printContent (final Graphics2D g2, final boolean scaleToSingleArea) {
		try {
			renderer.print(g2, null, pageIndex);
		} catch (PrinterException e) {
			throw new IllegalStateException("Page could not be printed", e);
		}
	}

	public ArrayList getAnnotations () {
		return new ArrayList();	}
}
