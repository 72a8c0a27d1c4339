package com.hg.util;

import com.hg.jpd.Resource;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Locale;

import javax.swing.JComponent;

/**
 * Facilities used for translating static messages into the current locale.
 * Translations are loaded from resources next to HgConfig or from the server.
 *
 */

public class Messages  {

  /**
   * Per-thread locale override; null means defaultLocale applies to this thread.
   */
  private static ThreadLocal localLocale = new ThreadLocal();  
  private static String defaultLocale = "zh_CN";
  
  /**
   * Loaded bundles keyed by locale code; a locale whose resource could not be loaded maps to the
   * English bundle.
   */
  private static HashMap bundleCache = new HashMap();
  private static HashMap englishBundle = null;//english fallback

  static {
    //load the english bundle at startup
    
    englishBundle = loadResource("en");
    
  }

  /**
   * A null or empty value clears this thread's override instead of storing it.
   */
  public static void setThreadLocale(String newLocale) 
  {
    if ((newLocale != null) && (newLocale.length() != 0))
      localLocale.set(newLocale);
    else
      localLocale.set(null);
  }
  
  public static String getLocale()
  {
    return (String)((localLocale.get() == null) ? defaultLocale : localLocale.get());
  }

  /**
   * @return true if the currently selected locale is chinese, false otherwise
   */

  public static boolean isChinese()
  {
    return isChineseLocale(getLocale());
  }
  
  public static boolean isChineseLocale(String locale)
  {
    // Only the exact code "zh_CN" counts, so "zh_TW" or "zh" do not; locale must not be null.
    return locale.equals("zh_CN");
  }

  /**
   * @return text for key, formatted with the specified parameters
   */
  public static String translate(String id, String[] args)
  {
    String result = null;
    HashMap map = currentBundle();
    if ((map != null) && map.containsKey(id))
      result = (String)map.get(id);
    else
    {
      // A missing key shows the id itself, cut after its last dot, e.g. "doc.InvalidTempFile"
      // becomes "InvalidTempFile"; a dot at position 0 is kept.
      result = id;
      if (result.indexOf('.') > 0) 
        result = result.substring(result.lastIndexOf('.') + 1);
    }

    // Arguments go through MessageFormat, so texts use {0} placeholders and a literal single quote
    // must be doubled; the fallback id is formatted too.
    return (args != null) ? MessageFormat.format(result, args) : result;
    

  }
  
  private static HashMap currentBundle()
  {
    return getBundle(getLocale());
  }

  private static synchronized HashMap getBundle(String lang)
  {
    // English bypasses the cache; it is loaded once in the static block.
    if (lang.equals("en")) return englishBundle; 
    if (!bundleCache.containsKey(lang))
    {
      HashMap map = loadResource(lang);
      // The fallback is cached as well, so a missing resource is not looked up again on every
      // call.
      if (map == null) map = englishBundle; //fall back to english if the resource cannot be loaded
      
      // Clearing past 100 entries bounds the cache; cleared bundles reload on their next use.
      if (bundleCache.size() > 100) bundleCache.clear();
      bundleCache.put(lang, map);
      return map;
    }
    return (HashMap)bundleCache.get(lang);
  }

  public static String getText(String id)
  {
    return translate(id, (String[])null);
  }
  
  public static String getText(String id, String arg1)
  {
    return translate(id, new String[] { arg1 });
  }
  
  private static String unescape(String arg)
  {
    if (arg.indexOf('\\') >= 0)
    {
      StringBuffer result = new StringBuffer();
      for (int i = 0; i < arg.length(); i++)
      {
        char ch = arg.charAt(i);
        if ((ch == '\\') && (i + 1 < arg.length()))
        {
          char next = arg.charAt(i + 1);
          if (next == 'n') 
            result.append('\n');
          else if (next == 'r') 
            result.append('\r');
          else if (next == 't') 
            result.append('\t');
          else if (next == 'u')
          {
            if (i + 6 <= arg.length())
            {
              try {
                result.append((char)Integer.decode("0x" + arg.substring(i + 2, i + 6)).intValue());
              }
              catch(Exception ex) {
                // Unparsable hex digits are copied as the four raw characters.
                result.append(arg.substring(i + 2, i + 6));
              }
              i = i + 4;
            }
          }
          else
            result.append(next);
          i++;         
        }
        else
          result.append(ch);
      }
      return result.toString();
    }
    else
      return arg;
  }
  
  /**
   * An empty code is ignored; otherwise the bundle is also handed to Resource and the Swing
   * default locale.
   */
  public static void setLocale(String lang)
  {
    if (lang.length() > 0)
    {
      defaultLocale = lang;
      Resource.setRes(getBundle(defaultLocale));
      JComponent.setDefaultLocale(new Locale(defaultLocale));
    }

  }

  static Class configClass;
  
  private static HashMap loadResource(String resPath)
  {
    InputStream inStream = null;

    try {
      Class cls = configClass;
      if (cls == null)
      {
        try {
          cls = Class.forName("com.hg.util.HgConfig");
        }
        catch(ClassNotFoundException ex) {
          throw new NoClassDefFoundError(ex.getMessage());
        }
        configClass = cls;
      }

      // A relative name resolves against the package of HgConfig, so "en" is looked up as
      // com/hg/util/en.
      inStream = cls.getResourceAsStream(resPath);
      if (inStream == null) inStream = openRemoteResource(resPath);
    }
    catch(Exception ex) {
      //fall back to loading the resource from the server
      inStream = openRemoteResource(resPath);
    }

    // Null when neither the classpath nor the server has it; getBundle then uses English.
    if (inStream != null) return parseProperties(inStream);
    else return null;

  }
  
  private static HashMap parseProperties(InputStream inStream)
  {
    HashMap result = new HashMap();
    try {
      BufferedReader reader = new BufferedReader(new InputStreamReader(inStream, "UTF-8"));

      String line;

      while((line = reader.readLine()) != null)
      {
        // Lines starting with # are comments; lines with no '=' or with '=' first are skipped;
        // only the first '=' splits, so values may contain '='.
        if (!line.startsWith("#"))
        {
          int idx = line.indexOf("=");
          if (idx > 0)
            result.put(line.substring(0, idx), unescape(line.substring(idx + 1)));
        }
      }
      // A read error keeps whatever entries were parsed before it.
      reader.close();
    }
    catch(IOException ex) {
    }
    finally {
      try { inStream.close(); } catch(IOException ex) {}
    }

    return result;
  }
  
  private static InputStream openRemoteResource(String resPath)
  {
    String serverUrl = SysMgr.getProperty("serverUrl", "");

    if (serverUrl.length() > 0)
    {
      if (!serverUrl.endsWith("/")) serverUrl += "/";
      if (serverUrl.endsWith("/_lib/")) serverUrl = serverUrl.substring(0, serverUrl.length() - 5);
      String resId = serverUrl + "xdoc_" + resPath;
      try {
        return (new FileHandle(resId)).openStream();
      }
      catch(Exception ex) {
        // Any failure to open counts as not found.
        return null;
      }
    }
    
    return null;

  }

  /**
   *
   * @param chinese return text to display for chinese locale
   * @param english return text to display for non chinese locales
   * @so.doc Switch between chinese or other strings depending on the current locale
   * @return either the chinese string or the other string, depending on the current locale
   */
  public static String chooseByLocale(String chinese, String english)
  {
    return isChinese() ? chinese : english;
  }

  /**
   *
   * @param chinese return choice for chinese locale
   * @param english return choice for non chinese locales
   * @so.doc Switch between chinese or other values depending on the current locale
   * @return either the chinese value or the other value, depending on the current locale
   */
  public static int chooseByLocale(int chinese, int english)
  {
    return isChinese() ? chinese : english;
  }

}
