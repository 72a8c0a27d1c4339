/*
 * Non-editable component for an HttpElement. It paints the element's thumbnail, loaded lazily,
 * scaled into its transformed bounds. Opening it shows the element's owner document in its own
 * window. syncText turns the owner's parameters into the element's paramString when that string is
 * empty.
 */
package com.hg.doc;

import com.hg.util.Messages;
import com.hg.util.XmlUtil;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

public class HttpComponent extends ComponentBase
{
	public HttpComponent(DocBuilder builder, HttpElement model) {
		super(builder, model);
		setEditable(false);
	}

	public HttpComponent(DocBuilder builder, Document2 context) {
		this(builder, new HttpElement(context));
	}

	protected ComponentBase createCopy() {
		return new HttpComponent(app, (HttpElement)element.clone());
	}

	protected String getImageName() {
		return "http";
	}

	protected void paintContent(Graphics g) {
		HttpElement model = (HttpElement)this.element;
		BufferedImage image = null;
		// The thumbnail is loaded on the first paint and reused afterwards; if it is still null,
		// only the overlay is drawn.
		if (model.thumbnail == null) model.loadImage();
		image = model.thumbnail;
		if (image != null) {
			Rectangle bounds = getTransformedShape((Graphics2D)g).getBounds();
			// The child graphics is sized by the bounds times the builder scale, and it is
			// disposed in finally even if drawing fails.
			Graphics cg = g.create(bounds.x, bounds.y, (int)(bounds.width * app.getScale()), (int)(bounds.height * app.getScale()));
			try {
				ImageUtil.drawScaled(cg, image, (int)(bounds.width * app.getScale()), (int)(bounds.height * app.getScale()));
			} finally {
				cg.dispose();
			}
		}
		paintOverlay(g);
	}

	protected void openEditor() {
		HttpElement model = (HttpElement)this.element;
		// A missing owner document is created so that there is always a document to open; its
		// title tags it with the component kind and the element name.
		if (model.owner == null) model.owner = new Document2();
		model.owner.title = "[" + Messages.getText("doc.CompHttp") + "]:" + model.name;
		app.openInWindow(model.owner, model);
	}

	public List syncText() {
		List extAttrs = null;
		HttpElement model = (HttpElement)this.element;
		if (model.owner != null) extAttrs = model.owner.params;
		if (extAttrs == null) extAttrs = new ArrayList();
		// Parameters are written one per line as name=value with attribute-encoded values, e.g.
		// a=1 and b=2 give "a=1\nb=2". An existing paramString is never overwritten, and both
		// branches return the same list.
		if (extAttrs.size() > 0 && ((HttpElement)this.element).paramString.length() == 0) {
			StringBuffer paramBuff = new StringBuffer();
			for (int i = 0; i < extAttrs.size(); i++) {
				ExtAttribute attr = (ExtAttribute)extAttrs.get(i);
				if (i > 0) paramBuff.append("\n");
				paramBuff.append(attr.name).append("=").append(XmlUtil.attEncode(attr.value));
			}
			((HttpElement)this.element).paramString = paramBuff.toString();
			return extAttrs;
		} else return extAttrs;
	}
}
