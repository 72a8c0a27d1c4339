package com.hg.swing;

import javax.swing.JFileChooser;

/**
 * Work on the file a chooser selected, run apart from the chooser; run stores what it made with
 * setResult.
 */
public abstract class FileChooserTask implements Runnable {

	protected JFileChooser chooser;
	private Object result;

	public FileChooserTask(JFileChooser chooser) {
		this.chooser = chooser;
	}

	public void setResult(Object result) {
		this.result = result;
	}

	public Object getResult() {
		return result;
	}
}
