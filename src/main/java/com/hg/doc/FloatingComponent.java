/*
 * Editor component for a floating text box: it owns a TextBoxLayout built from the builder and the
 * page model's context and page layout. Text properties go through that layout, and then both the
 * element and the component are resized to fit the text.
 */
package com.hg.doc;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;

public class FloatingComponent extends ComponentBase
{
	public TextBoxLayout layout;

	public FloatingComponent(DocBuilder builder, PageDocument model) {
		super(builder, model);
		layout = new TextBoxLayout(new DocContext(builder, model.context), model.pageLayout);
		// its line paints it through the layout (DocLine); the component only holds the bounds
		setVisible(false);
	}

	protected void initComponents() {
	}

	public FloatingComponent(DocBuilder builder, Document2 context) {
		this(builder, new PageDocument(context));
	}

	public void applyTextProperty(String key, Object value) {
		layout.applyProperty(key, value);
		updateSize();
	}

	public void updateSize() {
		Rectangle2D textBounds = ((ShapeText) layout.run).getTextBounds();
		element.width = (int)textBounds.getWidth();
		element.height = (int)textBounds.getHeight();
		Rectangle bounds = element.getBounds();
		// The element size is the text bounds truncated to int, and the component adds two grid
		// sizes; e.g. a width of 100 pixels with grid size 4 gives a component 108 wide.
		setBounds(getX(), getY(), app.toPixels((double)bounds.width) + app.getGridSize() * 2, app.toPixels((double)bounds.height) + app.getGridSize() * 2);
	}
}
