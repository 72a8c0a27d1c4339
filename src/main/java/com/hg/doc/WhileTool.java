/*
 * Ties a WhileBlock element to the builder through ComponentBase.
 */
package com.hg.doc;

public class WhileTool extends ComponentBase
{
	public WhileTool(DocBuilder app, WhileBlock element)
	{
		super(app, element);
	}

	public WhileTool(DocBuilder app, Document2 doc)
	{
		// Wraps a fresh WhileBlock created for doc.
		this(app, new WhileBlock(doc));
	}
}
