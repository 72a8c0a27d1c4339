/*
 * A ComponentBase over TarShapeSettings; the second constructor creates new settings for doc.
 */
package com.hg.doc;

public class IfBlock extends ComponentBase
{
	public IfBlock(DocBuilder app, TarShapeSettings element)
	{
		super(app, element);
	}

	public IfBlock(DocBuilder app, Document2 doc)
	{
		this(app, new TarShapeSettings(doc));
	}
}
