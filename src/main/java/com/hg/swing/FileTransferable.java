/*
 * Wraps one file for a transfer, offering only the Java file-list flavor. Each getTransferData
 * call builds a new one-element list holding that file, and any other flavor throws
 * UnsupportedFlavorException.
 */
package com.hg.swing;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.util.ArrayList;

/**
 * One file as a file list, as a file manager copies it.
 */
public class FileTransferable implements Transferable {

	private File file;

	public FileTransferable(File file) {
		this.file = file;
	}

	public DataFlavor[] getTransferDataFlavors() {
		return new DataFlavor[] { DataFlavor.javaFileListFlavor };
	}

	public boolean isDataFlavorSupported(DataFlavor flavor) {
		return DataFlavor.javaFileListFlavor.equals(flavor);
	}

	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
		if (!isDataFlavorSupported(flavor)) {
			throw new UnsupportedFlavorException(flavor);
		}
		// A fresh list per call, so a receiver that changes it does not change later transfers.
		ArrayList list = new ArrayList();
		list.add(file);
		return list;
	}
}
