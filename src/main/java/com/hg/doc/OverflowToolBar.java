/*
 * Toolbar that moves components which do not fit into a popup menu shown from an extra overflow
 * button. On each setBounds with a new size, every popup item is first pulled back onto the bar.
 * Then the last bar component is moved to the front of the popup until the preferred length fits;
 * while the popup is non-empty, that length includes the button. Combo boxes travel wrapped in
 * ChoiceMenu, and separators switch between bar and popup forms. Buttons in the popup get a
 * listener that hides the popup, and an ExpandCollapseButton reopens it later through run.
 */
package com.hg.doc;

import com.hg.swing.ChartTypeComboBox;
import com.hg.swing.Resource;
import com.hg.swing.SwingUtil;
import com.hg.util.Messages;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * あふれたコンポーネントが自動的にポップアップされる、ツールバー。
 */
public class OverflowToolBar extends JToolBar implements Runnable
{
	private JButton overflowButton;
	private JPopupMenu overflowMenu;
	/**
	 * Attached in setBounds when a button moves into the popup, and removed when the button
	 * returns to the bar.
	 */
	private ActionListener menuItemListener = new ActionListener()
	{
		@Override
		public void actionPerformed(ActionEvent e)
		{
			if (overflowMenu != null)
			{
				overflowMenu.setVisible(false);
				if (e.getSource() instanceof ExpandCollapseButton)
				{
					// Queued rather than shown at once, so the popup reappears only after the
					// current event finishes; run makes it visible again.
					SwingUtilities.invokeLater(OverflowToolBar.this);
				}
			}
		}
	};

	/**
	 * ツールバーを新規作成する。
	 */
	public OverflowToolBar()
	{
		this(SwingConstants.HORIZONTAL);
	}

	/**
	 * ツールバーの向きを指定して新規作成する。
	 * @param orientation 向き
	 */
	public OverflowToolBar(int orientation)
	{
		this(Messages.getText("swing.ToolBar"), orientation);
	}

	/**
	 * ツールバーの名前を指定して新規作成する。
	 * @param name 名前
	 */
	public OverflowToolBar(String name)
	{
		this(name, SwingConstants.HORIZONTAL);
	}

	/**
	 * 別のツールバーの内容を加える。
	 * 
	 * @param o 別のツールバー
	 */
	public void appendToolBar(JToolBar o)
	{
		addSeparator();
		int count = o.getComponentCount();
		// Always takes index 0, because adding a component to this bar removes it from o and the
		// next one shifts to the front; count is read beforehand since o shrinks on each pass.
		for (int i = 0; i < count; i++)
		{
			add(o.getComponent(0));
		}
		// Example: names "A" and "B" give "A、B".
		setName(getName() + "、" + o.getName());
	}

	/**
	 * あふれボタン用呼び出し。
	 * @see Runnable#run()
	 */
	public void run()
	{
		overflowMenu.setVisible(true);
	}

	/**
	 * 追加。
	 * @see JToolBar#addSeparator(java.awt.Dimension)
	 */
	@Override
	public void addSeparator(Dimension dim)
	{
		// The size argument is not used; every separator goes through the shared helper.
		SwingUtil.addToolBarSeparator(this);
	}

	/**
	 * 向きを設定する。
	 * @see JToolBar#setOrientation(int)
	 */
	@Override
	public void setOrientation(int orientation)
	{
		super.setOrientation(orientation);
		if (overflowButton != null)
		{
			overflowButton.setIcon(Resource.getIcon(orientation == SwingConstants.VERTICAL ? "pop1" : "pop2"));
		}
		// Keep this PAGE_AXIS / LINE_AXIS choice, and the pop1/pop2 icon choice, in step with
		// the constructor.
		BoxLayout l;
		if (orientation == SwingConstants.VERTICAL)
		{
			l = new BoxLayout(this, BoxLayout.PAGE_AXIS);
		}
		else
		{
			l = new BoxLayout(this, BoxLayout.LINE_AXIS);
		}
		setLayout(l);
	}

	/**
	 * ツールバーの名前と向きを指定して新規作成する。
	 * @param name 名前
	 * @param orientation 向き
	 */
	public OverflowToolBar(String name, int orientation)
	{
		super(name, orientation);
		BoxLayout l;
		if (orientation == SwingConstants.VERTICAL)
		{
			l = new BoxLayout(this, BoxLayout.PAGE_AXIS);
		}
		else
		{
			l = new BoxLayout(this, BoxLayout.LINE_AXIS);
		}
		setLayout(l);
		setRollover(true);
		overflowMenu = new JPopupMenu();
		overflowButton = new JButton(Resource.getIcon(orientation == SwingConstants.VERTICAL ? "pop1" : "pop2"));
		overflowButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// The popup opens just below the button on a horizontal bar and just to its right
				// on a vertical one.
				if (getOrientation() == SwingConstants.HORIZONTAL)
				{
					overflowMenu.show(overflowButton, 0,
						(int) overflowButton.getPreferredSize().getHeight());
				}
				else
				{
					overflowMenu.show(overflowButton,
						(int) overflowButton.getPreferredSize().getWidth(), 0);
				}
			}
		});
	}

	/**
	 * サイズに応じて、あふれたコンポーネントをポップアップへ移す。
	 * @see java.awt.Component#setBounds(int, int, int, int)
	 */
	@Override
	public void setBounds(int x, int y, int width, int height)
	{
		// Read before super.setBounds, which would otherwise make the old and new sizes equal.
		Dimension size = getSize();
		// The rebuild below is skipped when neither the width nor the height changed.
		boolean noChanges = (size.width == width) && (size.height == height);
		try
		{
			super.setBounds(x, y, width, height);
		}
		catch (Exception e)
		{
		}
		if (noChanges)
		{
			return;
		}
		// Restore step: the popup keeps its items in bar order, so taking index 0 each time and
		// appending puts them back in their former sequence.
		if (overflowMenu.getComponentCount() > 0)
		{
			remove(overflowButton);
			int count = overflowMenu.getComponentCount();
			for (int i = 0; i < count; i++)
			{
				Component comp = overflowMenu.getComponent(0);
				if (comp instanceof ChoiceMenu)
				{
					overflowMenu.remove(comp);
					add(((ChoiceMenu) comp).combo);
				}
				else if (comp instanceof JPopupMenu.Separator)
				{
					overflowMenu.remove(comp);
					addSeparator();
				}
				else
				{
					if (comp instanceof AbstractButton)
					{
						((AbstractButton) comp).removeActionListener(menuItemListener);
					}
					add(comp);
				}
			}
		}
		int count;
		// Example on a horizontal bar 300 wide: a preferred width of 340 with an empty popup
		// overflows, so the last component moves. If the next check gives 310 plus a 24-wide
		// button, 334 still overflows and another moves. This repeats until the sum is 300 or
		// less, or the bar is empty.
		while ((count = getComponentCount()) > 0)
		{
			boolean isOverFlowing;
			if (getOrientation() == SwingConstants.HORIZONTAL)
			{
				int prefWidth = (int) getPreferredSize().getWidth();
				prefWidth += (overflowMenu.getComponentCount() > 0 ? overflowButton.getSize().width : 0);
				isOverFlowing = (prefWidth > width);
			}
			else
			{
				int prefHeight = (int) getPreferredSize().getHeight();
				prefHeight += (overflowMenu.getComponentCount() > 0 ? overflowButton.getSize().height : 0);
				isOverFlowing = (prefHeight > height);
			}
			if (!isOverFlowing)
			{
				break;
			}
			Component comp = getComponent(count - 1);
			if (comp instanceof ChartTypeComboBox)
			{
				remove(comp);
				// A combo box is replaced by a ChoiceMenu wrapper, which the restore step unwraps
				// back to the same combo.
				comp = new ChoiceMenu((ChartTypeComboBox) comp);
			}
			if (comp instanceof JSeparator)
			{
				remove(comp);
				overflowMenu.add(new JPopupMenu.Separator(), 0);
			}
			else
			{
				if (comp instanceof AbstractButton)
				{
					((AbstractButton) comp).addActionListener(menuItemListener);
				}
				// Inserted at 0 because components leave from the end, which keeps the popup in
				// bar order.
				overflowMenu.add(comp, 0);
			}
		}
		if (overflowMenu.getComponentCount() > 0)
		{
			// The overflow button is added only when something overflowed; the restore step
			// removes it first, so it is never moved as bar content.
			add(overflowButton);
		}
	}
}
