package com.hg.doc;

import com.hg.util.HgException;
import com.hg.util.Messages;

import java.awt.Component;

/**
A dialog which allows the changing of document content.
 */
public class EditDialog extends DialogBase
{
	private DocBuilder editor;

	public EditDialog(Component owner) {
		super(owner);
		editor = new DocBuilder();
		editor.hideEditors(true);
		getContentPane().add(editor, "Center");
		getContentPane().add(createButtonPanel(), "South");
		setSize(720, 440);
		centerOnScreen();
		setTitle(Messages.getText("swing.Edit") + " " + "XDOC");
	}

	public void loadXdoc(String xdoc) {
		// Reset before showing so that closing or cancelling the dialog never reports an earlier
		// edit as confirmed.
		confirmed = false;
		Document2 doc;
		// An empty string, or source that fails to parse, opens a blank document instead of
		// failing.
		if (xdoc.length() > 0) {
			try {
				doc = AttributeUtil.parseDocument(xdoc);
			} catch (HgException e) {
				doc = new Document2();
			}
		} else {
			doc = new Document2();
		}
		doc.setType("web");
		editor.updateDocument(doc);
		setSize(getSize());
		setVisible(true);
	}

	/**
	 Converts this dialog's content to an element.
	 A single floating item is returned as it is; otherwise the paragraphs and floating items are wrapped in a new element.
	 @return      the document element
	 */
	public Cell2 toDocument() {
		Document2 doc = editor.getCurrentPage().collectDocument();
		// Exactly one floating item beside a single-element paragraph is returned as is, so it is
		// not nested inside a new wrapper.
		if (doc.elements.size() == 1 && doc.paragraphs.size() == 1 && ((Paragraph2)doc.paragraphs.get(0)).isSingleElement())
			return (Cell2)doc.elements.get(0);
		Cell2 elem = new Cell2(doc);
		elem.sizeMode = "autosize";
		elem.children.addAll(doc.paragraphs);
		elem.children.addAll(doc.elements);
		elem.href = null;
		elem.name = "__blank";
		elem.borderMask = "0";
		// Lay out as autosize so the wrapper takes the size of its children, then switch to normal
		// so that size stays fixed.
		elem.layout();
		elem.sizeMode = "normal";
		return elem;
	}

	public String toXmlString() {
		return AttributeUtil.toXml(toDocument());
	}

	public void refresh() {
		editor.releaseAll();
	}
}
