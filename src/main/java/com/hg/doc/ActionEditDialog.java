/*
 * Toolbar field whose button edits a link kept as newline-separated href, target and method in a
 * confirm dialog, then stores the result and fires a change on OK.
 */
package com.hg.doc;

import com.hg.swing.AttributeForm;
import com.hg.swing.LabeledToolBar;
import com.hg.swing.Resource;

import java.awt.Dimension;

import javax.swing.JOptionPane;

import com.hg.util.Messages;

public class ActionEditDialog extends LabeledToolBar {

	public ActionEditDialog(final DocBuilder doc) {
		super();
		setButtonIcon(Resource.getIcon("href"));
	}

	protected void onButton() {
		String s = getText2();
		final AttributeForm p = new HrefPropertyPanel();
		p.setPreferredSize(new Dimension(360, p.getPreferredSize().height));
		p.setValue("href", s);
		// Line one is the href, line two the target, line three the method; e.g. "a.jsp\n_blank"
		// gives target _blank and method post.
		String[] ss = s.split("\n");
		p.setValue("href", ss[0]);
		if (ss.length > 1)
			p.setValue("target", ss[1]);
		if (ss.length > 2)
			p.setValue("method", ss[2]);
		else
			p.setValue("method", "post");
		if (JOptionPane.showConfirmDialog(ActionEditDialog.this,
				new Object[] { p }, Messages.getText("doc.Action"),
				JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) {
			StringBuffer buf = new StringBuffer();
			buf.append(p.getValue("href"));
			// Values starting with act: or js: keep only the href, so target and method are
			// dropped.
			if (!buf.toString().startsWith("act:")
					&& !buf.toString().startsWith("js:")) {
				buf.append("\n").append(p.getValue("target"));
				buf.append("\n").append(p.getValue("method"));
			}
			setText2(buf.toString().trim());
			fireChanged();
		}
	}
}
