package com.hg.jpd;

import javax.swing.JFrame;

/**
 * A window filled by a JpdViewer.
 */
public class JpdFrame extends JFrame {

	public JpdViewer viewer = new JpdViewer();

	public JpdFrame() {
		setIconImage(com.hg.swing.Resource.getIcon("xdoc").getImage());
		getContentPane().add(viewer);
	}
}
