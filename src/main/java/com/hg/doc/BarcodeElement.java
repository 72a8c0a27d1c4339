/*
 * Draws a linear or two-dimensional barcode inside a document block, using the barbecue library
 * for most linear types and separate renderers for QR and PDF417. Attributes come in through
 * setAttributes, which checks the type name against a fixed set and falls back to QR. They go back
 * out through getAttributes, so copies and clones rebuild the same element. For QR the symbol
 * becomes the block's outline shape, which getLayoutShape fills black; for other types
 * paintContent builds a barbecue Barcode by reflection and prints the bars with an optional
 * centred label. autoSize sizes the block from the symbol unless a Cell2 child is present.
 */
package com.hg.doc;

import com.hg.util.MapUtil;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;

import net.sourceforge.barbecue.Barcode;
import net.sourceforge.barbecue.BarcodeFactory;

/**
 * 条形码类
 */
public class BarcodeElement extends BackgroundBlock {

	/**
	 * QR is both the default type and the fallback for an unknown type name; isQRCode compares
	 * against this constant.
	 */
	public static final String QR_CODE = "QRCode";
	/**
	 * After setAttributes this holds one of the keys in supportedTypes.
	 */
	public String barcodeType;
	public String value;
	/**
	 * Kept as a string; only "false", in any case, hides the label under linear barcodes.
	 */
	public String withText;
	public String fontName;
	/**
	 * Parsed by XFont.parseFontSize in paintContent, which also reserves size + 6 pixels of height
	 * for the label.
	 */
	public String fontSize;
	/**
	 * Only "right" and "center" shift linear bars; any other value leaves the offset at 0, which
	 * is left alignment.
	 */
	public String barAlign;
	public String data;
	/**
	 * Used only as a key set whose values are null, so containsKey and a case-insensitive key
	 * lookup can check type names.
	 */
	private static HashMap supportedTypes = new HashMap();

	static {
		// createBarcode turns each name into a BarcodeFactory method name as "create" + name;
		// paintContent sends QRCode and PDF417 to their own renderers instead.
		String[] keys = "Code39,Code128,QRCode,PDF417,2of7,3of9,Bookland,Codabar,Code128A,Code128B,Code128C,EAN128,EAN13,GlobalTradeItemNumber,Int2of5,Monarch,NW7,PostNet,RandomWeightUPCA,SCC14ShippingCode,ShipmentIdentificationNumber,SSCC18,Std2of5,UCC128,UPCA,USD3,USD4,USPS"
				.split(",");
		for (int i = 0; i < keys.length; i++) {
			supportedTypes.put(keys[i], null);
		}
	}

	/**
	 * Copies go through the attribute map, so every field that getAttributes writes survives the
	 * copy.
	 */
	protected Element3 createCopy(Document2 context) {
		return new BarcodeElement(context, getAttributes());
	}

	public BarcodeElement(Document2 context, HashMap attributes) {
		super(context, attributes);
	}

	public BarcodeElement(Document2 context) {
		super(context);
	}

	public Object clone() {
		return new BarcodeElement(context, getAttributes());
	}

	protected void initDefaults() {
		super.initDefaults();
		kind = "barcode";
		barcodeType = QR_CODE;
		value = "";
		lineColor = null;
		withText = "true";
		fontName = XFont.defaultFontName;
		fontSize = "";
		barAlign = "center";
	}

	public void setAttributes(HashMap attributes) {
		super.setAttributes(attributes);

		// Type resolution: first an exact key, then whatever MapUtil.findKeyIgnoreCase returns,
		// and if that is still not a key, QR.
		barcodeType = MapUtil.getString(attributes, "type", barcodeType);
		if (!supportedTypes.containsKey(barcodeType)) {
			barcodeType = MapUtil.findKeyIgnoreCase(supportedTypes, barcodeType);
			if (!supportedTypes.containsKey(barcodeType)) {
				barcodeType = QR_CODE;
			}
		}
		value = MapUtil.getString(attributes, "value", value);
		withText = MapUtil.getString(attributes, "withText", withText);
		fontName = MapUtil.getString(attributes, "fontName", fontName);
		fontSize = MapUtil.getString(attributes, "fontSize", fontSize);
		barAlign = MapUtil.getString(attributes, "barAlign", barAlign);
	}

	/**
	 * Keys match those read in setAttributes, so passing this map back to setAttributes restores
	 * the barcode settings.
	 */
	public HashMap getAttributes() {
		HashMap map = super.getAttributes();
		map.put("type", barcodeType);
		map.put("value", value);
		map.put("withText", withText);
		map.put("fontName", fontName);
		map.put("fontSize", fontSize);
		map.put("barAlign", barAlign);
		return map;
	}

	/**
	 * Returns null when the type or value is empty or no matching factory method is found; errors
	 * thrown inside the factory surface as InvocationTargetException, which paintContent unwraps.
	 */
	private Barcode createBarcode() throws Exception {
		Barcode result = null;

		if (barcodeType.length() > 0 && value.length() > 0) {
			// A 13-character value is trimmed for two types: EAN13 "4006381333931" becomes
			// "400638133393", and a Bookland value loses its first three characters.
			String cd = value;
			if (barcodeType.equals("EAN13") && cd.length() == 13)
				cd = cd.substring(0, 12);
			else if (barcodeType.equals("Bookland") && cd.length() == 13) {
				cd = cd.substring(3);
			}

			// UCC128 values are split on commas: "01,12345" calls createUCC128("01", "12345"), and
			// a value without a comma passes "" as the second argument.
			if (barcodeType.equals("UCC128")) {
				String[] parameters = cd.split(",");
				return BarcodeFactory.createUCC128(parameters[0],
						parameters.length > 1 ? parameters[1] : "");
			} else {
				// Tries create<Type>(String) first, then create<Type>(String, boolean); lookup
				// failures are swallowed, so an unknown method just leaves result null.
				boolean needLabel = false;
				Method method = null;
				try {
					Class cla = Class
							.forName("net.sourceforge.barbecue.BarcodeFactory");
					method = cla.getMethod("create" + barcodeType,
							new Class[] { String.class });
				} catch (Throwable e) {
				}
				if (method == null) {
					try {
						Class cla = Class
								.forName("net.sourceforge.barbecue.BarcodeFactory");
						method = cla.getMethod("create" + barcodeType,
								new Class[] { String.class, boolean.class });
						needLabel = true;
					} catch (Throwable e) {
					}
				}
				if (method != null) {
					if (!needLabel)
						result = (Barcode) method.invoke(null,
								new Object[] { cd });
					else
						result = (Barcode) method
								.invoke(null, new Object[] { cd, Boolean.TRUE });
				}
				if (result != null) {
					// Bar width is set to 1 before the barcode is measured by getWidth or
					// getPreferredSize.
					result.setBarWidth(1);
				}
			}
		}
		return result;
	}

	/**
	 * Overrides fillColor only for the base layout: a non-empty QR code with no background or fill
	 * image is filled black, and a linear barcode drops a black fill. The finally block restores
	 * the field even when the superclass throws.
	 */
	public Shape getLayoutShape(Graphics2D g2d) {
		Color color = fillColor;
		if (isQRCode() && value.length() > 0 && !hasBackground() && fillImage.length() == 0)
			fillColor = Color.BLACK;
		if (!isQRCode() && Color.black.equals(fillColor) && fillImage.length() == 0)
			fillColor = null;
		try {
			return super.getLayoutShape(g2d);
		} finally {
			fillColor = color;
		}
	}

	/**
	 * For QR the outline is the symbol shape built from value, size, alignment and the arc
	 * attribute; any build error falls back to the plain block outline.
	 */
	protected Shape getOutlineShape() {
		if (isQRCode() && value.length() > 0)
			try {
				return QrCodeRenderer.buildShape(value, width, height, barAlign,
						(String) getAttribute("arc"));
			} catch (Exception e) {
			}
		return super.getOutlineShape();
	}

	protected void paintContent(Graphics2D g, Shape shape) {
		try {
			if (!isQRCode() && value.length() > 0) {
				if (barcodeType.equals("PDF417")) {
					// PDF417 is drawn in black by its own renderer across the whole block, without
					// the barbecue path below.
					new BarcodeRenderer(value).draw(g, Color.BLACK, width,
							height, barAlign);
				} else {
					Barcode barcode = createBarcode();
					if (barcode != null) {
						boolean hideChars = withText.equalsIgnoreCase("false");
						int size = XFont.parseFontSize(fontSize);
						int off = 0;
						int barWidth = barcode.getWidth();
						// Example: width 200 and barWidth 120 give an offset of 80 for right and
						// 40 for center; a barcode wider than the block is clamped to offset 0.
						if (barAlign.equals("right"))
							off = width - barWidth;
						else if (barAlign.equals("center"))
							off = (width - barWidth) / 2;
						if (off < 0)
							off = 0;
						if (off != 0)
							g.translate(off, 0);
						try {
							// With fontSize 10 and text shown, the bars get height - 16 pixels and
							// the label baseline sits at height - 6.
							int barHeight = height - (hideChars ? 0 : (size + 6));
							// Bars print into a child graphics sized to the bars, on a transparent
							// background with the library's own text turned off, so only this
							// method draws the label.
							Graphics2D newGr = (Graphics2D) g.create(0, 0,
									barWidth, barHeight);
							barcode.setBarHeight(barHeight);
							barcode.setBackground(new Color(255, 255, 255, 0));
							barcode.setDrawingText(false);
							barcode.print(newGr);
							newGr.dispose();

							if (!hideChars) {
								g.setColor(Color.black);
								Font font = XFont.createFont(fontName, Font.PLAIN,
										size, barcode.getData());
								g.setFont(font);
								// The label is centred under the bars when it is narrower than
								// them; otherwise it starts at the barcode's x.
								String text = barcode.getLabel();
								int textWidth = (int) font.getStringBounds(text,
										g.getFontRenderContext()).getWidth();
								DocGraphics.drawText(g, text, barcode.getX()
										+ (barcode.getWidth() > textWidth ? (barcode
												.getWidth() - textWidth) / 2 : 0),
										height - 6);
							}
						} finally {
							// The translation is undone in finally so later painting on g is not
							// shifted.
							if (off != 0)
								g.translate(-off, 0);
						}
					}
				}
			}
		} catch (Throwable e1) {
			// Reflection wraps factory errors, so the wrapped exception is unwrapped and drawError
			// reports the library's own error.
			if (e1 instanceof InvocationTargetException)
				e1 = ((InvocationTargetException) e1).getTargetException();
			DocGraphics.drawError(g, e1);
		}
	}

	public boolean isQRCode() {
		return barcodeType.equals(QR_CODE);
	}

	/**
	 * With a Cell2 child the base sizing runs; otherwise size comes from the symbol and the method
	 * returns without calling super, even when sizing throws.
	 */
	public void autoSize() {
		boolean hasCell = false;
		for (int i = 0; i < children.size(); i++) {
			if (children.get(i) instanceof Cell2) {
				hasCell = true;
				break;
			}
		}
		if (!hasCell) {
			try {
				if (barcodeType.equals("PDF417")) {
					// PDF417 can take the renderer's width, height or both, depending on sizeMode.
					Dimension dim = new BarcodeRenderer(value).getImageSize();
					if (sizeMode.equals("autosize")
							|| sizeMode.equals("autowidth")
							|| sizeMode.equals("autoheight")) {
						if (!isSizeFixed(this)) {
							if (sizeMode.equals("autosize")
									|| sizeMode.equals("autowidth"))
								width = dim.width;
							if (sizeMode.equals("autosize")
									|| sizeMode.equals("autoheight"))
								height = dim.height;
						}
					}
				} else if (!isQRCode()) {
					Barcode barcode = createBarcode();
					if (barcode != null) {
						// Linear codes take only the preferred width, and height stays as it was;
						// a zero-by-zero preferred size changes nothing.
						Dimension dimension = barcode.getPreferredSize();
						if (dimension.width != 0 || dimension.height != 0) {
							if (sizeMode.equals("autosize")
									|| sizeMode.equals("autowidth")) {
								if (!isSizeFixed(this)) {
									width = dimension.width;
								}
							}
						}
					}
				} else {
					// QR codes are squared to the smaller side under autosize; for example 120x80
					// becomes 80x80.
					if (sizeMode.equals("autosize")) {
						if (!isSizeFixed(this)) {
							int value = Math.min(width, height);
							width = value;
							height = value;
						}
					}
				}
				return;
			} catch (Throwable e) {
				return;
			}
		}
		super.autoSize();
	}

	protected void setValue(String str) {
		value = str;
	}
}
