/*
 * Hands data to drag and drop or the clipboard from parallel arrays: data[i] answers for
 * flavors[i], so data needs at least as many entries as flavors.
 */
package com.hg.swing;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

/**
 * Transfers data[i] under flavors[i].
 */
public class MultiTransferable implements Transferable {

	private Object[] data;
	private DataFlavor[] flavors;

	public MultiTransferable(Object[] data, DataFlavor[] flavors) {
		this.data = data;
		this.flavors = flavors;
	}

	public DataFlavor[] getTransferDataFlavors() {
		return flavors;
	}

	public boolean isDataFlavorSupported(DataFlavor flavor) {
		for (int i = 0; i < flavors.length; i++) {
			if (flavors[i].equals(flavor)) {
				return true;
			}
		}
		return false;
	}

	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
		for (int i = 0; i < flavors.length; i++) {
			// A flavor listed twice answers with the data of its first entry.
			if (flavors[i].equals(flavor)) {
				return data[i];
			}
		}
		throw new UnsupportedFlavorException(flavor);
	}
}
