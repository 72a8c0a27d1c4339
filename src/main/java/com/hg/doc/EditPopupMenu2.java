/*
 * A single shared context menu with cut, copy, paste and delete that opens on a right-click over
 * any EditPane passed to install(). Each opening records the clicked pane in target and enables
 * the editing items according to whether the enclosing XDataPanel is editable, so actionPerformed
 * acts on the pane last clicked. Cut, copy and paste run the Swing TransferHandler actions; delete
 * runs the pane's own "delete" action.
 */
package com.hg.doc;

import com.hg.swing.Resource;
import com.hg.swing.edit.text.EditPane;
import com.hg.util.Messages;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.Action;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.TransferHandler;

/**
 * A context popup menu.
 * 
 *
 */
public class EditPopupMenu2
	extends JPopupMenu
	implements MouseListener, ActionListener
{
	private EditPane target;
	private JMenuItem cutItem;
	private JMenuItem copyItem;
	private JMenuItem pasteItem;
	private JMenuItem deleteItem;
	
	/**
	 * One menu serves every installed pane; target holds only the most recently clicked one.
	 */
	private static EditPopupMenu2 instance = new EditPopupMenu2();
	
	/**
	 * Installs this popup menu on the specified component.
	 * @param c The component
	 */
	public static void install(EditPane c)
	{
		c.addMouseListener(instance);
	}
	
	/**
	 * Sets the enabled state of the menu items according to
	 * whether the enclosing panel is editable.
	 * @param c The panel
	 */
	private void updateState(EditPane c)
	{
		target = c;
		// Requires the pane to sit exactly five parents below an XDataPanel; any other nesting
		// fails with a cast or null error. Copy stays enabled because it does not change the
		// panel.
		XDataPanel panel = (XDataPanel) c.getParent().getParent().getParent().getParent().getParent();
		boolean hasText = panel.isEditable();
		cutItem.setEnabled(hasText);
		pasteItem.setEnabled(hasText);
		deleteItem.setEnabled(hasText);
	}
	
	/**
	 * Creates and initializes the popup menu.
	 */
	public EditPopupMenu2()
	{
		cutItem =
			new JMenuItem(
				Messages.getText("swing.Cut"),
				Resource.getIcon("cut"));
		cutItem.addActionListener(this);
		copyItem =
			new JMenuItem(
				Messages.getText("swing.Copy"),
				Resource.getIcon("copy"));
		copyItem.addActionListener(this);
		pasteItem =
			new JMenuItem(
				Messages.getText("swing.Paste"),
				Resource.getIcon("paste"));
		pasteItem.addActionListener(this);
		deleteItem = new JMenuItem(
			Messages.getText("swing.Delete"),
			Resource.getIcon("delete"));
		deleteItem.addActionListener(this);

		add(cutItem);
		add(copyItem);
		add(pasteItem);
		add(deleteItem);
		
        // Sets the key strokes shown beside each item in the menu.
        cutItem.setAccelerator (KeyStroke.getKeyStroke(KeyEvent.VK_X,
                InputEvent.CTRL_MASK));
        copyItem.setAccelerator (KeyStroke.getKeyStroke(KeyEvent.VK_C,
                InputEvent.CTRL_MASK));
        pasteItem.setAccelerator (KeyStroke.getKeyStroke(KeyEvent.VK_V,
                InputEvent.CTRL_MASK));
        deleteItem.setAccelerator (KeyStroke.getKeyStroke(KeyEvent.VK_DELETE,
                0));
	}

	/* (non-Javadoc)
	 * @see java.awt.event.MouseListener#mouseClicked(java.awt.event.MouseEvent)
	 */
	public void mouseClicked(MouseEvent evt)
	{
		// Only button 3 opens the menu, and only over enabled panes.
		if (evt.getButton() == MouseEvent.BUTTON3)
		{
			EditPane c = (EditPane) evt.getSource();
			if (c.isEnabled())
			{
				instance.updateState(c);
				instance.show(c, evt.getX(), evt.getY());
			}
		}
	}

	/* (non-Javadoc)
	 * @see java.awt.event.MouseListener#mouseEntered(java.awt.event.MouseEvent)
	 */
	public void mouseEntered(MouseEvent evt)
	{
	}

	/* (non-Javadoc)
	 * @see java.awt.event.MouseListener#mousePressed(java.awt.event.MouseEvent)
	 */
	public void mousePressed(MouseEvent evt)
	{
	}

	/* (non-Javadoc)
	 * @see java.awt.event.MouseListener#mouseReleased(java.awt.event.MouseEvent)
	 */
	public void mouseReleased(MouseEvent evt)
	{
	}

	/* (non-Javadoc)
	 * @see java.awt.event.MouseListener#mouseExited(java.awt.event.MouseEvent)
	 */
	public void mouseExited(MouseEvent arg0)
	{
	}

	/**
	 * Finds the action for the clicked item; a missing or disabled action is skipped.
	 */
	public void actionPerformed(ActionEvent evt)
	{
		Object o = evt.getSource();
		Action a = null;
		if (o == cutItem)
		{
			a = TransferHandler.getCutAction();
		}
		else if (o == copyItem)
		{
			a = TransferHandler.getCopyAction();
		}
		else if (o == pasteItem)
		{
			a = TransferHandler.getPasteAction();
		}
		else if (o == deleteItem)
		{
			// Looked up in the pane's own ActionMap, so a pane without a "delete" entry gives null
			// and nothing happens.
			a = target.getActionMap().get("delete");
		}
		if (a != null && a.isEnabled())
		{
			// The event names target as source, since the TransferHandler actions work on the
			// component that is the event source.
			a.actionPerformed(
				new ActionEvent(target, ActionEvent.ACTION_PERFORMED, (String) a.getValue(Action.NAME)));
		}
	}
}
