package com.hg.doc;

import com.hg.data.RowSet;
import com.hg.sql.DbConnection;
import com.hg.util.HgException;

import java.util.HashMap;

/**
 * A data set element of kind "toc" whose rows come from its document.
 */
public class TocDocument extends DataSetComponent 
{
	

	public TocDocument( Document2 sa, HashMap ea )
	{
		super( sa, ea );
	}

	public TocDocument( Document2 sa )
	{
		super( sa );
	}

	protected void initDefaults()
	{
		super.initDefaults();
		// Set after super.reset so the base reset cannot overwrite the kind.
		kind = "toc";
	}
	
	public RowSet query( DbConnection con, boolean full ) throws HgException 
	{
		// con and full are ignored. The rows always come from the owning document.
		rowSet = context.createRowSet();
		return rowSet;
	}

	/**
	 * Builds the element; outside the current document context
	 * it is built from the outer document.
	 */
	public Element3 render( DbConnection con ) throws HgException 
	{
		if( !DocContext2.isCurrent( con ) )
		{
			// Flags the outer document as needing a table of contents and returns a copy placed in
			// that document.
			Document2 of = DocContext2.getOuterDoc( con );
			of.tocRequested = true;
			return (TocDocument) copyTree( of, this );
		}
		return super.render( con );
	}

	public Object clone()
	{
		return new TocDocument( context, getAttributes() );
	}
}
