/*
 * Provides a Swing editor that shows a document either as a grid of pages or as one long sheet.
 * loadDocument builds page components from a Document2: back, front and body, plus paragraphs,
 * embedded items and floats. The text lines are split into page sections held in pageBreaks.
 * setBounds and computeRowCount derive the number of page columns and rows from the viewport,
 * positionItem maps each float's flow position onto that grid, and collectDocument maps it back
 * through placeItem into element units. paintComponent draws every visible page in layers, while
 * the toolbar's toggle buttons switch to editing the back or front page alone and the zoom field
 * and slider drive setScale. The remaining helpers replace a named float (page number, watermark,
 * logo, title or barcode) on the back page.
 */
package com.hg.doc;

import com.hg.swing.ErrorReporter;
import com.hg.swing.Resource;
import com.hg.swing.SwingUtil;
import com.hg.util.ColorUtil;
import com.hg.util.Messages;
import com.hg.util.NumberUtil;
import com.hg.util.StringUtil;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Line2D;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The Class PageEditor. An editor for a full document. This one provides a page
 * background with a back and a front page. It can also show the document in a
 * continuous layout.
 */
public class PageEditor extends DocumentEditor {
	/**
	 * Pixel distance from the component's left and top edges to the first page; it also sets the
	 * toolbar's height and appears in every page-origin formula below.
	 */
	public static final int PAGE_MARGIN = 28;

	/**
	 * Pixel gap between neighbouring pages in the grid, so one page cell is page width plus
	 * PAGE_GAP wide and page height plus PAGE_GAP tall.
	 */
	public static final int PAGE_GAP = 10;

	/** The back page. */
	public ComponentBase backPage;

	/** The front page. */
	public ComponentBase frontPage;

	/**
	 * Component for the document body element; createBackgroundPage builds it and it is never
	 * added as a child, paintPages draws it by hand into each page's content area, and
	 * collectDocument reads it back into documentData.body.
	 */
	public ComponentBase backgroundPage;

	/** The back button. */
	public JToggleButton backButton;

	/** The front button. */
	public JToggleButton frontButton;

	/** The editing. */
	private boolean editing = false;

	/** The tool bar. */
	protected JToolBar toolBar;

	/** The zoom field. */
	protected JTextField zoomField;

	/** The zoom slider. */
	protected JSlider zoomSlider;

	/** The page layout. */
	protected RulerPainter pageLayout;

	/** The document data. */
	protected Document2 documentData;

	/** The editing controller. */
	public UndoHistory controller = new UndoHistory(this);

	/** The document is shown in a continous layout. */
	private boolean continuous = true;

	/** The columns. */
	private int columns = 1;

	/** The rows. */
	private int rows = 0;

	/** The offset x. */
	private int offsetX = 0;

	/** The scroll pane. */
	private JScrollPane scrollPane;

	/**
	 * In the single-sheet mode, the bottom of the last text line or of the lowest float, plus two
	 * grid sizes; getPreferredSize and the dashed right-edge line read it.
	 */
	private int contentHeight = 0;

	/**
	 * Read only by isSectionEditor.
	 */
	public ImageItem owner;

	public boolean unusedFlag = false;

	/**
	 * Gets the scroll pane.
	 * 
	 * @return the scroll pane
	 */
	public JComponent getScrollPane() {
		return scrollPane;
	}

	/**
	 * Checks if is editing.
	 * 
	 * @return true, if is editing
	 */
	public boolean isEditing() {
		return editing;
	}

	/**
	 * Sets the editing flag.
	 * 
	 * @param editing
	 *            the new editing flag
	 */
	public void setEditing(boolean editing) {
		this.editing = editing;
	}

	/**
	 * Sets the continuous page layout mode.
	 * 
	 * @param continuous
	 *            the new continuous mode
	 */
	public void setContinuous(boolean continuous) {
		// The document is collected while the old mode is still set, because collectDocument uses
		// placeItem, which only converts float positions back to units in continuous mode;
		// loadDocument then rebuilds every component under the new mode.
		if (this.continuous != continuous) {
			Document2 doc = collectDocument();
			this.continuous = continuous;
			loadDocument(doc);
		}
	}

	/**
	 * Gets the scale factor.
	 * 
	 * @return the scale
	 */
	public double getScale() {
		return documentData.scale;
	}

	/**
	 * Sets the scale factor.
	 * 
	 * @param scale
	 *            the new scale factor
	 */
	public void setScale(double scale) {
		// Zero or negative scales fall back to 0.25, the slider's 25% minimum.
		if (scale <= 0) {
			scale = 0.25d;
		}
		// Work happens only on a real change: refreshItems moves each float to its position in the
		// continuous text flow, and applyScale then refreshes all component trees and maps the
		// floats back onto the page grid with positionItems.
		if (scale != documentData.scale) {
			documentData.scale = scale;
			refreshItems();
			app.setScale(scale);
			applyScale();
		}
		// The slider and field are updated on every call, even when the scale is unchanged; the
		// percent is truncated, so 0.333 shows as 33.
		zoomSlider.setValue((int) (scale * 100));
		zoomField.setText(String.valueOf((int) (scale * 100)));
		repaint();
	}

	/**
	 * Instantiates a new page editor with its own scroll pane.
	 * 
	 * @param app
	 *            the application
	 * @param doc
	 *            the document to show
	 */
	public PageEditor(DocBuilder app, Document2 doc) {
		super(app);
		// This is set here because loadDocument's own setScale call compares against the same
		// document's scale and therefore never reaches app.setScale.
		this.app.setScale(doc.scale);
		// The editor is the scroll pane's view; setBounds and computeRowCount read this viewport's
		// width to pick the number of page columns.
		scrollPane = new JScrollPane(this);
		// Each scroll-arrow or wheel step moves the view by 20 pixels.
		scrollPane.getVerticalScrollBar().setUnitIncrement(20);
		backButton = new JToggleButton(Resource.getIcon("back"));
		backButton.setToolTipText(Messages.getText("doc.EditBack"));
		// Listeners on a toggle button run after its selected state flips, so toggleBackPage and
		// toggleFrontPage read the new state.
		backButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				toggleBackPage();
			}
		});
		frontButton = new JToggleButton(Resource.getIcon("front"));
		frontButton.setToolTipText(Messages.getText("doc.EditFront"));
		frontButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				toggleFrontPage();
			}
		});
		toolBar = new JToolBar();
		toolBar.setFloatable(false);
		toolBar.setRollover(true);
		SwingUtil.addToolBarSeparator(toolBar);
		toolBar.add(backButton);
		toolBar.add(frontButton);
		toolBar.setBorder(BorderFactory.createEmptyBorder());
		SwingUtil.addToolBarSeparator(toolBar);
		// The field holds the zoom in percent; 100 means scale 1.0.
		zoomField = new JTextField("100");
		zoomField.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The text is parsed with 100 as NumberUtil's fallback argument and divided by
				// 100, so "150" gives scale 1.5.
				double v = NumberUtil.parseDouble(zoomField.getText(), 100) / 100.0d;

				setScale(v);
			}
		});
		zoomField.setHorizontalAlignment(JTextField.RIGHT);
		SwingUtil.setFixedSize(zoomField, 40, 24);
		toolBar.add(zoomField);
		toolBar.add(new JLabel("%"));
		zoomSlider = new JSlider();
		// The slider covers 25% to 250%.
		zoomSlider.setMaximum(250);
		zoomSlider.setMinimum(25);
		zoomSlider.setValue(100);
		zoomSlider.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				// The value is rounded down to a multiple of 25, so a slider value of 137 becomes
				// 125 and the scale becomes 1.25.
				int v = (zoomSlider.getValue() / 25) * 25;

				setScale(v / 100.0d);
			}
		});
		SwingUtil.setFixedSize(zoomSlider, 120, 28);
		toolBar.add(zoomSlider);
		SwingUtil.addToolBarSeparator(toolBar);
		JButton pushButton = new JButton(Resource.getIcon("txt&xmlatt"));
		pushButton.setToolTipText(Messages.getText("doc.EditDocAtt"));
		pushButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				PageEditor.this.app.editDocumentAttributes();
			}
		});
		toolBar.add(pushButton);
		// page setup: the quick menu (paper, orientation, margins) and the dialog
		toolBar.add(new PageSetupMenu(app));
		JButton setupButton = new JButton(Resource.getIcon("setup"));
		setupButton.setToolTipText(Messages.getText("swing.PageSetup"));
		setupButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				PageEditor.this.app.editPageSetup();
			}
		});
		toolBar.add(setupButton);
		// Places the toolbar in the strip above the first page, starting at the page's left edge
		// and PAGE_MARGIN high; loadDocument adds it as a child only in continuous mode.
		toolBar.setBounds(PAGE_MARGIN, 0, toolBar.getPreferredSize().width,
				PAGE_MARGIN);
		toolBar.setCursor(Cursor.getDefaultCursor());
		// loadDocument must run after the toolbar, zoom field and slider exist, because its
		// setScale call writes to the field and slider and it re-adds the toolbar.
		loadDocument(doc);
		initComponents();
		createStatusBar();
	}

	/**
	 * Sets the size of the page.
	 * 
	 * @param width
	 *            the new page width
	 * @param height
	 *            the new page height
	 */
	protected void setPageOrigin(int width, int height) {
		// Writes the page size into the current page setup and then relays out all three page
		// components and the paragraphs; leaving back- or front-page editing uses this so that the
		// size edited on that page becomes the document's page size.
		pageLayout.layout.width = width;
		pageLayout.layout.height = height;
		layoutPage(frontPage);
		layoutPage(backPage);
		layoutBackgroundPage();
		rebuildParagraphs();
		scrollPane.repaint();
	}

	/**
	 * Toggle the shown page from the single page to all pages and back. The
	 * page shows the size setup of the front page.
	 */
	protected void toggleFrontPage() {
		// The front page component is visible only while its button is selected. Turning editing
		// off copies the front element's size into the page setup. Turning it on first clicks an
		// active back button, whose toggleBackPage applies the back page's size, so only one page
		// is edited at a time. The app's active component is the front page while it is edited,
		// and this editor otherwise.
		frontPage.setVisible(frontButton.isSelected());
		frontPage.selected = frontButton.isSelected();
		if (!frontButton.isSelected()) {
			setPageOrigin(frontPage.element.width, frontPage.element.height);
		} else {
			if (backButton.isSelected()) {
				backButton.doClick();
			}
			frontButton.setSelected(true);
			layoutPage(frontPage);
		}
		app.setActiveComponent(frontButton.isSelected() ? (DocumentEditor) frontPage : this);
		this.repaint();
	}

	/**
	 * Layout the page as page item.
	 * 
	 * @param item
	 *            the page element to layout
	 */
	protected void layoutPage(ComponentBase item) {
		// The page component is given the page origin less one grid size on each side, so it
		// reaches one grid size beyond the page all round; with grid 8, offsetX 0 and a 595x842
		// page the bounds are (20, 20, 611, 858).
		item.setBounds(PAGE_MARGIN - app.getGridSize() + offsetX, PAGE_MARGIN
				- app.getGridSize(), pageLayout.getWidth() + app.getGridSize()
				* 2, pageLayout.getHeight() + app.getGridSize() * 2);
	}

	/**
	 * Toggle the shown page from the single page to all pages and back to the
	 * single page. The page shows the size setup of the back page.
	 */
	protected void toggleBackPage() {
		// Mirrors toggleFrontPage for the back page: leaving editing applies the back element's
		// size to the page setup, and entering first switches off front-page editing.
		backPage.setVisible(backButton.isSelected());
		backPage.selected = backButton.isSelected();
		if (!backButton.isSelected()) {
			setPageOrigin(backPage.element.width, backPage.element.height);
		} else {
			if (frontButton.isSelected()) {
				frontButton.doClick();
			}
			backButton.setSelected(true);
			layoutPage(backPage);
		}
		app.setActiveComponent(backButton.isSelected() ? (DocumentEditor) backPage : this);
		this.repaint();
	}

	/**
	 * Sets the pagesetup.
	 * 
	 * @param p
	 *            the new page setup
	 */
	public void setPageSettings(PageSetup p) {
		setPageSettings(p, true);
	}

	/**
	 * Sets the pagesetup.
	 * 
	 * @param p
	 *            the new page setup
	 * @param relayout
	 *            the text contents is to be repositioned to the page settings
	 */
	public void setPageSettings(PageSetup p, boolean relayout) {
		// The new setup is stored in every case, but without relayout the components keep their
		// old bounds and only a repaint follows.
		pageLayout.layout = p;
		if (relayout) {
			layoutPage(frontPage);
			layoutPage(backPage);
			layoutBackgroundPage();
			rebuildParagraphs();
		}
		repaint();
	}

	/**
	 * Load a page document.
	 * 
	 * @param doc
	 *            the document
	 */
	public void loadDocument(Document2 doc) {
		// documentData is set before setScale, so setScale sees an unchanged scale and only
		// updates the zoom controls; it does not run refreshItems over floats left over from the
		// previous document.
		documentData = doc;
		setScale(documentData.scale);
		// A fresh RulerPainter is built for each load, and all page width, height and margin
		// values below are read from it.
		pageLayout = new RulerPainter(app, doc.getPageSetup());
		// Every child is dropped, the toolbar included; the toolbar comes back below only in
		// continuous mode.
		removeAll();
		documentData.backElement.name = "back";
		createBackgroundPage();
		// Double-clicking the back page while editing it clicks the back button, which ends
		// editing, and returns keyboard focus to the editor.
		backPage = new ComponentBase(app, documentData.backElement) {

			@Override
			protected void onDoubleClick(MouseEvent e) {
				backButton.doClick();
				PageEditor.this.requestFocus();
			}

		};
		// Page components cannot be dragged or resized with the mouse; their size changes go
		// through moveSelected while they hold focus.
		backPage.draggable = false;
		backPage.resizable = false;
		layoutPage(backPage);
		// Hidden until its toggle button is selected; in the page grid paintPages draws it by hand
		// on every page whose visible condition allows it.
		backPage.setVisible(false);
		add(backPage);
		backButton.setSelected(false);
		documentData.frontElement.name = "front";
		frontPage = new ComponentBase(app, documentData.frontElement);
		frontPage.draggable = false;
		frontPage.resizable = false;
		layoutPage(frontPage);
		frontPage.setVisible(false);
		add(frontPage);
		frontButton.setSelected(false);
		this.layoutBackgroundPage();

		if (continuous) {
			add(toolBar);
		}
		paragraphs.clear();
		embedded.clear();
		// Each stored paragraph becomes a DocContext, and every ComponentBase among its items is
		// registered as embedded so that scaling and paintSections reach it.
		if (doc.paragraphs.size() > 0) {
			for (int i = 0; i < doc.paragraphs.size(); i++) {
				DocContext paragraph = new DocContext(app, (Paragraph2) doc.paragraphs
						.get(i));
				paragraphs.add(paragraph);
				for (int j = 0; j < paragraph.items.size(); j++) {
					Object item = paragraph.items.get(j);
					if (item instanceof ComponentBase) {
						addEmbedded((ComponentBase) item);
					}
				}
			}
		} else {
			// An empty document gets one paragraph holding one empty text run, so the caret always
			// has a line to sit on.
			DocContext paragraph = new DocContext(app, new Paragraph2(doc));
			paragraph.items.add(new TextRun3(paragraph));
			paragraphs.add(paragraph);
		}
		// Floats are rebuilt from doc.elements, each one through ComponentBase.forElement.
		floats.clear();
		for (int i = 0; i < doc.elements.size(); i++) {
			addFloating(ComponentBase
					.forElement(app, (Cell2) doc.elements.get(i)));
		}
		// Layout runs only once the component has a width; before that, the first setBounds call
		// with a previous width of 0 does it.
		if (getWidth() > 0) {
			this.layoutLines();
			computeRowCount();
			this.positionItems();
			repaint();
		}
		app.refreshDocView();
	}

	/**
	 * Wraps the body element in a component that cannot be selected or deleted.
	 */
	protected void createBackgroundPage() {
		backgroundPage = new ComponentBase(app, documentData.body);
		backgroundPage.selectable = false;
		backgroundPage.deletable = false;
		// painted by hand and never added to a window, so it can not draw through a back buffer
		backgroundPage.setDoubleBuffered(false);
	}

	/**
	 * Uses the same origin as layoutPage but the content width and height of the page, again with
	 * one grid size of border on each side.
	 */
	protected void layoutBackgroundPage() {
		backgroundPage.setBounds(PAGE_MARGIN - app.getGridSize() + offsetX,
				PAGE_MARGIN - app.getGridSize(), pageLayout.getContentWidth()
						+ app.getGridSize() * 2, pageLayout
						.getContentHeight()
						+ app.getGridSize() * 2);
	}

	/**
	 * Sum of the background element's margin, inset and padding, converted by app.toPixels, applied
	 * on every side of the text area.
	 */
	private int getItemMargin() {
		// For example, margin 2, inset 3 and padding 5 give toPixels(10) on each side of the text
		// area.
		return app.toPixels(documentData.body.margin
				+ documentData.body.inset
				+ documentData.body.padding);
	}

	protected int getLineWidth() {
		// For example, a content width of 500 with an item margin of 20 leaves 460 pixels for each
		// line.
		return pageLayout.getContentWidth() - getItemMargin() * 2;
	}

	protected int getTopInset() {
		// In continuous mode the pages supply the margins, so no inset is used; on the single
		// sheet the text is inset by one grid size.
		return continuous ? 0 : app.getGridSize();
	}

	protected int getLeftInset() {
		return getTopInset();
	}

	/**
	 * Moves the caret to the first line of the given paragraph and scrolls it
	 * into view.
	 * 
	 * @param paragraph
	 *            the paragraph to show
	 */
	public void showParagraph(Paragraph2 paragraph) {
		// The caret goes to the first line whose paragraph is this exact object; if no line
		// matches, the position keeps CaretPosition's default line.
		CaretPosition pos = new CaretPosition();
		for (int i = 0; i < lines.size(); i++) {
			if (((DocLine) lines.get(i)).context.paragraph == paragraph) {
				pos.line = i;
				break;
			}
		}
		caret = pos;
		try {
			Point p = getPointOf(caret);
			Rectangle view = scrollPane.getViewport().getViewRect();
			// The scrolled rectangle has the viewport's size and starts at the caret point, so the
			// paragraph is brought as near the top left of the view as the scroll range allows.
			scrollRectToVisible(new Rectangle(p.x, p.y, view.width,
					view.height));
			// The navigation bar follows the item under the caret: a text run with text starts
			// editing, an empty run is only selected, and an embedded component is selected as an
			// element.
			Object item = getCurrentItem();
			if (item instanceof TextRun3) {
				if (((TextRun3) item).getText().length() > 0) {
					app.navBar.startEdit((TextRun3) item);
				} else {
					app.navBar.selectRun((TextRun3) item);
				}
			} else if (item instanceof ComponentBase) {
				app.navBar.selectElement((ComponentBase) item);
			}
			app.navBar.select(getCurrentLine().context);
		} catch (Exception ex) {
			// ignore
		}
	}

	/**
	 * Compute size depending on parent width.
	 */
	public void setBounds(int x, int y, int width, int height) {
		// The previous width is read before super.setBounds so that the first real sizing, from
		// width 0, can be told apart from later resizes.
		int prevWidth = getWidth();
		super.setBounds(x, y, width, height);
		// Columns are floor((viewport width - scroll bar width - 2 * PAGE_MARGIN) / (page width +
		// PAGE_GAP)); for example, viewport 1300, bar 16, page 595 and gap 10 give floor(1228 /
		// 605) = 2.
		if (continuous && documentData != null && backPage != null
				&& !backPage.isVisible()) {
			// compute number of columns
			int newCols = (int) Math.floor((scrollPane.getViewport().getWidth()
					- scrollPane.getVerticalScrollBar().getWidth() - PAGE_MARGIN
					* 2)
					/ (double) (pageLayout.getWidth() + PAGE_GAP));
			// At least one column is kept even when the viewport is narrower than one page.
			if (newCols == 0) {
				newCols = 1;
			}
			// The first sizing does a full line layout; later a change in the column count only
			// moves the floats. newCols is not stored here, because computeRowCount derives
			// columns again.
			if (prevWidth == 0) {
				layoutLines();
				computeRowCount();
				positionItems();
			} else if (newCols != columns) {
				refreshItems();
				computeRowCount();
				positionItems();
			}
		} else if (prevWidth != width) {
			layoutLines();
		}
	}

	/**
	 * This override and the two after it recompute the page grid once the text has been relaid
	 * out, because the number of page sections can change with the text.
	 */
	@Override
	public void rebuildParagraphs() {
		super.rebuildParagraphs();
		computeRowCount();
	}

	@Override
	protected void syncCurrentParagraph() {
		super.syncCurrentParagraph();
		computeRowCount();
	}

	@Override
	protected void relayoutParagraph(DocContext paragraph) {
		super.relayoutParagraph(paragraph);
		computeRowCount();
	}

	/**
	 * In continuous mode this takes the columns from the viewport width, pads pageBreaks so that
	 * floats below the text get pages, and sets rows = ceil(sections / columns); for example, 5
	 * sections in 2 columns give 3 rows. The new preferred size is then stored and the parent laid
	 * out so the scroll pane takes the new size. On the single sheet it only recomputes the
	 * content height.
	 */
	private void computeRowCount() {
		if (continuous) {
			// Nothing changes while the back page is being edited, so the grid stays as it was.
			if (documentData == null || backPage.isVisible()) {
				return;
			}
			double w = scrollPane.getViewport().getWidth()
					- scrollPane.getVerticalScrollBar().getWidth()
					- PAGE_MARGIN * 2;
			// compute number of columns
			if (w > pageLayout.getWidth() + PAGE_GAP) {
				columns = (int) Math.floor(w
						/ (double) (pageLayout.getWidth() + PAGE_GAP));
				offsetX = 0;
			} else {
				offsetX = 0;
				columns = 1;
			}
			layoutPages2();
			if (columns <= 0) {
				columns = 1;
			}
			rows = (int) Math.ceil(pageBreaks.size() / (double) columns);
			setPreferredSize(getPreferredSize());
			getParent().doLayout();
		} else {
			computeContentHeight();
			getParent().doLayout();
		}
	}

	private void computeContentHeight() {
		// With no lines the previous content height is kept.
		if (lines.size() > 0) {
			DocLine lastLine = (DocLine) lines.get(lines.size() - 1);
			// For example, a last line at top 900 with height 20 gives 920; a float with y 950 and
			// height 100 raises this to 1050; with grid 8 the result is 1066.
			contentHeight = lastLine.top + lastLine.height;
			for (int i = 0; i < floats.size(); i++) {
				ComponentBase item = (ComponentBase) floats.get(i);
				if (item.getY() + item.getHeight() > contentHeight) {
					contentHeight = item.getY() + item.getHeight();
				}
			}
			contentHeight += app.getGridSize() * 2;
		}
	}

	public Dimension getPreferredSize() {
		if (continuous) {
			// In the page grid the width is PAGE_MARGIN + columns * (page width + gap), e.g. 28 +
			// 2 * 605 = 1238. The single sheet adds half the visible height so the last line can
			// be scrolled above the bottom of the view.
			return new Dimension(PAGE_MARGIN + columns
					* (pageLayout.getWidth() + PAGE_GAP), PAGE_MARGIN * 2 + rows
					* (pageLayout.getHeight() + PAGE_GAP));
		} else {
			return new Dimension(pageLayout.getContentWidth(), contentHeight
					+ getVisibleRect().height / 2);
		}
	}

	/**
	 * Each float's top is converted into a position in the continuous text flow: (its page - 1) *
	 * content height plus its offset inside the page cell. pageBreaks then gets (-1, -1) entries
	 * until the flow has ceil(lowest top / content height) pages. For example, content height 700
	 * and a float at flow position 1500 need 3 pages, so 2 text sections gain one empty section.
	 */
	private void layoutPages2() {
		int bottom = 0;
		for (int i = 0; i < floats.size(); i++) {
			ComponentBase item = (ComponentBase) floats.get(i);
			int pos = (getPageOf(item) - 1) * pageLayout.getContentHeight()
					+ (item.getY() - (PAGE_MARGIN + pageLayout.getTopMargin()))
					% (pageLayout.getHeight() + PAGE_GAP);
			if (pos > bottom) {
				bottom = pos;
			}
		}
		if (Math.ceil(bottom / (double) pageLayout.getContentHeight()) > pageBreaks
				.size()) {
			for (int i = pageBreaks.size(); i < Math.ceil(bottom
					/ (double) pageLayout.getContentHeight()); i++) {
				pageBreaks.add(new Point(-1, -1));
			}
		}
	}

	public void refreshItems() {
		refreshItems(true);
	}

	/**
	 * Does nothing outside continuous mode; visual true moves the components, while false writes
	 * element units and leaves the components in place.
	 */
	public void refreshItems(boolean visual) {
		if (continuous) {
			for (int i = 0; i < floats.size(); i++) {
				placeItem((ComponentBase) floats.get(i), visual);
			}
		}
	}

	/**
	 * This is the inverse of positionItem: it turns a screen location into a page-relative flow
	 * position. x is the offset inside the page cell less the page origin and left margin, and y
	 * is (page - 1) * content height plus the offset inside the cell. One grid size is added back
	 * to undo positionItem's subtraction. For example, margin 28, left margin 50, offsetX 0, page
	 * width 595, gap 10, x 700 and grid 8 give (700 - 78) % 605 + 8 = 25.
	 */
	private void placeItem(ComponentBase item, boolean visual) {
		if (continuous) {
			Point pos = new Point();
			pos.x = (item.getX() - (PAGE_MARGIN + offsetX + pageLayout
					.getLeftMargin()))
					% (pageLayout.getWidth() + PAGE_GAP);
			pos.y = (getPageOf(item) - 1) * pageLayout.getContentHeight()
					+ (item.getY() - (PAGE_MARGIN + pageLayout.getTopMargin()))
					% (pageLayout.getHeight() + PAGE_GAP);
			pos.x += app.getGridSize();
			pos.y += app.getGridSize();
			if (visual) {
				item.setLocation(pos);
			} else {
				// Element coordinates are kept in units, so the pixels go through app.toUnits;
				// oriented shapes apply their orientation again after the coordinates change.
				item.element.x = app.toUnits(pos.x);
				item.element.y = app.toUnits(pos.y);
				if (item instanceof OrientedShape) {
					((OrientedShape) item).applyOrientation();
				}
			}
		}
	}

	/**
	 * The page (from 1) a float lies on, as placeItem maps its location.
	 */
	int getPageOf(ComponentBase item) {
		// page = row * columns + column + 1, where row and column are the item's offsets from the
		// first page's margin corner divided by the page cell size. With 2 columns, an item in the
		// second row and first column is page 3. Java integer division truncates toward zero, so a
		// small negative offset still counts as row or column 0.
		return (item.getY() - (PAGE_MARGIN + pageLayout.getTopMargin())) / (pageLayout.getHeight() + PAGE_GAP) * columns
				+ (item.getX() - (PAGE_MARGIN + offsetX + pageLayout.getLeftMargin())) / (pageLayout.getWidth() + PAGE_GAP) + 1;
	}

	/**
	 * The floats are moved first; paintSections then places the components embedded in text lines.
	 */
	public void positionItems() {
		if (continuous) {
			for (int i = 0; i < floats.size(); i++) {
				positionItem((ComponentBase) floats.get(i));
			}
			paintSections();
		}
	}

	/**
	 * The item's y is read as a flow position: page index = y / content height, column = index %
	 * columns, row = index / columns. For example, content height 700, 2 columns, y 1500, page
	 * height 842, gap 10, top margin 70 and grid 8 give index 2, row 1, column 0, and screen y =
	 * 852 + 28 + 70 + 100 - 8 = 1042.
	 */
	protected void positionItem(ComponentBase item) {
		if (continuous) {
			Point p = new Point();
			p
					.setLocation(
							(item.getY() / pageLayout.getContentHeight()) % columns
									* (PAGE_GAP + pageLayout.getWidth())
									+ PAGE_MARGIN + offsetX + pageLayout.getLeftMargin() + item
									.getX(),
							(item.getY() / pageLayout.getContentHeight())
									/ columns
									* (PAGE_GAP + pageLayout.getHeight())
									+ PAGE_MARGIN
									+ pageLayout.getTopMargin()
									+ item.getY()
									% pageLayout.getContentHeight());
			p.x -= app.getGridSize();
			p.y -= app.getGridSize();
			// the element keeps its page units; only the component moves on screen
			item.syncing = true;
			item.setLocation(p);
			item.syncing = false;
		}
	}

	/**
	 * Moves a float to the place its "dock" attribute gives it on its page inside the margins,
	 * as the pages drawn for output place it.
	 */
	public void dock(ComponentBase item) {
		// The page top in units is element.y rounded down to a multiple of the printable height,
		// so height 700 and y 1500 give 1400; Math.max(1, ...) keeps the division defined for a
		// zero height. The element then docks inside the printable area shrunk by the body's left
		// pad on every side.
		Rectangle r = documentData.getPageSetup().getPrintableBounds();
		int pad = documentData.body.getLeftPad();
		int top = item.element.y / Math.max(1, r.height) * r.height;
		item.element.dock(pad, top + pad, r.width - 2 * pad, r.height - 2 * pad);
		item.syncBounds();
		positionItem(item);
	}

	/**
	 * The new float is placed on the page grid from its current flow coordinates.
	 */
	public void addItem(ComponentBase item) {
		super.addFloating(item);
		positionItem(item);
	}

	@Override
	protected void layoutLines() {
		// After the base layout, continuous mode pads the page list for floats and places the
		// embedded components, while the single sheet recomputes its content height.
		super.layoutLines();
		if (continuous) {
			layoutPages2();
			paintSections();
		} else {
			computeContentHeight();
		}
	}

	/**
	 * Despite the name this paints nothing: it moves each embedded component to its screen place
	 * on its page. curX starts at the line's indent and advances by each component's width less
	 * two grid sizes, or by each run's width. An alignment of "top" lifts the component by line
	 * height minus its height, "center" lifts it by half that, and any other value or null leaves
	 * it on the baseline.
	 */
	private void paintSections() {
		Point r = new Point();
		for (int i = 0; i < pageBreaks.size(); i++) {
			Point point = (Point) pageBreaks.get(i);
			if (point.x < 0) {
				continue;
			}
			r.x = (i % columns) * (pageLayout.getWidth() + PAGE_GAP) + PAGE_MARGIN + offsetX + pageLayout.getLeftMargin();
			r.y = (i / columns) * (pageLayout.getHeight() + PAGE_GAP) + PAGE_MARGIN + pageLayout.getTopMargin();
			// A section's line range can run past the end of the lines list, so the loop stops
			// there.
			for (int index = point.x; index <= point.y; index++) {
				if (index >= lines.size()) {
					break;
				}
				DocLine line = (DocLine) lines.get(index);
				// place the items of the line
				int curX = line.indent;
				for (int j = 0; j < line.items.size(); j++) {
					Object item = line.items.get(j);
					if (item instanceof ComponentBase) {
						ComponentBase ce = (ComponentBase) item;
						ce.syncing = true;
						int v = 0;
						if (ce.element.verticalAlign != null) {
							if (ce.element.verticalAlign.equals("top")) {
								v = line.height - ce.getHeight();
							} else if (ce.element.verticalAlign
									.equals("center")) {
								v = (line.height - ce.getHeight()) / 2;
							}
						}
						((ComponentBase) item).setLocationFromPoints(r.x + curX, r.y
								+ line.top - v, line.height);
						((ComponentBase) item).syncing = false;
						curX += ((ComponentBase) item).getWidth()
								- (app.getGridSize() * 2);
					} else if (item instanceof TextRun3) {
						TextRun3 run = (TextRun3) item;
						curX += run.getRunWidth();
					}
				}
			}
		}
	}

	/**
	 * Sync the document representation with the elements of the editor.
	 * 
	 * @return the document
	 */
	public Document2 collectDocument() {
		// Collection happens only when documentData exists and the editor has a width; otherwise
		// documentData is returned unchanged. The scale is stored as a string property, and the
		// back, front and body elements come from their components' syncElement.
		if (documentData != null && this.getWidth() > 0) {
			documentData.properties.put("scale", String
					.valueOf(documentData.scale));
			documentData.dataSource = app.dataPanel.getDataSource();
			documentData.setPageSetup(pageLayout.layout);
			documentData.backElement = (Cell2) backPage
					.syncElement();
			documentData.frontElement = (Cell2) frontPage
					.syncElement();
			documentData.body = (Cell2) backgroundPage
					.syncElement();
			documentData.paragraphs.clear();
			documentData.elements.clear();
			for (int i = 0; i < paragraphs.size(); i++) {
				documentData.paragraphs.add(((DocContext) paragraphs.get(i))
						.getParagraphData());
			}
			// Floats are converted to element units first, so those units are set before each
			// float's element is collected below.
			this.refreshItems(false);
			for (int i = 0; i < floats.size(); i++) {
				documentData.elements.add(((ComponentBase) floats.get(i))
						.syncElement());
			}
		}
		return documentData;
	}

	protected int getPageHeight() {
		if (continuous) {
			// In continuous mode a page holds the content height less the item margin at top and
			// bottom.
			return pageLayout.getContentHeight() - getItemMargin() * 2;
		} else {
			return super.getPageHeight();
		}
	}

	// true while paintComponent draws the floats itself, the bottom layer under the text
	boolean paintingFloats;

	@Override
	protected void paintComponent(Graphics g) {
		// The flag is reset in finally, so an exception while painting cannot leave it set.
		paintingFloats = true;
		try {
			paintPages(g);
		} finally {
			paintingFloats = false;
		}
	}

	/**
	 * Draw the document pages from the top left to the bottom right.
	 */
	private void paintPages(Graphics g) {
		Graphics2D g2 = (Graphics2D) g;
		// Rendering hints are applied only while the application is editable.
		if (app.isEditable()) {
			ImageUtil.applyRenderingHints(g2);
		}
		if (documentData == null) {
			return;
		}
		// The single sheet is drawn as one white area with three passes over the visible
		// rectangle: bottom-layer floats, then text lines, then the other floats. An oriented
		// shape also paints its ArrowLine element shifted by one grid size.
		if (!continuous) {
			super.paintComponent(g);

			// paint background
			g2.setColor(Color.WHITE);
			// draw page background
			Rectangle r = scrollPane.getViewport().getViewRect();
			g2.fill(r);
			// This mode always reports progress as page 1 of 1.
			app.setProgress(1, 1);

			for (int i = 0; i < floats.size(); i++) {
				ComponentBase item = (ComponentBase) floats.get(i);
				if (!r.intersects(item.getBounds())) {
					continue;
				}
				if (item.isBottomLayer()) {
					if (item instanceof OrientedShape) {
						((ArrowLine) ((OrientedShape) item).element)
								.paintAt((Graphics2D) g, item.getX()
										+ app.getGridSize(), item.getY()
										+ app.getGridSize());
					}
					item.paint(g.create(item.getX(), item.getY(), item
							.getWidth(), item.getHeight()));
				}
			}
			for (int i = 0; i < lines.size(); i++) {
				DocLine line = (DocLine) lines.get(i);
				if (r.intersects(new Rectangle(app.getGridSize(), line.top
						+ app.getGridSize(), getWidth(), line.height))) {
					// A line is marked as selected when its startX lies strictly between the
					// selection's start and end lines.
					line.paintLine(g2, app.getGridSize(), line.top
							+ app.getGridSize(), line.startX > selection.start.line
							&& line.startX < selection.end.line);
				}
			}
			for (int i = 0; i < floats.size(); i++) {
				ComponentBase item = (ComponentBase) floats.get(i);
				if (!r.intersects(item.getBounds())) {
					continue;
				}
				if (!item.isBottomLayer()) {
					if (item instanceof OrientedShape) {
						((ArrowLine) ((OrientedShape) item).element)
								.paintAt((Graphics2D) g, item.getX()
										+ app.getGridSize(), item.getY()
										+ app.getGridSize());
					}
					item.paint(g.create(item.getX(), item.getY(), item
							.getWidth(), item.getHeight()));
				}
			}
			// A dashed gray vertical line at the printable width plus two grid sizes marks the
			// right edge of the page down the whole content.
			g2.setColor(Color.GRAY);
			g2.setStroke(new BasicStroke(1, BasicStroke.CAP_SQUARE,
					BasicStroke.JOIN_BEVEL, 0, new float[] { 2 }, 0));
			g2
					.drawLine(documentData.getPageSetup().getPrintableWidth()
							+ (app.getGridSize() * 2), 0, documentData
							.getPageSetup().getPrintableWidth()
							+ (app.getGridSize() * 2), contentHeight
							+ this.getVisibleRect().height);
		} else {
			// The page grid sits on the look-and-feel's label background colour.
			g2.setColor(UIManager.getColor("Label.background"));
			// draw page background
			Rectangle r = scrollPane.getViewport().getViewRect();
			g2.fill(r);
			// The current page is taken from the top of the view: for example, view y 1800, page
			// cell height 852 and 2 columns give 1800 / 852 * 2 + 1 = 5.
			app.setProgress(r.y / (pageLayout.getHeight() + PAGE_GAP)
					* columns + 1, pageBreaks.size());
			documentData.currentPage = r.y / (pageLayout.getHeight() + PAGE_GAP)
					* columns + 1;
			documentData.pageCount = pageBreaks.size();
			// There are three cases: back-page editing and front-page editing each draw a single
			// page at the first origin, and otherwise the whole grid is drawn.
			if (backPage.isVisible()) {
				pageLayout.drawShadowPage(g2, PAGE_MARGIN + offsetX, PAGE_MARGIN);
				backPage.paint(g.create(PAGE_MARGIN - app.getGridSize() + offsetX,
						PAGE_MARGIN - app.getGridSize(),
						pageLayout.getWidth() + app.getGridSize() * 2,
						pageLayout.getHeight() + app.getGridSize() * 2));
				pageLayout.drawCropMarks(g2, PAGE_MARGIN + offsetX, PAGE_MARGIN);
				if (app.getGridMode() > 0) {
					pageLayout.drawRuler(g2, PAGE_MARGIN + offsetX, PAGE_MARGIN);
				}
			} else if (!frontPage.isVisible()) {
				// Each page is painted in layers: shadow, back page, background, crop marks,
				// bottom-layer floats, text lines, ruling, the other floats, front page
				// and ruler. Only pages that meet the visible rectangle are drawn.
				for (int r1 = 0; r1 < rows; r1++) {
					for (int c = 0; c < columns; c++) {
						// Pages that do not meet the visible rectangle are skipped before any
						// drawing.
						if (!r.intersects(PAGE_MARGIN + offsetX
								+ c * (PAGE_GAP + pageLayout.getWidth()),
								PAGE_MARGIN + r1
										* (PAGE_GAP + pageLayout.getHeight()),
								pageLayout.getWidth(), pageLayout.getHeight())) {
							continue;
						}
						// Pages are numbered row by row, left to right.
						int index = r1 * columns + c;
						if (index >= pageBreaks.size()) {
							continue;
						}
						Point breaks = (Point) pageBreaks.get(index);
						// the page the visible conditions of the back and front pages ask for
						documentData.currentPage = index + 1;
						pageLayout.drawShadowPage(g2, PAGE_MARGIN + offsetX
								+ c * (PAGE_GAP + pageLayout.getWidth()),
								PAGE_MARGIN + r1
										* (PAGE_GAP + pageLayout.getHeight()));
						// The back page is drawn only when its element's visible condition allows
						// it for the current page set just above.
						if (backPage != null && backPage.element.isVisible()) {
							backPage.paint(g.create(PAGE_MARGIN + offsetX + c
									* (PAGE_GAP + pageLayout.getWidth())
									- app.getGridSize(), PAGE_MARGIN + r1
									* (PAGE_GAP + pageLayout.getHeight())
									- app.getGridSize(), pageLayout.getWidth()
									+ app.getGridSize() * 2, pageLayout
									.getHeight()
									+ app.getGridSize() * 2));
						}
						if (backgroundPage != null) {
							backgroundPage.paint(g.create(PAGE_MARGIN + offsetX
									+ pageLayout.getLeftMargin()
									+ c
									* (PAGE_GAP + pageLayout.getWidth())
									- app.getGridSize(), PAGE_MARGIN + pageLayout.getTopMargin()
									+ r1
									* (PAGE_GAP + pageLayout.getHeight())
									- app.getGridSize(), pageLayout.getContentWidth()
									+ app.getGridSize() * 2, pageLayout
									.getContentHeight()
									+ app.getGridSize() * 2));
						}
						pageLayout.drawCropMarks(g2, PAGE_MARGIN + offsetX + c
								* (PAGE_GAP + pageLayout.getWidth()),
								PAGE_MARGIN + r1
										* (PAGE_GAP + pageLayout.getHeight()));
						// A float is drawn with the pages it meets, or else with the page it belongs to.
						Rectangle page = new Rectangle(PAGE_MARGIN + offsetX + c * (PAGE_GAP + pageLayout.getWidth()),
								PAGE_MARGIN + r1 * (PAGE_GAP + pageLayout.getHeight()), pageLayout.getWidth(), pageLayout.getHeight());
						// Draw floating items below the text
						for (int i = 0; i < floats.size(); i++) {
							ComponentBase item = (ComponentBase) floats.get(i);
							// Because && binds tighter than ||, a float is skipped when it is out
							// of view, or when it both misses this page and belongs to another
							// page.
							if (!r.intersects(item.getBounds()) || !page.intersects(item.getBounds()) && getPageOf(item) != index + 1) {
								continue;
							}
							if (item.isBottomLayer()) {
								if (item instanceof OrientedShape) {
									((ArrowLine) ((OrientedShape) item).element)
											.paintAt((Graphics2D) g,
													item.getX()
															+ app.getGridSize(),
													item.getY()
															+ app
																	.getGridSize());
								}
								item.paint(g.create(item.getX(), item.getY(),
										item.getWidth(), item.getHeight()));
							}
						}
						// Sections added by layoutPages2 only for floats have x = -1 and carry no
						// text lines.
						if (breaks.x >= 0) {
							for (int i = breaks.x; i <= breaks.y; i++) {
								if (i >= lines.size()) {
									break;
								}
								DocLine line = (DocLine) lines.get(i);
								// Each line is drawn at the page origin plus the page margins and
								// the item margin, offset by its own top within the section.
								line.paintLine(g2, pageLayout.getLeftMargin() + offsetX + PAGE_MARGIN
										+ c
										* (PAGE_GAP + pageLayout.getWidth())
										+ getItemMargin(), line.top
										+ pageLayout.getTopMargin()
										+ PAGE_MARGIN
										+ r1
										* (PAGE_GAP + pageLayout.getHeight())
										+ getItemMargin(), line.startX > selection.start.line
										&& line.startX < selection.end.line);
							}
							// Ruled paper is drawn only when showRules is set and there is a fill
							// colour. A rule goes under every line of the section, then rules
							// continue at the last line's height until the content height less
							// twice the body's inset and padding. For example, with a last height
							// of 20, a sum of heights of 400 and ph 660, further rules fall at 420
							// through 640.
							if (backgroundPage.element.showRules
									&& backgroundPage.element.fillColor != null) {
								backgroundPage.element.paintRuled(g2);
								int h = 0;
								int y = 0;
								int sx = pageLayout.getLeftMargin() + offsetX
										+ PAGE_MARGIN
										+ c
										* (PAGE_GAP + pageLayout.getWidth())
										+ getItemMargin();
								int sy = pageLayout.getTopMargin()
										+ PAGE_MARGIN
										+ r1
										* (PAGE_GAP + pageLayout.getHeight())
										+ getItemMargin();
								int w = getLineWidth();
								for (int i = breaks.x; i <= breaks.y; i++) {
									if (i >= lines.size()) {
										break;
									}
									DocLine line = (DocLine) lines.get(i);
									h = line.height;
									y += h;
									g2.draw(new Line2D.Double(sx, sy
											+ line.top + h, sx + w, sy
											+ line.top + h));
								}
								if (h > 0) {
									// paint page lines
									int ph = pageLayout.getContentHeight()
											- (app
													.toPixels(backgroundPage.element.inset
															+ backgroundPage.element.padding) * 2);
									while (y + h < ph) {
										y += h;
										g2.draw(new Line2D.Double(sx, sy + y,
												sx + w, sy + y));
									}
								}
							}
						}
						// Draw floating items over the text
						for (int i = 0; i < floats.size(); i++) {
							ComponentBase item = (ComponentBase) floats.get(i);
							if (!r.intersects(item.getBounds()) || !page.intersects(item.getBounds()) && getPageOf(item) != index + 1) {
								continue;
							}
							if (!item.isBottomLayer()) {
								if (item instanceof OrientedShape) {
									((ArrowLine) ((OrientedShape) item).element)
											.paintAt((Graphics2D) g,
													item.getX()
															+ app.getGridSize(),
													item.getY()
															+ app
																	.getGridSize());
								}
								item.paint(g.create(item.getX(), item.getY(),
										item.getWidth(), item.getHeight()));
							}
						}
						// The front page is painted with the same page number that the back page
						// used.
						documentData.currentPage = index + 1;
						if (frontPage != null && frontPage.element.isVisible()) {
							frontPage.paint(g.create(PAGE_MARGIN + offsetX + c
									* (PAGE_GAP + pageLayout.getWidth())
									- app.getGridSize(), PAGE_MARGIN + r1
									* (PAGE_GAP + pageLayout.getHeight())
									- app.getGridSize(), pageLayout.getWidth()
									+ app.getGridSize() * 2, pageLayout
									.getHeight()
									+ app.getGridSize() * 2));
						}
						// Rulers are drawn only when the grid mode is above 0.
						if (app.getGridMode() > 0) {
							pageLayout.drawRuler(g2, PAGE_MARGIN + offsetX + c
									* (PAGE_GAP + pageLayout.getWidth()),
									PAGE_MARGIN + r1
											* (PAGE_GAP + pageLayout
													.getHeight()));
						}
					}
				}
			} else {
				pageLayout.drawShadowPage(g2, PAGE_MARGIN + offsetX, PAGE_MARGIN);
				frontPage.paint(g.create(PAGE_MARGIN + offsetX
						- app.getGridSize(), PAGE_MARGIN - app.getGridSize(),
						pageLayout.getWidth() + app.getGridSize() * 2,
						pageLayout.getHeight() + app.getGridSize() * 2));
				pageLayout.drawCropMarks(g2, PAGE_MARGIN + offsetX, PAGE_MARGIN);
				if (app.getGridMode() > 0) {
					pageLayout.drawRuler(g2, PAGE_MARGIN + offsetX, PAGE_MARGIN);
				}
			}
		}
		// The stroke returns to solid so that the caret and the selection are not drawn dashed.
		g2.setStroke(new BasicStroke(1, BasicStroke.CAP_SQUARE,
				BasicStroke.JOIN_BEVEL));
		paintCaret(g);
		selectionBox.paintSelection(g);
	}

	/**
	 * The scale is read back from the app, every component tree is refreshed, and then lines, page
	 * grid and floats are laid out again in that order.
	 */
	public void applyScale() {
		documentData.scale = app.getScale();
		backPage.refreshTree();
		frontPage.refreshTree();
		backgroundPage.refreshTree();
		for (int i = 0; i < floats.size(); i++) {
			((ComponentBase) floats.get(i)).refreshTree();
		}
		for (int i = 0; i < embedded.size(); i++) {
			((ComponentBase) embedded.get(i)).refreshTree();
		}
		layoutLines();
		computeRowCount();
		positionItems();
	}

	/**
	 * Find the caret position from the given mouse cursor location.
	 * 
	 * @param point
	 *            the cursor location
	 * 
	 * @return the caret position within the document
	 */
	protected CaretPosition findCaretAt(Point point) {
		if (continuous) {
			// The screen point is turned into a flow position: section = row * columns + column,
			// and x and y become offsets inside the page less its margins and the item margin. For
			// example, with 2 columns, 595x842 pages and gap 10, the point (700, 900) gives ploc
			// (672, 872) and section 872 / 852 * 2 + 672 / 605 = 3.
			Point ploc = new Point(point.x - offsetX - PAGE_MARGIN, point.y - PAGE_MARGIN);
			int section = ploc.y / (pageLayout.getHeight() + PAGE_GAP)
					* columns + ploc.x
					/ (pageLayout.getWidth() + PAGE_GAP);
			ploc.x = ploc.x % (pageLayout.getWidth() + PAGE_GAP)
					- pageLayout.getLeftMargin() - getItemMargin();
			ploc.y = section * pageLayout.getHeight() + ploc.y
					% (pageLayout.getHeight() + PAGE_GAP) - pageLayout.getTopMargin()
					- getItemMargin();
			return super.findCaretAt(ploc);
		} else {
			return super.findCaretAt(point);
		}
	}

	/**
	 * Find the text line from the given mouse cursor location.
	 * 
	 * @param point
	 *            the cursor location
	 * 
	 * @return the text line
	 */
	protected DocLine findLineAt(Point point) {
		if (continuous) {
			// The section is the point's y divided by the page height, clamped to the last
			// section. Line heights in that section are summed, with the first document line also
			// adding its top, until the sum reaches the point's offset; the last line visited is
			// returned.
			int section = point.y / pageLayout.getHeight();
			if (section >= pageBreaks.size()) {
				section = pageBreaks.size() - 1;
			}
			Point r = (Point) pageBreaks.get(section);
			int pos = point.y % pageLayout.getHeight();
			DocLine line = null;
			int y = 0;
			for (int i = r.x; i <= r.y; i++) {
				if (i >= lines.size()) {
					break;
				}
				// A section with x = -1 stops at once, so the result is null.
				if (i < 0) {
					break;
				}
				line = (DocLine) lines.get(i);
				if (i == 0) {
					y += line.top;
				}
				y += line.height;
				if (y >= pos) {
					break;
				}
			}
			return line;
		} else {
			return super.findLineAt(point);
		}
	}

	public Point getPointOf(CaretPosition pos) {
		if (continuous) {
			Point r = null;
			int row = 0;
			// The caret line's page is the first section whose range contains it; if none does,
			// row stays 0.
			for (int i = 0; i < pageBreaks.size(); i++) {
				r = (Point) pageBreaks.get(i);
				if (pos.line >= r.x && pos.line <= r.y) {
					row = i;
					break;
				}
			}
			Point p = new Point();
			p.x = (row % columns) * (pageLayout.getWidth() + PAGE_GAP) + pageLayout.getLeftMargin()
					+ offsetX + PAGE_MARGIN + getItemMargin();
			p.y = (row / columns) * (pageLayout.getHeight() + PAGE_GAP) + pageLayout.getTopMargin() + PAGE_MARGIN
					+ getItemMargin();

			// The base class returns the point relative to the section's first line, which is
			// added to the page's text origin.
			Point r1 = super.getPointOf(pos, r.x);
			p.x += r1.x;
			p.y += r1.y;
			return p;
		} else {
			return super.getPointOf(pos);
		}
	}

	@Override
	protected void syncEditor() {
		// Without an edit field the editor itself takes focus; with one, the field becomes a
		// 1-pixel-wide strip as tall as the current line, placed at the caret.
		if (editField == null) {
			this.requestFocus();
		}
		if (lines.size() > 0) {
			try {
				Point p = getPointOf(caret);
				if (editField != null)
					editField.setBounds(p.x, p.y, 1, getCurrentLine().height);
				// The view follows the caret only when neither the back nor the front page is
				// being edited.
				if (!backButton.isSelected() && !frontButton.isSelected()) {
					// ensure the visible part
					scrollRectToVisible(new Rectangle(p.x, p.y, 1, getCurrentLine().height));
				}
				Object item = getCurrentItem();
				if (item instanceof TextRun3) {
					if (((TextRun3) item).getText().length() > 0) {
						app.navBar.startEdit((TextRun3) item);
					} else {
						app.navBar.selectRun((TextRun3) item);
					}
				} else if (item instanceof ComponentBase) {
					app.navBar.selectElement((ComponentBase) item);
				}
				app.navBar.select(getCurrentLine().context);
			} catch (Exception ex) {
				// ignore
			}
		}
	}

	/**
	 * Gets the document data.
	 * 
	 * @return the document data
	 */
	public Document2 getDocumentData() {
		// A document is created on first request, so callers never get null.
		if (documentData == null) {
			documentData = new Document2();
		}
		return documentData;
	}

	@Override
	public void setItemAttribute(String name, String key, int value) {
		// Attributes also go to the back page, so its floats take the same change.
		super.setItemAttribute(name, key, value);
		backPage.setItemAttribute(name, key, value);
	}

	@Override
	public void moveSelected(int moveX, int moveY, int part, boolean copy) {
		// While the back or front page holds focus, the page itself is resized. With copy, a
		// snapping selection box placed inside the page's grid border is resized instead. The page
		// setup then takes the page element's size, and the page component returns to the page
		// origin.
		if (backPage.hasFocus() || frontPage.hasFocus()) {
			ComponentBase mover = backPage.hasFocus() ? backPage : frontPage;
			BoundsAccessor sel = new BoundsAccessor(mover);
			if (copy) {
				Rectangle rect = mover.getBounds();
				rect.width -= app.getGridSize() * 2;
				rect.height -= app.getGridSize() * 2;
				rect.x += app.getGridSize();
				rect.y += app.getGridSize();
				selectionBox.setBounds(rect);
				sel = new BoundsAccessor(selectionBox);
				selectionBox.setMode(SelectionFrame.MODE_SNAP);
			} else {
				selectionBox.setMode(SelectionFrame.MODE_NONE);
			}
			resizeBy(sel, moveX, moveY, part);
			pageLayout.layout.width = mover.element.width;
			pageLayout.layout.height = mover.element.height;
			mover.setLocation(PAGE_MARGIN - app.getGridSize() + offsetX, PAGE_MARGIN - app.getGridSize());
			repaint();
		} else {
			super.moveSelected(moveX, moveY, part, copy);
			// the moved floats' elements take their page units before the property tab shows them
			if (!copy)
				refreshItems(false);
		}
	}

	@Override
	protected void onPageDown(KeyEvent e) {
		Rectangle r = getVisibleRect();
		Dimension max = getSize();
		// The view moves down one view height, or to the very bottom when less than that remains;
		// the caret goes to the view's top left, and Shift extends the selection from the anchor.
		if (r.y + r.height < max.height) {
			r.y += r.height;
		} else {
			r.y = max.height - r.height;
		}
		scrollRectToVisible(r);
		caret = findCaretAt(r.getLocation());
		if (e.isShiftDown()) {
			setSelection(caret, anchor);
		}
		syncEditor();
	}

	@Override
	protected void onPageUp(KeyEvent e) {
		Rectangle r = getVisibleRect();
		// The view moves up one view height, stopping at the top.
		if (r.y - r.height > 0) {
			r.y -= r.height;
		} else {
			r.y = 0;
		}
		scrollRectToVisible(r);
		caret = findCaretAt(r.getLocation());
		if (e.isShiftDown()) {
			setSelection(caret, anchor);
		}
		syncEditor();
	}

	public int getSectionCount() {
		// The count includes the empty sections added for floats that lie below the text.
		return pageBreaks.size();
	}

	public void refresh() {
		controller.start();
	}

	@Override
	protected void onDoubleClick(MouseEvent e) {
		// In continuous mode a double-click in the top or bottom margin band of the first page
		// starts back-page editing and gives it focus. The bands are placed at PAGE_MARGIN without
		// offsetX and sized from the page setup's pixel width and margins.
		if (documentData != null && continuous &&
				((new Rectangle(PAGE_MARGIN, PAGE_MARGIN, documentData
						.getPageSetup().getPixelWidth(), documentData
						.toPixels(documentData.getPageSetup()
								.getTopMargin()))).contains(e.getPoint())
				|| (new Rectangle(
						PAGE_MARGIN,
						PAGE_MARGIN
								+ documentData.getPageSetup().getPixelHeight()
								- documentData.toPixels(documentData
										.getPageSetup().getBottomMargin()),
						documentData.getPageSetup().getPixelWidth(),
						documentData.toPixels(documentData.getPageSetup()
								.getBottomMargin()))).contains(e.getPoint()))) {
			backButton.doClick();
			backPage.requestFocus();
		} else {
			super.onDoubleClick(e);
		}
	}

	@Override
	protected void applyParagraphProperty(DocContext context, String key,
			Object o) {
		super.applyParagraphProperty(context, key, o);
		// A change of the heading property also refreshes the outline.
		if (key.equals("heading")) {
			app.refreshOutline();
		}
	}

	/**
	 * With yes set, the back element is taken from doc, otherwise the front element; it is rebound
	 * to the collected model, and the whole editor reloads from that model.
	 */
	public void setDocument(Document2 doc, boolean yes) {
		// take over the back or the front page, leave the rest as is
		Document2 model = collectDocument();
		if (yes) {
			model.backElement = doc.backElement;
			model.backElement.setContext(model);
		} else {
			model.frontElement = doc.frontElement;
			model.frontElement.setContext(model);
		}
		loadDocument(model);
	}

	public PageSetup getPageSettings() {
		return getDocumentData().getPageSetup();
	}

	/**
	 * Any existing "page" float is removed, so an empty format only removes it. The new cell is
	 * 240 by 24, centred across the page width and 8 below the start of the bottom margin; a page
	 * width of 595 gives x = 177. While the back page uses the "page>1" condition, $[page] and
	 * $[pages] become $[page-1] and $[pages-1].
	 */
	public void setPageNumber(String pageformat) {
		ComponentBase number = findItemByName("page");
		if (number != null) {
			backPage.removeFloating(number);
		}
		if (pageformat.length() > 0) {
			if (usesPageCondition()) {
				pageformat = StringUtil
						.replace(
								pageformat,
								new String[] { "$[page]",
										"$[pages]" },
								new String[] { "$[page-1]",
										"$[pages-1]" });
			}
			Cell2 shape = new Cell2(getDocumentData());
			shape.name = "page";
			shape.fillColor = null;
			Cell2.setText(shape, pageformat);
			shape.width = 240;
			shape.height = 24;
			shape.x = (getPageSettings().width - shape.width) / 2;
			shape.y = getPageSettings().height
					- getPageSettings().getBottomMargin() + 8;
			number = new ComponentBase(app, shape);
			number.setProperty(":align", "center");
			backPage.addFloating(number);
		}
		repaint();
	}

	/**
	 * This replaces the "page" float with a bar 4 high, as wide as the printable width but at
	 * least 96, whose fillRatio expression is the share of the pages reached so far.
	 */
	public void addPageNumberItem() {
		ComponentBase number = findItemByName("page");
		if (number != null) {
			backPage.removeFloating(number);
		}
		Cell2 shape = new Cell2(getDocumentData());
		shape.name = "page";
		shape.fillColor = Color.LIGHT_GRAY;
		shape.lineColor = Color.black;
		shape.width = Math.max(getPageSettings().getPrintableWidth(), 96);
		shape.height = 4;
		// filled by the share of the pages, as the Property tab's FillRatio does
		if (usesPageCondition()) {
			shape.setAttribute("fillRatio", "$[(page-1)/(pages-1)]");
		} else {
			shape.setAttribute("fillRatio", "$[page/pages]");
		}
		shape.lineWidth = 2;
		shape.x = (getPageSettings().width - shape.width) / 2;
		shape.y = getPageSettings().height - getPageSettings().getBottomMargin()
				+ 8;
		number = new ComponentBase(app, shape);
		backPage.addFloating(number);
		repaint();
	}

	/**
	 * This replaces the "watermark" float with a path shape centred on the page and 80 narrower
	 * than the printable width. With a page number it is a square pattern repeated 10 times,
	 * filled in its line colour, with a centred page-number text child 2/5 its size. Without one
	 * its height keeps the path's proportions: a 100x50 path at width 400 gets height 200.
	 */
	public void addWatermark(String path, boolean withPageNumber) {
		ComponentBase shape = findItemByName("watermark");
		if (shape != null) {
			backPage.removeFloating(shape);
		}
		Rectangle r = PathDataEncoder.parsePath(path).getBounds();
		PatternShape pat = new PatternShape(getDocumentData());
		pat.name = "watermark";
		pat.fillColor = null;
		pat.lineColor = ColorUtil.parseColor("#f0f0f0", Color.LIGHT_GRAY);
		pat.path = path;
		if (withPageNumber) {
			// filled by the share of the pages, as the Property tab's FillRatio does
			if (usesPageCondition()) {
				pat.setAttribute("fillRatio", "$[(page-1)/(pages-1)]");
			} else {
				pat.setAttribute("fillRatio", "$[page/pages]");
			}
			pat.width = getPageSettings().getPrintableWidth() - 80;
			pat.height = pat.width;
			pat.fillColor = pat.lineColor;
			pat.repeat = 10;
			CheckboxCell text = new CheckboxCell(getDocumentData());
			text.fontName = XFont.titleFontName;
			text.fillColor = null;
			text.lineColor = ColorUtil.parseColor("#f0f0f0", Color.LIGHT_GRAY);
			if (usesPageCondition()) {
				text.text = "$[page-1]";
			} else {
				text.text = "$[page]";
			}
			text.width = pat.width * 2 / 5;
			text.height = text.width;
			text.x = (pat.width - text.width) / 2;
			text.y = (pat.height - text.height) / 2;
			pat.children.add(text);
		} else {
			pat.width = getPageSettings().getPrintableWidth() - 80;
			pat.height = (int) ((double) r.height * pat.width / r.width);
		}
		pat.x = (getPageSettings().width - pat.width) / 2;
		pat.y = (getPageSettings().height - pat.height) / 2;
		backPage.addFloating(new PathTool(app, pat));
		repaint();
	}

	/**
	 * True only when the back page's visible condition is exactly "page>1"; the page helpers then
	 * count pages from the second one.
	 */
	private boolean usesPageCondition() {
		return backPage.element.visible.equals("page>1");
	}

	public void addTextWatermark() {
		ComponentBase shape = findItemByName("watermark");
		if (shape != null) {
			backPage.removeFloating(shape);
		}
		// This replaces the "watermark" float with a square text half the printable width, centred
		// on the page and showing the page number.
		CheckboxCell text = new CheckboxCell(getDocumentData());
		text.name = "watermark";
		text.fontName = XFont.titleFontName;
		text.fillColor = null;
		text.lineColor = ColorUtil.parseColor("#f0f0f0", Color.LIGHT_GRAY);
		if (usesPageCondition()) {
			text.text = "$[page-1]";
		} else {
			text.text = "$[page]";
		}
		text.width = getPageSettings().getPrintableWidth() / 2;
		text.height = text.width;
		text.x = (getPageSettings().width - text.width) / 2;
		text.y = (getPageSettings().height - text.height) / 2;
		backPage.addFloating(new TextShape2(app, text));
		repaint();
	}

	/**
	 * The image is scaled to the printable width and drawn on white; a white wash with alpha 192
	 * of 255 then lightens it. The result is encoded into an image element rotated by -45 and
	 * centred on the page.
	 */
	public void addImageWatermark(String file) {
		ComponentBase shape = findItemByName("watermark");
		if (shape != null) {
			backPage.removeFloating(shape);
		}
		BufferedImage labelimage = ImageUtil.loadImage(getDocumentData(),
				file, Color.BLACK, Color.WHITE, false);
		labelimage = ImageUtil.scaleToWidth(labelimage, getPageSettings()
				.getPrintableWidth());
		BufferedImage impreg = new BufferedImage(labelimage.getWidth(),
				labelimage.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics2D g2 = (Graphics2D) impreg.getGraphics();
		g2.setColor(Color.WHITE);
		g2.fillRect(0, 0, impreg.getWidth(), impreg.getHeight());
		g2.drawImage(labelimage, 0, 0, null);
		labelimage = null;
		g2.setColor(new Color(255, 255, 255, 192));
		g2.fillRect(0, 0, impreg.getWidth(), impreg.getHeight());
		g2.dispose();
		ImageElement watermask = new ImageElement(getDocumentData());
		watermask.name = "watermark";
		watermask.imageData = ImageUtil.encode((Image) impreg);
		watermask.rotation = -45;
		watermask.width = impreg.getWidth();
		watermask.height = impreg.getHeight();
		impreg = null;
		g2 = null;
		watermask.x = (getPageSettings().width - watermask.width) / 2;
		watermask.y = (getPageSettings().height - watermask.height) / 2;
		backPage.addFloating(new ImageTag(app, watermask));
		repaint();
	}

	/**
	 * An empty value only removes the old watermark; otherwise a text box 80 narrower than the
	 * printable width and a quarter as tall is rotated by -45 and centred.
	 */
	public void addTextWatermarkValue(String value) {
		ComponentBase shape = findItemByName("watermark");
		if (shape != null) {
			backPage.removeFloating(shape);
		}
		if (value.length() > 0) {
			CheckboxCell text = new CheckboxCell(getDocumentData());
			text.name = "watermark";
			text.fontName = XFont.titleFontName;
			text.fillColor = null;
			text.lineColor = ColorUtil.parseColor("#f0f0f0", Color.LIGHT_GRAY);
			text.text = value;
			text.rotation = -45;
			text.width = getPageSettings().getPrintableWidth() - 80;
			text.height = text.width / 4;
			text.x = (getPageSettings().width - text.width) / 2;
			text.y = (getPageSettings().height - text.height) / 2;
			backPage.addFloating(new TextShape2(app, text));
		}
		repaint();
	}

	/**
	 * Only the back page's floats are searched; the first one with a matching name is returned, or
	 * null.
	 */
	private ComponentBase findItemByName(String name) {
		ComponentBase removeChild = null;
		for (int i = 0; i < backPage.floats.size(); i++) {
			if (((ComponentBase) backPage.floats.get(i)).getName().equals(
					name)) {
				removeChild = (ComponentBase) backPage.floats.get(i);
				break;
			}
		}
		return removeChild;
	}

	/**
	 * An empty value only removes the logo; otherwise a 200x60 image with the "adjustleft" scale
	 * mode is placed at (8, 8).
	 */
	public void setLogoImage(String data) {
		ComponentBase logo = findItemByName("logo");
		if (logo != null) {
			backPage.removeFloating(logo);
		}
		if (data.length() > 0) {
			ImageElement watermask = new ImageElement(getDocumentData());
			watermask.name = "logo";
			watermask.width = 200;
			watermask.height = 60;
			watermask.x = 8;
			watermask.y = 8;
			watermask.scaleMode = "adjustleft";
			watermask.imageData = data;

			ImageTag watermark = new ImageTag(app, watermask);
			backPage.addFloating(watermark);
		}
		repaint();
	}

	/**
	 * The image is loaded from the string, its outline is traced at threshold 128 into a path
	 * shape, and that shape is stored as XML text in a 200x60 group at (8, 8). On any failure the
	 * error is reported and no logo is added, and the old logo stays removed.
	 */
	public void setLogoText(String logoString) {
		ComponentBase shape = findItemByName("logo");
		if (shape != null) {
			backPage.removeFloating(shape);
		}
		if (logoString.length() > 0) {
			try {
				BufferedImage labelimage = ImageUtil.loadImage(
						getDocumentData(), logoString, Color.BLACK, Color.WHITE,
						false);
				// the vector logo draws the image's traced outline, a path shape in its colour
				PatternShape outline = new PatternShape(getDocumentData());
				outline.path = PathDataEncoder.encode(ImageUtil.traceOutline(labelimage, 128));
				outline.lineColor = ImageUtil.toPaint(labelimage);
				outline.width = labelimage.getWidth();
				outline.height = labelimage.getHeight();
				String imageText = AttributeUtil.toXml(outline);
				GroupRef t = new GroupRef(getDocumentData());
				t.name = "logo";
				t.width = 200;
				t.height = 60;
				t.x = 8;
				t.y = 8;
				t.drawType = "adjustleft";
				t.text = imageText;
				ShapeElement logo = new ShapeElement(app, t);
				backPage.addFloating(logo);
			} catch (Exception e) {
				ErrorReporter.report(app, e);
			}
		}
		repaint();
	}

	/**
	 * The value is the title's alignment. A missing title is created across the printable width at
	 * the left margin, 24 high, with its y at the top margin less PAGE_MARGIN; an existing title
	 * is only realigned, and an empty value removes it.
	 */
	public void setTitle(String value) {
		ComponentBase shape = findItemByName("title");
		if (value.length() > 0) {
			if (shape == null) {
				Cell2 money = new Cell2(getDocumentData());
				money.name = "title";
				money.width = getPageSettings().getPrintableWidth();
				money.height = 24;
				money.x = getPageSettings().getLeftMargin();
				money.y = getPageSettings().getTopMargin() - PAGE_MARGIN;
				money.verticalAlign = "bottom";
				money.borderMask = "00010000";
				Cell2.setText(money, "$[$m.title]");
				shape = new ComponentBase(app, money);
				shape.setProperty("align", value);
				backPage.addFloating(shape);
			} else {
				shape.setProperty("align", value);
			}
		} else if (shape != null) {
			backPage.removeFloating(shape);
		}
		repaint();
	}

	public void replaceDocument(Document2 doc) {
		// take over data source and name, leave the rest as is
		Document2 model = collectDocument();
		model.dataSource = doc.dataSource;
		model.name = doc.name;
		loadDocument(model);
		// The data panel reloads so that it shows the items of the new data source.
		app.dataPanel.reloadItems();
	}

	/**
	 * True only when the owner is an HttpElement.
	 */
	public boolean isSectionEditor() {
		if (owner != null && owner instanceof HttpElement) {
			return true;
		}
		return false;
	}

	/**
	 * data names the position and becomes the "dock" attribute with 8 appended. The start position
	 * is worked out here: a value starting with "left" or "right", or containing "top" or
	 * "bottom", sits 8 in from that edge, and otherwise the code is centred. On a page 595 wide,
	 * "right" gives x = 507. The code goes both into the back element's children and into the back
	 * page's floats.
	 */
	public void addBarcode(String data, String value) {
		ComponentBase shape = findItemByName("barcode");
		if (shape != null) {
			backPage.removeFloating(shape);
		}
		if (data.length() > 0) {
			BarcodeElement code = new BarcodeElement(getDocumentData());
			code.name = "barcode";
			code.barcodeType = "QRCode";
			code.value = value;
			code.width = 80;
			code.height = 80;
			code.setAttribute("dock", data + ",8");
			// docked at that position of the page, 8 in from its edges
			int w = getPageSettings().width, h = getPageSettings().height;
			code.x = data.startsWith("left") ? 8 : data.startsWith("right") ? w - code.width - 8 : (w - code.width) / 2;
			code.y = data.indexOf("top") >= 0 ? 8 : data.indexOf("bottom") >= 0 ? h - code.height - 8 : (h - code.height) / 2;
			backPage.element.children.add(code);
			backPage.addFloating(new BarcodeItemView(app, code));
		}
		repaint();
	}
}
