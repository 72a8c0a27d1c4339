package com.hg.doc;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import com.hg.util.FileHandle;
import com.hg.util.HgLogger;
import com.hg.util.NumberUtil;

/**
 * Fonts by their inner (document) names. A document names its fonts by the Chinese names of
 * the common Windows fonts or by any installed family; createFont maps them to what this machine
 * has: a font file registered by init, an installed family, else a logical font.
 */
public class XFont {
	public static final String defaultFontName = "宋体";
	/** in pixels, like every document font size (the Chinese "五号", 10.5pt) */
	public static final int defaultFontSize = 14;
	public static final String titleFontName = "黑体";
	/** the logical font with the widest fallback, used where any character may come */
	public static final String superFontName = "Dialog";

	/** the Chinese named sizes, in pixels */
	public static final int[] FONT_SIZE = { 56, 48, 35, 32, 29, 24, 21, 20, 19, 16, 14, 12, 10, 9, 7, 7 };
	public static final String[] FONT_SIZE_CN = { "初号", "小初", "一号", "小一", "二号", "小二", "三号", "小三", "四号", "小四",
			"五号", "小五", "六号", "小六", "七号", "八号" };
	public static final String[] FONT_SIZE_EN = { "No.0 (42pt)", "Small 0 (36pt)", "No.1 (26pt)", "Small 1 (24pt)",
			"No.2 (22pt)", "Small 2 (18pt)", "No.3 (16pt)", "Small 3 (15pt)", "No.4 (14pt)", "Small 4 (12pt)",
			"No.5 (10.5pt)", "Small 5 (9pt)", "No.6 (7.5pt)", "Small 6 (6.5pt)", "No.7 (5.5pt)", "No.8 (5pt)" };

	/**
	 * Inner name, Windows name, then installed families that stand in for it (first found wins),
	 * last the logical font used when none is installed.
	 */
	private static final String[][] NAMES = {
		{ "宋体", "SimSun", "SimSun", "NSimSun", "Songti SC", "STSong", "Noto Serif CJK SC", "AR PL UMing CN", "Serif" },
		{ "黑体", "SimHei", "SimHei", "Microsoft YaHei", "Heiti SC", "STHeiti", "Noto Sans CJK SC", "WenQuanYi Zen Hei", "SansSerif" },
		{ "楷体", "KaiTi", "KaiTi", "KaiTi_GB2312", "Kaiti SC", "STKaiti", "AR PL UKai CN", "Serif" },
		{ "仿宋", "FangSong", "FangSong", "FangSong_GB2312", "STFangsong", "Serif" },
		{ "隶书", "LiSu", "LiSu", "STLiti", "Serif" },
		{ "幼圆", "YouYuan", "YouYuan", "STYuanti", "SansSerif" },
		{ "Arial", "Arial", "Arial", "Liberation Sans", "Helvetica", "SansSerif" },
		{ "Times New Roman", "Times New Roman", "Times New Roman", "Liberation Serif", "Times", "Serif" },
		{ "Courier New", "Courier New", "Courier New", "Liberation Mono", "Courier", "Monospaced" }
	};

	/** fonts read from files by init: name (family and font name) to Font */
	private static HashMap fileFonts = new HashMap();
	/** the same names to the font file path */
	private static HashMap fontFiles = new HashMap();
	private static HashSet installed;
	private static HashMap resolved = new HashMap();

	/**
	 * Registers the font files (.ttf, .otf, .ttc) in fontDir, after fetching those of fonts
	 * (file names, ".ttf" if none) that are not there from serverUrl + "/font/".
	 */
	public static synchronized void init(String fontDir, String serverUrl, String[] fonts) {
		File dir = new File(fontDir);
		dir.mkdirs();
		for (int i = 0; i < fonts.length; i++) {
			String name = fonts[i].trim();
			if (name.length() == 0) continue;
			if (name.indexOf('.') < 0) name += ".ttf";
			File f = new File(dir, name);
			if (!f.exists() && serverUrl != null && serverUrl.length() > 0) {
				try {
					byte[] data = new FileHandle(serverUrl + "/font/" + name).getContent();
					OutputStream out = new FileOutputStream(f);
					try {
						out.write(data);
					} finally {
						out.close();
					}
				} catch (Exception e) {
					f.delete();
					HgLogger.error("font " + name, e);
				}
			}
		}
		File[] files = dir.listFiles();
		if (files == null) return;
		for (int i = 0; i < files.length; i++) {
			String n = files[i].getName().toLowerCase();
			if (n.endsWith(".ttf") || n.endsWith(".otf") || n.endsWith(".ttc")) {
				try {
					Font font = Font.createFont(Font.TRUETYPE_FONT, files[i]);
					GraphicsEnvironment.getLocalGraphicsEnvironment().registerFont(font);
					String path = files[i].getAbsolutePath();
					fileFonts.put(font.getFamily(), font);
					fileFonts.put(font.getFontName(), font);
					fontFiles.put(font.getFamily(), path);
					fontFiles.put(font.getFontName(), path);
				} catch (Exception e) {
					HgLogger.error("font " + files[i], e);
				}
			}
		}
		installed = null;
		resolved.clear();
	}

	/** The inner names, then the fonts registered from files: the list the font combos show. */
	public static String[] getFontNames() {
		ArrayList names = new ArrayList();
		for (int i = 0; i < NAMES.length; i++) {
			names.add(NAMES[i][0]);
		}
		ArrayList files = new ArrayList(new HashSet(fontFiles.keySet()));
		java.util.Collections.sort(files);
		for (int i = 0; i < files.size(); i++) {
			Font f = (Font) fileFonts.get(files.get(i));
			// one entry per file font: its family
			if (f.getFamily().equals(files.get(i)) && !names.contains(files.get(i))) names.add(files.get(i));
		}
		return (String[]) names.toArray(new String[names.size()]);
	}

	/** The font families installed on this machine. */
	public static String[] getOSFontNames() {
		return GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
	}

	public static Font createDefaultFont() {
		return createFont(defaultFontName, Font.PLAIN, defaultFontSize);
	}

	/** The font for an inner name; an empty name gives the default font. */
	public static Font createFont(String name, int style, float size) {
		if (name == null || name.length() == 0) name = defaultFontName;
		Font f = (Font) fileFonts.get(name);
		if (f != null) return f.deriveFont(style, size);
		return new Font(resolve(name), style, 1).deriveFont(size);
	}

	/** As createFont, but a font that can not show all of text gives way to the logical "Dialog". */
	public static Font createFont(String name, int style, float size, String text) {
		return fallback(createFont(name, style, size), text);
	}

	/** An installed family taken as it is. */
	public static Font createOSFont(String name, int style, int size) {
		return new Font(name, style, size);
	}

	public static Font createOSFont(String name, int style, int size, String text) {
		return fallback(createOSFont(name, style, size), text);
	}

	private static Font fallback(Font f, String text) {
		if (text != null && f.canDisplayUpTo(text) >= 0) {
			return new Font(Font.DIALOG, f.getStyle(), 1).deriveFont(f.getSize2D());
		}
		return f;
	}

	private static synchronized String resolve(String name) {
		String family = (String) resolved.get(name);
		if (family != null) return family;
		family = name;
		if (!isInstalled(name)) {
			family = Font.DIALOG;
			for (int i = 0; i < NAMES.length; i++) {
				if (NAMES[i][0].equalsIgnoreCase(name) || NAMES[i][1].equalsIgnoreCase(name)) {
					family = NAMES[i][NAMES[i].length - 1];
					for (int j = 2; j < NAMES[i].length - 1; j++) {
						if (isInstalled(NAMES[i][j])) {
							family = NAMES[i][j];
							break;
						}
					}
					break;
				}
			}
		}
		resolved.put(name, family);
		return family;
	}

	private static boolean isInstalled(String family) {
		if (installed == null) {
			installed = new HashSet(Arrays.asList(getOSFontNames()));
		}
		return installed.contains(family);
	}

	/** The file a font was registered from by init, or null. */
	public static String getFontFilePath(Font font) {
		String path = (String) fontFiles.get(font.getFontName());
		return path != null ? path : (String) fontFiles.get(font.getFamily());
	}

	/**
	 * A size in pixels, or a Chinese named size ("小四"); an empty or unknown value gives the
	 * default size.
	 */
	public static int parseFontSize(String size) {
		if (size == null) return defaultFontSize;
		size = size.trim();
		for (int i = 0; i < FONT_SIZE_CN.length; i++) {
			if (FONT_SIZE_CN[i].equals(size)) return FONT_SIZE[i];
		}
		return (int) Math.round(NumberUtil.parseDouble(size, defaultFontSize));
	}

	/** The inner name of a font named as Windows or another system names it. */
	public static String toInnerName(String name) {
		if (name == null) return "";
		for (int i = 0; i < NAMES.length; i++) {
			for (int j = 0; j < NAMES[i].length - 1; j++) {
				if (NAMES[i][j].equalsIgnoreCase(name)) return NAMES[i][0];
			}
		}
		return name;
	}

	/** The Windows name of an inner name, for the exported formats; empty gives the default font's. */
	public static String toWinName(String name) {
		if (name == null || name.length() == 0) name = defaultFontName;
		for (int i = 0; i < NAMES.length; i++) {
			if (NAMES[i][0].equalsIgnoreCase(name)) return NAMES[i][1];
		}
		return name;
	}
}
