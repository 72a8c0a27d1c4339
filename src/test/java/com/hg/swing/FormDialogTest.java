/*
 * Builds forms from FormField entries, each pairing a name and label with an editor, and reads the
 * entered values back by name. The first test subclasses FormDialog, fills items in an instance
 * initializer, and lays them out with buildFormPanel. It then confirms by clicking the first
 * button of createButtonPanel. The second test builds an AttributeForm directly, calling build
 * after its fields are added.
 */
package com.hg.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.BorderLayout;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JPanel;

import org.junit.Test;

public class FormDialogTest {

	/**
	 * A dialog built the way the designer's dialogs are: FormField items, buildFormPanel, OK.
	 */
	@Test
	public void formReturnsTheValuesTypedIntoIt() {
		final InputField name = new InputField();
		final ChartTypeComboBox kind = new ChartTypeComboBox();
		kind.addItem(new ChartTypeItem("a", "Alpha"));
		kind.addItem(new ChartTypeItem("b", "Beta"));
		// The options are one per line as value,label.
		final ValueComponent checks = new ValueComponent(3, "x,Ex\ny,Why\nz,Zed");
		// The array lets the initializer hand the button panel out of the anonymous subclass.
		final JPanel[] buttons = new JPanel[1];
		FormDialog dlg = new FormDialog() {
			{
				items.add(new FormField("name", "Name", name));
				items.add(new FormField("kind", "Kind", kind));
				items.add(new FormField("checks", "Checks", checks));
				getContentPane().add(buildFormPanel(), BorderLayout.CENTER);
				buttons[0] = createButtonPanel();
				getContentPane().add(buttons[0], BorderLayout.SOUTH);
			}
		};
		// buildFormPanel places the editors inside an AttributeForm.
		assertTrue(name.getParent() instanceof AttributeForm);

		name.replaceSelection("Ann");
		kind.setSelectedIndex(1);
		// The ValueComponent's first child holds one check box per option, so boxes 0 and 2 are x
		// and z.
		JPanel boxes = (JPanel) checks.getComponent(0);
		((AbstractButton) boxes.getComponent(0)).doClick();
		((AbstractButton) boxes.getComponent(2)).doClick();
		((JButton) buttons[0].getComponent(0)).doClick();

		assertTrue(dlg.confirmed);
		Map values = dlg.getValues();
		assertEquals("Ann", values.get("name"));
		assertEquals("b", values.get("kind"));
		// Checked values are joined with commas.
		assertEquals("x,z", values.get("checks"));
		assertEquals("b", dlg.getItemValue("kind"));
		// An unknown name gives an empty string, not null.
		assertEquals("", dlg.getItemValue("missing"));
		dlg.dispose();
	}

	@Test
	public void formSetsAndReadsEditorsByName() {
		AttributeForm form = new AttributeForm();
		form.addField(new FormField("list", "List", new ValueComponent(4, "a\nb,B\nc,C")));
		form.addField(new FormField("color", "Color", new ColorField(null)));
		form.build();
		// Values set as c,b read back as b,c, in the order of the options.
		form.setValue("list", "c,b");
		assertEquals("b,c", form.getValue("list"));
		// A ColorField with no colour counts as empty.
		assertTrue(form.isEmpty("color"));
		form.setValue("color", "#ff0000");
		assertEquals("#ff0000", form.getValues().get("color"));
		assertEquals("", form.getValue("missing"));
	}
}
