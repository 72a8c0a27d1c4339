package com.hg.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.URI;
import java.nio.channels.FileChannel;

/**
 * Utility class for file I/O operations.
 */
public class FileUtil {
	private static int BUFFER_SIZE = 4096;
	
	
	/**
	 * Copies a file using file channels.
	 * @param fromFileName
	 * @param toFileName
	 * @exception HgException
	 */
	public static void copyFileChannel(String fromFileName, String toFileName) throws HgException {
		FileInputStream fis = null;
		FileOutputStream fos = null;
		try {
			fis = new FileInputStream(fromFileName);
			fos = new FileOutputStream(toFileName);
	 
			FileChannel source = fis.getChannel();
			FileChannel destination = fos.getChannel();
	 
			source.transferTo(0, source.size(), destination);
	 
			source.close();
			destination.close();
	 
			fis.close();
			fos.close();
		} catch (Exception e) {
			throw new HgException(e);
		} finally {
			if (fis != null) try {fis.close();} catch (IOException e) {};
			if (fos != null) try {fos.close();} catch (IOException e) {};
		}
	}
	
	
	/**
	 * Copies a file by streaming its content. Nothing is copied
	 * if one of the files cannot be opened.
	 * 
	 * @param fromFileName
	 * @param toFileName
	 * @exception HgException
	 */
	public static void copyFile(String fromFileName, String toFileName) throws HgException {
		InputStream in = null;
		try {
			in = new FileHandle(fromFileName).openStream();
			copyStream(in, new FileHandle(toFileName).openOutputStream());
		} catch (FileNotFoundException e) {
		} finally {
			if (in != null) try {in.close();} catch (IOException e) {};
		}
	}
	
	
	/**
	 * Copy the content of bytes from the provided input stream to
	 * the output stream.
	 * 
	 * @param input InputStream to get the bytes from.
	 * @param output OutputStream to send the bytes to.
	 * @exception HgException
	 */
	public static void copyStream(InputStream input, OutputStream output) throws HgException {
		copyStream(input, output, true);
	}
	
	
  /**
   * @param input
   * @param output
   * @param close_output
   * @exception HgException
   */
  public static void copyStream(InputStream input, OutputStream output, boolean close_output) throws HgException {
    try {
      byte[] b = new byte[BUFFER_SIZE];
      int read = 1;
      while ((read = input.read(b)) > 0) {
        output.write(b, 0, read);
      }
    } catch (Exception e) {
      throw new HgException(e);
    } finally {
      if (close_output) try {output.close();} catch (Exception e) {}
      try {input.close();} catch (Exception e) {};
    }
  }
	
	
	/**
	 * Copy the content of bytes from the provided input stream to
	 * the file.
	 * This method closes the input stream after reading the bytes.
	 * 
	 * @param in The input stream.
   * @param data The name of the target file.
	 * @exception HgException
	 */
	public static void writeToFile(InputStream in, String data) throws HgException {
		FileOutputStream out = null; 
		try {
			out = new FileOutputStream(data);
			FileUtil.copyStream(in, out);
		} catch (Exception ee) {
			throw new HgException(ee);
		} finally {
			if (out != null) try {out.close();} catch (IOException ee) {};
		}
	}
	
	
  /**
   * Method readString.
   * 
   * @param input
   * @return String
   * @exception HgException
   */
  public static String readString(InputStream input) throws HgException {
    try {
      BufferedReader in = new BufferedReader(new InputStreamReader(input));
      String line;
      StringBuffer contents = new StringBuffer();
      while ((line = in.readLine()) != null) {
          if (contents.length() > 0) {
              contents.append("\n");
          }
          contents.append(line);
      }
      input.close();
      return contents.toString();
    } catch (Exception e) {
      throw new HgException(e);
    }
  }
	
	
	/**
	 * Method copyFileToStream.
	 * @param out
	 * @param file
	 */
	public static void copyFileToStream(OutputStream out, String file) throws HgException {
		try {
			FileUtil.copyStream(new FileInputStream(file), out);
		} catch (Exception e) {
			throw new HgException(e);
		}
	}


	/**
	 * Delete a file or directory with all files and subdirs
	 * contained within.
	 * 
	 * @param s Filename to delete.
	 */
	public static void deleteRecursively(String s) {		
		File f = new File(s);
		if (f.exists()) {
			if (f.isDirectory()) {
				File[] fl = f.listFiles();
				for (int i = 0; i < fl.length; i++) {
					// rekursiver aufruf fuer unterverzeichnisse
					FileUtil.deleteRecursively(fl[i].getPath());
				}
			}
			f.delete();
		}
	}
	
	
	/**
	 * Returns the extension of the passed filename.
	 * If filename has no "." in it, the complete file name gets
	 * returned.
	 * 
	 * @param s Filename to return extension of.
	 * @return The extension of the filename.
	 */
	public static String getFileExtension(String s) {
		int pos = s.lastIndexOf(".");
		if (pos >= 0) s = s.substring(pos+1);
		return s.toLowerCase();
	}
	
	
	/**
	 * Returns the name portion of the passed filename.
	 * 
	 * @param s The full path of a filename.
	 * @return The name portion of the file name.
	 */
	public static String getFileName(String s) {
		String r = "";
		for (int i=s.length()-1; i >= 0; i--) {
			if (s.charAt(i) == '\\' || s.charAt(i) == '/') {
				break;
			}
			r = s.charAt(i) + r;
		}
		return r;
	}
	
	public static void openInBrowser(String url) {
    try {
      Object uri = new java.net.URI(url);
      Method getDesktop = Class.forName("java.awt.Desktop").getDeclaredMethod("getDesktop");
      Object desktop = getDesktop.invoke(null);
      desktop.getClass()
        .getMethod("browse", new Class[] {URI.class})
        .invoke(desktop, new Object[] {uri});
    } catch (Throwable e) {
      try {
        Runtime.getRuntime().exec(new String[] {"rundll32", "url.dll,FileProtocolHandler", url});
      } catch (Exception ee) {
        // give up
      }
    }
	}
	
  public static void deleteOldFiles(String dir, String ext, long maxAge) {
  File directory = new File(dir);
  if (!directory.isDirectory()) {
    return;
  }
  File[] files = directory.listFiles();
  for (int i = 0; i < files.length; i++) {
    if (files[i].isFile() && System.currentTimeMillis() - files[i].lastModified() >= maxAge && files[i].getName().endsWith("." + ext)) {
    files[i].delete();
    }
  }
  }
  
  public static void copyRecursively(String path, String dest) throws Exception {
  File f = new File(path);
  if (f.isFile()) {
    copyFileChannel(f.getPath(), dest + "/" + f.getName());
  } else if (f.isDirectory()) {
    String destTmp = dest + "/" + f.getName();
    File f2 = new File(destTmp);
    if (!f2.exists()) {
      f2.mkdirs();
    }
    File[] files = f.listFiles();
    for (int i = 0; i < files.length; i++) {
      if (files[i].isFile()) {
        copyFileChannel(files[i].getPath(), destTmp + "/" + files[i].getName());
      } else if (files[i].isDirectory()) {
        copyRecursively(path + "/" + files[i].getName(), destTmp);
      }
    }
  }
  }
  
  public static boolean isFontFile(String filename) {
  filename = filename.toLowerCase();
  if (filename.endsWith(".ttf") || filename.endsWith(".ttc")) {
    return true;
  }
  return false;
  }
  
  public static boolean isRelativePath(String p) {
  if (p.indexOf(":") >= 2 && !p.startsWith("/")) { // z.B. file:/... 
    return false;
  }
  return true;
  }

}
