package com.hg.doc;

public class HtmlComponent extends ComponentBase
{
	public HtmlComponent(DocBuilder builder, GroupCell model) {
		super(builder, model);
	}

	public HtmlComponent(DocBuilder builder, Document2 owner) {
		this(builder, new GroupCell(owner));
	}

	protected ComponentBase duplicate() {
		return new HtmlComponent(app, (GroupCell)element.clone());
	}

	protected String getTypeName() {
		return "html";
	}

	protected void process() {
		// Only "xdoc" sources open the visual editor. A cancelled dialog, or a null result from
		// the converter, leaves the text unchanged.
		if (((GroupCell)element).language.equals("xdoc")) {
			EditDialog dialog = new EditDialog(app);
			dialog.loadXdoc(((GroupCell)element).text);
			dialog.refresh();
			if (dialog.confirmed)
				setProperty("text", dialog.toXmlString());
		} else {
			String result = app.getExtraLib().editText(((GroupCell)element).text);
			if (result != null)
				setProperty("text", result);
		}
	}
}
