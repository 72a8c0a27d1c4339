package com.hg.doc;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * One sheet tab of a SheetEditorPanel: the cell grid of a table and the view that draws and edits it.
 */
public class DocumentFrame extends JPanel
{
	public SheetEditorPanel pageEditor;
	public CellGrid sheet;
	public SheetPanel sheetView;

	public DocumentFrame(SheetEditorPanel pageEditor, TableElement table) {
		super(new BorderLayout());
		this.pageEditor = pageEditor;
		sheet = new CellGrid(pageEditor.app, table);
		sheetView = new SheetPanel(this);
		add(new JScrollPane(sheetView), BorderLayout.CENTER);
		applyScale();
	}

	public DocBuilder getDocumentEditor() {
		return pageEditor.app;
	}

	/**
	 * Writes the grid back into its table and returns the table.
	 */
	public TableElement toElement() {
		// the text of an open cell editor goes into its cell first
		if (sheetView.getEditor() != null)
			sheetView.getEditor().syncElement();
		return sheet.syncToSheet();
	}

	/**
	 * Sizes are kept in units, so after a zoom change the view takes the new pixel size: the used
	 * cells, at least one page.
	 */
	public void applyScale() {
		Dimension size = sheet.getGridSize();
		PageSetup setup = pageEditor.getPageSettings();
		if (setup != null) {
			size.width = Math.max(size.width, getDocumentEditor().toPixels((double) setup.getPrintableWidth()));
			size.height = Math.max(size.height, getDocumentEditor().toPixels((double) setup.getPrintableHeight()));
		}
		sheetView.setPreferredSize(size);
		revalidate();
		repaint();
	}
}
