/*
 * Shows a JSON document two ways: a JsonTree on the left and, on the right, a syntax-highlighted
 * text area with a toolbar holding copy and save buttons. setJson feeds the same text to both
 * views and derives the save file name from the title. The copy and save listeners read the text
 * area's current content when clicked, so user edits are copied or saved too. replaceToolBar swaps
 * the plain toolbar for one wrapped in a ToolBarPanel tied to a dialog.
 */
package com.hg.swing;

import com.hg.doc.DialogBase;
import com.hg.doc.SyntaxHighlighter2;
import com.hg.swing.json.tree.JsonTree;
import com.hg.util.FileUtil;
import com.hg.util.Messages;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JToolBar;

public class JsonSplitPane extends JSplitPane {

	private JsonTree tree;
	private JToolBar toolBar;
	protected String fileName = "json" + ".json";
	private JPanel panel;
	private JTextArea textArea;

	public JsonSplitPane() {
		super();
		tree = new JsonTree();
		setDividerSize(6);
		setDividerLocation(220);
		setLeftComponent(tree);
		panel = new JPanel(new BorderLayout());
		SwingUtil.applyAppIcon(panel);
		JScrollPane scrollPane = SyntaxHighlighter2.createScrollPane("text/javascript");
		// The cast only works because the scroll pane built by SyntaxHighlighter2 views a
		// JTextArea; any other view type would throw ClassCastException here.
		textArea = (JTextArea) scrollPane.getViewport().getView();
		textArea.setFont(new Font("Dialog", Font.PLAIN, 12));
		panel.add(scrollPane, BorderLayout.CENTER);

		toolBar = new JToolBar();
		toolBar.setRollover(true);
		JButton copyButton = new JButton(Resource.getIcon("copy"));
		copyButton.setToolTipText(Messages.getText("swing.Copy"));
		toolBar.add(copyButton);
		copyButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(textArea.getText()), null);
			}
		});
		JButton saveAsButton = new JButton(Resource.getIcon("save"));
		saveAsButton.setToolTipText(Messages.getText("swing.Save"));
		saveAsButton.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				JFileChooser fileChooser = new FileChooser();
				// The suggested name is "json.json" until setJson replaces it, e.g. title "config"
				// gives "config.json".
				fileChooser.setSelectedFile(new File(fileName));
				if (fileChooser.showSaveDialog(JsonSplitPane.this) == JFileChooser.APPROVE_OPTION) {
					try {
						// The text is encoded as UTF-8 whatever the platform default, and any
						// failure is passed to ErrorReporter instead of escaping the listener.
						FileUtil.writeToFile(new ByteArrayInputStream(textArea.getText().getBytes("utf-8")),
								fileChooser.getSelectedFile().getPath());
					} catch (Exception ex) {
						ErrorReporter.report(ex);
					}
				}
			}
		});
		toolBar.add(saveAsButton);
		panel.add(toolBar, BorderLayout.NORTH);
		setRightComponent(panel);
	}

	public void setJson(final String title, final String jsonText) {
		tree.setJson(title, jsonText);
		textArea.setText(jsonText);
		// Moving the caret to 0 scrolls the newly set text back to its start.
		textArea.setCaretPosition(0);
		fileName = title + ".json";
	}

	public void replaceToolBar(final DialogBase dlg) {
		panel.remove(toolBar);
		ToolBarPanel tbp = new ToolBarPanel(toolBar, dlg);
		panel.add(tbp, BorderLayout.NORTH);
	}

	
}
