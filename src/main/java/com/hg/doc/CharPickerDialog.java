/*
 * Modal picker that lists every character a chosen font can display on a scrolling grid of 128
 * buttons; clicking a button appends its character to the text field. refreshCharacters rebuilds
 * the character list and page count whenever the font changes, and adjustmentValueChanged relabels
 * the buttons for the scroll bar's current page. After confirmation the entered text can be read
 * as a string, as one shape fitted to a rectangle, or as per-character bounds and outlines.
 */
package com.hg.doc;

import com.hg.swing.ChartTypeComboBox;
import com.hg.swing.InputField;
import com.hg.swing.SwingUtil;
import com.hg.util.Messages;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JToolBar;

public class CharPickerDialog extends DialogBase implements AdjustmentListener {
	/**
	 * Buttons are created once and reused; every loop over buttonPanel components assumes exactly
	 * this many, in the order they were added.
	 */
	private static final int BUTTONS_PER_PAGE = 128;
	private javax.swing.JPanel buttonPanel;
	private InputField textField;
	/**
		GUI list of font names.
	*/
	public FontComboBox fontChooser;
	private JScrollBar scrollBar;
	/**
	 * When true the font comes from XFont.createOSFont and the font list is shown; otherwise
	 * XFont.createFont is used and the list stays hidden.
	 */
	private boolean useOsFont;

	/**
	 * All displayable characters of the current font in code order; each page shows 128
	 * consecutive ones.
	 */
	private StringBuffer text = new StringBuffer();
	private Font font;

	public CharPickerDialog(DocBuilder parent, String fontName, boolean useOsFont) {
		super(parent);
		this.useOsFont = useOsFont;
	    
		JPanel main = new JPanel(new BorderLayout());
		buttonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 2));
		buttonPanel.setPreferredSize(new Dimension(0, 0));
		main.add(buttonPanel, BorderLayout.CENTER);
		scrollBar = new JScrollBar();
		scrollBar.addAdjustmentListener(this);
		main.add(scrollBar, BorderLayout.EAST);

		textField = new InputField();
		
		ActionListener insertCharListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Appends the clicked button's label; a blank button on a partly filled last page
				// appends nothing.
				textField.setText(textField.getText() + ((JButton)e.getSource()).getText());
			}
		};
		
		for (int i = 0; i < BUTTONS_PER_PAGE; i++) {
			JButton button = new JButton();
			button.addActionListener(insertCharListener);
			button.setBorder(BorderFactory.createEtchedBorder());
			button.setPreferredSize(new Dimension(32, 32));
			buttonPanel.add(button);
		}

		// populate combo box with sequence 1,2, ... BUTTONS_PER_PAGE
		ChartTypeComboBox comboBox = new ChartTypeComboBox();
		for (int i = 0; i < BUTTONS_PER_PAGE; i++) {
		    comboBox.addItem(new Integer(i+1));
		}
		
		JToolBar toolbar = new JToolBar();
		toolbar.setLayout(new BorderLayout());
		
		fontChooser = new FontComboBox(useOsFont);
		fontChooser.setToolTipText(Messages.getText("doc.FontName"));
		fontChooser.setSelectedItem(fontName);
		fontChooser.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				// Errors from a font switch are swallowed, leaving the dialog with whatever
				// updateFont had changed before it failed.
				try {
					updateFont();
				}
				catch (Exception x) {
					// ignored
				}
			}
		});
		fontChooser.setPreferredSize(new Dimension(120, SwingUtil.getButtonHeight()));
		fontChooser.setMaximumSize(fontChooser.getPreferredSize());
		SwingUtil.wrapWithPadding(fontChooser, 200);
		
		toolbar.setRollover(true);
		toolbar.add(fontChooser, BorderLayout.WEST);
		toolbar.add(textField, BorderLayout.CENTER);

		// Only shown in OS-font mode, so showDialog, which passes false, keeps
		// XFont.superFontName.
		fontChooser.setVisible(useOsFont);
		
		// Must run after the buttons and text field exist, because refreshCharacters sets their
		// fonts.
		updateFont();
		
		getContentPane().add(toolbar, BorderLayout.NORTH);
		getContentPane().add(main, BorderLayout.CENTER);
		getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);

		setSize(580, 400);
		centerOnScreen();
		setTitle(Messages.getText("doc.Select", Messages.getText("doc.Char")));
		setModal(true);
	}

	
	/**
	 * Both branches build a plain 24-point font from the selected name, then rebuild the character
	 * pages.
	 */
	protected void updateFont() {
		if (useOsFont) {
			font = XFont.createOSFont((String)fontChooser.getSelectedItem(), Font.PLAIN, 24);
		}
		else {
			font = XFont.createFont((String)fontChooser.getSelectedItem(), Font.PLAIN, 24.0F);
		}
		refreshCharacters();
	}

	private void refreshCharacters() {
		text.setLength(0);
		// Tests every code from 0 up to 0xFFFE, so characters beyond the 16-bit range are never
		// offered.
		for (int i = 0; i < 0xffff; i++) {
			if (font.canDisplay((char)i)) {
				text.append((char)i);
			}
		}
		
		for (int i = 0; i < BUTTONS_PER_PAGE; i++) {
			((JButton)buttonPanel.getComponent(i)).setFont(font);
		}

		textField.setFont(font);
		
		// The page count is rounded up, so 300 displayable characters give 3 pages of one unit each.
		scrollBar.setValues(0, 1, 0, Math.max(1, (int)Math.ceil(text.length() / (double)BUTTONS_PER_PAGE)));
	}

	protected void confirm() {
		super.confirm();
	}
	
	/**
	 * Returns the picked or typed text, an empty string if confirmed with nothing entered, or null
	 * when the dialog is cancelled.
	 */
	public static String showDialog(DocBuilder parent) {
		CharPickerDialog dlg = new CharPickerDialog(parent, XFont.superFontName, false);
		dlg.setVisible(true);
		if (dlg.confirmed) {
			return dlg.textField.getText();
		}
		else {
			return null;
		}
	}
	
	/**
		Converts textField.getText() into an Shape object.
	*/
	public Shape getFullTextShape() {
		String text = textField.getText();
		// Each character gets a 1000 by 1000 cell, so "ab" is fitted into a 2000 by 1000 box at
		// the origin.
		return getTextShape(new Rectangle(0, 0, text.length()*1000, 1000));
	}
	
	/**
		Converts textField.getText() into an Shape object. Aspect ratio of the font is not kept.
	*/
	public Shape getTextShape(Rectangle bounds) {
		String text = textField.getText();
		if (text.length() > 0) {
			// The outline is made at a size equal to the target height, then stretched separately
			// in x and y so its bounding box matches the bounds.
			Shape shape = DocGraphics.getTextOutline(text, font.deriveFont((float)bounds.getHeight()));
			Rectangle2D bnds2 = shape.getBounds2D();
			AffineTransform fitRect = new AffineTransform();
			fitRect.scale(bounds.width/bnds2.getWidth(), bounds.height/bnds2.getHeight());
			shape = fitRect.createTransformedShape(shape);
			bnds2 = shape.getBounds2D();
			AffineTransform position = new AffineTransform();
			// Scaling also moves the outline, so it is shifted to put its top-left corner on the
			// corner of the bounds.
			position.translate(bounds.getX() - bnds2.getX(), bounds.getY() - bnds2.getY());
			return position.createTransformedShape(shape);
		}
		else {
			// Without text, the target rectangle itself is the shape.
			return bounds;
		}
	}

	public void adjustmentValueChanged(AdjustmentEvent e) {
		int value = scrollBar.getValue();
		
		for (int i = 0; i < BUTTONS_PER_PAGE; i++) {
			JButton button = (JButton)buttonPanel.getComponent(i);
			// Page value starts at index 128 times value; with 300 characters, page 2 labels
			// buttons 0 to 43 with characters 256 to 299 and leaves the other 84 blank.
			if (text.length() > BUTTONS_PER_PAGE * value + i) {
				button.setText(String.valueOf(text.charAt(BUTTONS_PER_PAGE * value + i)));
			}
			else {
				button.setText("");
			}
		}
	}
	
	/**
		Returns the characters entered.
	*/
	public String getEnteredText() {
		return textField.getText();
	}
	
	/**
		Returns the glyphs of the characters entered: for each character
		its bounds followed by its outline.
	*/
	public Shape[] getGlyphShapes() {
		String text = textField.getText();
		if (text.length() > 0) {
			// Two slots per character: the even index holds its string bounds and the next odd one
			// its outline, both measured at 1000 points.
			Shape[] shape = new Shape[text.length() * 2];
			Font f = font.deriveFont(1000f);
			for (int i = 0; i < text.length(); i++) {
				shape[i*2] = f.getStringBounds(String.valueOf(text.charAt(i)), TextRendering.R);
				shape[i*2 + 1] = new TextLayout(String.valueOf(text.charAt(i)), f, TextRendering.R).getOutline(null);
			}
			return shape;
		}
		else {
			return new Shape[0];
		}
	}
	
}
