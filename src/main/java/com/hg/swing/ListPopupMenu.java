/*
 * Shows a cut, copy, paste and delete menu on the popup trigger of whichever enabled component it
 * listens to, remembering that component as target. Cut, copy and paste run the shared
 * TransferHandler actions, which act on the component given as the event source, so each is fired
 * with target as source; delete runs the target's own "delete" action. The target is set only when
 * the menu is shown, so the items act on the component last right-clicked.
 */
package com.hg.swing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.TransferHandler;

import com.hg.util.Messages;

/**
 * Context menu of a list: cut, copy and paste through the list's transfer handler, and delete
 * through the "delete" action of its action map. Added to the list as a mouse listener.
 */
public class ListPopupMenu extends JPopupMenu implements MouseListener, ActionListener {

	private JComponent target;
	private JMenuItem cutItem;
	private JMenuItem copyItem;
	private JMenuItem pasteItem;
	private JMenuItem deleteItem;

	public ListPopupMenu() {
		cutItem = addItem(Messages.getText("swing.Cut"), "cut");
		copyItem = addItem(Messages.getText("swing.Copy"), "copy");
		pasteItem = addItem(Messages.getText("swing.Paste"), "paste");
		deleteItem = addItem(Messages.getText("swing.Delete"), "delete");
	}

	private JMenuItem addItem(String text, String icon) {
		JMenuItem item = new JMenuItem(text, Resource.getIcon(icon));
		item.addActionListener(this);
		add(item);
		return item;
	}

	public void actionPerformed(ActionEvent e) {
		Action a = null;
		if (e.getSource() == cutItem) {
			a = TransferHandler.getCutAction();
		} else if (e.getSource() == copyItem) {
			a = TransferHandler.getCopyAction();
		} else if (e.getSource() == pasteItem) {
			a = TransferHandler.getPasteAction();
		} else if (e.getSource() == deleteItem) {
			// Unlike the shared transfer actions, delete is looked up per component; a component
			// without one leaves a null and the click does nothing.
			a = target.getActionMap().get("delete");
		}
		if (a != null && a.isEnabled()) {
			// The action reads its component from the event source, so target is passed there
			// rather than the menu item.
			a.actionPerformed(new ActionEvent(target, ActionEvent.ACTION_PERFORMED, (String) a.getValue(Action.NAME)));
		}
	}

	public void mousePressed(MouseEvent e) {
		// Both press and release are checked because platforms differ in which one is the popup
		// trigger.
		showPopup(e);
	}

	public void mouseReleased(MouseEvent e) {
		showPopup(e);
	}

	private void showPopup(MouseEvent e) {
		if (e.isPopupTrigger() && e.getComponent().isEnabled()) {
			target = (JComponent) e.getComponent();
			// A right click on an unselected entry selects it first.
			if (target instanceof JList) {
				JList list = (JList) target;
				int index = list.locationToIndex(e.getPoint());
				if (index >= 0 && !list.isSelectedIndex(index)) {
					list.setSelectedIndex(index);
				}
			}
			// Disabled rather than removed, so the menu keeps the same four items for every
			// component.
			deleteItem.setEnabled(target.getActionMap().get("delete") != null);
			show(target, e.getX(), e.getY());
		}
	}

	public void mouseClicked(MouseEvent e) {
	}

	public void mouseEntered(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
	}

}
