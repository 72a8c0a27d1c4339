/*
 * Builds a modal form dialog from a list of ExtAttribute field descriptions. checkInputs, run from
 * the constructor, picks an input component for each field type and wraps it in a FormField
 * holding the field's initial value. It then lays out the panel and sizes the window. getValues2
 * and setValues read and write values by field name through the inherited item accessors.
 */
package com.hg.doc;

import com.hg.jpd.ValueEditor;
import com.hg.swing.ColorField;
import com.hg.swing.FormField;
import com.hg.swing.InputField;
import com.hg.swing.TextEditor;
import com.hg.swing.ValueComponent;
import com.hg.swing.ValueInput;
import com.hg.util.MapUtil;
import com.hg.util.Messages;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;

public class FormDialog extends DialogBase implements XSelectable {
	
	/**
	 * ExtAttribute entries; their order sets the order of the form items.
	 */
	public ArrayList fields;
	private JPanel panel;
	private DocBuilder context;
	
	public JPanel getPanel() {
		return panel;
	}
	
	public FormDialog(ArrayList fields, DocBuilder context) {
		super(context);
		setTitle(Messages.getText("doc.Run"));
		this.fields = fields;
		this.context = context;
		checkInputs();
		setModal(true);
	}
	
	/**
	 * Any type not matched below falls back to a plain InputField. The running total h collects
	 * row heights to size the dialog.
	 */
	public void checkInputs() {
		int h = 0;
		for (int i=0; i<fields.size(); i++) {
			ExtAttribute field = (ExtAttribute) fields.get(i);
			JComponent comp;
			if (field.type.equals("textarea")) {
				comp = new TextEditor();
			} else if (field.type.equals("list") || field.type.equals("radio") || field.type.equals("combo") || field.type.equals("select") || field.type.equals("check")) {
				// Choice types share ValueComponent with a type code: combo keeps 1, radio gets 2,
				// check 3, and select and list 4.
				int valueType = 1;
				if (field.type.equals("check")) valueType = 3;
				else if (field.type.equals("radio")) valueType = 2;
				else if (field.type.equals("select") || field.type.equals("list")) valueType = 4;
				comp = new ValueComponent(valueType, field.option);
			} else if (field.type.equals("password")) {
				comp = new JPasswordField();
			} else if (field.type.equals("hidden")) {
				comp = new InputField();
				comp.setVisible(false);
			} else if (field.type.equals("file")) {
				comp = new ValueInput(0);
			} else if (field.type.equals("image")) {
				comp = new ImageField(context);
			} else if (field.type.equals("color")) {
				comp = new ColorField(Color.BLACK);
			} else if (field.type.equals("font")) {
				comp = new FontComboBox();
				((FontComboBox) comp).setDocument(context.getCurrentPage().getDocumentData());
			} else if (field.type.equals("date")) {
				comp = new ValueEditor();
			} else if (field.type.equals("data")) {
				comp = new DataChooser(this);
			} else if (field.type.equals("xdata")) {
				comp = new OpenAction(context);
			} else if (field.type.equals("shape")) {
				comp = new ShapeToolbar(context);
			} else if (field.type.equals("xdoc")) {
				comp = new XdocDialog(context);
			} else if (field.type.equals("xselect")) {
				comp = new SelectAction(this, field.option, field.name);
			} else {
				comp = new InputField();
			}
			FormField ffield = new FormField(field.name, field.getLabel(), comp, field.alias);
			// Multi-line types get a fixed height of 80 that is added to the total. Hidden fields
			// add nothing, and the others keep their preferred height while the layout decides the
			// width.
			if (field.type.equals("textarea") || field.type.equals("xdoc")) {
				comp.setPreferredSize(new Dimension(0, 80));
				h += 80;
				ffield.kind = 100;
			} else if (!field.type.equals("hidden")) {
				h += comp.getPreferredSize().height;
				comp.setPreferredSize(new Dimension(0, comp.getPreferredSize().height));
			}
			ffield.setComponentValue(field.value);
			this.items.add(ffield);
		}
		panel = buildFormPanel();
		getContentPane().add(new JScrollPane(panel), BorderLayout.CENTER);
		getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
		// Adds a fixed 100 to the field heights, capped at 500. Example: three visible fields of
		// height 25 give 75 + 100 = 175, so the window is 400 by 175.
		h += 100;
		if (h > 500) h = 500;
		setSize(400, h);
		centerOnScreen();
	}

	/**
	 * Keys are field names; the values come from the form components, not from the ExtAttribute
	 * values.
	 */
	public HashMap getValues2() {
		HashMap values = new HashMap();
		for (int i=0; i<fields.size(); i++) {
			ExtAttribute field = (ExtAttribute) fields.get(i);
			values.put(field.name, getItemValue(field.name));
		}
		return values;
	}

	public void setValues(HashMap values) {
		for (int i=0; i<fields.size(); i++) {
			ExtAttribute field = (ExtAttribute) fields.get(i);
			// The field's current value is passed as the fallback for names the map lacks.
			setItemValue(field.name, MapUtil.getString(values, field.name, getItemValue(field.name)));
		}
	}
}
