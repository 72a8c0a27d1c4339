package com.hg.doc;

/**
 * Component view for a Formula element.
 */
public class SimplePage extends ComponentBase  
{
	

	public SimplePage( DocBuilder app, ArcConstants el )
	{
		super( app, el );	
	}

	public SimplePage( DocBuilder app, Document2 sheet )
	{
		this( app, new ArcConstants( sheet ) );
	}

	/**
	 * Creates a copy of this view with a cloned element.
	 */
	protected ComponentBase createCopy()
	{
		// The copy gets its own cloned element rather than sharing this view's one.
		return new SimplePage( app, 
			(ArcConstants)element.clone() );
	}

}
