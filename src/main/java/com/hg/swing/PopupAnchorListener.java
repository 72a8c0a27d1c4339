package com.hg.swing;

import java.awt.Point;

import javax.swing.JComboBox;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * Moves a combo box popup to a side of the combo (SwingUtil.POPUP_*) when it opens.
 */
public class PopupAnchorListener implements PopupMenuListener {

	private int popupAt;

	public PopupAnchorListener(int popupAt) {
		this.popupAt = popupAt;
	}

	public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
		final JComboBox combo = (JComboBox) e.getSource();
		// The UI places the popup after this call, so it is moved afterwards.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				Object child = combo.getUI().getAccessibleChild(combo, 0);
				if (child instanceof JPopupMenu && ((JPopupMenu) child).isShowing()) {
					JPopupMenu popup = (JPopupMenu) child;
					Point p = combo.getLocationOnScreen();
					if (popupAt == SwingUtil.POPUP_LEFT) {
						p.x -= popup.getWidth();
					} else if (popupAt == SwingUtil.POPUP_RIGHT) {
						p.x += combo.getWidth();
					} else if (popupAt == SwingUtil.POPUP_ABOVE) {
						p.y -= popup.getHeight();
					} else {
						p.y += combo.getHeight();
					}
					popup.setLocation(p.x, p.y);
				}
			}
		});
	}

	public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
	}

	public void popupMenuCanceled(PopupMenuEvent e) {
	}

}
