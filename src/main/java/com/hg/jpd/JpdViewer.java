/*
 * Displays a Jpd in a Swing panel with a toolbar, an optional heading outline and a scrolling
 * PagePanel. PagePanel replays each page's drawing and places each form item's editor at zoomed
 * coordinates. setJpd builds the outline and calls layoutPages, which fills pageRects. goTo, the
 * viewport listener, link hit-testing and painting all read pageRects and zoom, so layoutPages
 * must run again whenever zoom, the shown slide or the item set changes. Clicks, buttons and
 * "act:" strings all pass through openLink and act. Printing hands PrintableDocument copies of the
 * items, and form values can be posted to the document's action URL or saved to and read from
 * .xdat XML.
 */
package com.hg.jpd;

import com.hg.swing.ErrorReporter;
import com.hg.util.FileHandle;
import com.hg.util.Messages;
import com.hg.util.StreamUtils;
import com.hg.util.XmlUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.print.PageFormat;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.print.PrintService;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.XMLWriter;

/**
 * Shows a Jpd: its pages one below the other (one at a time for slides), the form items as live
 * editors, the headings as an outline and the links; with zoom, page navigation and printing.
 */
public class JpdViewer extends JPanel {

	/**
	 * Margin in pixels around and between pages; goTo subtracts it so a target lands just below
	 * the viewport top, and the viewport listener adds it when picking the current page.
	 */
	private static final int GAP = 10;

	/**
	 * Start directory for both file choosers; open(String) sets it only after the document has
	 * loaded without an exception.
	 */
	protected String currentPath = "";
	/** the applet the viewer runs in, which opens links; may be null */
	protected JApplet applet;
	/**
	 * Null until setJpd; every public action checks it first.
	 */
	Jpd jpd;
	/**
	 * Factor from page units to screen pixels, shared by layout, painting, hit-testing and goTo.
	 */
	double zoom = 1;
	/**
	 * Zero-based; the page field shows it plus one.
	 */
	int currentPage;

	PagePanel pagePanel = new PagePanel();
	private JScrollPane pageScroll = new JScrollPane(pagePanel);
	private JTree outline = new JTree(new DefaultMutableTreeNode());
	private JSplitPane split;
	private JTextField pageField = new JTextField(3);
	private JLabel pageCountLabel = new JLabel();
	/** turned off by a report's output parameters (XDocViewer) */
	protected JButton saveButton, printButton;
	/**
	 * Editable, so a typed percentage such as "110" or "110%" is accepted too.
	 */
	private JComboBox zoomCombo = new JComboBox(new String[] {"50%", "75%", "100%", "125%", "150%", "200%"});

	public JpdViewer() {
		this(null);
	}

	public JpdViewer(JApplet applet) {
		super(new BorderLayout());
		this.applet = applet;
		JToolBar toolBar = new JToolBar();
		toolBar.setFloatable(false);
		toolBar.add(createButton("open", "swing.Open", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				open();
			}
		}));
		toolBar.add(saveButton = createButton("save", "swing.Save", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				save();
			}
		}));
		toolBar.add(printButton = createButton("print", "swing.Print", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The cast picks the print(String) overload; null means the print dialog is shown
				// first.
				print((String) null);
			}
		}));
		toolBar.addSeparator();
		toolBar.add(createButton("pre", "swing.Previous", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// goTo ignores indexes outside the document, so Previous on the first page does
				// nothing.
				goTo(currentPage - 1, 0);
			}
		}));
		pageField.setMaximumSize(pageField.getPreferredSize());
		pageField.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					// The field is one-based, so typing "3" goes to index 2. Text that is not a
					// number restores the current page number. An out-of-range number is ignored
					// by goTo and stays in the field.
					goTo(Integer.parseInt(pageField.getText().trim()) - 1, 0);
				} catch (NumberFormatException ex) {
					updatePageField();
				}
			}
		});
		toolBar.add(pageField);
		toolBar.add(pageCountLabel);
		toolBar.add(createButton("next", "swing.Next", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				goTo(currentPage + 1, 0);
			}
		}));
		toolBar.addSeparator();
		zoomCombo.setEditable(true);
		zoomCombo.setSelectedItem("100%");
		zoomCombo.setMaximumSize(zoomCombo.getPreferredSize());
		zoomCombo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					// "125%" becomes 1.25. Unparsable text is ignored and the zoom stays; setZoom
					// also ignores zero and negative values.
					setZoom(Double.parseDouble(zoomCombo.getSelectedItem().toString().replace("%", "").trim()) / 100);
				} catch (NumberFormatException ex) {
				}
			}
		});
		toolBar.add(zoomCombo);
		toolBar.addSeparator();
		toolBar.add(createButton("about", "swing.About", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				about();
			}
		}));
		add(toolBar, BorderLayout.NORTH);
		outline.setRootVisible(false);
		outline.addTreeSelectionListener(new TreeSelectionListener() {
			public void valueChanged(TreeSelectionEvent e) {
				DefaultMutableTreeNode node = (DefaultMutableTreeNode) outline.getLastSelectedPathComponent();
				// The hidden root carries no heading, so only heading nodes navigate.
				if (node != null && node.getUserObject() instanceof Jpd.Heading) {
					Jpd.Heading h = (Jpd.Heading) node.getUserObject();
					goTo(h.page, h.position);
				}
			}
		});
		split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(outline), pageScroll);
		split.setDividerLocation(180);
		pageScroll.getVerticalScrollBar().setUnitIncrement(16);
		pageScroll.getViewport().setBackground(Color.gray);
		pageScroll.getViewport().addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				// In continuous mode the current page is the first one whose bottom plus GAP lies
				// below the view top plus GAP. With pages 800 high starting at y 10, view y 805
				// gives 815 < 820 and stays on page 0, while view y 812 gives 822 and moves to
				// page 1.
				if (jpd != null && jpd.viewerType != 1) {
					int y = pageScroll.getViewport().getViewPosition().y + GAP;
					for (int i = 0; i < pagePanel.pageRects.length; i++) {
						Rectangle r = pagePanel.pageRects[i];
						if (r != null && y < r.y + r.height + GAP) {
							// The field is rewritten only when the page changes, not on every
							// scroll step.
							if (currentPage != i) {
								currentPage = i;
								updatePageField();
							}
							break;
						}
					}
				}
			}
		});
		add(pageScroll, BorderLayout.CENTER);
	}

	private JButton createButton(String icon, String text, ActionListener listener) {
		// The icon comes from com.hg.swing.Resource, but the tooltip text comes from this
		// package's own Resource class.
		JButton button = new JButton(com.hg.swing.Resource.getIcon(icon));
		button.setToolTipText(Resource.getText(text));
		button.addActionListener(listener);
		return button;
	}

	/**
	 * Shows the document; headings, when there are any, as an outline beside the pages.
	 */
	void setJpd(Jpd jpd) {
		this.jpd = jpd;
		currentPage = 0;
		DefaultMutableTreeNode root = new DefaultMutableTreeNode();
		// Stack of open ancestors. Popping every node whose level is at least the new heading's
		// leaves its nearest shallower heading on top. For levels 1, 2, 2, 1, the second 2
		// replaces the first under the 1, and the last 1 empties the stack and joins the root.
		ArrayList parents = new ArrayList();
		for (int i = 0; i < jpd.headings.size(); i++) {
			Jpd.Heading h = (Jpd.Heading) jpd.headings.get(i);
			DefaultMutableTreeNode node = new DefaultMutableTreeNode(h);
			while (parents.size() > 0 && ((Jpd.Heading) ((DefaultMutableTreeNode) parents.get(parents.size() - 1)).getUserObject()).level >= h.level) {
				parents.remove(parents.size() - 1);
			}
			(parents.size() > 0 ? (DefaultMutableTreeNode) parents.get(parents.size() - 1) : root).add(node);
			parents.add(node);
		}
		outline.setModel(new DefaultTreeModel(root));
		// Either component may be in the center from the previous document, so both are removed
		// before the right one is added.
		remove(split);
		remove(pageScroll);
		if (jpd.headings.size() > 0) {
			// Re-set each time because adding pageScroll straight to this panel takes it out of
			// the split.
			split.setRightComponent(pageScroll);
			add(split, BorderLayout.CENTER);
		} else {
			add(pageScroll, BorderLayout.CENTER);
		}
		pageCountLabel.setText(" / " + jpd.getPageCount() + " ");
		// Builds pageRects, which goTo and the viewport listener read; it must run before either
		// is used.
		pagePanel.layoutPages();
		updatePageField();
		revalidate();
		repaint();
	}

	private void updatePageField() {
		pageField.setText(jpd == null ? "" : String.valueOf(currentPage + 1));
	}

	void setZoom(double zoom) {
		// An equal zoom is skipped to avoid a needless relayout. The page is saved first because
		// the viewport listener rewrites currentPage whenever the view moves.
		if (zoom > 0 && zoom != this.zoom) {
			int page = currentPage;
			this.zoom = zoom;
			pagePanel.layoutPages();
			// Lays out the scroll pane so the new panel size applies before goTo clamps against
			// it.
			pageScroll.validate();
			goTo(page, 0);
		}
	}

	/**
	 * Shows the page, scrolled to the position (page units) on it.
	 */
	void goTo(int page, double position) {
		if (jpd == null || page < 0 || page >= jpd.getPageCount()) {
			return;
		}
		currentPage = page;
		// In single-page mode only the current page has a rect, so layout must run for the new
		// page before its rect is read.
		if (jpd.viewerType == 1) {
			pagePanel.layoutPages();
		}
		Rectangle r = pagePanel.pageRects[page];
		// Keeps the horizontal scroll and clamps the vertical target to the scrollable range. A
		// page at y 820, position 100 and zoom 1.5 gives 820 + 150 - 10 = 960, unless the panel
		// height minus the viewport height is smaller.
		pageScroll.getViewport().setViewPosition(new Point(pageScroll.getViewport().getViewPosition().x,
				Math.max(0, Math.min(r.y + (int) (position * zoom) - GAP, pagePanel.getHeight() - pageScroll.getViewport().getHeight()))));
		updatePageField();
	}

	/**
	 * The page's items as new editors holding the current values, for painting off screen.
	 */
	ArrayList copyItems(int page) {
		// Copies are used because painting for print sets each component's bounds, which would
		// move the live on-screen editors.
		ArrayList copies = new ArrayList();
		ArrayList items = jpd.getPage(page).widgets;
		for (int i = 0; i < items.size(); i++) {
			Item item = (Item) items.get(i);
			// The attributes are copied into a new map and "value" is overwritten, so the copy
			// shows what the user has entered.
			HashMap attrs = new HashMap(item.attrs);
			attrs.put("value", item.getValue());
			copies.add(new Item(item.name, item.bounds, item.type, attrs));
		}
		return copies;
	}

	/**
	 * Opens a .jpd file, loading it before returning.
	 */
	public void open(String url) {
		// Any failure is reported, and the shown document and currentPath stay as they were. The
		// stream is closed even when reading fails.
		try {
			InputStream in = new FileHandle(url).openStream();
			try {
				setJpd(Jpd.read(in));
			} finally {
				in.close();
			}
			currentPath = url;
		} catch (Exception e) {
			ErrorReporter.report(this, e);
		}
	}

	public void open() {
		JFileChooser chooser = new JFileChooser(currentPath);
		chooser.setFileFilter(new FileNameExtensionFilter("JPD", new String[] {"jpd"}));
		if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
			open(chooser.getSelectedFile().getPath());
		}
	}

	/**
	 * Saves the values of the form items as an .xdat file, which readXmlData reads back.
	 */
	public void save() {
		if (jpd == null) {
			return;
		}
		JFileChooser chooser = new JFileChooser(currentPath);
		chooser.setFileFilter(new FileNameExtensionFilter("XDAT", new String[] {"xdat"}));
		if (chooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
			String path = chooser.getSelectedFile().getPath();
			// A chosen name without the extension gets ".xdat" appended.
			if (!path.endsWith(".xdat")) {
				path += ".xdat";
			}
			try {
				// One child per item in page order, named after the item. Items sharing a name
				// give repeated elements, and readXmlData applies each one to every item of that
				// name, so the last one wins.
				Element root = DocumentHelper.createElement("xdat").addAttribute("id", jpd.id);
				for (int i = 0; i < jpd.getPageCount(); i++) {
					ArrayList items = jpd.getPage(i).widgets;
					for (int j = 0; j < items.size(); j++) {
						Item item = (Item) items.get(j);
						root.addElement(item.name).setText(item.getValue());
					}
				}
				OutputStream out = new FileOutputStream(path);
				try {
					XMLWriter writer = new XMLWriter(out);
					writer.write(DocumentHelper.createDocument(root));
					// The finally block closes the file stream even when writing throws.
					writer.close();
				} finally {
					out.close();
				}
			} catch (Exception e) {
				ErrorReporter.report(this, e);
			}
		}
	}

	public void about() {
		// HTML so the title shows in bold with line breaks; with no document the text is empty.
		StringBuffer sb = new StringBuffer("<html>");
		if (jpd != null) {
			sb.append("<b>").append(jpd.title).append("</b><br>").append(jpd.author).append("<br>").append(jpd.organization).append("<br>")
					.append(jpd.description);
		}
		ErrorReporter.showAbout(this, sb.toString(), com.hg.swing.Resource.getIcon("logo"));
	}

	/**
	 * Fills the form items from an .xdat file: each child element of the root gives the value of
	 * the items of its name.
	 */
	public void readXmlData(String path) throws Exception {
		InputStream in = new FileHandle(path).openStream();
		Document doc;
		try {
			doc = XmlUtil.createSAXReader().read(in);
		} finally {
			in.close();
		}
		List elements = doc.getRootElement().elements();
		for (int i = 0; i < elements.size(); i++) {
			Element e = (Element) elements.get(i);
			// With no document nothing is set, though layout still runs.
			for (int p = 0; jpd != null && p < jpd.getPageCount(); p++) {
				ArrayList items = jpd.getPage(p).widgets;
				for (int j = 0; j < items.size(); j++) {
					Item item = (Item) items.get(j);
					if (item.name.equals(e.getName())) {
						item.setValue(e.getText());
					}
				}
			}
		}
		pagePanel.layoutPages();
	}

	/**
	 * Prints every page on the named printer; "" is the default printer, null asks in the print
	 * dialog.
	 */
	public void print(String printer) {
		if (jpd == null) {
			return;
		}
		try {
			PrinterJob job = PrinterJob.getPrinterJob();
			// The printer is matched by its exact name; if none matches, the job keeps the default
			// service.
			if (printer != null && printer.length() > 0) {
				PrintService[] services = PrinterJob.lookupPrintServices();
				for (int i = 0; i < services.length; i++) {
					if (services[i].getName().equals(printer)) {
						job.setPrintService(services[i]);
					}
				}
			}
			PageFormat pf = job.defaultPage();
			// Wide documents print landscape; otherwise the default orientation is kept.
			if (jpd.width > jpd.height) {
				pf.setOrientation(PageFormat.LANDSCAPE);
			}
			job.setPrintable(new JpdPrintable(), pf);
			job.setJobName(jpd.title);
			// A non-null printer prints at once. Null shows the dialog and prints only if the user
			// confirms it.
			if (printer != null || job.printDialog()) {
				job.print();
			}
		} catch (PrinterException e) {
			ErrorReporter.report(this, e);
		}
	}

	/**
	 * Draws the page with its items into the box, keeping its proportions.
	 */
	public void print(Graphics2D g, int page, int x, int y, int w, int h) {
		if (jpd == null || page < 0 || page >= jpd.getPageCount()) {
			return;
		}
		// Works on a copy so the translate and scale don't leak into the caller's graphics.
		Graphics2D g2 = (Graphics2D) g.create();
		try {
			g2.translate(x, y);
			// The smaller of the two ratios fits the whole page in the box with its proportions
			// kept.
			double scale = Math.min(w / jpd.width, h / jpd.height);
			g2.scale(scale, scale);
			jpd.getPage(page).replay(g2);
			// Copies keep the live editors where they are on screen.
			ArrayList items = copyItems(page);
			for (int i = 0; i < items.size(); i++) {
				Item.paintComp(g2, ((Item) items.get(i)).getComp());
			}
		} finally {
			g2.dispose();
		}
	}

	/**
	 * The pages fitted into the printable area of the paper.
	 */
	class JpdPrintable extends PrintableDocument {

		JpdPrintable() {
			// printItem 1 makes PrintableDocument paint the items over each page.
			super(jpd, 1);
		}

		public boolean acceptPage(Graphics2D g2, int page, int printItem) {
			// The printing system asks for increasing page indexes and stops at the first one
			// reported missing.
			return page < jpd.getPageCount();
		}

		public ArrayList getItems() {
			// PrintableDocument.print sets pageIndex before it calls this.
			return copyItems(pageIndex);
		}

		public void printContent(Graphics2D g2, boolean scaleToSingleArea) {
			// The clip is the imageable area set by PrintableDocument.print. Scaling here also
			// sizes the items painted afterward under the same transform.
			if (scaleToSingleArea) {
				Rectangle area = g2.getClipBounds();
				double scale = Math.min(area.width / jpd.width, area.height / jpd.height);
				g2.scale(scale, scale);
			}
			// Unlike on-screen painting, replay here also receives the document's printBack
			// setting.
			jpd.getPage(pageIndex).replay(g2, jpd.printBack);
		}
	}

	/**
	 * Does a form action of a button or an "act:" link (HrefPanel): submit, reset, save, layout,
	 * open, print; "save" and "layout" by prefix, as FormField labels them.
	 */
	void act(String action) {
		// submit, reset, open and print must match exactly; save and layout only need the prefix.
		if (action.equals("submit")) {
			submit();
		} else if (action.equals("reset")) {
			for (int i = 0; jpd != null && i < jpd.getPageCount(); i++) {
				ArrayList items = jpd.getPage(i).widgets;
				for (int j = 0; j < items.size(); j++) {
					((Item) items.get(j)).reset();
				}
			}
			// Lays the editors out again after their values are reset.
			pagePanel.layoutPages();
		} else if (action.startsWith("save")) {
			save();
		} else if (action.startsWith("layout")) {
			pagePanel.layoutPages();
		} else if (action.equals("open")) {
			open();
		} else if (action.equals("print")) {
			print((String) null);
		}
	}

	/**
	 * Posts the inputs to the form's action, as the HTML form does, and shows the reply in the
	 * browser; first each input is checked, and the first that fails is shown with its message.
	 */
	public void submit() {
		if (jpd == null) {
			return;
		}
		// URL-encoded body of name=value pairs joined by "&". For example, name "a b" with value
		// "x&y" gives "a+b=x%26y".
		StringBuffer data = new StringBuffer();
		try {
			for (int i = 0; i < jpd.getPageCount(); i++) {
				ArrayList items = jpd.getPage(i).widgets;
				for (int j = 0; j < items.size(); j++) {
					Item item = (Item) items.get(j);
					// Checks run page by page in item order, and the first failure stops
					// everything before any request is sent.
					String error = item.check();
					if (error != null) {
						// bounds.y is in page units, which is what goTo expects.
						goTo(i, item.bounds.y);
						item.getComp().requestFocusInWindow();
						ErrorReporter.showMessage(this, error);
						return;
					}
					// Buttons are checked but never sent.
					if (!item.type.equals("button")) {
						data.append(data.length() > 0 ? "&" : "").append(URLEncoder.encode(item.name, "UTF-8")).append('=')
								.append(URLEncoder.encode(item.getValue(), "UTF-8"));
					}
				}
			}
			// An empty action is reported only after every item has passed its check.
			if (jpd.action.length() == 0) {
				ErrorReporter.showMessage(this, Messages.getText("swing.CanNotNull", Messages.getText("doc.Action")));
				return;
			}
			HttpURLConnection conn = (HttpURLConnection) new URL(jpd.action).openConnection();
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = conn.getOutputStream();
			out.write(data.toString().getBytes("UTF-8"));
			out.close();
			// String.valueOf turns a missing content type into "null", so such a reply is saved as
			// .txt.
			String type = String.valueOf(conn.getContentType());
			// The suffix is chosen from the reply type: "text/html; charset=UTF-8" gives .html, an
			// XML type .xml, anything else .txt.
			File reply = File.createTempFile("submit", type.indexOf("html") >= 0 ? ".html" : type.indexOf("xml") >= 0 ? ".xml" : ".txt");
			StreamUtils.copy(conn.getInputStream(), new FileOutputStream(reply), true);
			// The temp file's file: URI matches none of the special prefixes, so it goes to the
			// applet context or the desktop browser.
			openLink(reply.toURI().toString());
		} catch (Exception e) {
			ErrorReporter.report(this, e);
		}
	}

	/**
	 * A button's action: its "act:" option, else the link under it, else submit (FormField).
	 */
	private String buttonAction(int page, Item item) {
		String option = item.getAttr("option");
		// An "act:" option wins over any link the button sits on.
		if (option.startsWith("act:")) {
			return option;
		}
		ArrayList links = jpd.getPage(page).links;
		for (int i = 0; i < links.size(); i++) {
			Object[] link = (Object[]) links.get(i);
			// The first link whose shape contains the button's centre wins; both are in page
			// units.
			if (((Shape) link[1]).contains(item.bounds.getCenterX(), item.bounds.getCenterY())) {
				return (String) link[0];
			}
		}
		return "act:submit";
	}

	/**
	 * Opens a link: "#name" goes to the anchor of that name, "act:" does the form action, "js:" (a
	 * script of the HTML page) does nothing here, anything else goes to the browser.
	 */
	void openLink(String href) {
		if (href.startsWith("act:")) {
			// "act:save" passes "save".
			act(href.substring(4));
			return;
		}
		if (href.startsWith("js:")) {
			return;
		}
		// The name is compared without the "#", and the first match over all pages wins. An
		// unknown anchor does nothing.
		if (href.startsWith("#")) {
			for (int i = 0; i < jpd.getPageCount(); i++) {
				ArrayList anchors = jpd.getPage(i).anchors;
				for (int j = 0; j < anchors.size(); j++) {
					Object[] anchor = (Object[]) anchors.get(j);
					if (href.substring(1).equals(anchor[0])) {
						// Scrolls to the top of the anchor's shape, which is in page units.
						goTo(i, ((Shape) anchor[1]).getBounds().y);
						return;
					}
				}
			}
			return;
		}
		try {
			if (applet != null) {
				// Inside an applet, the link opens in a new browser window.
				applet.getAppletContext().showDocument(new URL(href), "_blank");
			} else {
				Desktop.getDesktop().browse(new URI(href));
			}
		} catch (Exception e) {
			ErrorReporter.report(this, e);
		}
	}

	/**
	 * The pages and their item editors.
	 */
	class PagePanel extends JPanel {

		/** each page's place; null for pages not shown */
		Rectangle[] pageRects = new Rectangle[0];

		PagePanel() {
			// Null layout, because layoutPages places each editor by absolute bounds. Not opaque,
			// so the gray viewport shows between pages.
			super(null);
			setOpaque(false);
			MouseAdapter mouse = new MouseAdapter() {
				public void mouseMoved(MouseEvent e) {
					String href = linkAt(e.getPoint());
					setCursor(Cursor.getPredefinedCursor(href != null ? Cursor.HAND_CURSOR : Cursor.DEFAULT_CURSOR));
					// A tip, when there is one, replaces the link text in the tooltip.
					String tip = hotSpotAt(e.getPoint(), 2);
					setToolTipText(tip != null ? tip : href);
				}

				public void mouseClicked(MouseEvent e) {
					String href = linkAt(e.getPoint());
					if (href != null) {
						openLink(href);
					}
				}
			};
			addMouseListener(mouse);
			addMouseMotionListener(mouse);
		}

		void layoutPages() {
			// Clears the previous layout's editors, including those of a former document.
			removeAll();
			if (jpd == null) {
				return;
			}
			int n = jpd.getPageCount();
			pageRects = new Rectangle[n];
			// Rounds up so the zoomed page is never cut short: width 595 at 0.75 gives 446.25,
			// which becomes 447.
			int w = (int) Math.ceil(jpd.width * zoom), h = (int) Math.ceil(jpd.height * zoom);
			int y = GAP;
			for (int i = 0; i < n; i++) {
				// In single-page mode only the current page gets a rect, at the top; the others
				// stay null.
				if (jpd.viewerType == 1 && i != currentPage) {
					continue;
				}
				pageRects[i] = new Rectangle(GAP, y, w, h);
				ArrayList items = jpd.getPage(i).widgets;
				for (int j = 0; j < items.size(); j++) {
					Item item = (Item) items.get(j);
					JComponent comp = item.getComp();
					// The "act" property marks buttons that already have a listener, so repeated
					// layouts don't add more. The action is worked out once, at first layout.
					if (item.type.equals("button") && comp.getClientProperty("act") == null) {
						final String act = buttonAction(i, item);
						comp.putClientProperty("act", act);
						((JButton) comp).addActionListener(new ActionListener() {
							public void actionPerformed(ActionEvent e) {
								openLink(act);
							}
						});
					}
					Rectangle b = item.bounds;
					// Page units to pixels, offset by the page origin. Bounds (100, 200, 80, 20)
					// at zoom 1.5 on a page at y 820 become (160, 1120, 120, 30).
					comp.setBounds(GAP + (int) (b.x * zoom), y + (int) (b.y * zoom), (int) (b.width * zoom), (int) (b.height * zoom));
					scaleFont(comp);
					add(comp);
				}
				y += h + GAP;
			}
			// y already includes the gap after the last page.
			setPreferredSize(new Dimension(w + 2 * GAP, y));
			revalidate();
			repaint();
		}

		private void scaleFont(JComponent comp) {
			// The first font is kept as a base, so each zoom scales from it rather than
			// compounding. A 12pt base gives 18pt at 1.5 and 12pt again at 1.0.
			Font base = (Font) comp.getClientProperty("baseFont");
			if (base == null) {
				base = comp.getFont();
				comp.putClientProperty("baseFont", base);
			}
			Font f = base.deriveFont((float) (base.getSize2D() * zoom));
			comp.setFont(f);
			// Direct children get the same font too; deeper descendants are left alone.
			Component[] cs = comp.getComponents();
			for (int i = 0; i < cs.length; i++) {
				cs[i].setFont(f);
			}
		}

		String linkAt(Point p) {
			return hotSpotAt(p, 0);
		}

		/**
		 * The link (kind 0) or tip (kind 2) at the point.
		 */
		String hotSpotAt(Point p, int kind) {
			for (int i = 0; jpd != null && i < pageRects.length; i++) {
				Rectangle r = pageRects[i];
				if (r != null && r.contains(p)) {
					// Converts panel pixels to page units, the units the shapes use.
					double x = (p.x - r.x) / zoom, y = (p.y - r.y) / zoom;
					// Any kind but 0 reads the tips. Pages without a rect are skipped, and the
					// first shape hit is returned.
					ArrayList links = kind == 0 ? jpd.getPage(i).links : jpd.getPage(i).tips;
					for (int j = 0; j < links.size(); j++) {
						Object[] link = (Object[]) links.get(j);
						if (((Shape) link[1]).contains(x, y)) {
							return (String) link[0];
						}
					}
				}
			}
			return null;
		}

		protected void paintComponent(Graphics g) {
			Graphics2D g2 = (Graphics2D) g;
			Rectangle clip = g2.getClipBounds();
			for (int i = 0; i < pageRects.length; i++) {
				Rectangle r = pageRects[i];
				// Skips pages that are not laid out or lie outside the area being repainted.
				if (r == null || (clip != null && !clip.intersects(r))) {
					continue;
				}
				g2.setColor(Color.darkGray);
				// A dark shadow offset 3 pixels behind the white page.
				g2.fillRect(r.x + 3, r.y + 3, r.width, r.height);
				g2.setColor(Color.white);
				g2.fillRect(r.x, r.y, r.width, r.height);
				// A copy keeps the clip and transform to this page. The editors are child
				// components that Swing paints over it.
				Graphics2D pg = (Graphics2D) g2.create();
				pg.clipRect(r.x, r.y, r.width, r.height);
				pg.translate(r.x, r.y);
				pg.scale(zoom, zoom);
				pg.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				jpd.getPage(i).replay(pg);
				pg.dispose();
			}
		}
	}
}
