/*
 * Modal dialog that edits the name and value of a dom4j node. openForAdd and openForEdit put the
 * dialog into add mode (result 0) or edit mode (result 1) and show it. confirm first checks the
 * name for characters that cannot appear in an XML name, offering to replace each one with '_'. In
 * edit mode it then writes the values back into the node. In add mode confirm writes nothing to a
 * node itself. The extra add-and-continue button confirms and then sets continuingAdd.
 */
package com.hg.doc;

import com.hg.swing.Resource;
import com.hg.util.Messages;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JOptionPane;

import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Dialog to add or edit the name and value of an XML node.
 */
public class AttributeDialog2 extends DialogBase {
    private DocBuilder owner;
    public Node node;
    private JButton addContinueButton;
    protected boolean continuingAdd;
    
    /**Edit Attribute dialog*/
    public AttributeDialog2(DocBuilder frame) {
    	super(frame);
    	// owner must be assigned before checkInputs, because the value field's FieldTypeMenu is
    	// built from it.
    	owner = frame;
    	checkInputs();
        setModal(true);
    }
    
    /**
     * Builds the form fields and buttons.
     */
    public void checkInputs() {
        items.add(new com.hg.swing.FormField("name", Messages.getText("swing.Name"), new com.hg.swing.InputField()));
       	FieldTypeMenu tm = new FieldTypeMenu(owner);
        com.hg.swing.FormField f = new com.hg.swing.FormField("value", Messages.getText("doc.a.Value"), tm);
        f.kind = 100;
        items.add(f);
        getContentPane().add(buildFormPanel(), BorderLayout.CENTER);
        getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
        setSize(300, 160);
        centerOnScreen();
    }
    
    public void clearFields() {
    	setItemValue("name", "");
    	setItemValue("value", "");
    	// Reopens the dialog in add mode with the add-and-continue button visible.
    	openForAdd(true);
    }
    
    /**
     * Add new Attribute settings.
     */
    public void openForAdd(boolean showContinue) {
    	// Add mode: confirm touches the node only when result is 1.
    	result = 0;
    	addContinueButton.setVisible(showContinue);
    	continuingAdd = false;
    	setTitle(Messages.getText("swing.Add"));
        setVisible(true);
    }

    /**
     * Validates the name and applies the values.
     */
    public void confirm() {
    	// confirm stops, leaving the dialog open, when requireField returns true for the name.
    	if (requireField("name")) return;
        String name = getItemValue("name");
        // Each prohibited character found asks once; "yes" replaces every occurrence and updates
        // the field, "no" aborts confirm. Example: "a b:c" becomes "a_b:c" after the space prompt,
        // then "a_b_c" after the colon prompt.
        char[] prohibited =  new char[] {' ', '<', '>', '"', '&', ':', '/', '@', '[', ']'};
        for (int i = 0; i < prohibited.length; i++) {
	        if (name.indexOf(prohibited[i]) >= 0) {
	        	if (JOptionPane.showConfirmDialog(null, Messages.getText("doc.ReplaceCharConfirm", String.valueOf(prohibited[i])),
	        			Messages.getText("doc.Replace"), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
	        		name = name.replace(prohibited[i], '_');
	        		setItemValue("name", name);
	        	} else return;
	        }
        }
        // Elements are renamed in place, while other nodes keep their name unless it changed.
        if (result == 1) {
        	if (node instanceof Element) {
                node.setName(getItemValue("name"));
                node.setText(getItemValue("value"));
        	} else {
        		if (node.getName().equals(getItemValue("name"))) {
        			node.setText(getItemValue("value"));
        		} else {
        			//renamed: add under the new name and drop the old one
        			node.getParent().addAttribute(getItemValue("name"), getItemValue("value"));
        			node.getParent().remove(node);
    			} 	
        	}
        }
		// Reached only after the name passed the character check.
		super.confirm();
    }

    /**
     * @param node Attribute
     */
    public void openForEdit(Node node) {
    	// Edit mode: node is stored before showing so confirm can write back into it.
    	result = 1;
    	setTitle(Messages.getText("swing.Edit"));
    	addContinueButton.setVisible(false);
    	this.node = node;
        setItemValue("name", this.node.getName());
        setItemValue("value", this.node.getText());
        setVisible(true);
    }
    
	protected ArrayList createButtons() {
		ArrayList buttons = super.createButtons();
		addContinueButton = new JButton(Messages.getText("doc.AddContinue"), Resource.getIcon("save&add"));
		addContinueButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				confirm();
				continuingAdd = true;
				findItem("name").component.requestFocus();
			}
		});
		// Index 0 puts the add-and-continue button first. Its handler sets continuingAdd even when
		// confirm returned early, then moves focus back to the name field.
		buttons.add(0, addContinueButton);
		return buttons;
	}
}
