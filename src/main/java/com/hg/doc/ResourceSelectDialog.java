/*
 * Shows one form row, keyed "src", that holds a path field with a browse button to its right. The
 * button opens Features.chooseFile on the builder with the build's file extensions and the current
 * text; a non-null answer replaces the text, and null leaves it as typed. showResourceSelectPanel
 * fills the field and shows the dialog, and getSelectedResource returns the field text as it
 * stands.
 */
package com.hg.doc;

import com.hg.swing.FormField;
import com.hg.swing.InputField;
import com.hg.swing.Resource;
import com.hg.util.Messages;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * Asks for the path of a document resource; the path can be typed or chosen.
 */
public class ResourceSelectDialog extends DialogBase {

	private DocBuilder builder;
	private InputField pathField = new InputField();

	public ResourceSelectDialog(DocBuilder builder) {
		super(builder);
		this.builder = builder;
		setTitle(Messages.getText("swing.Select"));
		JPanel field = new JPanel(new BorderLayout());
		field.add(pathField, BorderLayout.CENTER);
		JButton browse = new JButton(Resource.getIcon("open"));
		browse.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String path = Features.chooseFile(ResourceSelectDialog.this.builder, BuildInfo.getFileExtensions(), pathField.getText());
				if (path != null) {
					pathField.setText(path);
				}
			}
		});
		field.add(browse, BorderLayout.EAST);
		items.add(new FormField("src", Messages.getText("doc.a.Src"), field));
		getContentPane().add(buildFormPanel(), BorderLayout.CENTER);
		getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
		setSize(420, 120);
	}

	public void showResourceSelectPanel(String path) {
		pathField.setText(path);
		setVisible(true);
	}

	public String getSelectedResource() {
		return pathField.getText();
	}
}
