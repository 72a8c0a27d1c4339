package com.hg.doc;

import java.awt.Insets;
import java.awt.Rectangle;

/**
 * Paper size and margins of a document, in units of 1/96 inch. The pixel sizes follow the owning
 * document's scale.
 */
public class PageSetup {
	public int width = 793;
	public int height = 1122;
	public String paperName = "A4";
	private int leftMargin = 96;
	private int topMargin = 96;
	private int rightMargin = 96;
	private int bottomMargin = 96;
	// the document whose scale converts units to pixels; null means 1:1
	Document2 owner;

	public PageSetup(Document2 owner) {
		this.owner = owner;
	}

	/**
	 * Takes over size, paper name and margins of other.
	 */
	public void setTo(PageSetup other) {
		width = other.width;
		height = other.height;
		paperName = other.paperName;
		leftMargin = other.leftMargin;
		topMargin = other.topMargin;
		rightMargin = other.rightMargin;
		bottomMargin = other.bottomMargin;
	}

	public int getLeftMargin() {
		return leftMargin;
	}

	public void setLeftMargin(int margin) {
		leftMargin = margin;
	}

	public int getTopMargin() {
		return topMargin;
	}

	public void setTopMargin(int margin) {
		topMargin = margin;
	}

	public int getRightMargin() {
		return rightMargin;
	}

	public void setRightMargin(int margin) {
		rightMargin = margin;
	}

	public int getBottomMargin() {
		return bottomMargin;
	}

	public void setBottomMargin(int margin) {
		bottomMargin = margin;
	}

	public void setAllMargins(int margin) {
		leftMargin = margin;
		topMargin = margin;
		rightMargin = margin;
		bottomMargin = margin;
	}

	public Insets getMargin() {
		return new Insets(topMargin, leftMargin, bottomMargin, rightMargin);
	}

	public int getPrintableWidth() {
		return width - leftMargin - rightMargin;
	}

	public int getPrintableHeight() {
		return height - topMargin - bottomMargin;
	}

	/**
	 * The area inside the margins, in units.
	 */
	public Rectangle getPrintableBounds() {
		return new Rectangle(leftMargin, topMargin, getPrintableWidth(), getPrintableHeight());
	}

	public int getPixelWidth() {
		return owner == null ? width : owner.toPixels(width);
	}

	public int getPixelHeight() {
		return owner == null ? height : owner.toPixels(height);
	}
}
