/*
 * Toolbar button that edits the link stored in the toolbar's value. Clicking it opens an href form
 * filled from the current value, split on line breaks into href, target and method. On OK the
 * fields are joined back with line breaks, stored, and a change is fired.
 */
package com.hg.doc;

import com.hg.swing.AttributeForm;
import com.hg.swing.LabeledToolBar;
import com.hg.swing.Resource;
import com.hg.util.Messages;

import javax.swing.JOptionPane;

public class HyperlinkAction extends LabeledToolBar {

	public HyperlinkAction(DocBuilder parent) {
		setButtonIcon(Resource.getIcon("href"));
	}

	public static AttributeForm createHrefEditor() {
		return new HrefPanel();
	}

	protected void onButton() {
		String href = getValueText();
		// treat a bare e-mail address as a mailto link
		if (!href.startsWith("mailto:") && href.indexOf('@') > 0 && href.indexOf('.') > href.indexOf('@')) {
			href = new StringBuffer("mailto:").append(href).toString();
		}
		AttributeForm form = createHrefEditor();
		form.setValue("href", href);
		String[] parts = href.split("\n");
		form.setValue("href", parts[0]);
		if (parts.length > 1) {
			form.setValue("target", parts[1]);
		}
		if (parts.length > 2) {
			form.setValue("method", parts[2]);
		}
		if (JOptionPane.showConfirmDialog(this, new Object[] { form },
				Messages.getText("doc.Href"), JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) {
			String url = form.getValue("href");
			StringBuffer buffer = new StringBuffer();
			buffer.append(url);
			// "act:" and "js:" links are stored without target and method; trim drops trailing
			// line breaks left by empty fields.
			if (!url.startsWith("act:") && !url.startsWith("js:")) {
				buffer.append("\n").append(form.getValue("target"));
				buffer.append("\n").append(form.getValue("method"));
			}
			setText2(buffer.toString().trim());
			fireChanged();
		}
	}

}
