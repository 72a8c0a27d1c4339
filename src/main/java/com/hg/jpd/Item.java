/*
 * Turns one form widget's stored attributes into a live Swing editor and back. getComp builds the
 * component once from the type and the "value" attribute and caches it in comp. getValue reads the
 * current value from whichever component was built, and check tests that value against the
 * constraint attributes. The image, file, color and sign editors write their results straight into
 * attrs, so getValue falls back to the attribute for them. setValue and reset drop the cached
 * editor so the next getComp rebuilds it from attrs, and paintComp draws an editor that has no
 * screen peer through one shared CellRendererPane.
 */
package com.hg.jpd;

import com.hg.data.RowSet;
import com.hg.swing.RowSetTableModel;
import com.hg.util.ColorUtil;
import com.hg.util.MapUtil;
import com.hg.util.Messages;
import com.hg.util.NumberUtil;
import com.hg.util.RowSetUtil;
import com.hg.util.StringUtil;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.CellRendererPane;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.text.JTextComponent;

/**
 * A form widget on a page: its name, bounds in page units, type (as doc/FormField lists them)
 * and attributes (value, option, tooltip, color, font, enable, visible, ...). getComp builds the
 * Swing editor for the type.
 */
public class Item {

	/** draws the value of "xlabel" items; set by the XDoc viewer */
	public static DocRenderer xdocRender;

	/**
	 * One pane serves every item; paintComp locks it because painting adds the component to it and
	 * then removes it again.
	 */
	private static CellRendererPane rendererPane = new CellRendererPane();

	String name;
	/**
	 * Also becomes the component's bounds, and its width and height size xlabel renders and sign
	 * canvases and choose the layout of sliders and button panels.
	 */
	Rectangle bounds;
	String type;
	/**
	 * A raw name-to-value map; editors put a new "value" into it, and Jpd.toXml writes every entry
	 * out as an att element.
	 */
	Map attrs;
	/**
	 * Cached editor; null until the first getComp and again after setValue.
	 */
	private JComponent comp;
	/** the value the document gave, which reset puts back */
	private String initial;

	/**
	 * An option of a combo or list: its value and the label shown.
	 */
	static class Option {
		String value, label;

		/**
		 * Combos and lists show the label, while getValue reports the value.
		 */
		public String toString() {
			return label;
		}
	}

	public Item(String name, Rectangle bounds, String type, Map attrs) {
		this.name = name;
		this.bounds = bounds;
		// A null type yields a plain text field, as does any type createComp does not recognise.
		this.type = type == null ? "text" : type;
		this.attrs = attrs;
		// Captured at construction, before any editor has written into attrs.
		initial = getAttr("value");
	}

	String getAttr(String key) {
		// A missing key reads as the empty string, so callers test length() rather than null.
		return MapUtil.getString(attrs, key, "");
	}

	/**
	 * The options, one "value,label" per line; a line without a comma is both.
	 */
	private Option[] getOptions() {
		String option = getAttr("option");
		if (option.length() == 0) {
			return new Option[0];
		}
		// Only the first comma splits a line. For example, "a,Apple\nb" gives (a, Apple) and (b,
		// b), and "c,x,y" gives value c with label "x,y".
		String[] lines = option.split("\n");
		Option[] options = new Option[lines.length];
		for (int i = 0; i < lines.length; i++) {
			options[i] = new Option();
			int pos = lines[i].indexOf(',');
			options[i].value = pos >= 0 ? lines[i].substring(0, pos) : lines[i];
			options[i].label = pos >= 0 ? lines[i].substring(pos + 1) : lines[i];
		}
		return options;
	}

	/**
	 * An entry of "true" matches every option, so a value of "true" selects all of them.
	 */
	private static boolean contains(String[] values, String value) {
		for (int i = 0; i < values.length; i++) {
			if (values[i].equals(value) || values[i].equals("true")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The Swing editor of this item, built on first use.
	 */
	public JComponent getComp() {
		if (comp == null) {
			comp = createComp();
			// The settings below apply to every type after it is built, so the type branches need
			// not repeat them.
			comp.setBounds(bounds);
			String tooltip = getAttr("tooltip");
			if (tooltip.length() > 0) {
				comp.setToolTipText(tooltip);
			}
			if (getAttr("color").length() > 0) {
				// The current background is the fallback when the color text cannot be parsed.
				comp.setBackground(ColorUtil.parseColor(getAttr("color"), comp.getBackground()));
			}
			applyFont(comp);
			// Only the exact text "false" disables or hides; a "hidden" item is built as a label
			// but never made visible.
			comp.setEnabled(!getAttr("enable").equals("false"));
			comp.setVisible(!getAttr("visible").equals("false") && !type.equals("hidden"));
		}
		return comp;
	}

	private JComponent createComp() {
		// Read once at build time; the listeners below write new values into attrs, not into this
		// local.
		final String value = getAttr("value");
		if (type.equals("password")) {
			return new JPasswordField(value);
		} else if (type.equals("textarea")) {
			JTextArea area = new JTextArea(value);
			area.setLineWrap(true);
			return area;
		} else if (type.equals("html")) {
			return new JEditorPane("text/html", value);
		} else if (type.equals("label") || type.equals("stat") || type.equals("hidden")) {
			return new JLabel(value);
		} else if (type.equals("xlabel")) {
			JLabel label = new JLabel();
			try {
				// Renders at the item's own size. Any exception, including one from an unset
				// xdocRender, falls back to showing the XDoc text.
				label.setIcon(new ImageIcon(xdocRender.render(value, bounds.width, bounds.height)));
			} catch (Exception e) {
				label.setText(value);
			}
			return label;
		} else if (type.equals("date")) {
			ValueEditor editor = new ValueEditor();
			editor.setValue(value);
			return editor;
		} else if (type.equals("combo") || type.equals("select") || type.equals("xselect")) {
			Option[] options = getOptions();
			JComboBox combo = new JComboBox(options);
			// Only "select" is closed; "combo" and "xselect" accept typed text, which getValue
			// then returns as it stands.
			combo.setEditable(!type.equals("select"));
			// This first shows the raw value; the loop then replaces it with the option whose
			// value matches, the last match winning.
			combo.setSelectedItem(value);
			for (int i = 0; i < options.length; i++) {
				if (options[i].value.equals(value)) {
					combo.setSelectedIndex(i);
				}
			}
			return combo;
		} else if (type.equals("list")) {
			Option[] options = getOptions();
			JList list = new JList(options);
			// The value is a comma list; for example, "a,c" selects the options whose values are a
			// and c.
			String[] values = value.split(",");
			for (int i = 0; i < options.length; i++) {
				if (contains(values, options[i].value)) {
					list.addSelectionInterval(i, i);
				}
			}
			return list;
		} else if (type.equals("radio") || type.equals("check") || type.equals("pcheck")) {
			Option[] options = getOptions();
			// A box wider than tall lays the buttons out in one row, otherwise in one column.
			JPanel panel = new JPanel(bounds.width > bounds.height ? new GridLayout(1, 0) : new GridLayout(0, 1));
			panel.setOpaque(false);
			ButtonGroup group = new ButtonGroup();
			String[] values = value.split(",");
			for (int i = 0; i < options.length; i++) {
				AbstractButton b = type.equals("radio") ? (AbstractButton) new JRadioButton(options[i].label) : new JCheckBox(options[i].label);
				// The action command carries the option value, which getValue joins for the
				// selected buttons.
				b.setActionCommand(options[i].value);
				b.setSelected(contains(values, options[i].value));
				b.setOpaque(false);
				b.setEnabled(!getAttr("enable").equals("false"));
				if (type.equals("radio")) {
					// Only radios are grouped, so at most one of them is selected; checks stay
					// independent.
					group.add(b);
				}
				panel.add(b);
			}
			return panel;
		} else if (type.equals("image") || type.equals("sign")) {
			final JLabel label = new JLabel();
			// Reads a data URL, path or URL; null when nothing readable is found.
			BufferedImage img = loadImage(value);
			if (type.equals("sign")) {
				return createSignArea(label, img, value);
			}
			if (img != null) {
				// Each side is at least 1 pixel because getScaledInstance rejects a zero width or
				// height.
				label.setIcon(new ImageIcon(img.getScaledInstance(Math.max(bounds.width, 1), Math.max(bounds.height, 1), Image.SCALE_SMOOTH)));
			} else {
				label.setText(Messages.getText("swing.Select"));
			}
			// a click chooses the picture, as the HTML form's image input does
			label.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent e) {
					JFileChooser chooser = new JFileChooser();
					chooser.setFileFilter(new FileNameExtensionFilter("Image", ImageIO.getReaderFileSuffixes()));
					if (label.isEnabled() && chooser.showOpenDialog(label) == JFileChooser.APPROVE_OPTION) {
						try {
							File f = chooser.getSelectedFile();
							// The image subtype comes from the text after the last dot, in lower
							// case; for example, "Photo.JPG" gives "data:image/jpg;base64,...". A
							// name without a dot uses the whole name.
							String ext = f.getName().substring(f.getName().lastIndexOf('.') + 1).toLowerCase();
							attrs.put("value", "data:image/" + ext + ";base64," + StringUtil.encodeBase64(readFile(f)));
							label.setText(null);
							// Scales the new picture to the label's current on-screen size rather
							// than to bounds.
							label.setIcon(new ImageIcon(loadImage(getAttr("value")).getScaledInstance(label.getWidth(), label.getHeight(), Image.SCALE_SMOOTH)));
						} catch (Exception ex) {
							com.hg.swing.ErrorReporter.report(label, ex);
						}
					}
				}
			});
			return label;
		} else if (type.equals("file") || type.equals("audio") || type.equals("video")) {
			// Shows the file name held in a data URL, or the raw value otherwise.
			final JButton button = new JButton(fileName(value));
			button.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					JFileChooser chooser = new JFileChooser();
					if (chooser.showOpenDialog(button) == JFileChooser.APPROVE_OPTION) {
						try {
							File f = chooser.getSelectedFile();
							// The name is URL-encoded so that fileName can decode it; for example,
							// "a b.txt" is stored as "a+b.txt".
							attrs.put("value", "data:" + URLEncoder.encode(f.getName(), "UTF-8") + ";base64," + StringUtil.encodeBase64(readFile(f)));
							button.setText(f.getName());
						} catch (Exception ex) {
							com.hg.swing.ErrorReporter.report(button, ex);
						}
					}
				}
			});
			return button;
		} else if (type.equals("button")) {
			return new JButton(value);
		} else if (type.equals("color")) {
			final JButton button = new JButton(value);
			// A value that cannot be parsed shows as white.
			button.setBackground(ColorUtil.parseColor(value, Color.white));
			button.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					Color c = JColorChooser.showDialog(button, name, button.getBackground());
					if (c != null) {
						attrs.put("value", ColorUtil.toHexString(c));
						button.setBackground(c);
						button.setText(ColorUtil.toHexString(c));
					}
				}
			});
			return button;
		} else if (type.equals("slider")) {
			// between minValue and maxValue, 0 to 100 without them; upright in a box taller than wide
			int min = NumberUtil.toInt(getAttr("minValue"), 0);
			// max is never below min, and the value is clamped into the range. For example,
			// minValue 10 with maxValue 5 gives the range 10..10, and a value of "200" with no
			// limits shows 100.
			int max = Math.max(min, NumberUtil.toInt(getAttr("maxValue"), 100));
			JSlider slider = new JSlider(bounds.width > bounds.height ? JSlider.HORIZONTAL : JSlider.VERTICAL, min, max,
					Math.min(max, Math.max(min, NumberUtil.toInt(value, min))));
			slider.setOpaque(false);
			return slider;
		} else if (type.equals("table")) {
			try {
				// If the value does not parse as a row set, the raw text is shown in a text area
				// instead.
				RowSet rs = RowSetUtil.parse(value);
				JTable table = new JTable(new RowSetTableModel(rs));
				JScrollPane pane = new JScrollPane(table);
				// The returned component is the scroll pane, not the table, so getValue finds the
				// row set through this client property.
				pane.putClientProperty("rowSet", rs);
				return pane;
			} catch (Exception e) {
				return new JTextArea(value);
			}
		}
		return new JTextField(value);
	}

	private static byte[] readFile(File f) throws java.io.IOException {
		FileInputStream in = new FileInputStream(f);
		// The array is sized from the file's length, so the whole file is read in one buffer.
		byte[] data = new byte[(int) f.length()];
		int n = 0;
		// Loops because read may return fewer bytes than were asked for.
		while (n < data.length) {
			n += in.read(data, n, data.length - n);
		}
		in.close();
		return data;
	}

	/**
	 * A sign input: a drawing area with Clear, as the HTML form's; the drawing is the value, a
	 * PNG data URL.
	 */
	private JComponent createSignArea(final JLabel label, BufferedImage img, String value) {
		// At least 1x1 pixel; the ARGB type lets Clear leave the canvas transparent.
		final BufferedImage sign = new BufferedImage(Math.max(bounds.width, 1), Math.max(bounds.height, 1), BufferedImage.TYPE_INT_ARGB);
		if (img != null) {
			Graphics2D g = sign.createGraphics();
			// A drawing already present in the value is stretched to fill the canvas.
			g.drawImage(img, 0, 0, sign.getWidth(), sign.getHeight(), null);
			g.dispose();
		} else {
			// With no readable image, the value text is shown over the empty canvas.
			label.setText(value);
		}
		label.setIcon(new ImageIcon(sign));
		// The label gets a layout so that the Clear button can sit along its bottom edge.
		label.setLayout(new BorderLayout());
		JButton clear = new JButton(Messages.getText("swing.Clear"));
		label.add(clear, BorderLayout.SOUTH);
		clear.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (!label.isEnabled()) {
					return;
				}
				Graphics2D g = sign.createGraphics();
				// The Clear composite makes the pixels fully transparent rather than painting a
				// colour over them.
				g.setComposite(java.awt.AlphaComposite.Clear);
				g.fillRect(0, 0, sign.getWidth(), sign.getHeight());
				g.dispose();
				attrs.put("value", "");
				label.repaint();
			}
		});
		MouseAdapter pen = new MouseAdapter() {
			// Set on each press; every drag draws from it and then moves it on, so strokes join
			// up.
			Point last;

			public void mousePressed(MouseEvent e) {
				last = e.getPoint();
			}

			public void mouseDragged(MouseEvent e) {
				if (!label.isEnabled()) {
					return;
				}
				Graphics2D g = sign.createGraphics();
				g.setRenderingHint(java.awt.RenderingHints.KEY_ANTIALIASING, java.awt.RenderingHints.VALUE_ANTIALIAS_ON);
				g.setColor(Color.black);
				g.setStroke(new BasicStroke(2));
				g.drawLine(last.x, last.y, e.getX(), e.getY());
				g.dispose();
				last = e.getPoint();
				label.repaint();
				try {
					// Re-encodes the canvas as PNG after every stroke so attrs always holds the
					// current drawing; a write failure leaves the previous value in place.
					java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
					ImageIO.write(sign, "png", png);
					attrs.put("value", "data:image/png;base64," + StringUtil.encodeBase64(png.toByteArray()));
				} catch (java.io.IOException ex) {
				}
			}
		};
		// Registered twice because presses arrive through MouseListener and drags through
		// MouseMotionListener.
		label.addMouseListener(pen);
		label.addMouseMotionListener(pen);
		return label;
	}

	/**
	 * The font attribute: "name=..;size=..;color=..;style=bold,italic".
	 */
	private void applyFont(JComponent c) {
		String font = getAttr("font");
		if (font.length() == 0) {
			return;
		}
		// Name and size start from the component's font, so unnamed parts are kept, but style
		// starts at PLAIN. For example, "size=14;style=bold" keeps the name and gives bold 14.
		Font f = c.getFont();
		String fontName = f.getName();
		int size = f.getSize();
		int style = Font.PLAIN;
		String[] attrs = font.split(";");
		for (int i = 0; i < attrs.length; i++) {
			// Entries without "=" or with nothing after it are skipped, and a size that does not
			// parse is ignored.
			String[] av = attrs[i].split("=");
			if (av.length < 2) {
				continue;
			}
			if (av[0].equals("name")) {
				fontName = av[1];
			} else if (av[0].equals("size")) {
				try {
					size = Integer.parseInt(av[1]);
				} catch (NumberFormatException e) {
				}
			} else if (av[0].equals("color")) {
				setForeground(c, ColorUtil.parseColor(av[1], Color.black));
			} else if (av[0].equals("style")) {
				if (av[1].indexOf("bold") >= 0) {
					style |= Font.BOLD;
				}
				if (av[1].indexOf("italic") >= 0) {
					style |= Font.ITALIC;
				}
			}
		}
		setFont(c, new Font(fontName, style, size));
	}

	private static void setFont(Component c, Font f) {
		c.setFont(f);
		// For radio and check panels the font also goes to each button in the panel.
		if (c instanceof JPanel) {
			Component[] cs = ((JPanel) c).getComponents();
			for (int i = 0; i < cs.length; i++) {
				cs[i].setFont(f);
			}
		}
	}

	private static void setForeground(Component c, Color color) {
		c.setForeground(color);
		if (c instanceof JPanel) {
			Component[] cs = ((JPanel) c).getComponents();
			for (int i = 0; i < cs.length; i++) {
				cs[i].setForeground(color);
			}
		}
	}

	/**
	 * A data URL ("data:...;base64,..."), file path or URL as an image, or null.
	 */
	private static BufferedImage loadImage(String value) {
		try {
			if (value.startsWith("data:") && value.indexOf(";base64,") > 0) {
				// 8 is the length of ";base64,"; the bytes after it are decoded.
				byte[] data = StringUtil.decodeBase64(value.substring(value.indexOf(";base64,") + 8));
				return ImageIO.read(new ByteArrayInputStream(data));
			} else if (value.length() > 0) {
				// Anything else is opened through FileHandle. Every exception is swallowed, so
				// failures return null.
				return ImageIO.read(new com.hg.util.FileHandle(value).openStream());
			}
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * The file name held in a "data:name;base64,..." value.
	 */
	private static String fileName(String value) {
		if (value.startsWith("data:") && value.indexOf(";base64,") > 0) {
			try {
				// The text between "data:" and ";base64," is URL-decoded and reduced to its last
				// path part; for example, "data:a+b.txt;base64,..." gives "a b.txt".
				return new File(URLDecoder.decode(value.substring(5, value.indexOf(";base64,")), "UTF-8")).getName();
			} catch (Exception e) {
			}
		}
		return value;
	}

	/**
	 * The value as the editor holds it; comma lists for lists, checks and radios.
	 */
	String getValue() {
		// Before an editor is built, the attribute holds the value.
		if (comp == null) {
			return getAttr("value");
		}
		if (comp instanceof ValueEditor) {
			return ((ValueEditor) comp).getValue();
		} else if (comp instanceof JTextField || comp instanceof JTextArea || comp instanceof JEditorPane) {
			// JPasswordField extends JTextField, so password items are read here as well.
			return ((JTextComponent) comp).getText();
		} else if (comp instanceof JSlider) {
			return String.valueOf(((JSlider) comp).getValue());
		} else if (comp instanceof JComboBox) {
			Object o = ((JComboBox) comp).getSelectedItem();
			// A chosen option yields its value; text typed into an editable combo comes back as a
			// String.
			return o instanceof Option ? ((Option) o).value : o == null ? "" : o.toString();
		} else if (comp instanceof JList) {
			java.util.List selected = ((JList) comp).getSelectedValuesList();
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < selected.size(); i++) {
				if (i > 0) {
					sb.append(',');
				}
				sb.append(((Option) selected.get(i)).value);
			}
			return sb.toString();
		} else if (comp instanceof JPanel) {
			// Only the radio, check and pcheck types build a JPanel, so every child here is a
			// button.
			Component[] cs = comp.getComponents();
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < cs.length; i++) {
				AbstractButton b = (AbstractButton) cs[i];
				if (b.isSelected()) {
					if (sb.length() > 0) {
						sb.append(',');
					}
					sb.append(b.getActionCommand());
				}
			}
			return sb.toString();
		} else if (comp.getClientProperty("rowSet") != null) {
			try {
				return RowSetUtil.format((RowSet) comp.getClientProperty("rowSet"));
			} catch (Exception e) {
			}
		}
		// Labels, buttons and the image, file, color and sign editors report the attribute, which
		// their choosers keep current.
		return getAttr("value");
	}

	/**
	 * Sets the value; the editor is built anew on the next getComp.
	 */
	void setValue(String value) {
		// Stored in attrs so that toXml writes it out; the old editor is discarded.
		attrs.put("value", value);
		comp = null;
	}

	/**
	 * The first check the value fails, of those the HTML form makes (notNull, min/maxLength,
	 * dataType, min/maxValue, regExp), as a message (regTip when given); null when it passes.
	 */
	String check() {
		String v = getValue();
		// An empty value passes every other rule and fails only when notNull is "true".
		if (v.length() == 0) {
			return getAttr("notNull").equals("true") ? name + ": " + Messages.getText("doc.a.NotNull") : null;
		}
		String type = getAttr("dataType");
		// dataType names paired with patterns that must match the whole value. For example,
		// "number" accepts "-3." and ".5" but not "1e3", and "date" needs a four-digit year.
		String[] patterns = {"int", "-?\\d+", "number", "-?\\d+(\\.\\d*)?|-?\\.\\d+", "date", "\\d{4}-\\d{1,2}-\\d{1,2}", "time",
				"\\d{1,2}:\\d{2}(:\\d{2})?", "datetime", "\\d{4}-\\d{1,2}-\\d{1,2} \\d{1,2}:\\d{2}(:\\d{2})?", "email", "[^@\\s]+@[^@\\s]+\\.[^@\\s]+"};
		String failed = null;
		// Length comes first. A limit that does not parse counts as 0, so a maxLength of "x" fails
		// any non-empty value.
		if (getAttr("minLength").length() > 0 && v.length() < NumberUtil.toInt(getAttr("minLength"), 0)) {
			failed = "minLength";
		} else if (getAttr("maxLength").length() > 0 && v.length() > NumberUtil.toInt(getAttr("maxLength"), 0)) {
			failed = "maxLength";
		}
		// Steps two at a time over the pairs; a dataType not listed passes.
		for (int i = 0; failed == null && i < patterns.length; i += 2) {
			if (type.equals(patterns[i]) && !v.matches(patterns[i + 1])) {
				failed = "dataType";
			}
		}
		// These run only while nothing has failed, so at most one rule is ever reported.
		if (failed == null && getAttr("minValue").length() > 0 && compare(v, getAttr("minValue")) < 0) {
			failed = "minValue";
		} else if (failed == null && getAttr("maxValue").length() > 0 && compare(v, getAttr("maxValue")) > 0) {
			failed = "maxValue";
		} else if (failed == null && getAttr("regExp").length() > 0 && !v.matches(getAttr("regExp"))) {
			failed = "regExp";
		}
		if (failed == null) {
			return null;
		}
		// The message key is the failed rule with its first letter capitalised, followed by the
		// limit; for example, "minLength" reads "doc.a.MinLength" and then the minLength value.
		return getAttr("regTip").length() > 0 ? getAttr("regTip")
				: name + ": " + Messages.getText("doc.a." + Character.toUpperCase(failed.charAt(0)) + failed.substring(1)) + " " + getAttr(failed);
	}

	/**
	 * Numbers by value, other values (dates, text) as text.
	 */
	private static int compare(String a, String b) {
		try {
			// Both parse as numbers, so "9" is below "10"; if either does not parse, text order
			// applies, and "9a" sorts after "10".
			return Double.compare(Double.parseDouble(a), Double.parseDouble(b));
		} catch (NumberFormatException e) {
			return a.compareTo(b);
		}
	}

	/**
	 * Puts back the value the document gave.
	 */
	void reset() {
		// Goes through setValue, so the editor is rebuilt from the original value on the next
		// getComp.
		setValue(initial);
	}

	/**
	 * Paints a component that is not on screen at its bounds.
	 */
	public static void paintComp(Graphics2D g, JComponent comp) {
		// Bounds are saved before painting and put back afterwards, once the component has been
		// removed from the pane.
		Rectangle r = comp.getBounds();
		// Lays out the whole tree first, because without a peer the children would otherwise keep
		// their old layout.
		layoutTree(comp);
		synchronized (rendererPane) {
			rendererPane.paintComponent(g, comp, null, r.x, r.y, r.width, r.height, true);
			// Removal lets the component be painted again later; the lock keeps two painters from
			// sharing the pane at once.
			rendererPane.remove(comp);
		}
		comp.setBounds(r);
	}

	/**
	 * Lays out a component that has no peer, where validate does nothing.
	 */
	private static void layoutTree(Component c) {
		if (c instanceof java.awt.Container) {
			java.awt.Container container = (java.awt.Container) c;
			container.doLayout();
			for (int i = 0; i < container.getComponentCount(); i++) {
				layoutTree(container.getComponent(i));
			}
		}
	}
}
