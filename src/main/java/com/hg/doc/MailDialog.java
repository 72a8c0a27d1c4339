/*
 * Lets the user mail the active document as an attachment. The constructor builds the fields, open
 * fills them from the document info and saved settings, and confirm exports and sends on a
 * background task. The address and format are stored only after a successful send.
 */
package com.hg.doc;

import java.awt.BorderLayout;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import javax.swing.JButton;

import com.hg.swing.BackgroundTask;
import com.hg.swing.ChartTypeComboBox;
import com.hg.swing.ErrorReporter;
import com.hg.swing.FormField;
import com.hg.swing.TextEditor;
import com.hg.util.ClsUtil;
import com.hg.util.HgException;
import com.hg.util.MailUtil;
import com.hg.util.Messages;
import com.hg.util.TempFile;

public class MailDialog extends DialogBase {
	private DocBuilder owner;
	Document2 document;
	
	public MailDialog(DocBuilder owner) {
		super(owner);
		this.owner = owner;
		setTitle(Messages.getText("doc.SendMail"));
		checkInputs();
		setModal(true);
	}

	/**
	 * Builds the four fields in display order and lays out form and buttons; the address and
	 * subject combos are editable, while the format combo offers only the five listed types.
	 */
	public void checkInputs() {
		FormField field = null;
		ChartTypeComboBox combo = null;

		combo = new ChartTypeComboBox();
		combo.setEditable(true);
		combo.addItem("");
		combo.addItem("feedback@mail.example");
		field = new FormField("to", Messages.getText("doc.mail.To"), combo);
		items.add(field);
		
		combo = new ChartTypeComboBox();
		combo.setEditable(true);
		combo.addItem("");
		combo.addItem(Messages.getText("doc.mail.Suggestions"));
		combo.addItem(Messages.getText("doc.mail.Help"));
		combo.addItem(Messages.getText("doc.mail.Error"));
		field = new FormField("subject", Messages.getText("doc.mail.Subject"), combo);
		items.add(field);
		
		findItem("to").component.requestFocus();
		
		TextEditor editor = new TextEditor();
		field = new FormField("content", Messages.getText("doc.mail.Body"), editor);
		field.kind = 100;
		items.add(field);
		
		combo = new ChartTypeComboBox();
		combo.addItem("xdoc");
		combo.addItem("pdf");
		combo.addItem("epub");
		combo.addItem("docx");
		combo.addItem("png");
		items.add(new FormField("format", Messages.getText("doc.mail.Format"), combo));
		
		getContentPane().add(buildFormPanel(), BorderLayout.CENTER);
		getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
		setSize(400, 260);
		centerOnScreen();
	}
	
	/**
	 * Captures the active document that the background export uses later, so open must come before
	 * confirm; setVisible blocks until the modal dialog closes.
	 */
	public void open() {
		document = owner.getActiveDoc();
		
		setItemValue("to", AppSettings.getProperty("mailto"));
		setItemValue("subject", document.getInfo().getTitle());
		setItemValue("content", document.getInfo().getDescription());
		setItemValue("format", AppSettings.getProperty("mailformat", "pdf"));
		
		setVisible(true);
	}
	
	protected ArrayList createButtons() {
		ArrayList list = super.createButtons();
		((JButton) list.get(0)).setText(Messages.getText("doc.mail.Send"));
		
		return list;
	}
	
	public void confirm() {
		if (requireField("to")) {
			return;
		}
		
		// Values are read here, on the calling thread, so the background code uses only these
		// copies.
		final String format = getItemValue("format");
		final String to = getItemValue("to");
		final String subject = getItemValue("subject");
		final String content = getItemValue("content");
		
		BackgroundTask task = new BackgroundTask(getRootPane()) {
			public void doInBackground() throws Exception {
				// The temp path is derived from the format, and the file is deleted in finally
				// whether the check, export or send fails.
				String exportFile = TempFile.getTempPath(format);
				
				try {
					ClsUtil.checkLib("mail");
					
					FileOutputStream out = new FileOutputStream(exportFile);
					try {
						ZipPageWriter.write(document, out, format);
					} finally {
						out.close();
					}
					
					MailUtil.sendEms("sender@mailer.example", to, subject, content, 
							new String[] { exportFile });
					
				} catch (Exception e) {
					// Any failure is rethrown with a localized send-error message, keeping the
					// original as cause.
					throw new HgException(Messages.getText("doc.mail.SendError"), e);
				} finally {
					new File(exportFile).delete();
				}
			}
			
			// Runs only after a successful send: it runs the base confirm, reports success, and
			// saves the values that open reads as defaults.
			public void onSuccess() {
				MailDialog.super.confirm();
				
				ErrorReporter.showMessage(MailDialog.this, 
						Messages.getText("doc.mail.SendSuccess"));
				
				AppSettings.setProperty("mailto", to);
				AppSettings.setProperty("mailformat", format);
			}
		};
		
		task.start();
	}

}
