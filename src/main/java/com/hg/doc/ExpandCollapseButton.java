/*
 * A toggle button that shows or hides a set of components, updating its icon and tooltip each time
 * the state flips.
 */
package com.hg.doc;

import com.hg.swing.Resource;
import com.hg.util.Messages;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;

public class ExpandCollapseButton extends JButton implements ActionListener {
	private String title;		// title
	private JComponent[] targets;
	private boolean expanded = false;
	private boolean useAltIcons;
	
	public ExpandCollapseButton (final String title, final JComponent[] targets, final boolean useAltIcons) {
		this.title = title;
		this.targets = targets;
		this.useAltIcons = useAltIcons;
		this.addActionListener(this);
	}
	
	/**
	 * expanded is pre-set to the opposite of the requested value because actionPerformed flips it;
	 * setSelected(true) therefore ends with expanded true and all targets visible.
	 */
	public void setSelected (final boolean value) {
		expanded = !value;
		actionPerformed(null);
	}
	
	public boolean isSelected () {
		return expanded;
	}

	/**
	 * Also called directly with a null event from setSelected, so the event argument is never
	 * read.
	 */
	public void actionPerformed (final ActionEvent e) {
		expanded = !expanded;
		// Picks one of two icon pairs depending on useAltIcons, and within the pair the key
		// depends on the new expanded state.
		this.setIcon(Resource.getIcon(useAltIcons ? (expanded ? "a4" : "a3") : (expanded ? "a2" : "a1")));	
		this.setToolTipText(expanded ? Messages.getText("doc.ECCollect", title) : Messages.getText("doc.ECExpand", title));
		for (int i = 0; i < targets.length; i++) {
			targets[i].setVisible(expanded);
		}
	}
}
