package com.hg.doc;

/**
 * Action that asks the builder for a value and applies it.
 */
public class ModelSourceAdapter extends com.hg.swing.ActionPanel {

	private DocBuilder model;
	
	public ModelSourceAdapter(DocBuilder model) {
		this.model = model;
	}
	
	@Override
	protected void runAction() {
		String className = model.promptInput(getValue());
		// A null answer applies nothing.
		if (className != null) {
			setValue(className);
		}
	}

}
