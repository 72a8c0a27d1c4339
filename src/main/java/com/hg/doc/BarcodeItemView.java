/*
 * Designer view of a BarcodeElement; the Document2 constructor creates a fresh element.
 */
package com.hg.doc;

public class BarcodeItemView extends ComponentBase
{
	public BarcodeItemView(DocBuilder app, BarcodeElement element)
	{
		super(app, element);
	}

	public BarcodeItemView(DocBuilder app, Document2 doc)
	{
		this(app, new BarcodeElement(doc));
	}
}
