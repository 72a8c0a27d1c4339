/*
 * Fixed toolbar holding a given component in the center and a NavigationBar on the east side,
 * whose window can be set later.
 */
package com.hg.swing;

import java.awt.BorderLayout;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JToolBar;

public class ToolBarPanel extends JToolBar {

	private NavigationBar navigator;
	private JComponent primary;

	public ToolBarPanel(JComponent toolBar, Window win) {
		super();
		this.setFloatable(false);
		this.setRollover(true);
		// Only one border is cleared: the inner toolbar's if it is a JToolBar, otherwise this
		// panel's.
		if (toolBar instanceof JToolBar)
			toolBar.setBorder(BorderFactory.createEmptyBorder());
		else
			this.setBorder(BorderFactory.createEmptyBorder());
		this.setLayout(new BorderLayout());
		// A null component leaves the center empty and getPrimaryComponent returns null.
		if (toolBar != null)
			this.add(toolBar, BorderLayout.CENTER);
		primary = toolBar;
		navigator = new NavigationBar(win);
		this.add(navigator, BorderLayout.EAST);
	}

	public ToolBarPanel(JComponent toolBar) {
		this(toolBar, null);
	}

	public void setWindow(Window win) {
		navigator.setWindow(win);
	}

	/**
	 * The toolbar given to the constructor.
	 */
	public JComponent getPrimaryComponent() {
		return primary;
	}

	public NavigationBar getNavigator() {
		return navigator;
	}

}
