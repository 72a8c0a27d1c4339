/*
 * Shows a PageEditor's scroll pane filling this component and lets the editor be replaced.
 */
package com.hg.doc;

import java.awt.BorderLayout;

import javax.swing.JComponent;

public class ContentHolder extends JComponent {
	private PageEditor content;
	
	public ContentHolder(PageEditor content) {
		this.content = content;
		setLayout(new BorderLayout());
		add(this.content.getScrollPane(), BorderLayout.CENTER);
	}

	public PageEditor getContent() {
		return content;
	}

	/**
	 * The new editor must be non-null; it inherits the old editor's owner item before its pane is
	 * added.
	 */
	public void setContent(PageEditor content) {
		removeAll();
		
		ImageItem owner = null;
		
		if (this.content != null) {
			owner = this.content.owner;
		}
		
		this.content = content;
		this.content.owner = owner;
		add(this.content.getScrollPane(), BorderLayout.CENTER);
		
		repaint();
	}
}
