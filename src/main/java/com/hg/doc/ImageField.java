package com.hg.doc;

import com.hg.swing.LabeledToolBar;

/**
 * Image source field; its button opens the image chooser of the builder.
 */
public class ImageField extends LabeledToolBar {
	private DocBuilder app;

	public ImageField(DocBuilder app) {
		this.app = app;
	}

	/**
	 * A cancelled choice (null) keeps the current value.
	 */
	protected void onButton() {
		String src = app.getImageLib().openChooser();
		if (src != null) {
			setText2(src);
			fireChanged();
		}
	}
}
