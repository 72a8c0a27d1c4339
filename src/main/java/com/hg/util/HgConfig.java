/*
 * Gives the class-path location of the settings file, and opens a file named by a setting or, if
 * the setting is absent, by a default path.
 */
package com.hg.util;

import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * 配置的位置. 语言包(en, zh_CN)与配置文件都放在本类所在的包中.
 */
public class HgConfig {

	public static String getHgConf() {
		return "class://com.hg.util.HgConfig/hgconf.properties";
	}

	/**
	 * 打开配置项key所指的文件, 未配置时打开defaultPath.
	 */
	public static InputStream getConfIn(String key, String defaultPath) throws FileNotFoundException, HgException {
		return new FileHandle(SysMgr.getProperty(key, defaultPath)).openStream();
	}
}
