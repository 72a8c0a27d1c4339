/*
 * Keeps program-wide settings in one static Properties table and, after every merge, applies the
 * locale and Swing look and feel. init() merges the config file without overriding, so values set
 * earlier through setProperty or init(p, true) take precedence; unset keys read as "".
 */
package com.hg.util;

import java.io.File;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.swing.UIManager;

/**
 * 全局设置.
 */
public class SysMgr {

	private static Properties props = new Properties();

	/**
	 * 读取配置文件(HgConfig.getHgConf)后初始化; 已设置的值不被配置文件覆盖.
	 */
	public static void init() {
		Properties conf = new Properties();
		InputStream in = null;
		// A missing or unreadable config file is ignored; conf then stays empty or partly loaded,
		// and the merge below still runs.
		try {
			in = new FileHandle(HgConfig.getHgConf()).openStream();
			conf.load(in);
		} catch (Exception e) {
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
				}
			}
		}
		init(conf, false);
	}

	/**
	 * 加入设置(override为true时覆盖已有的值), 然后应用语言和界面风格.
	 */
	public static void init(Properties p, boolean override) {
		for (Iterator i = p.entrySet().iterator(); i.hasNext();) {
			Map.Entry e = (Map.Entry) i.next();
			if (override || !props.containsKey(e.getKey()))
				props.put(e.getKey(), e.getValue());
		}
		Messages.setLocale(getProperty("locale"));
		String laf = getProperty("userLookAndFeel");
		// An empty value leaves the current look and feel; "cross" and "system" select the
		// platform's own, and any other value is used as a class name.
		if (laf.length() > 0) {
			try {
				if (laf.equals("cross"))
					UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
				else if (laf.equals("system"))
					UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
				else
					UIManager.setLookAndFeel(laf);
			} catch (Exception e) {
				HgLogger.error(e);
			}
		}
	}

	/**
	 * 未设置时返回"".
	 */
	public static String getProperty(String key) {
		return getProperty(key, "");
	}

	public static String getProperty(String key, String def) {
		return props.getProperty(key, def);
	}

	/**
	 * 值为null时删除该设置.
	 */
	public static void setProperty(String key, String value) {
		if (value == null)
			props.remove(key);
		else
			props.setProperty(key, value);
	}

	/**
	 * 临时目录, 以"/"结尾.
	 */
	public static String getTmpPath() {
		// For a tmpdir of "C:\Temp" this gives "C:/Temp/xdoc/"; mkdirs creates it when missing.
		String dir = dirPath(SysProps.getProperty("java.io.tmpdir")) + "xdoc/";
		new File(dir).mkdirs();
		return dir;
	}

	/**
	 * 将路径中的${HOME}换成程序目录.
	 */
	public static String getRealPath(String path) {
		return path.replace("${HOME}", dirPath(SysProps.getProperty("user.dir")));
	}

	private static String dirPath(String dir) {
		dir = dir.replace('\\', '/');
		return dir.endsWith("/") ? dir : dir + "/";
	}
}
