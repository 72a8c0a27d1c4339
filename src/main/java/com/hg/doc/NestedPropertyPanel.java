/*
 * build maps each ExtAttribute's type to an editor component, wraps that component in a FormField
 * and adds up an estimated height. The value methods then read and write the fields by attribute
 * name through the AttributeForm it creates, so values reach the fields only after build has run.
 * Each type string picks one editor; unknown types get a plain input field.
 */
package com.hg.doc;

import com.hg.swing.AttributeForm;
import com.hg.swing.ChartTypeComboBox;
import com.hg.swing.ChartTypeItem;
import com.hg.swing.ColorField;
import com.hg.swing.FormField;
import com.hg.swing.InputField;
import com.hg.swing.TextValueComponent;
import com.hg.swing.ValueInput;
import com.hg.util.MapUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.util.HashMap;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Shows one form field per ExtAttribute and exchanges their values as one encoded string. Text set
 * before build is only stored, and getValueText returns it unchanged until build runs.
 */
public class NestedPropertyPanel extends JPanel implements TextValueComponent {
	private AttributeForm fieldPanel;
	private DocBuilder context;
	private String pendingValues;
	/**
	 * Attributes from the last build; their names key both value exchanges.
	 */
	private List items;
	
	public NestedPropertyPanel(DocBuilder context) {
		super(new BorderLayout());
		this.context = context;
	}
	
	public void build(List items) {
		// Rebuilding throws away the previous form together with its field values.
		removeAll();
		this.items = items;
		fieldPanel = new AttributeForm();
		// h sums the editor heights and becomes this panel's preferred height.
		int h=0;
		for (int i=0; i<items.size(); i++) {
			ExtAttribute a = (ExtAttribute)items.get(i);
			JComponent comp;
			if (a.type.equals("textarea")) {
				comp=new ShortcutPanel(context);
			}
			else if ((a.type.equals("list")) || (a.type.equals("combo"))
					|| (a.type.equals("select")) || (a.type.equals("radio"))
					|| (a.type.equals("check"))) {
				// Options come one per line as two comma-separated parts, and a line with no comma
				// uses its text for both; for example, "r,Red" gives the pair (r, Red) and "blue"
				// gives (blue, blue).
				String[] optionLines = a.option.split("\n");
				ChartTypeComboBox ctb = new ChartTypeComboBox();
				ctb.setEditable(true);
				// Options that start with sql: add no items here, leaving an empty editable box.
				if (!a.option.startsWith("sql:")) {
					for (int j=0;j<optionLines.length; j++) {
						String text = optionLines[j];
						String[] par = text.split(",");
						ChartTypeItem it = new ChartTypeItem(par[0],
								par[par.length>1?1:0]);
						ctb.addItem(it);
					}
				}
				comp = ctb;
				h+=ctb.getPreferredSize().height;
			}
			else if (a.type.equals("file")) {
				comp=new ValueInput(0);
			}
			else if (a.type.equals("image")) {
				comp=new ImageField(context);
			}
			else if (a.type.equals("color")) {
				comp=new ColorField(Color.BLACK);
			}
			else if (a.type.equals("shape")) {
				comp=new ShapeToolbar(context);
			}
			else if (a.type.equals("xdoc")) {
				comp=new XdocDialog(context);
			}
			else if (a.type.equals("data")) {
				comp=new DataChooser(context);
			}
			else if (a.type.equals("xdata")) {
				comp=new OpenAction(context);
			}
			else if (a.type.equals("font")) {
				comp=new FontComboBox();
				((FontComboBox)comp).setDocument(context.getCurrentPage().getDocumentData());
			}
			else if (a.type.equals("colorRange")) {
				comp=new LookupAction();
			}
			else if (a.type.startsWith("http:") || a.type.startsWith("https:")) {
				comp=new TemplateCommand(a.type);
			}
			else {
				// A hidden field stays in the form, so its value is still exchanged, but it is not
				// shown and adds nothing to h.
				if (a.type.equals("hidden")) {
					comp=new InputField();
					comp.setVisible(false);
				}
				else {
					comp=new InputField();
				}
			}
			FormField field = new FormField(a.name, a.getLabel(), comp, a.alias);
			// The attribute's own value is the field's starting content.
			field.setComponentValue(a.value);
			// Textarea and xdoc editors get a fixed height of 80 and kind 100. A shape editor
			// keeps its own preferred height and stores it in kind, yet adds 80 to h.
			if (a.type.equals("textarea") || a.type.equals("xdoc")) {
				comp.setPreferredSize(new Dimension(0, 80));
				field.kind = 100;
				h += 80;
			}
			else if (a.type.equals("shape")) {
				int sizeSplit = (int)comp.getPreferredSize().getHeight();
				comp.setPreferredSize(new Dimension(0, sizeSplit));
				field.kind = sizeSplit;
				h += 80;
			}
			else if (!a.type.equals("hidden")) {
				h+=comp.getPreferredSize().height;
			}
			fieldPanel.addField(field);
		}
		fieldPanel.build();
		setPreferredSize(new Dimension(0, h));
		add(fieldPanel, BorderLayout.CENTER);
	}
	
	public AttributeForm getFieldPanel() {
		return fieldPanel;
	}
	
	public String getValueText() {
		if (fieldPanel != null) {
			HashMap map = new HashMap();
			// Collects the current field value of every attribute by name and encodes the map with
			// toParamString.
			for (int i=0; i<items.size(); i++) {
				ExtAttribute a = (ExtAttribute)items.get(i);
				map.put(a.name, fieldPanel.getValue(a.name));
			}
			return ExtAttribute.toParamString(map);
		}
		return pendingValues;
	}
	
	public void setValueText(String text) {
		if (fieldPanel != null) {
			HashMap map = new HashMap();
			// Attributes that are missing from the text get empty fields rather than keeping their
			// old values; names in the text that match no attribute are ignored.
			CdocComponent.parseParams(map, text);
			for (int i=0; i<items.size(); i++) {
				ExtAttribute a = (ExtAttribute)items.get(i);
				fieldPanel.setValue(a.name, MapUtil.getStringOrEmpty(map, a.name));
			}
		}
		else {
			pendingValues = text;
		}
	}
	
	public Dimension getPreferredSize() {
		// Once the form is built, its own preferred size wins over the h estimate set in build.
		if (fieldPanel != null) {
			return fieldPanel.getPreferredSize();
		}
		return super.getPreferredSize();
	}
}
