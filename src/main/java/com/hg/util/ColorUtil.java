/*
 * Converts between java.awt.Color objects and the text forms used in HTML/CSS: color names,
 * #rrggbb or #rrggbbaa hex, and rgb(...) notation. A static table maps lowercase CSS color names
 * to hex strings. parseColor and isColorString both consult that table before they fall back to
 * reading hex digits. toHexString goes the other way and pads each channel to two hex digits.
 * invert and blend build new colors channel by channel, and blend hands the per-channel arithmetic
 * to interpolate.
 */
package com.hg.util;

import java.awt.Color;
import java.util.HashMap;

/**
 * ColorUtil类用来提供颜色的解析等操作. 
 */
public class ColorUtil {

	/**
	 * 在HTML/CSS中表示颜色的常量单词.
	 */
	static public HashMap<String, String> colorNames = new HashMap<String, String>();

	static { // 数据加载
		// Keys are stored in lowercase; parseColor lowercases its input before looking a name up.
		// Some names share a value, e.g. aqua and cyan both map to #00FFFF.
		colorNames.put("aliceblue", "#F0F8FF");
		colorNames.put("antiquewhite", "#FAEBD7");
		colorNames.put("aqua", "#00FFFF");
		colorNames.put("aquamarine", "#7FFFD4");
		colorNames.put("azure", "#F0FFFF");
		colorNames.put("beige", "#F5F5DC");
		colorNames.put("bisque", "#FFE4C4");
		colorNames.put("black", "#000000");
		colorNames.put("blanchedalmond", "#FFEBCD");
		colorNames.put("blue", "#0000FF");
		colorNames.put("blueviolet", "#8A2BE2");
		colorNames.put("brown", "#A52A2A");
		colorNames.put("burlywood", "#DEB887");
		colorNames.put("cadetblue", "#5F9EA0");
		colorNames.put("chartreuse", "#7FFF00");
		colorNames.put("chocolate", "#D2691E");
		colorNames.put("coral", "#FF7F50");
		colorNames.put("cornflowerblue", "#6495ED");
		colorNames.put("cornsilk", "#FFF8DC");
		colorNames.put("crimson", "#DC143C");
		colorNames.put("cyan", "#00FFFF");
		colorNames.put("darkblue", "#00008B");
		colorNames.put("darkcyan", "#008B8B");
		colorNames.put("darkgoldenrod", "#B8860B");
		colorNames.put("darkgray", "#A9A9A9");
		colorNames.put("darkgreen", "#006400");
		colorNames.put("darkkhaki", "#BDB76B");
		colorNames.put("darkmagenta", "#8B008B");
		colorNames.put("darkolivegreen", "#556B2F");
		colorNames.put("darkorange", "#FF8C00");
		colorNames.put("darkorchid", "#9932CC");
		colorNames.put("darkred", "#8B0000");
		colorNames.put("darksalmon", "#E9967A");
		colorNames.put("darkseagreen", "#8FBC8B");
		colorNames.put("darkslateblue", "#483D8B");
		colorNames.put("darkslategray", "#2F4F4F");
		colorNames.put("darkturquoise", "#00CED1");
		colorNames.put("darkviolet", "#9400D3");
		colorNames.put("deeppink", "#FF1493");
		colorNames.put("deepskyblue", "#00BFFF");
		colorNames.put("dimgray", "#696969");
		colorNames.put("dodgerblue", "#1E90FF");
		colorNames.put("firebrick", "#B22222");
		colorNames.put("floralwhite", "#FFFAF0");
		colorNames.put("forestgreen", "#228B22");
		colorNames.put("fuchsia", "#FF00FF");
		colorNames.put("gainsboro", "#DCDCDC");
		colorNames.put("ghostwhite", "#F8F8FF");
		colorNames.put("gold", "#FFD700");
		colorNames.put("goldenrod", "#DAA520");
		colorNames.put("gray", "#808080");
		colorNames.put("green", "#008000");
		colorNames.put("greenyellow", "#ADFF2F");
		colorNames.put("honeydew", "#F0FFF0");
		colorNames.put("hotpink", "#FF69B4");
		colorNames.put("indianred", "#CD5C5C");
		colorNames.put("indigo", "#4B0082");
		colorNames.put("ivory", "#FFFFF0");
		colorNames.put("khaki", "#F0E68C");
		colorNames.put("lavender", "#E6E6FA");
		colorNames.put("lavenderblush", "#FFF0F5");
		colorNames.put("lawngreen", "#7CFC00");
		colorNames.put("lemonchiffon", "#FFFACD");
		colorNames.put("lightblue", "#ADD8E6");
		colorNames.put("lightcoral", "#F08080");
		colorNames.put("lightcyan", "#E0FFFF");
		colorNames.put("lightgoldenrodyellow", "#FAFAD2");
		colorNames.put("lightgreen", "#90EE90");
		colorNames.put("lightgray", "#D3D3D3");
		colorNames.put("lightpink", "#FFB6C1");
		colorNames.put("lightsalmon", "#FFA07A");
		colorNames.put("lightseagreen", "#20B2AA");
		colorNames.put("lightskyblue", "#87CEFA");
		colorNames.put("lightslategray", "#778899");
		colorNames.put("lightsteelblue", "#B0C4DE");
		colorNames.put("lightyellow", "#FFFFE0");
		colorNames.put("lime", "#00FF00");
		colorNames.put("limegreen", "#32CD32");
		colorNames.put("linen", "#FAF0E6");
		colorNames.put("magenta", "#FF00FF");
		colorNames.put("maroon", "#800000");
		colorNames.put("mediumaquamarine", "#66CDAA");
		colorNames.put("mediumblue", "#0000CD");
		colorNames.put("mediumorchid", "#BA55D3");
		colorNames.put("mediumpurple", "#9370DB");
		colorNames.put("mediumseagreen", "#3CB371");
		colorNames.put("mediumslateblue", "#7B68EE");
		colorNames.put("mediumspringgreen", "#00FA9A");
		colorNames.put("mediumturquoise", "#48D1CC");
		colorNames.put("mediumvioletred", "#C71585");
		colorNames.put("midnightblue", "#191970");
		colorNames.put("mintcream", "#F5FFFA");
		colorNames.put("mistyrose", "#FFE4E1");
		colorNames.put("moccasin", "#FFE4B5");
		colorNames.put("navajowhite", "#FFDEAD");
		colorNames.put("navy", "#000080");
		colorNames.put("oldlace", "#FDF5E6");
		colorNames.put("olive", "#808000");
		colorNames.put("olivedrab", "#6B8E23");
		colorNames.put("orange", "#FFA500");
		colorNames.put("orangered", "#FF4500");
		colorNames.put("orchid", "#DA70D6");
		colorNames.put("palegoldenrod", "#EEE8AA");
		colorNames.put("palegreen", "#98FB98");
		colorNames.put("paleturquoise", "#AFEEEE");
		colorNames.put("palevioletred", "#DB7093");
		colorNames.put("papayawhip", "#FFEFD5");
		colorNames.put("peachpuff", "#FFDAB9");
		colorNames.put("peru", "#CD853F");
		colorNames.put("pink", "#FFC0CB");
		colorNames.put("plum", "#DDA0DD");
		colorNames.put("powderblue", "#B0E0E6");
		colorNames.put("purple", "#800080");
		colorNames.put("red", "#FF0000");
		colorNames.put("rosybrown", "#BC8F8F");
		colorNames.put("royalblue", "#4169E1");
		colorNames.put("saddlebrown", "#8B4513");
		colorNames.put("salmon", "#FA8072");
		colorNames.put("sandybrown", "#F4A460");
		colorNames.put("seagreen", "#2E8B57");
		colorNames.put("seashell", "#FFF5EE");
		colorNames.put("sienna", "#A0522D");
		colorNames.put("silver", "#C0C0C0");
		colorNames.put("skyblue", "#87CEEB");
		colorNames.put("slateblue", "#6A5ACD");
		colorNames.put("slategray", "#708090");
		colorNames.put("snow", "#FFFAFA");
		colorNames.put("springgreen", "#00FF7F");
		colorNames.put("steelblue", "#4682B4");
		colorNames.put("tan", "#D2B48C");
		colorNames.put("teal", "#008080");
		colorNames.put("thistle", "#D8BFD8");
		colorNames.put("tomato", "#FF6347");
		colorNames.put("turquoise", "#40E0D0");
		colorNames.put("violet", "#EE82EE");
		colorNames.put("wheat", "#F5DEB3");
		colorNames.put("white", "#FFFFFF");
		colorNames.put("whitesmoke", "#F5F5F5");
		colorNames.put("yellow", "#FFFF00");
		colorNames.put("yellowgreen", "#9ACD32");
	}

	/**
	 * 创建反色.
	 * 
	 * @param src
	 * @return
	 */
	public static Color invert(Color src) {
		// Each RGB channel is mirrored around 255, so (255, 128, 0) becomes (0, 127, 255). Alpha
		// is not carried over, so the result is always opaque.
		int r = 255 - src.getRed();
		int g = 255 - src.getGreen();
		int b = 255 - src.getBlue();
		return new Color(r, g, b);
	}

	/**
	 * 将颜色转为#RRGGBB格式的十六进制字符串，可附加透明度.
	 * 
	 * @param color
	 * @param withAlpha
	 * @return
	 */
	public static String toHexString(Color color, boolean withAlpha) {
		// A null color gives the empty string instead of an exception.
		if (color == null) {
			return "";
		}
		try {
			StringBuffer sbColor = new StringBuffer("#");
			// Integer.toHexString gives a single lowercase digit for values below 16 (10 becomes
			// "a"), so each channel is padded with '0' to two characters.
			sbColor.append(StringUtil.pad(Integer.toHexString(color.getRed()),
					2, "0"));
			sbColor.append(StringUtil.pad(Integer.toHexString(color.getGreen()),
					2, "0"));
			sbColor.append(StringUtil.pad(Integer.toHexString(color.getBlue()),
					2, "0"));
			// Alpha is written only when it is requested and the color is not fully opaque. An
			// opaque color therefore gives seven characters and a translucent one gives nine, the
			// two lengths that isColorString accepts.
			if (withAlpha && color.getAlpha() < 255) {
				sbColor.append(StringUtil.pad(Integer.toHexString(color
						.getAlpha()), 2, "0"));
			}
			return sbColor.toString();
		} catch (Exception err) {
			// Any failure while formatting falls back to white.
			return "#ffffff";
		}

	}

	/**
	 * 将颜色转为十六进制字符串，含透明度.
	 * 
	 * @param c
	 * @return
	 */
	public static String toHexString(Color c) {
		// Alpha is requested here, but it still appears only for translucent colors.
		return toHexString(c, true);
	}

	/**
	 * 判断字符串是否为颜色值.
	 * 
	 * @param strColor
	 * @return
	 */
	public static boolean isColorString(String strColor) {
		// A known color name is accepted only as an exact key. Otherwise the text must be '#'
		// followed by 6 or 8 hex digits in any case. A null argument reaches the length check and
		// throws NullPointerException.
		if (!colorNames.containsKey(strColor)) {
			if (strColor.length() != 7 && strColor.length() != 9) {
				return false;
			}
			if (strColor.charAt(0) != '#') {
				return false;
			}
			String c = strColor.toLowerCase();
			// Every character after '#' must be 0-9 or a-f once lowercased. The first character
			// outside those ranges rejects the whole string.
			for (int i = 1; i < c.length(); i++) {
				char ch = c.charAt(i);
				if (ch < '0' || ch > '9') {
					if (ch < 'a' || ch > 'f') {
						return false;
					}
				}
			}
			return true;
		}
		return true;
	}

	/**
	 * 解析一个颜色.
	 * 
	 * @param text
	 * @param defaultval
	 * @return
	 */
	public static Color parseColor(String text, Color defaultval) {
		// Three forms are handled. Text starting with '#' is read as hex. A color name in any case
		// is swapped for its hex value and read the same way. "rgb(...)" is split on commas. Any
		// other text, and any exception (null text, a bad digit, a channel out of range), returns
		// defaultval.
		try {
			String argb = text;
			if (text.startsWith("#")) {
				// 已是十六进制格式
			} else {
				if (colorNames.containsKey(text.toLowerCase())) {
					argb = colorNames.get(text.toLowerCase());
				} else {
					if (text.startsWith("rgb(") && text.endsWith(")")) {
						// Items fill red, green, blue and alpha in order. Missing items keep 0 for
						// color and 255 for alpha, and items past the fourth are ignored.
						String[] items = text.substring(4, text.length() - 1).split(",");
						int[] rgb = new int[] { 0, 0, 0, 255 };
						for (int i = 0; i < items.length && i < rgb.length; i++) {
							// The modulo wraps large values, so 300 becomes 44. A negative value
							// such as -1 stays -1, the Color constructor throws, and the catch
							// returns defaultval.
							rgb[i] = NumberUtil.toInt(items[i])%256;
						}
						return new Color(rgb[0], rgb[1], rgb[2], rgb[3]);
					}
					return defaultval;
				}
			}
			// Alpha defaults to 0xff. "#FF8000" gives opaque (255, 128, 0), and "#FF800080" gives
			// the same color with alpha 128.
			int[] rgb = new int[] { 0, 0, 0, 0xff }; // rgb, alpha
			// The digits after '#' are cut by StringUtil.chunk into pieces of two, read in the
			// order red, green, blue, alpha.
			String[] values = StringUtil.chunk(argb.substring(1), 2);
			for (int i = 0; i < values.length && i < rgb.length; i++) {
				// Prefixing "0x" makes Integer.decode read the piece as hex. A piece that is not
				// hex throws, and the catch returns defaultval.
				rgb[i] = Integer.decode("0x" + values[i]).intValue();
			}
			return new Color(rgb[0], rgb[1], rgb[2], rgb[3]);
		} catch (Exception err) {
			return defaultval;
		}
	}

	/**
	 * 创建组合颜色.
	 * 
	 * @param color1
	 * @param color2
	 * @param ratio
	 *            0~1
	 * @return
	 */
	public static Color blend(Color color1, Color color2, double ratio) {
		// Every channel, alpha included, moves linearly from color1 (ratio 0) to color2 (ratio 1).
		// A ratio outside 0..1 can push a channel past 0..255, and the Color constructor then
		// throws.
		return new Color(interpolate(color1.getRed(), color2.getRed(), ratio),
				interpolate(color1.getGreen(), color2.getGreen(), ratio),
				interpolate(color1.getBlue(), color2.getBlue(), ratio),
				interpolate(color1.getAlpha(), color2.getAlpha(), ratio));
	}

	/**
	 * 混合算法实现.
	 * @param c1
	 * @param c2
	 * @param rate
	 * @return
	 */
	private static int interpolate(int c1, int c2, double rate) {
		// Rounds to the nearest integer, so c1 = 0, c2 = 255, rate = 0.5 gives 127.5, which rounds
		// to 128.
		return (int) Math.round(c1 * (1.0 - rate) + c2 * rate);
	}

}
