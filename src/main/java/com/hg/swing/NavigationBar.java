package com.hg.swing;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

import com.hg.util.Messages;

/**
 * Right end of a window's toolbar: a button that closes the window as its own close box does.
 */
public class NavigationBar extends JToolBar {

	private Window window;

	public NavigationBar(Window win) {
		this.window = win;
		setFloatable(false);
		setRollover(true);
		setBorder(null);
		JButton close = new JButton(Resource.getIcon("close"));
		close.setToolTipText(Messages.getText("swing.Close"));
		close.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Without a window set, the one holding the bar is closed.
				Window w = window != null ? window : SwingUtilities.getWindowAncestor(NavigationBar.this);
				if (w != null) {
					w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING));
				}
			}
		});
		add(close);
	}

	public void setWindow(Window win) {
		this.window = win;
	}

}
