/*
 * Listener base storing a target; init runs after the target is set, and both init and
 * actionPerformed do nothing here.
 */
package com.hg.swing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class ActionHandler implements ActionListener {

	public Object target;

	public ActionHandler(Object target) {
		this.target = target;
		init();
	}

	protected void init() {

	}

	public void actionPerformed(ActionEvent e) {

	}

}
