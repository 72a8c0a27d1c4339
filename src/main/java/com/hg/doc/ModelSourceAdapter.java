package com.hg.doc;

/**
 * Action that edits its value, a flex layout spec, through FlexLayoutDialog and applies it.
 */
public class ModelSourceAdapter extends com.hg.swing.ActionPanel {

	private DocBuilder model;
	
	public ModelSourceAdapter(DocBuilder model) {
		this.model = model;
	}
	
	@Override
	protected void runAction() {
		String className = new FlexLayoutDialog(model).editFlex(getValue());
		// A null answer (Cancel) applies nothing; Clear gives "".
		if (className != null) {
			setValue(className);
			fireValueChanged();
		}
	}

}
