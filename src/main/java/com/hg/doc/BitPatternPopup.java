/*
 * A popup of eight check boxes edits the mask text in the panel's text field: each runAction sets
 * the boxes from that text, and OK writes them back and fires a value change.
 */
package com.hg.doc;

import com.hg.swing.ActionPanel;
import com.hg.util.Messages;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

/**
 * Editor of a line mask such as "11110000": one character per line, in the order left, top,
 * right, bottom, the two diagonals, then the horizontal and vertical middle lines.
 */
public class BitPatternPopup extends ActionPanel {
	private static final String[] LABELS = {Messages.getText("doc.a.Left"), Messages.getText("doc.a.Top"),
			Messages.getText("doc.a.Right"), Messages.getText("doc.a.Bottom"), "\\", "/", "-", "|"};
	private JPopupMenu popupMenu;
	private JCheckBox[] bits;

	/**
	 * The popup is built on the first call and reused; bits is only set here, so the OK listener
	 * relies on this order.
	 */
	protected void runAction() {
		if (popupMenu == null) {
			JPanel panel = new JPanel(new GridLayout(3, 3));
			bits = new JCheckBox[LABELS.length];
			for (int i = 0; i < bits.length; i++) {
				bits[i] = new JCheckBox(LABELS[i]);
				panel.add(bits[i]);
			}
			JButton ok = new JButton(Messages.getText("swing.OK"));
			ok.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					StringBuffer sb = new StringBuffer();
					for (int i = 0; i < bits.length; i++) {
						// For example, only Left and Top checked gives "11000000".
						sb.append(bits[i].isSelected() ? '1' : '0');
					}
					textField.setText(sb.toString());
					popupMenu.setVisible(false);
					fireValueChanged();
				}
			});
			panel.add(ok);
			popupMenu = new JPopupMenu();
			popupMenu.add(panel);
		}
		String s = textField.getText();
		for (int i = 0; i < bits.length; i++) {
			// A short text leaves the remaining boxes unchecked, and any character but '1' counts
			// as off.
			bits[i].setSelected(i < s.length() && s.charAt(i) == '1');
		}
		popupMenu.show(this, 0, getHeight());
	}
}
