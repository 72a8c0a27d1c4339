/*
 * Manages an image library as a list panel whose items are edited as XML in an EditDialog. Editing
 * and inserting both turn the confirmed dialog into a Cell2, put it in the item list, then save
 * the document and rebuild the list. The toolbar's replace button gives way to an edit button.
 */
package com.hg.doc;

import com.hg.swing.Resource;
import com.hg.util.HgException;
import com.hg.util.Messages;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

/**
 * Manager for an image library.
 *
 */
public class ImageLibraryPanel extends DataListPanel {
	
	/**
	 * Public and static, so every panel shares this default path unless it is reassigned.
	 */
	public static String fileName = Features.getDataDir() + "/img/img.xdoc";
    
    protected String getDefaultLibPath() {
    	return fileName;
    }
    
	/**
	 * Constructs a new ImageLibraryPanel.
	 * @param db The document builder.
	 * @param src The source of the library.
	 */
	public ImageLibraryPanel(DocBuilder db, String src) {
		super(db, src);
		
		itemList.actions = false;
		itemList.setActions(false);
		
		actionToolBar.remove(replaceButton);
		
		JButton editButton = new JButton(Resource.getIcon("edit"));
		editButton.setToolTipText(Messages.getText("swing.Edit"));
		editButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				editSelected();
			}
		});
		// Added at toolbar position 2 rather than appended, so it sits among the existing action
		// buttons.
		actionToolBar.add(editButton, 2);
	}
	
	protected void editSelected() {
		int sel = getSelectedIndex(true);
		if (sel >= 0) {
			Object i = items.get(sel);
			String t = "";
			EditDialog dialog = new EditDialog(document);
			// An item that is not a Cell2 opens the dialog with empty text.
			if (i instanceof Cell2) {
				t = AttributeUtil.toXml((Cell2)i);
			}
			dialog.loadXdoc(t);
			dialog.refresh();
			if (dialog.confirmed) {
				items.set(sel, dialog.toDocument());
				saveDoc();
				refreshList();
			}
		}
	}
	
	@Override
	public void insertNew() throws HgException {
		EditDialog dialog = new EditDialog(document);
		dialog.loadXdoc("");
		dialog.refresh();
		if (dialog.confirmed) {
			int sel = getSelectedIndex(false);
			// With no selection the item is appended: three items and none selected gives index 3.
			// Otherwise it is inserted at the selected index, pushing that item down.
			if (sel < 0) {
				sel = items.size();
			}
			Cell2 c = dialog.toDocument();
			items.add(sel, c);
			saveDoc();
			refreshList();
			onItemInserted(c);
		}
	}

	@Override
	protected void initComponents() {
		super.initComponents();
	}

	@Override
	protected String getLibFolder() {
		return "img";
	}

	@Override
	protected void placeOnPage() {
	}

	/**
	 * Selects the item with the given name and scrolls it into view.
	 */
	public void showImage(String name) {
		for (int i = 0; i < items.size(); i++) {
			// Each item is cast to Cell2 and matched by name; the first match wins, and with no
			// match the selection is left as it was.
			if (name.equals(((Cell2) items.get(i)).name)) {
				itemList.setSelectedIndex(i);
				itemList.ensureIndexIsVisible(i);
				return;
			}
		}
	}

	protected String getShareName() {
		return Messages.getText("doc.ImageLibrary");
	}
	
}
