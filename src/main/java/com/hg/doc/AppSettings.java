/*
 * Holds application settings in a static Properties object loaded once from xdoc.ini in the data
 * directory when the class is first used. Four history lists (recent, import, temp and xdata
 * files) are read from comma-joined properties into static lists and updated through the add
 * methods. save writes the lists back into the properties before storing the file. Other keys are
 * read and written through the typed getters and setters, and nothing reaches disk until save
 * runs.
 */
package com.hg.doc;

import com.hg.util.NumberUtil;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Application wide settings and preferences, kept in xdoc.ini.
 */
public class AppSettings {
	
    private static String iniPath = Features.getDataDir () + "/xdoc.ini" ;
    private static Properties properties = new Properties();
    public static ArrayList recentFiles = new ArrayList();
    public static ArrayList importFiles = new ArrayList();
    public static ArrayList tempFiles = new ArrayList();
    public static ArrayList xdatas = new ArrayList();
    
    static {
    	// Any failure here, such as a missing file, is ignored, so the settings and lists simply
    	// start empty.
    	FileInputStream in = null;
    	try{
            in = new FileInputStream(iniPath);
            properties.load(in) ;
            loadList("recentFiles", recentFiles);
            loadList("impFiles", importFiles);
            loadList("tempFiles", tempFiles);
            loadList("xdatas", xdatas);
        } catch(Exception e){
        }
        finally {
            if (in != null) {try {in.close();} catch (Exception e) {}}
        }
    }
    
    public static void addRecentFile(String fileName) {
    	addToHistory(recentFiles, fileName);
    }
    
    public static void addImportFile(String fileName) {
    	addToHistory(importFiles, fileName);
    }
    
    public static void addTempFile(String fileName) {
    	addToHistory(tempFiles, fileName);
    }
    
    public static void addXdata(String fileName) {
    	addToHistory(xdatas, fileName);
    }
    
    /**
     * Keeps a most-recent-first list of at most 8 names. The name is inserted at the front, the
     * first later equal entry is removed, and the tail is trimmed. Names starting with a colon are
     * ignored. Example: [a, b, c] plus b gives [b, a, b, c], then [b, a, c].
     */
    public static void addToHistory(List list, String fileName) {
    	if (!fileName.startsWith(":")) {
    		list.add(0, fileName);
    		for (int i=1; i<list.size(); i++) {
    			if (list.get(i).equals(fileName)) {
    				list.remove(i);
    				i--;
    				break;
    			}
    		}
    		while (list.size() > 8) {
    			list.remove(list.size()-1);
    		}
    	}
    }
    
    private static String joinItems(List list) {
    	StringBuffer buf = new StringBuffer();
    	for (int i=0; i<list.size(); i++) {
    		if (i > 0) buf.append(",");
    		buf.append(list.get(i));
    	}
    	return buf.toString();
    }
    
    /**
     * A missing key yields the empty string.
     */
    public static String getProperty(String name) {
    	return getProperty(name, "");
    }
    
    public static String getProperty(String name, String defaultValue) {
    	return properties.getProperty(name, defaultValue);
    }
    
    public static int getInt(String name, int defaultValue) {
    	return NumberUtil.toInt((Object) getProperty(name), defaultValue);
    }
    
    public static void setProperty(String name, String value) {
    	properties.put(name, value);
    }
    
    /**
     * Copies the four lists into their properties before storing, so the stored keys match the
     * lists; write errors are ignored.
     */
    public static void save() {
        FileOutputStream out = null;
        try{
        	properties.put("recentFiles", joinItems(recentFiles));
        	properties.put("impFiles", joinItems(importFiles));
        	properties.put("tempFiles", joinItems(tempFiles));
        	properties.put("xdatas", joinItems(xdatas));
            out = new FileOutputStream(iniPath);
            properties.store(out, "");
        }
        catch(Exception e){
        }
        finally {
            if (out != null) {try {out.close();} catch (Exception e) {}}
        }
    }
    
    /**
     * Only sets the value when the key is absent, so values loaded from the file take precedence.
     */
    public static void putDefault(String name, String value) {
    	if (!properties.containsKey(name)) {
    		properties.put(name, value);
    	}
    }
    
    private static void loadList(String name, ArrayList list) {
    	String str = properties.getProperty(name, "");
		// Skips an empty value, since splitting an empty string would add one empty entry.
		if (str.length() > 0) {
		    String[] items = str.split(",");
		    for (int i=0; i<items.length; i++) {
		    	list.add(items[i]);
		    }
		}
    }

	public static void setInt(String name, int value) {
		setProperty(name, String.valueOf(value));
	}

	public static boolean getBoolean(String name, boolean defaultValue) {
		return NumberUtil.toBoolean(getProperty(name, String.valueOf(defaultValue)));
	}

}
