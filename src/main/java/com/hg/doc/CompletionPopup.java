/*
 * Shows a scrollable list of completion entries below a text field or document editor and writes
 * the chosen entry back into it. showAt or showAtWithWidth records the owner, fills the list and
 * selects the first row. A mouse click or Enter then runs commit, which inserts or replaces text
 * in the owner according to mode, hides the popup, returns focus to the owner and calls the
 * afterSelect hook that subclasses override. Escape hides the popup without changing any text.
 */
package com.hg.doc;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.text.JTextComponent;

/**
 * 界面上呈现下拉弹出列表（完成输入法对话框）
 *
 */
public class CompletionPopup extends JPopupMenu {
	/**
	 * MODE_SET inserts the chosen text at the caret; any other mode value replaces the owner's
	 * text, through replaceText on a DocumentEditor or setText on a text component.
	 */
	public static final int MODE_SET = 0;
	public static final int MODE_ADD = 1;
	public int mode = MODE_SET;

	public void setMode(int mode) {
		this.mode = mode;
	}

	private JList list;
	private JPanel panel = new JPanel(new BorderLayout());
	/**
	 * Set only in showItems, so commit and the Escape handler depend on an earlier showAt call.
	 */
	private Component owner;

	public CompletionPopup() {
		list = new JList();
		list.setBackground(getBackground());
		JScrollPane scrollPane = new JScrollPane(list,
				JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
				JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		scrollPane.setBorder(BorderFactory.createEmptyBorder());
		panel.add(scrollPane, BorderLayout.CENTER);
		add(panel);
		list.addMouseListener(new MouseListener() {
			public void mouseClicked(MouseEvent event) {
				commit();
			}

			public void mousePressed(MouseEvent event) {
			}

			public void mouseReleased(MouseEvent event) {
			}

			public void mouseEntered(MouseEvent event) {
			}

			public void mouseExited(MouseEvent event) {
			}
		});
		list.addMouseMotionListener(new MouseMotionListener() {
			public void mouseDragged(MouseEvent event) {
			}

			// The row under the pointer becomes the selection, so a click commits that row; the
			// range check filters out the -1 that locationToIndex gives for an empty list.
			public void mouseMoved(MouseEvent event) {
				Point point = event.getPoint();
				Rectangle rectangle = new Rectangle();
				list.computeVisibleRect(rectangle);
				if (rectangle.contains(point)) {
					int locationToIndex = list.locationToIndex(point);
					if (locationToIndex >= 0
							&& locationToIndex < list.getModel().getSize()) {
						if (list.getSelectedIndex() != locationToIndex) {
							list.setSelectedIndex(locationToIndex);
						}
					}
				}
			}
		});
		list.addKeyListener(new KeyListener() {
			public void keyTyped(KeyEvent event) {
				if (event.getKeyChar() == '\n') {
					commit();
				} else if (event.getKeyChar() == KeyEvent.VK_ESCAPE) {
					setVisible(false);
					owner.requestFocus();
				} else {
					// Any other typed key scrolls the selected row into view.
					int selectedIndex = list.getSelectedIndex();
					if (selectedIndex >= 0) {
						list.scrollRectToVisible(list.getCellBounds(
								selectedIndex, selectedIndex));
					}
				}
			}

			public void keyPressed(KeyEvent event) {
			}

			public void keyReleased(KeyEvent event) {
			}
		});
	}

	protected void commit() {
		if (list.getSelectedValue() != null) {
			// only the text before the first line break is inserted
			String s = list.getSelectedValue().toString();
			// The test is > 0, so an entry that begins with a line break is inserted whole; for
			// example, "emp\n    Employee" inserts "emp".
			if (s.indexOf("\n") > 0)
				s = s.substring(0, s.indexOf("\n"));
			if (mode == MODE_SET) {
				if (owner instanceof DocumentEditor) {
					((DocumentEditor) owner).insertText(s);
				} else if (owner instanceof JTextComponent) {
					JTextComponent text = (JTextComponent) owner;
					// The text is rebuilt around the caret and the caret placed after the
					// insertion; for example, "ab|cd" with "XY" gives "abXYcd" and caret 4.
					int caretPosition = text.getCaretPosition();
					String content = text.getText();
					text.setText(content.substring(0, caretPosition) + s
							+ content.substring(caretPosition));
					text.setCaretPosition(caretPosition + s.length());
				}
			} else {
				if (owner instanceof DocumentEditor) {
					((DocumentEditor) owner).replaceText(s);
				} else if (owner instanceof JTextComponent) {
					JTextComponent textComponent = (JTextComponent) owner;
					textComponent.setText(s);
				}
			}
		}
		// Runs even when nothing is selected, so the popup closes and afterSelect runs on every
		// commit.
		setVisible(false);
		owner.requestFocus();
		afterSelect();
	}

	protected void afterSelect() {
	}

	private void showItems(Component owner, List items) {
		this.owner = owner;
		list.setListData(items.toArray());
		// At most eight rows are visible at once; longer lists scroll.
		list.setVisibleRowCount(items.size() > 8 ? 8 : items.size());
	}

	public void setPopupWidth(int width) {
		// The height comes from the list's preferred viewport, which follows the visible row count
		// set in showItems.
		panel.setPreferredSize(new Dimension(width, list
				.getPreferredScrollableViewportSize().height));
	}

	public void showAt(Component component, List items, int x, int y) {
		showAtWithWidth(component, items, x, y, 0);
	}

	public void showAtWithWidth(Component component, List items, int x, int y,
			int width) {
		showItems(component, items);
		if (items.size() > 0) {
			list.setSelectedIndex(0);
		}
		show(component, x, y);
		// For a positive width, the popup is first shown at its natural size, then hidden, given
		// that width and shown again at the same spot; zero or less keeps the natural width.
		if (width > 0) {
			setVisible(false);
			setPopupWidth(width);
			show(component, x, y);
		}
		// Focus goes to the list so its key listener receives Enter and Escape.
		list.requestFocus();
	}
}
