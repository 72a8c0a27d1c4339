package com.hg.doc;

public class PathTool extends ComponentBase
{
	public PathTool(DocBuilder app, PatternShape element)
	{
		super(app, element);
	}

	public PathTool(DocBuilder app, Document2 doc)
	{
		this(app, new PatternShape(doc));
	}
}
