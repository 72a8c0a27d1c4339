/*
 * Holds fixed application metadata as public string constants: a version number plus contact and
 * publisher details.
 */
package com.hg.util;

/**
 * 应用基本信息
 */
public class AppInfo {	
	public static final String VERSION = "11.3.5";
	public static final String WEBSITE = "http://www.vendor.example";
	public static final String EMAIL = "contact@vendor.example";
	public static final String COMPANY = "Example Software Ltd.";
}
