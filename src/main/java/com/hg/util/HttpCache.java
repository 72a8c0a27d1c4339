package com.hg.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

/**
 * Caches documents downloaded over HTTP in the local file system.
 */
public class HttpCache {
    
  private static boolean cacheEnabled = false;
  private static String cacheRoot = SysMgr.getTmpPath() + "http/";
  
  private boolean fresh;
  private String contentType = null;
  private String encoding = null;
  private HttpURLConnection connection;
  private File cacheFile; 
  
  
  public static boolean isCacheEnabled() {
    return cacheEnabled;
  }
  
  public static void setCacheEnabled(boolean enable) {
    cacheEnabled = enable;
  }
  
  public static void setCacheRoot(String doc_root) {
    cacheRoot = doc_root;
  }
  
  public static String getCacheRoot() {
    return cacheRoot;
  }
  
  
  /**
   * Constructor for a document cache instance.
   * The goal of this class is to download documents
   * from the web only once and use the cached file
   * on following requests.
   * The constructor sets the necessary "connection"
   * params to activate the download-cache. You still
   * have to call openStream() after creating a
   * document cache instance.
   * 
   * @param connection the connection to the requested document
   */
  public HttpCache(HttpURLConnection connection) {
    this.connection = connection;

    // check if cached file exists
    URL url = connection.getURL();
    String root = cacheRoot 
    + url.getHost()
    + (url.getPort()!=-1?(("_" + url.getPort())):(""))
    + url.getPath();
    
    String query = url.getQuery();
    File file = new File(root);
    if (!file.exists()) return;
    
    if (query == null || query.length() == 0) query = "?";
    
    // read registry and set "if-none-match" header
    try {
      file = new File(root+"/id");
      BufferedReader in = new BufferedReader(new FileReader(file));
      String id, next;
      while ((id = in.readLine()) != null) {
        if (id.equals(query)) {
          cacheFile = new File(root+"/"+in.readLine());
          if (new Date().getTime() < Long.parseLong(in.readLine())) {
            fresh = true;
            in.readLine();
            in.readLine();
          } else {
            next = in.readLine();
            if (next != null && next.length() > 0) {
              connection.addRequestProperty("If-None-Match", next);
              connection.addRequestProperty("If-Modified-Since", in.readLine());
            } else {
              in.readLine();
            }
          }
          // set mime type and encoding
          next = in.readLine();
          String[] lst = next.split(",");
          contentType = lst[0];
          if (lst.length > 1) encoding = lst[1];
          break;
        } else {
          in.readLine();
          in.readLine();
          in.readLine();
          in.readLine();
          in.readLine();
        }
      }
      in.close();
    } catch (Exception e) {
      // caching is optional!
    }
  }
  
  
  /**
   * Returns whether the document can be used 
   * from the cache directly.
   * 
   * @return true if the cache is up to date
   */
  public boolean isFresh() {
    return fresh;
  }
  

  /**
   * Fills the contents of the connected URL 
   * into a new InputStream.
   * Don't forget to CLOSE the stream when
   * you're done with it!
   * This method makes use of the cached file 
   * which is only newly or regenerated if
   * one of these events occurs:
   * <ul>
   * <li>No cached version exists.
   * <li>The cached version is out of date.
   * </ul>
   * 
   * @return an open InputStream
   * @throws IOException
   */
  public InputStream openStream() throws IOException {
    if (fresh) {
      return new FileInputStream(cacheFile);
    }

    HttpContent content = new HttpContent(connection);
    InputStream in = content.getInputStream();
    
    if (cacheFile != null && connection.getResponseCode() == HttpURLConnection.HTTP_NOT_MODIFIED) {
      in.close();
      return new FileInputStream(cacheFile);
    } else {
      contentType = content.getMimeType();
      encoding = content.getCharset();

      String eTag = connection.getHeaderField("Etag");
     String lastMod = connection.getHeaderField("Last-Modified");
      String cc = connection.getHeaderField("Cache-Control");
      long expiration = 0;
      if (cc != null && cc.startsWith("max-age")) {
        expiration = connection.getExpiration();
      }
      
      if (eTag != null && eTag.length() > 0 || new Date().getTime() < expiration) {
        URL url = connection.getURL();
        String root = cacheRoot 
        + url.getHost()
        + (url.getPort()!=-1?(("_" + url.getPort())):(""))
        + url.getPath();
          
        String query = url.getQuery();
        if (query == null || query.length() == 0) query = "?";
  
        if (cacheFile == null) {
          // create new directory
          new File(root).mkdirs();

          // create cached file and register it
          cacheFile = new File(root + "/" + StringUtil.uniqueId());
          PrintWriter out = new PrintWriter(new FileWriter(root+"/id", true));
          out.println(query);
          out.println(cacheFile.getName());
          out.println(expiration);
          out.println(eTag!=null?eTag:"");
          out.println(lastMod!=null?lastMod:"");
          out.println(contentType + "," + encoding);
          out.close();
        } else {
          // update registry with new expires header
          ArrayList registry = new ArrayList();
          try {
            File regFile = new File(root+"/id");
             BufferedReader in2 = new BufferedReader(new FileReader(regFile));
            String id;
            while ((id = in2.readLine()) != null) {
              registry.add(id);
              if (id.equals(query)) {
                registry.add(cacheFile.getName());
                registry.add(String.valueOf(expiration));
                registry.add(eTag!=null?eTag:"");
                registry.add(lastMod!=null?lastMod:"");
                registry.add(contentType + "," + encoding);
                in2.readLine(); in2.readLine(); in2.readLine(); in2.readLine(); in2.readLine();
              } else {
                registry.add(in2.readLine());
                registry.add(in2.readLine());
                registry.add(in2.readLine());
                registry.add(in2.readLine());
                registry.add(in2.readLine());
              }
            }
            in2.close();
            // write new registry 
            PrintWriter out = new PrintWriter(new FileWriter(regFile));
            for (int i = 0; i < registry.size(); i++) {
              out.println((String)registry.get(i));
            }
            out.close();
          } catch (Exception e) {
            // caching is optional...
          }
        } 
        
        // copy content and close streams
        FileOutputStream out2 = new FileOutputStream(cacheFile);
        StreamUtils.copy(in, new FileOutputStream(cacheFile));
        out2.close();
        in.close();
        in = new FileInputStream(cacheFile);
      }
    }
        
    return in;
  }
  
  
  /** Returns the mime type of the cached document (if any) */
  public String getContentType() {
    return contentType != null ? contentType : "";
  }
  
  
  /** Returns the charset of the cached document (if any) */
  public String getEncoding() {
    return encoding != null ? encoding : "";
  }


}
