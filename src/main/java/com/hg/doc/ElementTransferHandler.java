package com.hg.doc;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

/**
 * Drag and drop of pages in a PageThumbnailList. A page travels as element xml; dropped inside
 * the same list it moves to the page under the drop point, text from elsewhere is inserted as a
 * new page after the current one.
 */
public class ElementTransferHandler extends TransferHandler
{
	private PageThumbnailList list;
	private Cell2 dragged;

	public ElementTransferHandler(PageThumbnailList list) {
		this.list = list;
	}

	public int getSourceActions(JComponent c) {
		return COPY_OR_MOVE;
	}

	protected Transferable createTransferable(JComponent c) {
		int from = list.getSelectedIndex();
		// Saves the editor's edits into the page before it is written.
		list.selectPage(from);
		dragged = (Cell2) list.pages.get(from);
		return new StringSelection(AttributeUtil.toXml(dragged));
	}

	protected void exportDone(JComponent source, Transferable data, int action) {
		dragged = null;
	}

	public boolean canImport(TransferSupport support) {
		return support.isDataFlavorSupported(DataFlavor.stringFlavor);
	}

	public boolean importData(TransferSupport support) {
		if (dragged != null) {
			if (!support.isDrop())
				return false;
			int from = list.pages.indexOf(dragged);
			int to = list.indexAt(support.getDropLocation().getDropPoint());
			if (from < 0 || to < 0 || from == to)
				return false;
			list.setSelection(null);
			list.pages.remove(from);
			list.pages.add(to, dragged);
			list.selectPage(to);
			list.getContext().refreshCurrentPage();
			return true;
		}
		try {
			Cell2 page = BuildInfo.parseElement(list.getSheet(), (String) support.getTransferable().getTransferData(DataFlavor.stringFlavor));
			if (page == null)
				return false;
			list.insertPage(page);
			return true;
		} catch (Exception ex) {
			return false;
		}
	}
}
