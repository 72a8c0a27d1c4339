package com.hg.swing;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import com.hg.util.ColorUtil;
import com.hg.util.Messages;

/**
 * Toolbar button for a color: the icon shows the color in a bar under it, the popup offers a
 * palette, no color and a color chooser. A pick notifies changeListener; the component name is
 * the name of the property set.
 */
public class ColorButton extends PopupButton {

	private static final String[] PALETTE = { "#000000", "#808080", "#c0c0c0", "#ffffff", "#800000", "#ff0000",
			"#ffc0cb", "#ffa500", "#808000", "#ffff00", "#008000", "#00ff00", "#008080", "#00ffff", "#000080",
			"#0000ff", "#800080", "#ff00ff", "#a52a2a", "#f5deb3" };

	public ChangeListener changeListener;
	/**
	 * A button added to the end of the popup, e.g. for a background image.
	 */
	public JButton extraButton;

	private Color color;
	private ImageIcon baseIcon;
	private JToolBar tools;

	public ColorButton(String name, String label, String icon, Color color) {
		super(label, icon);
		setName(name);
		baseIcon = Resource.getIcon(icon);
		JPanel swatches = new JPanel(new GridLayout(0, 5, 1, 1));
		ActionListener pick = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				pickColor(ColorUtil.parseColor(((JButton) e.getSource()).getName(), null));
			}
		};
		for (int i = 0; i < PALETTE.length; i++) {
			JButton b = new JButton(createIcon(null, ColorUtil.parseColor(PALETTE[i], null), 16, 16));
			b.setName(PALETTE[i]);
			b.setToolTipText(PALETTE[i]);
			b.setPreferredSize(new Dimension(22, 22));
			b.addActionListener(pick);
			swatches.add(b);
		}
		tools = new JToolBar();
		tools.setFloatable(false);
		JButton none = new JButton(Resource.getIcon("clear"));
		none.setToolTipText(Messages.getText("swing.Clear"));
		none.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				pickColor(null);
			}
		});
		tools.add(none);
		JButton more = new JButton(Resource.getIcon("color"));
		more.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				popupMenu.setVisible(false);
				Color c = JColorChooser.showDialog(ColorButton.this, getToolTipText(), getColor());
				if (c != null) {
					pickColor(c);
				}
			}
		});
		tools.add(more);
		popupMenu.setLayout(new BorderLayout());
		popupMenu.add(swatches, BorderLayout.CENTER);
		popupMenu.add(tools, BorderLayout.SOUTH);
		setColor(color);
	}

	public void showPopup() {
		// extraButton is set after construction, so it joins the popup on first show.
		if (extraButton != null && extraButton.getParent() != tools) {
			extraButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					popupMenu.setVisible(false);
				}
			});
			tools.add(extraButton);
		}
		super.showPopup();
	}

	private void pickColor(Color c) {
		popupMenu.setVisible(false);
		setColor(c);
		if (changeListener != null) {
			changeListener.stateChanged(new ChangeEvent(this));
		}
	}

	/**
	 * Null means no color.
	 */
	public Color getColor() {
		return color;
	}

	public void setColor(Color c) {
		this.color = c;
		setIcon(createIcon(baseIcon, c, baseIcon.getIconWidth(), baseIcon.getIconHeight()));
	}

	/**
	 * The color as hex text, "" for no color.
	 */
	public String getValue() {
		return color == null ? "" : ColorUtil.toHexString(color);
	}

	public void setValue(String value) {
		setColor(ColorUtil.parseColor(value, null));
	}

	/**
	 * The base icon with the color in a bar along its bottom; without a base, a plain swatch.
	 */
	private static ImageIcon createIcon(ImageIcon base, Color c, int w, int h) {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		if (base != null) {
			g.drawImage(base.getImage(), 0, 0, null);
		}
		int bar = base != null ? 4 : h;
		if (c != null) {
			g.setColor(c);
			g.fillRect(0, h - bar, w, bar);
		}
		g.setColor(Color.GRAY);
		g.drawRect(0, h - bar, w - 1, bar - 1);
		g.dispose();
		return new ImageIcon(img);
	}

}
