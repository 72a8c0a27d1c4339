/*
 * Shows an XML document two ways at once: a tree on the left and its text on the right. setXml
 * fills both through fill, which also sets the file name that the save button suggests. The copy
 * and save buttons work on the text area's current content, not on the document. replaceToolBar
 * moves the button toolbar into a ToolBarPanel built with a dialog.
 */
package com.hg.swing;

import com.hg.doc.DialogBase;
import com.hg.doc.SyntaxHighlighter2;
import com.hg.swing.xml.tree.XmlTreePanel;
import com.hg.util.FileUtil;
import com.hg.util.Messages;
import com.hg.util.XmlUtil;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.StringWriter;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JToolBar;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 * The XML twin of JsonSplitPane: a read-only tree of the document beside its source text, with
 * copy and save buttons.
 */
public class XmlSplitPane extends JSplitPane {

	private XmlTreePanel tree;
	private JToolBar toolBar;
	/**
	 * Suggested name in the save dialog; fill replaces it with the title plus ".xml".
	 */
	protected String fileName = "xml" + ".xml";
	private JPanel panel;
	private JTextArea textArea;

	public XmlSplitPane() {
		super();
		tree = new XmlTreePanel();
		// The tree's own toolbar is hidden; the toolbar above the text carries the buttons.
		tree.getToolBar().setVisible(false);
		setDividerSize(6);
		setDividerLocation(220);
		setLeftComponent(tree);
		panel = new JPanel(new BorderLayout());
		SwingUtil.applyAppIcon(panel);
		JScrollPane scrollPane = SyntaxHighlighter2.createScrollPane("text/xml");
		// The text area is the scroll pane's view, so the buttons and fill work on the component
		// the user sees.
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
				fileChooser.setSelectedFile(new File(fileName));
				if (fileChooser.showSaveDialog(XmlSplitPane.this) == JFileChooser.APPROVE_OPTION) {
					try {
						// Saves the UTF-8 bytes of the whole text, whatever encoding the text's
						// XML declaration names.
						FileUtil.writeToFile(new ByteArrayInputStream(textArea.getText().getBytes("utf-8")),
								fileChooser.getSelectedFile().getPath());
					} catch (Exception ex) {
						// A failed write is reported; the shown text and the file name stay as
						// they were.
						ErrorReporter.report(ex);
					}
				}
			}
		});
		toolBar.add(saveAsButton);
		panel.add(toolBar, BorderLayout.NORTH);
		setRightComponent(panel);
	}

	/**
	 * Shows the document as indented XML text.
	 */
	public void setXml(String title, Document doc) {
		// If writing fails, the part written so far is still shown beside the full tree.
		StringWriter out = new StringWriter();
		try {
			XMLWriter writer = new XMLWriter(out, OutputFormat.createPrettyPrint());
			writer.write(doc);
			writer.flush();
		} catch (Exception e) {
			ErrorReporter.report(e);
		}
		fill(title, doc, out.toString());
	}

	/**
	 * Shows the text as it is; text that does not parse leaves the tree empty.
	 */
	public void setXml(String title, String xml) {
		Document doc = null;
		try {
			// Text that does not parse is still shown; doc stays null, and fill then empties the
			// tree.
			doc = XmlUtil.parseText(xml);
		} catch (DocumentException e) {
		}
		fill(title, doc, xml);
	}

	private void fill(String title, Document doc, String xml) {
		// A null root clears the tree panel.
		tree.setRootElement(doc == null ? null : doc.getRootElement());
		textArea.setText(xml);
		// Moves the caret to the start, so a new text is shown from its top.
		textArea.setCaretPosition(0);
		// A title of "order" gives "order.xml".
		fileName = title + ".xml";
	}

	public void replaceToolBar(final DialogBase dlg) {
		// The same toolbar, with its copy and save buttons, is wrapped rather than rebuilt.
		panel.remove(toolBar);
		ToolBarPanel tbp = new ToolBarPanel(toolBar, dlg);
		panel.add(tbp, BorderLayout.NORTH);
	}
}
