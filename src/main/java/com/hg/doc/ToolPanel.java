/*
 * A Swing panel that edits a report component's plain text. setReport loads the component's text
 * into the editor. The OK button writes the editor text back through replaceText, and the refresh
 * button reloads the text from the stored component, dropping any unsaved edits. Neither button
 * does anything until setReport has been called.
 */
package com.hg.doc;

import com.hg.swing.ActionHandler;
import com.hg.swing.Resource;
import com.hg.swing.TextEditor;
import com.hg.util.Messages;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JToolBar;

public class ToolPanel extends JPanel {
	private TextEditor contentPanel;
	ComponentBase report;

	public ToolPanel(DocBuilder docBuilder) {
		JToolBar toolBar = new JToolBar(Messages.getText("swing.Edit"));
		toolBar.setRollover(true);
		JButton btnSql = new JButton(Resource.getIcon("ok"));
		btnSql.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				save();
			}
		});
		btnSql.setToolTipText(Messages.getText("swing.OK"));
		toolBar.add(btnSql);

		JButton rb = new JButton("", Resource.getIcon("refresh"));
		rb.addActionListener(new ActionHandler(this) {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				if (report != null) {
					setReport(report);
				}
			}
		});
		rb.setToolTipText(Messages.getText("swing.Refresh"));
		toolBar.add(rb);

		contentPanel = new ShortcutPanel(docBuilder);
		setLayout(new BorderLayout());
		add(toolBar, BorderLayout.NORTH);
		add(contentPanel, BorderLayout.CENTER);
	}

	protected void save() {
		if (report != null) {
			report.replaceText(contentPanel.getText());
		}
	}

	/**
	 * The component's plain text replaces whatever the editor held.
	 */
	public void setReport(ComponentBase ce) {
		this.report = ce;
		contentPanel.setText(ce.getPlainText());
	}
}
