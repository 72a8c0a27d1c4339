package com.hg.doc;

import com.hg.swing.LabeledToolBar;
import com.hg.swing.Resource;

/**
 * A field with an open button that picks its value in the data selection dialog.
 */
public class OpenAction extends LabeledToolBar
{
    private DocBuilder app;
	
	public OpenAction( DocBuilder app )
	{
		this.app = app;
		setButtonIcon( Resource.getIcon( "open" ) );
	}
	
	/** Opens the data selection dialog and stores the chosen value. 
	 * @see com.hg.swing.LabeledToolBar#onButton() */
	protected void onButton()
	{
		DataSelectDialog dlg = app.dataPanel.getUrlDialog();
		dlg.setLocationRelativeTo( this );
		// The dialog starts from the current text. A null result, such as a cancel, leaves the
		// text unchanged.
		String result = dlg.openContent(getText2());
		if( result != null )
			setText2( result );
	}
   
}
