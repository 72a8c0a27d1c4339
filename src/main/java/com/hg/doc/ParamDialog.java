/*
 * Collects one parameter definition (name, caption, input type, default value, option values and
 * comment) in a modal form and copies it into an ExtAttribute. The caller picks a mode: reset
 * clears the form and sets result 0 for a new entry, while editItem fills the form from the public
 * item and sets result 1. confirm then either creates a new item or updates that one in place. The
 * extra button confirms and records in addedContinue whether the entry was accepted, so a caller
 * can reopen the dialog for the next parameter.
 */
package com.hg.doc;

import com.hg.swing.ChartTypeComboBox;
import com.hg.swing.ErrorReporter;
import com.hg.swing.FormField;
import com.hg.swing.IconItem;
import com.hg.swing.IconListCellRenderer;
import com.hg.swing.InputField;
import com.hg.swing.LabeledToolBar;
import com.hg.swing.Resource;
import com.hg.util.Messages;
import com.hg.util.RowSetUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;

public class ParamDialog extends DialogBase {

	private DocBuilder document;

	public ExtAttribute item;

	private JButton addContinueButton;

	public boolean addedContinue = false;

	/**
	 * document is assigned before checkInputs because the default-value field's DefaultValueAction
	 * is built with it.
	 */
	public ParamDialog(Component parent, DocBuilder document) {
		super(parent);
		this.document = document;
		checkInputs();
		setTitle(Messages.getText("doc.Param"));
		setModal(true);
	}

	/**
	 * The builder serves both as the parent component and as the document.
	 */
	public ParamDialog(DocBuilder document) {
		this(document, document);
	}

	/**
	 * Builds the whole form once, from the constructor: the fields in the order they are added,
	 * then the form and button panels, the size and the centering.
	 */
	public void checkInputs() {
		items.add(new FormField("name", Messages.getText("swing.Name"),
				new InputField()));
		items.add(new FormField("caption", Messages.getText("doc.Caption"),
				new InputField()));
		// Each IconItem's first argument is the type code used as the inputType value, as reset's
		// text and the xselect check below show.
		ChartTypeComboBox cmb = new ChartTypeComboBox();
		cmb.addItem(new IconItem("text",
				Messages.getText("doc.input.text"), Resource
						.getIcon("textfield")));
		cmb.addItem(new IconItem("textarea",
				Messages.getText("doc.input.textarea"), Resource
						.getIcon("textarea")));
		cmb.addItem(new IconItem("data",
				Messages.getText("doc.TableData"), Resource
						.getIcon("table")));
		cmb.addItem(new IconItem("date",
				Messages.getText("doc.input.date"), Resource
						.getIcon("date")));
		cmb.addItem(new IconItem("password",
				Messages.getText("doc.input.password"), Resource
						.getIcon("password")));
		cmb.addItem(new IconItem("combo",
				Messages.getText("doc.input.combo"), Resource
						.getIcon("combo")));
		cmb.addItem(new IconItem("select",
				Messages.getText("doc.input.select"), Resource
						.getIcon("combo2")));		
		cmb.addItem(new IconItem("list",
				Messages.getText("doc.input.list"), Resource
						.getIcon("list")));
		cmb.addItem(new IconItem("radio",
				Messages.getText("doc.input.radio"), Resource
						.getIcon("radio")));
		cmb.addItem(new IconItem("check",
				Messages.getText("doc.input.check"), Resource
						.getIcon("check")));
		cmb.addItem(new IconItem("xselect",
				Messages.getText("doc.input.xselect"), Resource
						.getIcon("xselect")));
		cmb.addItem(new IconItem("image",
				Messages.getText("doc.input.image"), Resource
						.getIcon("iimg")));
		cmb.addItem(new IconItem("file",
				Messages.getText("doc.input.file"), Resource
						.getIcon("open")));
		cmb.addItem(new IconItem("color",
				Messages.getText("doc.input.color"), Resource
						.getIcon("color")));
		cmb.addItem(new IconItem("shape",
				Messages.getText("doc.CompPath"), Resource
						.getIcon("path")));
		cmb.addItem(new IconItem("xdata", "XData",
				Resource.getIcon("tree&xdoc")));
		cmb.addItem(new IconItem("xdoc", "XDOC",
				Resource.getIcon("xdoc")));
		cmb.addItem(new IconItem("font", Messages.getText("doc.Font"),
				Resource.getIcon("font")));
		cmb.addItem(new IconItem("hidden",
				Messages.getText("doc.input.hidden"), Resource
						.getIcon("blank")));
		cmb.setRenderer(new IconListCellRenderer());
		items.add(new FormField("inputType", Messages
						.getText("doc.InputType"), cmb));
		final FormField value = new FormField("value",
				Messages.getText("doc.DefaultValue"),
				new DefaultValueAction(this, document));
		value.kind = 100;
		items.add(value);
		final FormField option = new FormField("option",
				Messages.getText("doc.OptionValue"), new LabeledToolBar() {
			// What the button does depends on the input type selected when it is clicked: for
			// xselect the option text is edited as a table, otherwise one of two example lists can
			// be inserted.
			protected void onButton() {
				if (getItemValue("inputType").equals("xselect")) {
					final DataEditDialog dia = new DataEditDialog(ParamDialog.this);
					dia.setLocationRelativeTo(ParamDialog.this);
					// The current option text is turned into a row set for editing, and it is
					// written back as data text only if the edit dialog is confirmed.
					dia.showData(RowSetUtil.toRowSet(getItemValue("option")));
					if (dia.confirmed) {
						setItemValue("option", dia.getDataText());
					}
				} else {
					final int choice = ErrorReporter.chooseOption(this,
							Messages.getText("doc.Example"), new String[] {
								Messages.getText("doc.TrueFalse"),
								Messages.getText("doc.TrueFalseWithCode") },
								0);
					// Choice 0 writes one label per line, True then False. Choice 1 writes
					// code,label pairs, 1,True and 2,False. Any other return value leaves the
					// option text unchanged.
					if (choice == 0) {
						setItemValue("option", Messages.getText("swing.True")
								+ "\n"
								+ Messages.getText("swing.False"));
					} else if (choice == 1) {
						setItemValue("option", "1,"
								+ Messages.getText("swing.True") + "\n2,"
								+ Messages.getText("swing.False"));
					}
				}
			}
		});
		option.kind = 100;
		items.add(option);
		items.add(new FormField("comment", Messages.getText("doc.a.Comment"), new InputField()));
		getContentPane().add(buildFormPanel(), BorderLayout.CENTER);
		getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
		setSize(350, 280);
		centerOnScreen();
	}

	/**
	 * Prepares the form for a new parameter and shows it. result 0 tells confirm to create a fresh
	 * item, the name field is made editable again, and the add-and-continue button is shown again.
	 */
	public void reset() {
		result = 0;
		final InputField fField = (InputField) findItem("name").component;
		fField.setEditable(true);
		setItemValue("name", "");
		setItemValue("inputType", "text");
		setItemValue("value", "");
		setItemValue("option", "");
		setItemValue("caption", "");
		setItemValue("comment", "");
		addContinueButton.setVisible(true);
		addedContinue = false;
		findItem("name").component.requestFocus();
		setVisible(true);
	}

	/**
	 * Validation comes first. The method stops if requireField returns true for the name, and it
	 * returns silently if Features.identity throws, leaving item untouched.
	 */
	public void confirm() {
		if (requireField("name"))
			return;
		try {
			// The name is replaced by what Features.identity returns for it in this document, so
			// the stored name may differ from what was typed.
			setItemValue("name", Features.identity(document, getItemValue("name")));

		} catch (Exception e) {
			return;
		}
		// result 0: adding a new parameter, otherwise editing the current one
		if (result == 0) {
			item = new ExtAttribute(getItemValue("name"), getItemValue("value"));
		} else {
			// Editing changes the object already held in item in place, so any list that holds it
			// sees the new values.
			item.name = getItemValue("name");
			item.value = getItemValue("value");
		}
		item.type = getItemValue("inputType");
		item.option = getItemValue("option");
		item.caption = getItemValue("caption");
		item.alias = getItemValue("comment");
		super.confirm();
	}

	/**
	 * Builds a separate ExtAttribute from the current form values without touching the item field
	 * or result.
	 */
	public ExtAttribute buildItem() {
		ExtAttribute item = new ExtAttribute(getItemValue("name"), getItemValue("value"));
		item.type = getItemValue("inputType");
		item.option = getItemValue("option");
		item.caption = getItemValue("caption");
		item.alias = getItemValue("comment");
		return item;
	}

	/**
	 * item must be set beforehand. result 1 makes confirm update that object, and hiding the
	 * add-and-continue button limits an edit to a single save.
	 */
	public void editItem() {
		result = 1;
		addContinueButton.setVisible(false);
		setItemValue("name", item.name);
		setItemValue("value", item.value);
		setItemValue("option", item.option);
		setItemValue("inputType", item.type);
		setItemValue("caption", item.caption);
		setItemValue("comment", item.alias);
		setVisible(true);
	}

	/**
	 * The extra button is placed first in the list. addContinueButton is assigned only here, so
	 * reset and editItem rely on this having run.
	 */
	protected ArrayList createButtons() {
		ArrayList buttons = super.createButtons();
		addContinueButton = new JButton(Messages.getText("doc.AddContinue"),
				Resource.getIcon("save&add"));
		addContinueButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				confirm();
				// A dialog that is hidden after confirm is taken as the sign that validation
				// passed. When it fails, addedContinue keeps its previous value, which reset sets
				// to false.
				if (!isVisible())
					addedContinue = true;
			}
		});
		buttons.add(0, addContinueButton);
		return buttons;
	}
}
