/*
 * Text editor with an 80-pixel preferred and minimum height whose text area gets the completion
 * key listener for the given main window.
 */
package com.hg.doc;

import com.hg.swing.TextEditor;

import java.awt.Dimension;

/**
 * 文本输入控件。
 */
public class ShortcutPanel extends TextEditor {

	/**
	 * 创建一个文本输入控件
	 * 
	 * @param doc
	 *            主窗口
	 */
	public ShortcutPanel(DocBuilder doc) {
		super();
		setPreferredSize(new Dimension(0, 80));
		setMinimumSize(new Dimension(0, 80));
		textArea.addKeyListener(CompletionKeyListener
				.getInstance(doc));
	}
}
