/*
 * Modal dialog for page size and margins, all held as whole pixels at 96 per inch and echoed
 * read-only in centimetres. The constructor builds the form, so every field exists before
 * setPageSetup or readPageSetup can be used. setPageSetup loads a PageSetup into the combo, fields
 * and orientation radios, and readPageSetup writes the fields back into the held PageSetup. The
 * paper combo, orientation radios, margin slider and preset menu each rewrite the text fields and
 * then refresh the centimetre labels.
 */
package com.hg.doc;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.NumberFormat;

import javax.print.attribute.standard.MediaSize;
import javax.print.attribute.standard.MediaSizeName;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import com.hg.swing.ChartTypeComboBox;
import com.hg.swing.InputField;
import com.hg.swing.PopupButton;
import com.hg.swing.SwingUtil;
import com.hg.util.Messages;
import com.hg.util.NumberUtil;

public class PageSetupDialog extends DialogBase {
	
	private InputField widthField;
	private InputField heightField;
	private InputField leftMarginField;
	private InputField topMarginField;
	private InputField rightMarginField;
	private InputField bottomMarginField;
	private JTextField widthCm, heightCm;
	private JTextField leftCm, topCm, rightCm, bottomCm;
	/**
	 * Returned by readPageSetup; replaced by setPageSetup, so the caller's object is the one
	 * edited.
	 */
	public PageSetup pageSetup = new PageSetup(null);
	private ChartTypeComboBox paperCombo;
	public JRadioButton verticalRadio;
	public JRadioButton horizontalRadio;
	/**
	 * Order matters: readPageSetup reads width, height, left, top, right, bottom by index.
	 */
	private InputField[] fieldArray;
	private JSlider marginSlider;
	
	/**
	 * Every field is parsed with NumberUtil.toInt, so the values are whole pixels.
	 */
	public PageSetup readPageSetup() {
		pageSetup.paperName = paperCombo.getSelectedItem().toString();
		int[] maValues = new int[fieldArray.length];
		for (int i = 0; i < maValues.length; i++) {
			maValues[i] = NumberUtil.toInt(fieldArray[i].getText());
		}
		pageSetup.setLeftMargin(maValues[2]);
		pageSetup.setTopMargin(maValues[3]);
		pageSetup.setRightMargin(maValues[4]);
		pageSetup.setBottomMargin(maValues[5]);
		pageSetup.width = maValues[0];
		pageSetup.height = maValues[1];
		
		return pageSetup;
	}
	
	/**
	 * selectSize stores the size in portrait form; the final orientSize, run after the radios are
	 * set, swaps it back to landscape when width exceeds height.
	 */
	public void setPageSetup(PageSetup value)
	{
		pageSetup = value;
		
		selectSize(pageSetup.width, pageSetup.height);
		leftMarginField.setText(String.valueOf(pageSetup.getLeftMargin()));
		topMarginField.setText(String.valueOf(pageSetup.getTopMargin()));
		rightMarginField.setText(String.valueOf(pageSetup.getRightMargin()));
		bottomMarginField.setText(String.valueOf(pageSetup.getBottomMargin()));
		verticalRadio.setSelected(pageSetup.width < pageSetup.height);
		horizontalRadio.setSelected(pageSetup.width > pageSetup.height);
		
		orientSize();
	}
	
	public PageSetupDialog(DocBuilder builder) {
		super(builder);
		
		checkInputs();
		
		setModal(true);
	}
	
	/**
	 * Builds and sizes the whole dialog; it must run once before any field is read.
	 */
	public void checkInputs() {
		setTitle(Messages.getText("swing.PageSetup"));
		
		getContentPane().add(buildFormPanel(), BorderLayout.CENTER);
		getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
	
		setSize(480, 220);
		centerOnScreen();
	}
	
	protected JPanel buildFormPanel() {
		JPanel formPanel = new JPanel();
		formPanel.setBorder(defaultBorder);
		
		paperCombo = new ChartTypeComboBox();
		
		// Each ISO size becomes pixels at 96 per inch, truncated. For example A4 is about 8.27 by
		// 11.69 inches, which gives 793x1122. Sizes the runtime cannot resolve are skipped.
		MediaSizeName[] namesArray = new MediaSizeName[] {
				MediaSizeName.ISO_A3, MediaSizeName.ISO_A4, MediaSizeName.ISO_A5,
				MediaSizeName.ISO_B4, MediaSizeName.ISO_B5,
		};
		String[] prefixes = new String[] {
				"A3", "A4", "A5", "B4", "B5"
		};
		for (int i = 0; i < namesArray.length; i++) {
			MediaSizeName name = namesArray[i];
			MediaSize size = MediaSize.getMediaSizeForName(name);
			if (size == null) continue;
			String title = new StringBuffer(prefixes[i]).append(" ").append(
					(int)(size.getX(MediaSize.INCH) * 96)).append("x").append(
					(int)(size.getY(MediaSize.INCH) * 96)).toString();
			
			paperCombo.addItem(new ChoiceItem(title,
					(int)(size.getX(MediaSize.INCH) * 96), (int)(size.getY(MediaSize.INCH) * 96)));
		}
		paperCombo.addItem(new ChoiceItem("400x300", 400, 300));
		paperCombo.addItem(new ChoiceItem("640x480", 640, 480));
		paperCombo.addItem(new ChoiceItem("800x600", 800, 600));
		// The user-defined entry is a plain String and must stay last, because selectSize casts
		// every earlier item to ChoiceItem and falls back to the last index.
		paperCombo.addItem(Messages.getText("doc.UserDefined"));
		paperCombo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// ChoiceItem code carries the width and index carries the height.
				if (paperCombo.getSelectedItem() instanceof ChoiceItem) {
					ChoiceItem size = (ChoiceItem)paperCombo.getSelectedItem();
					widthField.setText(String.valueOf(size.code));
					heightField.setText(String.valueOf(size.index));
				}
				// orientSize runs even for the user-defined entry, so the current fields are
				// re-oriented and their centimetre labels refreshed.
				orientSize();
			}
		});
		
		widthField = new InputField();
		heightField = new InputField();
		leftMarginField = new InputField();
		// The default margins are one inch each.
		leftMarginField.setText(String.valueOf(96F));
		topMarginField = new InputField();
		topMarginField.setText(String.valueOf(96F));
		rightMarginField = new InputField();
		rightMarginField.setText(String.valueOf(96F));
		bottomMarginField = new InputField();
		bottomMarginField.setText(String.valueOf(96F));
		
		widthCm = createTextField();
		heightCm = createTextField();
		leftCm = createTextField();
		topCm = createTextField();
		rightCm = createTextField();
		bottomCm = createTextField();
		// Must follow creation of all six centimetre fields, since it writes to each of them.
		updateCmLabels();
		
		ActionListener a = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				updateCmLabels();
			}
		};
		// Typed values only update their centimetre labels on an action event; readPageSetup reads
		// the field text directly.
		widthField.addActionListener(a);
		heightField.addActionListener(a);
		leftMarginField.addActionListener(a);
		rightMarginField.addActionListener(a);
		topMarginField.addActionListener(a);
		bottomMarginField.addActionListener(a);
		
		// Labels take no extra width (weightx 0) while input fields share it (weightx 50).
		formPanel.setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.EAST;
		c.gridheight = 1;
		c.gridwidth = 1;
		c.gridx = 1;
		c.gridy = 1;
		c.weightx = 0;
		c.fill = GridBagConstraints.NONE;
		formPanel.add(new JLabel(" " + Messages.getText("doc.Paper") + ":"), c);
		
		c.gridwidth = 2;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 50;
		c.gridx = 2;
		formPanel.add(paperCombo, c);
		
		this.verticalRadio = new JRadioButton(Messages.getText("doc.PaperVertical"), true);
		this.horizontalRadio = new JRadioButton(Messages.getText("doc.PaperHorizontal"));
		// ChangeListener also fires on rollover and press, but orientSize is idempotent, so
		// repeated calls do no harm.
		ChangeListener c2 = new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				orientSize();
			}
		};
		verticalRadio.addChangeListener(c2);
		horizontalRadio.addChangeListener(c2);
		ButtonGroup group = new ButtonGroup();
		JPanel verticalPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
		verticalPanel.setBorder(SwingUtil.getTextFieldBorder());
		group.add(horizontalRadio);
		group.add(verticalRadio);
		verticalPanel.add(verticalRadio);
		verticalPanel.add(horizontalRadio);
		
		c.gridwidth = 1;
		c.gridy = 1;
		c.gridx = 4;
		c.weightx = 0;
		c.fill = GridBagConstraints.NONE;
		formPanel.add(new JLabel(" " + Messages.getText("doc.PaperDirection") + ":"), c);
		c.gridwidth = 2;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 50;
		c.gridx = 5;
		formPanel.add(verticalPanel, c);
		
		
		c.gridwidth = 1;
		int i = 1;
		c.gridy = 2;
		c.gridx = i++;
		c.weightx = 0;
		c.fill = GridBagConstraints.NONE;
		formPanel.add(new JLabel(" " + Messages.getText("doc.a.Width") + ":"), c);
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 50;
		c.gridx = i++;
		formPanel.add(widthField, c);
		c.weightx = 0;
		c.gridx = i++;
		c.fill = GridBagConstraints.HORIZONTAL;
		formPanel.add(widthCm, c);
		c.weightx = 0;
		c.gridx = i++;
		c.fill = GridBagConstraints.NONE;
		formPanel.add(new JLabel(" " + Messages.getText("doc.a.Height") + ":"), c);
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 50;
		c.gridx = i++;
		formPanel.add(heightField, c);
		
		c.weightx = 0;
		c.gridx = i++;
		c.fill = GridBagConstraints.HORIZONTAL;
		formPanel.add(heightCm, c);
		
		i = 1;
		c.gridy = 3;
		c.gridx = i++;
		c.weightx = 0;
		c.fill = GridBagConstraints.NONE;
		formPanel.add(new JLabel(" " + Messages.getText("doc.PaperLeftMargin") + ":"), c);
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 50;
		c.gridx = i++;
		formPanel.add(leftMarginField, c);
		c.weightx = 0;
		c.gridx = i++;
		c.fill = GridBagConstraints.HORIZONTAL;
		formPanel.add(leftCm, c);
		c.weightx = 0;
		c.gridx = i++;
		c.fill = GridBagConstraints.NONE;
		formPanel.add(new JLabel(" " + Messages.getText("doc.PaperRightMargin") + ":"), c);
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 50;
		c.gridx = i++;
		formPanel.add(rightMarginField, c);
		c.weightx = 0;
		c.gridx = i++;
		c.fill = GridBagConstraints.HORIZONTAL;
		formPanel.add(rightCm, c);
		
		i = 1;
		c.gridy = 4;
		c.gridx = i++;
		c.weightx = 0;
		c.fill = GridBagConstraints.NONE;
		formPanel.add(new JLabel(" " + Messages.getText("doc.PaperTopMargin") + ":"), c);
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 50;
		c.gridx = i++;
		formPanel.add(topMarginField, c);
		c.weightx = 0;
		c.gridx = i++;
		c.fill = GridBagConstraints.HORIZONTAL;
		formPanel.add(topCm, c);
		c.weightx = 0;
		c.gridx = i++;
		c.fill = GridBagConstraints.NONE;
		formPanel.add(new JLabel(" " + Messages.getText("doc.PaperBottomMargin") + ":"), c);
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 50;
		c.gridx = i++;
		formPanel.add(bottomMarginField, c);
		c.weightx = 0;
		c.gridx = i++;
		c.fill = GridBagConstraints.HORIZONTAL;
		formPanel.add(bottomCm, c);
		
		c.gridy = 5;
		c.gridx = 1;
		c.weightx = 0;
		c.fill = GridBagConstraints.NONE;
		formPanel.add(new JLabel(" " + Messages.getText("doc.PaperMargin") + ":"), c);
		
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridx = 2;
		c.weightx = 100;
		c.gridwidth = 5;
		// The first column is the margin in pixels at 96 per inch and is stored as the menu item's
		// name. For example 19 is about 0.5cm (0.5 × 37.8).
		final String[][] marginArray = new String[][] {
			{ "24", Messages.getText("doc.Inch", "0.25")  },
			{ "48", Messages.getText("doc.Inch", "0.5")  },
			{ "96", Messages.getText("doc.Inch", "1") },
			{ "19", "0.5cm" },
			{ "38", "1cm" },
			{ "76", "2cm" },
		};
		final JToolBar marginBar = new JToolBar();
		marginBar.setLayout(new BorderLayout());
		marginBar.setRollover(true);
		marginBar.setFloatable(false);
		marginBar.setBorder(SwingUtil.getTextFieldBorder());
		
		// The slider sets all four margins at once, from 0 to 200 pixels.
		marginSlider = new JSlider(JSlider.HORIZONTAL, 0, 200, 0);
		marginSlider.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				JSlider slider = (JSlider)e.getSource();
				String value = String.valueOf(slider.getValue());
				topMarginField.setText(value);
				leftMarginField.setText(value);
				rightMarginField.setText(value);
				bottomMarginField.setText(value);
				// The slider only fires when its value changes, so picking a preset equal to the
				// current slider position leaves hand-edited margins untouched.
				updateCmLabels();
			}
		});
		marginBar.add(marginSlider, BorderLayout.CENTER);
		
		ActionListener a2 = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JMenuItem item = (JMenuItem)e.getSource();
				marginSlider.setValue(
						NumberUtil.toInt(item.getName()));
			}
		};
		PopupButton popupButton = new PopupButton(null, "margin");
		popupButton.setPopupPosition(4);
		for (int j = 0; j < marginArray.length; j++) {
			JMenuItem item = new JMenuItem(marginArray[j][1]);
			item.setName(marginArray[j][0]);
			item.addActionListener(a2);
			popupButton.getPopupMenu().add(item);
		}
		marginBar.add(popupButton, BorderLayout.EAST);
		formPanel.add(marginBar, c);
		
		// Fires the combo listener, which fills width and height from the fifth entry (B5 when all
		// ISO sizes resolve) and orients them.
		paperCombo.setSelectedIndex(4);
		
		fieldArray = new InputField[] {
				widthField, heightField, leftMarginField,
				topMarginField, rightMarginField, bottomMarginField
		};
		
		return formPanel;
	}
	
	/**
	 * Read-only display 60 pixels wide, with the minimum size pinned so the grid cannot shrink it.
	 */
	private JTextField createTextField() {
		JTextField field = new JTextField();
		field.setPreferredSize(new Dimension(60, field.getPreferredSize().height));
		field.setMinimumSize(field.getPreferredSize());
		field.setSize(field.getPreferredSize());
		field.setEditable(false);
		return field;
	}
	
	private void updateCmLabels() {
		widthCm.setText(new StringBuffer(String.valueOf(formatCm(widthField.getText()))).append("cm").toString());
		heightCm.setText(new StringBuffer(String.valueOf(formatCm(heightField.getText()))).append("cm").toString());
		topCm.setText(new StringBuffer(String.valueOf(formatCm(topMarginField.getText()))).append("cm").toString());
		leftCm.setText(new StringBuffer(String.valueOf(formatCm(leftMarginField.getText()))).append("cm").toString());
		rightCm.setText(new StringBuffer(String.valueOf(formatCm(rightMarginField.getText()))).append("cm").toString());
		bottomCm.setText(new StringBuffer(String.valueOf(formatCm(bottomMarginField.getText()))).append("cm").toString());
	}
	
	// pixels at 96 dpi to centimetres
	private String formatCm(String c) {
		return NumberFormat.getNumberInstance().format(NumberUtil.toInt(c) / 37.79527559);
	}
	
	/**
	 * Reorders the two values to match the radios. For example 800 and 600 with vertical selected
	 * become width 600 and height 800.
	 */
	protected void orientSize() {
		int h = NumberUtil.toInt(widthField.getText());
		int v = NumberUtil.toInt(heightField.getText());
		
		if (verticalRadio.isSelected()) {
			widthField.setText(String.valueOf(Math.min(h, v)));
			heightField.setText(String.valueOf(Math.max(h, v)));
		}
		else {
			widthField.setText(String.valueOf(Math.max(h, v)));
			heightField.setText(String.valueOf(Math.min(h, v)));
		}
		updateCmLabels();
	}
	
	/**
	 * Selects the horizontal radio for landscape, then compares in portrait order (smaller first).
	 * The loop stops before the last, user-defined entry.
	 */
	private void selectSize(int width, int height) {
		
		horizontalRadio.setSelected(width > height);
		if (width > height) {
			int t = width;
			width = height;
			height = t;
		}
		boolean c = false;
		for (int i = 0; i < paperCombo.getItemCount() - 1; i++) {
			ChoiceItem ci = (ChoiceItem)paperCombo.getItemAt(i);
			if (ci.code == width && ci.index == height) {
				paperCombo.setSelectedIndex(i);
				c = true;
				break;
			}
		}
		// With no match the fields receive the portrait values; the caller's orientSize restores
		// the orientation.
		if (!c) {
			paperCombo.setSelectedIndex(paperCombo.getItemCount() - 1);
			widthField.setText(String.valueOf(width));
			heightField.setText(String.valueOf(height));
		}
	}
	
	/**
	 * When user-defined is selected, a new ChoiceItem is built from the current field values.
	 */
	public ChoiceItem getPaperSize() {
		if (paperCombo.getSelectedItem() instanceof ChoiceItem) {
			return (ChoiceItem)paperCombo.getSelectedItem();
		}
		return new ChoiceItem(Messages.getText("doc.UserDefined"),
				NumberUtil.toInt(widthField.getText()),
				NumberUtil.toInt(heightField.getText()));
	}
	
}
