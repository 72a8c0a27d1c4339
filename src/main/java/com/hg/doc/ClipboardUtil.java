package com.hg.doc;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;

/**
 * Puts an element on the system clipboard as element xml, which pasteTransferable reads back.
 */
public class ClipboardUtil
{
	public static void copy(Cell2 cell) {
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(AttributeUtil.toXml(cell)), null);
	}
}
