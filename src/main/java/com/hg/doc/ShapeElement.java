/*
 * Shape component backed by a GroupRef whose text holds xdoc content. Copies clone that element,
 * the "gshape" image applies only while the text is empty, and edited content is stored only when
 * the dialog is confirmed.
 */
package com.hg.doc;

public class ShapeElement extends ComponentBase
{
	public ShapeElement(DocBuilder builder,GroupRef container)
	{
		super(builder,container);
	}
	public ShapeElement(DocBuilder builder,Document2 container)
	{
		this(builder,new GroupRef(container));
	}
	protected ComponentBase createCopy()
	{
		return new ShapeElement(app,(GroupRef)this.element.clone());
	}
	protected String getImageName()
	{
		if(((GroupRef)this.element).text.length()>0)
			return null;
		else
			return "gshape";
	}
	protected void updateText()
	{
		EditDialog dialog=new EditDialog(app);
		dialog.loadXdoc(((GroupRef)this.element).text);
		dialog.refresh();
		if(dialog.confirmed)
			this.setAttribute("text",dialog.toXmlString());
	}
}
