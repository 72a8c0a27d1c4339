/*
 * Builds a popup menu of document element types in which every item carries an integer code stored
 * as its component name. A single ActionListener per build parses that name back and hands code,
 * label and icon to onItemSelected, which forwards them to the Listener given to setListener.
 * Entries from index 11 onward go into an "advance" submenu. The advanced flag adds an XData item
 * and a statistics submenu with negative codes.
 */
package com.hg.doc;

import com.hg.swing.Resource;
import com.hg.util.Messages;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * A popup menu with all document element types.
 */
public class ElementMenu extends JPopupMenu {

	private Listener listener;
	/**
	 * menuLabelKeys, menuIconNames and actionCodes are parallel arrays of 21 entries each, read at
	 * the same index. The loop is bounded by menuIconNames.length, so all three must keep the same
	 * length and order.
	 */
	private static String[] menuLabelKeys = { 
		"swing.Text", "doc.Bind", "doc.CompRect", "doc.CompTable", 
		"doc.CompList", "doc.CompSText", "doc.CompImage", "doc.CompPath", 
		"doc.CompInput", "doc.CompChart", "doc.CompBarcode", "doc.CompML", 
		"doc.CompCDoc", "doc.CompExt", "doc.CompDict", "doc.CompSwitch", 
		"doc.CompFor", "doc.CompPageSet", "doc.CompGroupSet", "doc.CompCross", 
		"doc.CompIf" };
		
	private static String[] menuIconNames = { 
		"text", "link", "rectangle", "xtable", "table", "stext", "img", "path",
		"textfield", "chart", "barcode", "html", "xdoc", "extele", "dic", 
		"switch", "for", "pageset", "group", "crosstable", "if" };
	
	/**
	 * Negative codes keep these special items apart from the non-negative element codes in
	 * actionCodes.
	 */
	public static final int STAT_COUNT = -1;
	public static final int STAT_SUM = -2;
	public static final int STAT_AVG = -3;
	public static final int STAT_MAX = -4;
	public static final int STAT_MIN = -5;
	public static final int TEXT_TYPE = -6;
	public static final int XDATA_TYPE = -7;
	public static final int SMART_DRAG_TYPE = -8;
	
	/**
	 * Each value becomes an item's name string. For example, index 3 ("doc.CompTable") gives the
	 * name "15".
	 */
	private static int[] actionCodes = { 0, TEXT_TYPE, 3, 15, 10, 6, 16, 5, 
		20, 17, 22, 19, 18, 21, 23, 24, 8, 12, 14, 13, 7 };
	
	public ElementMenu() {
		this(true, false);
	}

	public ElementMenu(boolean basicOnly) {
		this(true, basicOnly);
	}

	/**
	 * @param basic with the text and link elements
	 * @param advanced with the XData item and the statistics submenu
	 */
	public ElementMenu(boolean basic, boolean advanced) {
		// Integer.parseInt on the name means every item wired to this listener needs a numeric
		// name.
		ActionListener a = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JMenuItem item = (JMenuItem) e.getSource();
				onItemSelected(Integer.parseInt(item.getName()), item.getText(), item.getIcon());
			} 
		};
		JMenu advance = new JMenu(Messages.getText("doc.CompAdvance"));
		advance.setIcon(Resource.getIcon("advance"));
		// When basic is false the loop starts at 2, which skips the first two entries (text and
		// link).
		int index = basic ? 0 : 2; 
		for (int i = index; i < menuIconNames.length; i++) {
			JMenuItem menuItem = new JMenuItem(Messages.getText(menuLabelKeys[i]), Resource.getIcon(menuIconNames[i]));
			menuItem.setName(String.valueOf(actionCodes[i]));
			menuItem.addActionListener(a);
			// Index 11 is the first advanced entry. On reaching it, the optional XData item and
			// then the submenu are appended, so both follow the first 11 items. Indexes 11 to 20
			// land in the submenu.
			if (i > 10) {
				if (i == 11) { // html add XData type before HTML
					if (advanced) {
						JMenuItem xdataItem = new JMenuItem("XData", Resource.getIcon("tree&xdoc"));
						xdataItem.addActionListener(a);
						xdataItem.setName(String.valueOf(XDATA_TYPE));
						add(xdataItem);
					}
					add(advance);
				}
				advance.add(menuItem);
			} else {
				add(menuItem);
			}
		}
		// The statistics submenu is appended last, after the advance submenu.
		if (advanced) {
			JMenu sub = new JMenu(Messages.getText("doc.Stat"));
			sub.setIcon(Resource.getIcon("sum"));
			add(sub);
			String[] names = new String[] { 
					"count", "sum", "avg", "max", "min" };
			int[] codes = new int[] { 
					STAT_COUNT, STAT_SUM, STAT_AVG, STAT_MAX, STAT_MIN };
			for (int i = 0; i < names.length; i++) {
				JMenuItem item = new JMenuItem(
						Messages.getText("doc." + names[i]), Resource.getIcon(names[i]));
				item.setName(String.valueOf(codes[i]));
				item.addActionListener(a);
				sub.add(item);
			}
		}
	}

	/**
	 * The default forwards only when a listener is set; otherwise the selection is dropped.
	 * Subclasses may override this.
	 */
	protected void onItemSelected(int type, String text, Icon icon) {
		if (listener != null) {
			listener.itemSelected(type, text, icon);
		}
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	/**
	 * Add smart drag item as first on popup
	 */
	public void addSmartDragItem() {
		// Each call inserts another item at position 0, so it shows above every other entry.
		ActionListener a = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JMenuItem item = (JMenuItem) e.getSource();
				onItemSelected(Integer.parseInt(item.getName()), item.getText(), item.getIcon());
			} 
		};
		JMenuItem item = new JMenuItem(Messages.getText("doc.DragTypeSmart"), Resource.getIcon("gen&advance"));
		item.setName(String.valueOf(SMART_DRAG_TYPE));
		item.addActionListener(a);
		insert(item, 0);
	}

}
