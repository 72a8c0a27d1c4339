/*
 * Builds a vertical toolbar of nine buttons for the document designer. The first five act on the
 * editor chosen by getTarget, spreading elements horizontally or vertically and matching their
 * height, width or both. The last four change the stacking order of the builder's active component
 * inside its parent editor, then refresh the current page. Every button is kept in the buttons
 * array and handed to an ExpandCollapseButton. That button is inserted at the top of the bar, with
 * its selected state read from the moreAlign setting.
 */
package com.hg.doc;

import com.hg.swing.Resource;
import com.hg.util.Messages;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JToolBar;

/**
 * 定义用于对齐元件项、调整Z轴高度等操作的工具条。
 * 
 */
public class AlignToolBar extends OverflowToolBar
{
	/**
	 * Order matters here. A name's position picks both its listener in the if chain below and its
	 * slot in buttons, and the name also forms the icon key and the doc.-prefixed tooltip key.
	 */
	private String[] buttonNames = new String[]{
		"xalign", "yalign", "sameh", "samew", "samewh",
	};
	
	private DocBuilder builder;
	public ExpandCollapseButton alignGroup;
	/**
	 * Nine slots are used: indexes 0 to 4 take the named buttons from the loop, and 5 to 8 take
	 * the four stacking buttons.
	 */
	private AbstractButton[] buttons = new AbstractButton[9];
	
	public AlignToolBar(DocBuilder builder)
	{
		super(Messages.getText("doc.alignXYZ"));
		this.builder = builder;
		setRollover(true);
		setOrientation(JToolBar.VERTICAL);
		
		for (int i = 0; i < buttonNames.length; i++) {
			JButton btn = new JButton(Resource.getIcon(buttonNames[i]));
			buttons[i] = btn;
			btn.setFocusable(false);
			btn.setToolTipText(Messages.getText("doc." + buttonNames[i]));
			if (i == 0) {
				btn.addActionListener(new ActionListener() {
		            public void actionPerformed(ActionEvent e) {
		            	DocumentEditor de = getTarget();
		            	if (de != null) {
		            		de.distributeHorizontally();
		            	}
		            }
		        });
			} else if (i == 1) {
				btn.addActionListener(new ActionListener() {
		            public void actionPerformed(ActionEvent e) {
		            	DocumentEditor de = getTarget();
		            	if (de != null) {
		            		de.distributeVertically();
		            	}
		            }
		        });
			} else if (i == 2) {
				btn.addActionListener(new ActionListener() {
		            public void actionPerformed(ActionEvent e) {
		            	DocumentEditor de = getTarget();
		            	if (de != null) {
		            		de.matchHeight();
		            	}
		            }
		        });
			} else if (i == 3) {
				btn.addActionListener(new ActionListener() {
		            public void actionPerformed(ActionEvent e) {
		            	DocumentEditor de = getTarget();
		            	if (de != null) {
		            		de.matchWidth();
		            	}
		            }
		        });
			} else if (i == 4) {
				btn.addActionListener(new ActionListener() {
		            public void actionPerformed(ActionEvent e) {
		            	DocumentEditor de = getTarget();
		            	if (de != null) {
		            		// Width is matched before height, and both calls work on the same
		            		// target, which is fetched once.
		            		de.matchWidth();
		            		de.matchHeight();
		            	}
		            }
		        });
			}
			add(btn);
		}
		
		// Numbering continues where the loop stopped, so the stacking buttons fill slots 5, 6, 7
		// and 8.
		int i = 5;
		JButton btn;
		btn = new JButton(Resource.getIcon("ztop"));
		buttons[i++] = btn;
		btn.setToolTipText(Messages.getText("doc.ztop"));
		btn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            	sendToTop();
            }
        });
		add(btn);
		
		btn = new JButton(Resource.getIcon("zbottom"));
		buttons[i++] = btn;
		btn.setToolTipText(Messages.getText("doc.zbottom"));
		btn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            	sendToBottom();
            }
        });
		add(btn);
		
		btn = new JButton(Resource.getIcon("zup"));
		buttons[i++] = btn;
		btn.setToolTipText(Messages.getText("doc.zup"));
		btn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            	moveUp();
            }
        });
		add(btn);
		
		btn = new JButton(Resource.getIcon("zdown"));
		buttons[i++] = btn;
		btn.setToolTipText(Messages.getText("doc.zdown"));
		btn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            	moveDown();
            }
        });
		add(btn);
		
		alignGroup = new ExpandCollapseButton(getName(), buttons, true);
		// Index 0 puts the group button ahead of the nine buttons already added.
		add(alignGroup, 0);
		alignGroup.setSelected(AppSettings.getBoolean("moreAlign", false));
	}
	
	/**
	 * 获得目标编辑框
	 * @return DocumentEditor 编辑框
	 */
	protected DocumentEditor getTarget()
	{
		DocumentEditor de;
		// Chooses which editor receives the spread and match actions. A GridPanel is used
		// directly, and an editor with several selected elements acts on itself. Otherwise the
		// parent is used when it is a DocumentEditor; any other case gives null, and the button
		// does nothing.
		if (builder.getActiveComponent() == null) {
			return null;
		}
		if (builder.getActiveComponent() instanceof GridPanel) {
			return builder.getActiveComponent();
		} else {
			de = builder.getActiveComponent();
		}
		if (de == null) {
			return null;
		}
		if (de.hasMultipleSelected()) {
			return de;
		}
		// With a single active element the action goes up one level, from the element to the
		// editor that contains it.
		if (de.getParent() instanceof DocumentEditor) {
			return (DocumentEditor)de.getParent();
		} else {
			return null;
		}
	}
	
	/**
	 * 调整Z轴高度：向下
	 */
	protected void moveDown()
	{
		// Only a ComponentBase whose parent is a DocumentEditor can be reordered, and the move is
		// asked of the parent, which holds the order. The page is refreshed afterwards so the new
		// stacking is repainted; any other active component is ignored.
		DocumentEditor c = builder.getActiveComponent();
		if (c instanceof ComponentBase && c.getParent() instanceof DocumentEditor) {
			DocumentEditor p = (DocumentEditor)c.getParent();
			p.moveElementBackward((ComponentBase)c);
			builder.refreshCurrentPage();
		}
	}

	/**
	 * 调整Z轴高度：向上
	 */
	protected void moveUp()
	{
		DocumentEditor c = builder.getActiveComponent();
		if (c instanceof ComponentBase && c.getParent() instanceof DocumentEditor) {
			DocumentEditor p = (DocumentEditor)c.getParent();
			p.moveElementForward((ComponentBase)c);
			builder.refreshCurrentPage();
		}
	}

	/**
	 * 调整Z轴高度：到底部
	 */
	protected void sendToBottom()
	{
		DocumentEditor c = builder.getActiveComponent();
		if (c instanceof ComponentBase && c.getParent() instanceof DocumentEditor) {
			DocumentEditor p = (DocumentEditor)c.getParent();
			p.moveElementToBottom((ComponentBase)c);
			builder.refreshCurrentPage();
		}
	}

	/**
	 * 调整Z轴高度：到顶部
	 */
	protected void sendToTop()
	{
		DocumentEditor c = builder.getActiveComponent();
		if (c instanceof ComponentBase && c.getParent() instanceof DocumentEditor) {
			DocumentEditor p = (DocumentEditor)c.getParent();
			p.moveElementToTop((ComponentBase)c);
			builder.refreshCurrentPage();
		}
	}
}
