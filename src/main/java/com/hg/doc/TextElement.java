/*
 * Editor component for extension elements. applyDefaults runs a type-specific prompt for the types
 * it handles, and applyTextProperty changes font attributes only on elements that already define
 * them.
 */
package com.hg.doc;

import java.awt.Color;

import com.hg.swing.ErrorReporter;
import com.hg.util.ColorUtil;
import com.hg.util.FileUtil;
import com.hg.util.Messages;
import com.hg.util.NumberUtil;
import com.hg.util.StringUtil;

/**
 * Extension element; timg, simg, flower, bias, swing and latex are edited here,
 * the other types by the base class.
 *
 */
public class TextElement extends ComponentBase {
	
	public TextElement(DocBuilder builder, ExtElement element) {
		super(builder, element);
	}
	
	public TextElement(DocBuilder builder, Document2 doc) {
		this(builder, new ExtElement(doc));
	}
	
	protected ComponentBase createCopy() {
		return new TextElement(app, (ExtElement) element.clone());
	}
	
	protected void applyDefaults() {
		String typeName = ((ExtElement) element).getTypeName();
		if (typeName.equals("timg") || typeName.equals("simg")) {
			String imageFile = app.getImageLib().openChooser();
			// A null result leaves the attribute unchanged; the same holds for the shape and swing
			// prompts.
			if (imageFile != null) {
				applyProperty("src", imageFile);
			}
		}
		else if (typeName.equals("flower")) {
			String shapeName = app.findShape((String) element.getAttribute("shape"));
			if (shapeName != null) {
				applyProperty("shape", shapeName);
			}
		}
		else if (typeName.equals("bias")) {
			// askInt starts from the current value, with 1 as fallback, and Integer.MIN_VALUE
			// means there is no value to apply.
			int n = ErrorReporter.askInt(app, Messages.getText("doc.a.Value"), 
					NumberUtil.toInt(element.getAttribute("value"), 1));
			if (n != Integer.MIN_VALUE) {
				applyProperty("value", String.valueOf(n));
			}
		}
		else if (typeName.equals("swing")) {
			String className = (String) element.getAttribute("value");
			className = app.getExtraLib().editText(className);
			if (className != null) {
				applyProperty("value", className);
			}
		}
		else if (typeName.equals("latex")) {
			// Only opens the equation editor in a browser, with the text encoded in the query;
			// nothing is written back to the element here.
			String url = "http://latex.codecogs.com/eqneditor/editor.php?latex=" 
					+ StringUtil.encode((String) element.getAttribute("text"));
			FileUtil.openInBrowser(url);
		}
		else {
			super.applyDefaults();
		}
	}
	
	protected String getImageName() {
		return ((ExtElement) element).getIconName();
	}

	/**
	 * Read-only elements go to the base class. Font name, size and colour change only when the
	 * element already has that attribute, and the colour is stored as hex.
	 */
	public void applyTextProperty(String name, Object data) {
		if (isReadOnly()) {
			super.applyTextProperty(name, data);
		} else {
			if (name.equals("fontName") || name.equals("fontSize") || name.equals("fontColor")) {
				if (((ExtElement) element).getAttributeMap().containsKey(name)) {
					if (name.equals("fontColor")) {
						data = ColorUtil.toHexString((Color) data);
					}
					applyProperty(name, data);
					repaint();
				}
			} else if (name.equals("zoom")) {
				if (((ExtElement) element).getAttributeMap().containsKey("fontSize")) {
					name = "fontSize";
					int size = NumberUtil.toInt(element.getAttribute("fontSize"), XFont.defaultFontSize)
							+ NumberUtil.toInt(data, 0);
					if (size < 6) {
						size = 6;
					}
					applyProperty(name, String.valueOf(size));
					repaint();
				}
			}
		}
	}

}
