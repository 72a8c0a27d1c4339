/*
 * Opens the guide page view that fits the panel's current object, chosen by its type; the first
 * matching instanceof test wins. A data cell needs a frame view. Inside a grid, the grid's own
 * cell editor serves for this. Inside a sheet, a temporary grid is built around the cell and
 * pasted back into the sheet as a template.
 */
package com.hg.doc;

import java.awt.event.ActionEvent;

import com.hg.swing.ActionHandler;

  class DocPropertyPanel$5 extends ActionHandler
  {
    final DocPropertyPanel panel;

    DocPropertyPanel$5(DocPropertyPanel panel, Object implementer)
    {
      super(implementer);
      this.panel = panel;
    }

    public void actionPerformed(ActionEvent evt)
    {
      if (panel.currentObject instanceof CrossTableView)
      {
        panel.builder.getPageView(2).show((ComponentBase) panel.currentObject);
      }
      else if (panel.currentObject instanceof GroupElement)
      {
        panel.builder.getPageView(1).show((ComponentBase) panel.currentObject);
      }
      else if (panel.currentObject instanceof PageSetView)
      {
        panel.builder.getPageView(3).show((ComponentBase) panel.currentObject);
      }
      else if (panel.currentObject instanceof FrameView)
      {
        panel.builder.getPageView(4).show((FrameView) panel.currentObject);
      }
      else if (panel.currentObject instanceof DataCell)
      {
        if (panel.builder.getActiveComponent() instanceof GridPanel)
        {
          GridPanel grid = (GridPanel) panel.builder.getActiveComponent();
          // The guide works on the editor startEditing opens on the cell (the active component), so
          // closeEditor keeps its result; the grid is made active again afterwards.
          grid.startEditing();
          panel.builder.getPageView(4).show((FrameView) panel.builder.getActiveComponent());
          grid.closeEditor();
          panel.builder.setActiveComponent(grid);
        }
        else if (panel.builder.getActiveComponent() instanceof SheetPanel)
        {
          SheetPanel sheet = (SheetPanel) panel.builder.getActiveComponent();
          DataCell cell = (DataCell) panel.currentObject;
          TableElement table = new TableElement(panel.builder.getCurrentPage().getDocumentData());
          table.columnCount = 26;
          GridPanel grid = new GridPanel(panel.builder, table);
          // The grid is grown before the cell is stored in its cell array.
          grid.ensureRows(2);
          grid.ensureColumns(1);
          // The cell's column and row are saved before it is moved to column 1, row 0 of the
          // temporary grid, because the sheet selections below need the original position.
          int c0 = cell.col;
          int r0 = cell.row;
          cell.col = 1;
          cell.row = 0;
          grid.cells[1][0] = cell;
          cell.col = 1;
          cell.row = 0;
          FrameView frame = new FrameView(panel.builder, cell);
          grid.add(frame);
          panel.builder.getPageView(4).show(frame);
          // Before the paste the selection starts one column left of the cell. For example, c0 = 3
          // and r0 = 5 select from column 2, and afterwards column 3 is selected. With c0 = 0 the
          // paste keeps the current selection, and column 1 is selected afterwards.
          if (c0 > 0)
          {
            sheet.getSheet().setSelection(0, new CellRange(c0 - 1, r0, 1, 1));
          }
          sheet.pasteTemplate(grid);
          if (c0 > 0)
          {
            sheet.getSheet().setSelection(0, new CellRange(c0, r0, 1, 1));
          }
          else
          {
            sheet.getSheet().setSelection(0, new CellRange(c0 + 1, r0, 1, 1));
          }
          sheet.repaint();
        }
      }
      else if (panel.currentObject instanceof GridPanel)
      {
        panel.builder.getPageView(7).show((ComponentBase) panel.currentObject);
      }
      else if (panel.currentObject instanceof DirectoryPanel)
      {
        panel.builder.getPageView(0).show((ComponentBase) panel.currentObject);
      }
      else if (panel.currentObject instanceof TableBlock)
      {
        panel.builder.getPageView(0).show((TableBlock) panel.currentObject);
      }
    }
}
