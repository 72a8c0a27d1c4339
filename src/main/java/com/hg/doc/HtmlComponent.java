/*
 * Editor component for a GroupCell. Opening it edits the cell's text, either in an XDOC edit
 * dialog or through the builder's extra-library text editor, depending on the cell's language.
 */
package com.hg.doc;

public class HtmlComponent extends ComponentBase
{
	public HtmlComponent(DocBuilder builder, GroupCell model) {
		super(builder, model);
	}

	public HtmlComponent(DocBuilder builder, Document2 owner) {
		this(builder, new GroupCell(owner));
	}

	protected ComponentBase createCopy() {
		return new HtmlComponent(app, (GroupCell)element.clone());
	}

	protected String getImageName() {
		return "html";
	}

	protected void openEditor() {
		if (((GroupCell)element).language.equals("xdoc")) {
			EditDialog dialog = new EditDialog(app);
			dialog.loadXdoc(((GroupCell)element).text);
			dialog.refresh();
			// loadXdoc sets confirmed to false before showing the dialog, so the text is replaced
			// only when the dialog ends confirmed.
			if (dialog.confirmed)
				applyProperty("text", dialog.toXmlString());
		} else {
			String result = app.getExtraLib().editText(((GroupCell)element).text);
			// A null result from editText leaves the text unchanged.
			if (result != null)
				applyProperty("text", result);
		}
	}
}
