package com.hg.swing;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Transfers the values put under names, one flavor per value, named by the key.
 */
public class RowTransferable extends HashMap implements Transferable {

	public DataFlavor[] getTransferDataFlavors() {
		ArrayList flavors = new ArrayList();
		for (Iterator it = entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			flavors.add(new DataFlavor(entry.getValue().getClass(), String.valueOf(entry.getKey())));
		}
		return (DataFlavor[]) flavors.toArray(new DataFlavor[flavors.size()]);
	}

	public boolean isDataFlavorSupported(DataFlavor flavor) {
		return find(flavor) != null;
	}

	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
		Object value = find(flavor);
		if (value == null) {
			throw new UnsupportedFlavorException(flavor);
		}
		return value;
	}

	/**
	 * Flavors are equal by class only (names are lost between drag and drop), so the first value
	 * of the flavor's class answers.
	 */
	private Object find(DataFlavor flavor) {
		for (Iterator it = values().iterator(); it.hasNext();) {
			Object value = it.next();
			if (value != null && value.getClass() == flavor.getRepresentationClass()) {
				return value;
			}
		}
		return null;
	}
}
