/*
 * Modal dialog that lets the user pick an image and returns it as a string; the image can come
 * from a file or URL, the built-in thumbnail lists, a lazily loaded image library, a painted
 * canvas, a map snapshot or the clipboard. Tab positions carry meaning: the file tab is at 0, four
 * prefixed lists at 1-4, the library placeholder at 5, one list per internal library after it,
 * then paint, map and clipboard as the last three. resolveSelection turns the current tab into
 * result2, and ok confirms only when that succeeds. chooseImage reads result2 after the blocking
 * setVisible returns, including the marker values set by the server and clear buttons.
 */
package com.hg.doc;

import com.hg.swing.ActionHandler;
import com.hg.swing.ErrorReporter;
import com.hg.swing.ExtensionFileFilter;
import com.hg.swing.ImagePreview;
import com.hg.swing.Resource;
import com.hg.swing.TileMapPanel;
import com.hg.util.Messages;
import com.hg.xdoc.XImgLib;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Dialog for choosing an image for document.
 */
public class ImageChooser extends DialogBase
	implements ImageRenderer, MouseListener {
	
	/** The placeholder value marking a selection from the server. */
	private static final String PLACEHOLDER = "?";
	// the result string
	public String result2 = null;
	/**
	 * Follows the pattern tab; when checked, resolveSelection prefixes the result with "$".
	 */
	private JCheckBox patternCheck;
	private JButton gridButton;
	private JTabbedPane tabs; // tabbed pane with file/lib
	private DocBuilder owner; // main panel
	/**
	 * Thumbnail lists in tab order, leaving out the file and library tabs; resolveSelection maps
	 * tab indexes into this list, so the order of addListTab calls matters.
	 */
	private ArrayList tabLists = new ArrayList(); // all thumbnail lists
	public JButton serverButton;
	private TextFieldPanel fileChooser; // for selection of file
	private TileMapPanel mapPanel; // panel for maps
	private LineStylePanel paintPanel; // panel for painting own image
	private ImageViewer clipboardPanel; // panel for image from clipboard
	public ImageLibraryPanel libPanel = null; // panel for image library
	/**
	 * Index of the placeholder tab that ensureLibPanel fills on first selection; it must follow
	 * the file tab and the four prefixed tabs.
	 */
	private static int libTabIndex = 5;
	public static final int BORDER_WIDTH = 4;
	// the last value chosen from the server
	private String lastValue = "";
	
	/**
	 * @return the user selected image string
	 */
	public String chooseImage(int tabIdx) {
		// A negative index keeps the current tab; openChooser passes -1.
		if (tabIdx >= 0) {
			tabs.setSelectedIndex(tabIdx);
		}
		// Reset so that a dialog closed without a choice does not return the previous pick.
		result2 = null;
		// Refreshed here because selecting an already selected tab fires no change event, so the
		// listener set up in checkInputs would not update these previews.
		refreshPaintPreview();
		updateClipboardPreview();
		// Blocks until the dialog closes, since the constructor makes it modal.
		setVisible(true);
		// The server button stores PLACEHOLDER and cancels, so this branch opens the server file
		// chooser starting from lastValue and keeps the converted URL for the next call.
		if (!this.confirmed && result2 != null && result2.equals(PLACEHOLDER)) {
			result2 = Features.chooseFile(owner, new String[] {"$img"}, lastValue);
			result2 = ImageUtil.toImageUrl(result2);
			lastValue = result2;
		}
		return result2;
	}

	public String openChooser() {
		return chooseImage(-1);
	}
	
	private void refreshPaintPreview() {
		// Only acts on the paint tab, third from the end.
		if (tabs.getSelectedIndex() != tabs.getTabCount() - 3) {
			return;
		}
		DocumentEditor ed = owner.getActiveComponent();
		if (ed instanceof ImageTag) {
			// The canvas is cleared and the active image element drawn onto it, so painting starts
			// from the current image.
			Graphics2D g = (Graphics2D) paintPanel.canvas.image.getGraphics();
			paintPanel.canvas.clear();
			((ImageTag) ed).element.paint(g);
			g.dispose();
		}
	}
	
	public ImageChooser(DocBuilder builder) {
		super(builder);
		owner = builder;
		checkInputs();
		setModal(true);
	}
	
	public void checkInputs() {
		setTitle(Messages.getText("doc.Select", Messages.getText("doc.CompImage")));
		// create tabbed pane for tabs
		tabs = new JTabbedPane();
		tabs.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);

		// create tab for file
		fileChooser = new TextFieldPanel();
		// The file tab starts in the parent of owner.getCurrentDir() when that path has a parent.
		File f = new File(owner.getCurrentDir());
		if (f.getParentFile() != null) {
			fileChooser.setPath(f.getParent());
		}
		fileChooser.setFileSelectionMode(TextFieldPanel.FILES_ONLY);
		ImagePreview prev = new ImagePreview(fileChooser);
		fileChooser.addPropertyChangeListener(prev);
		fileChooser.setAccessory(prev);
		fileChooser.setFileFilter(new ExtensionFileFilter(
			new String[] {"jpg", "png", "gif"}));
		// The chooser's own buttons are hidden; its action event goes straight to ok, like the
		// dialog's OK button.
		fileChooser.setControlButtonsAreShown(false);
		fileChooser.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ok();
			}
		});
		JPanel north = new JPanel(new BorderLayout());
		JPanel input = new JPanel(new BorderLayout());
		input.add(new JLabel(" URL:"), BorderLayout.WEST);
		input.add(fileChooser.getTextField(), BorderLayout.CENTER);
		input.setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));
		north.add(input, BorderLayout.NORTH);
		fileChooser.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 4));
		north.add(fileChooser, BorderLayout.CENTER);
		tabs.add(Messages.getText("swing.File"), north);
		
		// library tabs
		addPrefixedTab(tabs, Messages.getText("doc.ImgTexture"), "t"); // texture
		addPrefixedTab(tabs, Messages.getText("doc.ImgPattern"), "p"); // fill pattern
		addPrefixedTab(tabs, Messages.getText("doc.ImgBorder"), "f"); // frame border
		((ThumbnailList) tabLists.get(2)).setCellWidth(100);
		addPrefixedTab(tabs, Messages.getText("doc.ImgIcon"), "b"); // icons
		((ThumbnailList) tabLists.get(3)).setCellWidth(48);
		
		// internal libraries
		tabs.addTab("XDOC", null);
		List xlibs = ImageUtil.getImgLibs();
		for (int i = 0; i < xlibs.size(); i++) {
			XImgLib lib = (XImgLib) xlibs.get(i);
			String[] imgs = lib.getImgs();
			ArrayList prefixed = new ArrayList();
			for (int j = 0; j < imgs.length; j++) {
				// Names take the form "x", library name, "_", image name; for example image star
				// in library shapes becomes "xshapes_star".
				prefixed.add("x" + lib.getName() + "_" + imgs[j]);
			}
			addListTab(tabs, lib.getName(), prefixed, true);
		}
		
		// create tab for painting
		paintPanel = new LineStylePanel();
		tabs.addTab(Messages.getText("doc.ImgPaint"), paintPanel);
		
		// create tab for map selection
		mapPanel = new TileMapPanel();
		mapPanel.addMouseListener(this);
		mapPanel.setView(new Point2D.Double(35, 104), 3);
		tabs.addTab(Messages.getText("doc.ImgMap"), mapPanel);
		
		// create panel for clipboard image
		clipboardPanel = new ImageViewer();
		tabs.addTab(Messages.getText("doc.Clipboard"), clipboardPanel);
		
		// on change of selected tab sync pattern checkbox
		tabs.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				// Tab 2 is the fill-pattern list, so the checkbox follows it; the user can still
				// change it by hand.
				patternCheck.setSelected(tabs.getSelectedIndex() == 2);
				ensureLibPanel();
				refreshPaintPreview();
				updateClipboardPreview();
			}
		});
		getContentPane().add(tabs, BorderLayout.CENTER);
		getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
		setSize(600, 460);
		centerOnScreen();
	}
	
	protected void updateClipboardPreview() {
		// Only acts on the clipboard tab, the last one; if the clipboard holds no image, the
		// preview keeps its previous image.
		if (tabs.getSelectedIndex() != tabs.getTabCount() - 1) {
			return;
		}
		// Any failure while reading the clipboard shows a 1x1 image instead.
		try {
			Transferable console = Toolkit.getDefaultToolkit().getSystemClipboard()
				.getContents(null);
			if (console != null &&
				console.isDataFlavorSupported(DataFlavor.imageFlavor)) {
				clipboardPanel.setImage(ImageUtil.toBufferedImage(
					(Image) console.getTransferData(DataFlavor.imageFlavor)));
			}
		}
		catch (Exception ex) {
			// show an empty image if the clipboard can't be read
			clipboardPanel.setImage(new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB));
		}
	}
	
	protected void ensureLibPanel() {
		// The null check builds the panel only once, so returning to the tab later reuses it.
		if (tabs.getSelectedIndex() == libTabIndex &&
			tabs.getComponentAt(libTabIndex) == null) {
			// The library file comes from the "imgLib" setting, with ImageLibraryPanel.fileName as
			// the default.
			libPanel = new ImageLibraryPanel(owner, AppSettings.getProperty(
				"imgLib", ImageLibraryPanel.fileName));
			// Double-clicks in the library list reach mouseClicked and confirm the dialog.
			libPanel.itemList.addMouseListener(this);
			tabs.setComponentAt(libTabIndex, libPanel);
		}
	}

	private void addPrefixedTab(JTabbedPane tabs, String title, String prefix) {
		String[] names = ImageUtil.getImageNames();
		ArrayList filtered = new ArrayList();
		for (int i = 0; i < names.length; i++) {
			if (names[i].startsWith(prefix)) {
				filtered.add(names[i]);
			}
		}
		// Border and icon lists are created with addBorder set.
		addListTab(tabs, title, filtered, prefix.equals("b") || prefix.equals("f"));
	}

	private void addListTab(JTabbedPane tabs, String title, List names, boolean addBorder) {
		ThumbnailList list = new ThumbnailList(addBorder, this);
		list.setListData(names.toArray());
		list.addMouseListener(this);
		tabLists.add(list);
		tabs.addTab(title, new JScrollPane(list));
	}
	
	private String resolveSelection() {
		// Returns null and leaves result2 unchanged when nothing usable is selected; otherwise it
		// stores the string in result2 and returns it.
		if (tabs.getSelectedIndex() == 0) {
			// file
			if (fileChooser.getTextField().getText().length() > 0) {
				result2 = fileChooser.getTextField().getText();
			}
			else {
				File selected = fileChooser.getSelectedFile();
				if (selected == null) {
					ErrorReporter.showMessage(this, Messages.getText("swing.PleaseSelect",
						Messages.getText("swing.File")));
					return null;
				}
				else {
					result2 = selected.getAbsolutePath();
				}
			}
			result2 = ImageUtil.toImageUrl(result2);
		}
		else if (tabs.getSelectedIndex() == libTabIndex) {
			// custom lib
			if (libPanel.getSelectedIndex(true) < 0) {
				return null;
			}
			result2 = ImageUtil.encode((Image) Cell2.toImage(libPanel.getElement(libPanel.getSelectedIndex(false))));
		}
		else if (tabs.getSelectedIndex() == tabs.getTabCount() - 3) {
			// paint panel
			result2 = ImageUtil.encode((Image) paintPanel.canvas.image);
		}
		else if (tabs.getSelectedIndex() == tabs.getTabCount() - 2) {
			// map
			BufferedImage bi = new BufferedImage(mapPanel.getWidth(),
				mapPanel.getHeight(), BufferedImage.TYPE_INT_RGB);
			// The map panel is printed onto a white RGB image of the panel's current size, then
			// encoded.
			Graphics g = bi.getGraphics();
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, bi.getWidth(), bi.getHeight());
			mapPanel.print(g);
			g.dispose();
			result2 = ImageUtil.encode(bi);
		}
		else if (tabs.getSelectedIndex() == tabs.getTabCount() - 1) {
			// clipboard
			result2 = ImageUtil.encode(clipboardPanel.getImage());
		}
		else {
			// lists, reference by name
			// The XDOC tab holds no list, so tabs after it are shifted by one more.
			int idx = tabs.getSelectedIndex();
			// Example: tab 1 (texture) reads tabLists index 0, tab 4 (icons) index 3, and tab 6,
			// the first internal library, index 4.
			result2 = "@" + ((ThumbnailList) tabLists.get(
				idx > libTabIndex ? idx - 2 : idx - 1)).getSelectedValue();
		}

		// Applies to every source, so even a file URL becomes "$" followed by the URL.
		if (patternCheck.isSelected()) {
			result2 = "$" + result2;
		}
		return result2;
	}

	public void ok() {
		// On failure the dialog stays open so the user can complete the selection.
		if (resolveSelection() == null) {
			return;
		}
		super.confirm();
	}
	
	/**
	 * Creates a panel holding the buttons for control.
	 *
	 * @return the panel holding the buttons
	 */
	protected JPanel createButtonPanel() {
		JPanel result = new JPanel();
		serverButton = new JButton(Messages.getText("doc.Server"),
			Resource.getIcon("server"));
		// Sets the marker and cancels; chooseImage opens the server file chooser after the dialog
		// has closed.
		serverButton.addActionListener(new ActionHandler(this) {
			public void actionPerformed(ActionEvent e) {
				// set a place holder to mark selection from server
				ImageChooser.this.result2 = PLACEHOLDER;
				ImageChooser.this.cancel();
			}
		});
		result.add(serverButton);
		// Shown only when the owner reports that a server is available.
		serverButton.setVisible(owner.isServerAvailable(true));
		patternCheck = new JCheckBox(Messages.getText("doc.ImgPattern"), false);
		result.add(patternCheck);
		gridButton = new JButton(Messages.getText("doc.9GridBorder"));
		gridButton.setIcon(Resource.getIcon("grid"));
		gridButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The selection is resolved first so its string can be loaded as an image; if
				// loading fails, result2 is cleared and the dialog stays open.
				if (resolveSelection() == null) {
					return;
				}
				try {
					BufferedImage bi = ImageUtil.loadImage(
						owner.getCurrentPage().getDocumentData(), result2,
						Color.BLACK, Color.WHITE, false);
					if (bi != null) {
						applyNineGrid(bi);
					}
					else {
						result2 = null;
						ErrorReporter.showMessage(ImageChooser.this, Messages.getText(
							"swing.PleaseSelect", Messages.getText("swing.File")));
					}
				}
				catch (Exception ex) {
					result2 = null;
					ErrorReporter.report(ex);
				}
			}
		});
		result.add(gridButton);
		JButton clear = new JButton(Messages.getText("swing.Clear"),
			Resource.getIcon("clear"));
		clear.addActionListener(new ActionHandler(this) {
			public void actionPerformed(ActionEvent e) {
				// An empty string tells the caller to remove the image; it is not PLACEHOLDER, so
				// chooseImage returns it unchanged.
				ImageChooser.this.result2 = "";
				ImageChooser.this.cancel();
			}
		});
		result.add(clear);
		JButton ok = new JButton(Messages.getText("swing.OK"),
			Resource.getIcon("ok"));
		ok.addActionListener(new ActionHandler(this) {
			public void actionPerformed(ActionEvent e) {
				ImageChooser.this.ok();
			}
		});
		result.add(ok);
		result.add(createCancelButton());
		return result;
	}
	
	/**
	 * Opens dialog for applying 9-grid out of image name.
	 *
	 * @param img the image
	 */
	protected void applyNineGrid(BufferedImage img) {
		// Resolves again, so result2 holds the plain selection before the grid name is prepended.
		if (resolveSelection() == null) {
			return;
		}
		NineGridDialog dlg = new NineGridDialog(owner, img);
		dlg.setVisible(true);
		// If the nine-grid dialog is cancelled, the plain selection is still confirmed.
		if (dlg.confirmed) {
			result2 = dlg.getSelectedName() + result2;
		}
		super.confirm();
	}

	/**
	 * Renders image from its name.
	 *
	 * @param url the image name
	 * @return the rendered image
	 */
	public BufferedImage render(Object url) {
		// Called by the thumbnail lists, which receive this dialog as their renderer, to draw each
		// name.
		return ImageUtil.getImage(url.toString());
	}

	/**
	 * Double click confirms the selection.
	 */
	public void mouseClicked(MouseEvent e) {
		// Registered on every thumbnail list, the library list and the map panel, so a
		// double-click in any of them acts like OK.
		if (e.getClickCount() == 2) {
			ok();
		}
	}

	public void mousePressed(MouseEvent e) {
		// ignore
	}

	public void mouseReleased(MouseEvent e) {
		// ignore
	}

	public void mouseEntered(MouseEvent e) {
		// ignore
	}

	public void mouseExited(MouseEvent e) {
		// ignore
	}
	
	/**
	 * Opens the library and shows the given image.
	 *
	 * @param selfName name of own image in library
	 */
	public void showLibImage(String selfName) {
		// Selecting the tab fires the change listener, which creates libPanel if needed before
		// showImage is called.
		tabs.setSelectedIndex(libTabIndex);
		libPanel.showImage(selfName);
	}
	
}
