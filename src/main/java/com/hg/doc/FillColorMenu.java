/*
 * Popup menu of sixteen two-tone swatches that fill the active editor's selection with alternating
 * row colors. The constructor reads, from the active grid, component or sheet, the name the fill
 * expression will refer to, and builds one menu item per color scheme. Choosing an item stores
 * that scheme's dark and light colors and calls applyFill. applyFill writes a fill-color
 * expression to the selection and refreshes the page.
 */
package com.hg.doc;

import com.hg.sql.SqlEscaper;
import com.hg.util.ColorUtil;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class FillColorMenu extends JPopupMenu {
	private DocBuilder document;

	/**
	 * Each row holds a dark and a light hex color; the row index is also the menu item's name,
	 * which the listener uses to find the row.
	 */
	private static final String[][] COLOR_SCHEMES = { { "#c0c0c0", "#f0f0f0" }, { "#d890d8", "#f8dcf8" }, { "#ff98d0", "#ffe8f0" }, { "#a0dc40", "#e8f8d0" }, { "#88d8b0", "#e0f4e8" }, { "#ffc562", "#ffeed0" }, { "#15b9ff", "#cef3ff" }, { "#7d9aff", "#d0dcff" }, { "#ff8cc6", "#ffe1f0" }, { "#ffa98c", "#ffe9e1" }, { "#b0ffb0", "#e8ffe8" }, { "#9b9bf0", "#dedefa" }, { "#a2c2ff", "#e8f0ff" }, { "#ebacff", "#f9e6ff" }, { "#00ce81", "#dffff3" }, { "#ff8c6a", "#ffd2c4" } };

	private String darkColor = COLOR_SCHEMES[0][0];
	private String lightColor = COLOR_SCHEMES[0][1];
	/**
	 * Name used for the row-index reference in the expression; stays empty when the active editor
	 * is none of the three handled kinds.
	 */
	private String currentValue = "";

	public FillColorMenu(DocBuilder document) {
		this.document = document;
		DocumentEditor editor = document.getActiveComponent();
		if (editor instanceof GridPanel) {
			GridPanel grid = (GridPanel) editor;
			Point selStart = grid.selStart;
			// A grid whose table element has data uses the table's name; otherwise it uses the
			// cell at the selection start, with selStart.y as the row and x as the column.
			if (((TableElement) grid.element).data.length() > 0) {
				currentValue = grid.element.name;
			} else {
				currentValue = grid.cells[selStart.y][selStart.x].name;
			}
		} else if (editor instanceof ComponentBase) {
			currentValue = editor.getName();
		} else if (editor instanceof SheetPanel) {
			SheetPanel sheetPanel = (SheetPanel) editor;
			CellRange range = sheetPanel.getSheet().getSelection();
			currentValue = sheetPanel.getSheet().lookupCell(range.startCol, range.startRow, true).name;
		}
		ActionListener listener = new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				// The item name is the scheme index set when the items were built; for example,
				// "3" selects the fourth scheme.
				String[] scheme = COLOR_SCHEMES[Integer.parseInt(((JMenuItem) event.getSource()).getName())];
				darkColor = scheme[0];
				lightColor = scheme[1];
				setVisible(false);
				applyFill();
			}
		};
		for (int i = 0; i < COLOR_SCHEMES.length; i++) {
			// Swatch of 64 by 16 pixels, left half dark and right half light; colors that fail to
			// parse fall back to black and white.
			BufferedImage image = new BufferedImage(64, 16, BufferedImage.TYPE_INT_RGB);
			Graphics2D graphics = (Graphics2D) image.getGraphics();
			graphics.setColor(ColorUtil.parseColor(COLOR_SCHEMES[i][0], Color.BLACK));
			graphics.fillRect(0, 0, 32, 16);
			graphics.setColor(ColorUtil.parseColor(COLOR_SCHEMES[i][1], Color.WHITE));
			graphics.fillRect(32, 0, 32, 16);
			graphics.dispose();
			JMenuItem item = new JMenuItem();
			item.setName(String.valueOf(i));
			item.setIcon(new ImageIcon(image));
			item.addActionListener(listener);
			add(item);
		}
	}

	public void applyFill() {
		// expression alternating the two colors between odd and even rows
		StringBuffer buffer = new StringBuffer();
		// When the row index taken mod 2 is 1 the dark color is used, otherwise the light one, so
		// odd and even rows alternate.
		buffer.append("{%decode(mod(").append(Features.buildAttrExpr(document, currentValue, "i", false));
		buffer.append(",2),1,").append(SqlEscaper.quote(darkColor)).append(",");
		buffer.append(SqlEscaper.quote(lightColor)).append(")%}");
		DocumentEditor editor = document.getActiveComponent();
		if (editor instanceof GridPanel) {
			((GridPanel) editor).fillSelection(buffer.toString());
		} else if (editor instanceof ComponentBase) {
			ComponentBase comp = (ComponentBase) editor;
			boolean applied = false;
			// Selected embedded and floating children get the fill; the component itself gets it
			// only when no child is selected.
			for (int i = 0; i < comp.embedded.size(); i++) {
				ComponentBase child = (ComponentBase) comp.embedded.get(i);
				if (child.selected) {
					applied = true;
					child.element.setAttribute("fillColor", buffer.toString());
				}
			}
			for (int i = 0; i < comp.floats.size(); i++) {
				ComponentBase child = (ComponentBase) comp.floats.get(i);
				if (child.selected) {
					applied = true;
					child.element.setAttribute("fillColor", buffer.toString());
				}
			}
			if (!applied)
				comp.element.setAttribute("fillColor", buffer.toString());
		} else if (editor instanceof SheetPanel) {
			((SheetPanel) editor).getSheet().setProperty("fillColor", buffer.toString());
		}
		// The page is refreshed for every editor kind, including when no editor matched.
		document.refreshCurrentPage();
	}
}
