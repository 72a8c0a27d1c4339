/*
 * Captures up to three style layers as childless copies of existing nodes: an element (Cell2), a
 * paragraph and a text run. build makes a fresh Paragraph2 with one run from them, wrapped in a
 * Cell2 when an element style exists. getStyleMap flattens the layers into one map of selected
 * attribute names, applying text-run values last.
 */
package com.hg.doc;

import java.util.HashMap;
import java.util.Map;

/**
Holds the styles of an element, a paragraph and a text run, and builds a document element from them.
*/
public class StyleHolder
{
	public Cell2 pageStyle = null;
	public Paragraph2 paraStyle = null;
	public TextRun2 textStyle = null;

	static final String[] shapeAttrNames = {"color", "strokeWidth", "strokeStyle", "strokeImg", "align", "zPosition", "valign", "visible", "sizeType",
		"fillColor", "fillColor2", "fillImg", "line", "gradual", "bias", "arc", "href", "hatt", "filter", "filterParam", "column", "rotate", "srotate", "padding", "layoutFlow"};
	static final String[] paragraphAttrNames = {"lineSpacing", "indent", "heading", "prefix", "breakPage", "backColor", "backImg"};
	static final String[] textAttrNames = {"fontColor", "backColor", "backImg", "fontName", "fontSize", "fontStyle", "href"};

	public StyleHolder(Paragraph2 src) {
		fromParagraph(src);
	}

	private void fromParagraph(Paragraph2 src) {
		paraStyle = (Paragraph2)src.createCopy(src.context);
		// Only the first TextRun2 child becomes the text style; a paragraph without one leaves
		// textStyle unchanged.
		for (int i = 0; i < src.children.size(); i++) {
			if (src.children.get(i) instanceof TextRun2) {
				textStyle = new TextRun2(src.context, ((TextRun2)src.children.get(i)).getAttributes());
				break;
			}
		}
		paraStyle = new Paragraph2(paraStyle.context, paraStyle.getAttributes());  // remove all children
	}

	public StyleHolder(Cell2 src) {
		pageStyle = new Cell2(src.context, src.getAttributes());
		// Only the first Paragraph2 child is used; without one, paraStyle and textStyle stay null.
		for (int i = 0; i < src.children.size(); i++) {
			if (src.children.get(i) instanceof Paragraph2) {
				fromParagraph((Paragraph2)src.children.get(i));
				break;
			}
		}
	}

	public StyleHolder() {
	}

	public StyleHolder(TextRun2 textRun2) {
		textStyle = new TextRun2(textRun2.context, textRun2.getAttributes());
	}

	/**
	Returns a document element as a container for all available styles
	@param context      the document context
	@return      the document element, which is a Paragraph2 or an Element2 holding it
	*/
	public Element3 build(Document2 context) {
		Paragraph2 para = new Paragraph2(context);
		TextRun2 run = new TextRun2(context);
		// The run is always added, so the result holds one paragraph with one run even when no
		// style is set.
		para.children.add(run);
		if (paraStyle != null) para.setAttributes(paraStyle.getAttributes());
		if (textStyle != null) run.setAttributes(textStyle.getAttributes());
		if (pageStyle != null) {
			Cell2 pageElem = new Cell2(context);
			pageElem.setAttributes(pageStyle.getAttributes());
			pageElem.children.add(para);
			return pageElem;
		} else {
			return para;
		}
	}

	public String getText() {
		// A text style with empty text counts as missing: the element's name is used next, then an
		// empty string.
		if (textStyle != null && textStyle.text.length() > 0) return textStyle.text;
		else if (pageStyle != null) return pageStyle.name;
		else return "";
	}

	public void setText(Document2 context, String text) {
		if (textStyle != null) {
			textStyle.text = text;
			textStyle.attributes.remove("TEXT");
		} else {
			// Without a text style, a default run is created just to hold the text, so getText
			// returns it afterwards if it is non-empty.
			textStyle = new TextRun2(context);
			textStyle.text = text;
		}
	}

	/**
	 * Each listed name of a present layer gets a key, even when its value is null.
	 */
	public Map getStyleMap() {
		HashMap map = new HashMap();
		if (pageStyle != null) {
			HashMap pageMap = pageStyle.getAttributes();
			for (int i = 0; i < shapeAttrNames.length; i++) {
				map.put(shapeAttrNames[i], pageMap.get(shapeAttrNames[i]));
			}
		}
		if (paraStyle != null) {
			HashMap paraMap = paraStyle.getAttributes();
			for (int i = 0; i < paragraphAttrNames.length; i++) {
				map.put(paragraphAttrNames[i], paraMap.get(paragraphAttrNames[i]));
			}
			// The paragraph's align is stored as paraAlign so it does not clash with the element's
			// align from shapeAttrNames.
			map.put("paraAlign", paraMap.get("align"));
		}
		if (textStyle != null) {
			HashMap textMap = textStyle.getAttributes();
			for (int i = 0; i < textAttrNames.length; i++) {
				Object value = textMap.get(textAttrNames[i]);
				// backColor, backImg and href also come from earlier layers. A text value replaces
				// one only when it is non-empty or no earlier value exists; e.g. a paragraph
				// backColor of red with an empty run backColor stays red.
				if ((value != null && value.toString().length() > 0) || map.get(textAttrNames[i]) == null) map.put(textAttrNames[i], value);
			}
			// The run's valign is kept apart as textValign, separate from the element's valign.
			map.put("textValign", textMap.get("valign"));
		}
		return map;
	}

	public String toString() {
		return getText();
	}
}
