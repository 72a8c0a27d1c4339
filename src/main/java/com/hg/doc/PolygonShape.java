/*
 * Component that wraps a PolygonElement, either one that is given or one newly created in a
 * Document2.
 */
package com.hg.doc;

public class PolygonShape extends ComponentBase
{
	public PolygonShape(DocBuilder app, PolygonElement element)
	{
		super(app, element);
	}

	public PolygonShape(DocBuilder app, Document2 doc)
	{
		this(app, new PolygonElement(doc));
	}
}
