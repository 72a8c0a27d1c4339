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

	/** The palette asks for the shape from the shape library. */
	protected void applyDefaults()
	{
		String shape = app.findShape(((PatternShape) element).path);
		if (shape != null)
			applyProperty("shape", shape);
	}
}
