package com.hg.doc;

import com.hg.swing.ActionBase;
import com.hg.swing.ErrorReporter;
import com.hg.swing.PopupButton;
import com.hg.swing.Resource;
import com.hg.swing.SwingUtil;
import com.hg.util.Messages;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JMenuItem;

/**
 * The component library window.
 */
public class ComponentLibraryWindow extends DataListPanel {
	
	/**
	 * Key of the library document returned by getDefaultLibPath().
	 */
	public static String DEFAULT_DOC_NAME = Features.getDataDir() + "/comp/comp.xdoc"; //$NON-NLS-1$
	
	/** The name of the current document in the component library. */
	@Override
	protected String getDefaultLibPath() {
		return DEFAULT_DOC_NAME;
	}
	
	/**
	 * Create a new component library window.
	 * 
	 * @param document
	 *            the document builder.
	 * @param name
	 *            the file name of the component library.
	 */
	public ComponentLibraryWindow(DocBuilder document, String name) {
		super(document, name);
	}

	@Override
	public boolean isReadOnly() {
		// The library window always reports itself as read-only.
		return true;
	}
	
	
	@Override
	protected void initComponents() {
		super.initComponents();
	    SwingUtil.addToolBarSeparator(actionToolBar);
		// Applies the selected entry unchanged as the selection's fill image.
		actionToolBar.add(new ActionBase(Messages.getText("doc.AsFillImage"), Resource.getIcon("cfill&img"), this) { //$NON-NLS-1$
					public void actionPerformed(ActionEvent e) {
						setFillImage(false);
					}
				});
		// The drop-down holds the 9-grid variant of the fill-image action.
		PopupButton pb = new PopupButton(""); //$NON-NLS-1$
		JMenuItem mi = new JMenuItem(Messages.getText("doc.As9GridFillImage")); //$NON-NLS-1$
		mi.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setFillImage(true);
			}
		});
		pb.popupMenu.add(mi);
		actionToolBar.add(pb);
		actionToolBar.add(new ActionBase(Messages.getText("doc.ClearFillImage"), Resource.getIcon("clear&img"), this) { //$NON-NLS-1$
					public void actionPerformed(ActionEvent e) {
						// An empty fillImg clears the image. The component is reselected and the
						// page redrawn so the change shows at once.
						document.getActiveComponent().applyPropertyToSelection("fillImg", "");  //$NON-NLS-1$
						document.selectComponent(document.getActiveComponent(), true);
						document.refreshCurrentPage();
					}
				});
		JButton runButton = new JButton(Resource.getIcon("edit")); //$NON-NLS-1$
		runButton.setToolTipText(Messages.getText("swing.Edit")); //$NON-NLS-1$
		runButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				saveDocument();
			}
		});
		closeToolBar.add(runButton);
		JMenuItem menuItem2 = new JMenuItem(Resource.getIcon("edit")); //$NON-NLS-1$
		menuItem2.setText(Messages.getText("swing.Rename")); //$NON-NLS-1$
		menuItem2.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				renameComponent();
			}
		});
		// Puts Rename at position 4 of the list's popup menu.
		popupMenu.add(menuItem2, 4);
	}
	
	/**
	 * Rename a component export.
	 */
	protected void renameComponent() {
		int[] rows = getSelectedIndices(true);
		if (rows.length > 0) {
			String n = ErrorReporter.promptText(this, Messages.getText("swing.Name"),  //$NON-NLS-1$
					getItemLabel(items.get(rows[0])));
			if (n != null) {
				Cell2 item = (Cell2) items.get(rows[0]);
				if (BuildInfo.isBlank(item)) {
					// Blank items keep their "__blank" marker: "Header" becomes "__blank:Header",
					// and an empty name gives a bare "__blank".
					item.name = n.length() > 0 ? "__blank:" + n : "__blank"; //$NON-NLS-1$
				} else {
					item.name = n;
				}
				// Refreshes the list first, then saves the library document, so the new name is
				// shown and stored.
				refreshList();
				saveDoc();
			}
		
		}
	}

	@Override
	protected String getLibFolder() {
		return "comp"; //$NON-NLS-1$
	}

	@Override
	protected String getShareName() {
		return Messages.getText("doc.CompLib"); //$NON-NLS-1$
	}
	
	/**
	 * Set a filling image from a component library entry. Either a direct filling image or a
	 * 9-grid image can be set.
	 * 
	 * @param xGrid
	 *            true -&gt; create a 9-grid image.
	 */
	public void setFillImage(boolean xGrid) {
		// With no selection nothing is applied.
		int ii = getSelectedIndex(true);
		if (ii >= 0) {
			String exp = (String) getExportItem(ii);
			if (xGrid) {
				// A leading '#' on the export expression requests a 9-grid fill image.
				exp = '#' + exp;
			}
			document.getActiveComponent().applyPropertyToSelection("fillImg", exp);  //$NON-NLS-1$
			document.selectComponent(document.getActiveComponent(), true);
			document.refreshCurrentPage();
		}
	}
}
