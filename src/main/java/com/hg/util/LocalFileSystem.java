/*
 * Backs the FileSystem operations with java.io.File paths: existence, length and modification
 * checks, stream opening, directory creation, recursive deletion and paged directory listings
 * returned as RowSets. listEntries narrows a directory's children by substring through
 * filterFiles, sorts them by name and copies either subdirectories or files into rows, while
 * deleteFile hands the path to the private recursive delete. No state is kept besides the constant
 * list of skipped directory names.
 */
package com.hg.util;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

/**
 * A file system implementation realized with java.io classes.
 */
public class LocalFileSystem implements FileSystem {
  
  /**
   * Directory names that listEntries leaves out when listing directories only; file listings do
   * not consult it.
   */
  private final static String[] IGNORED_DIRS = {"WEB-INF", "META-INF", "_lib"}; 

  public void deleteFile(String path) throws Exception {
    File file = new File(path);
    deleteRecursively(file);
  }
  
  public boolean exists2(String path) {
    return new File(path).exists();
  }
  
  public boolean isRelativePath(String path) {
    return FileUtil.isRelativePath(path);
  }

  public InputStream openInputStream(String path) throws Exception {
    return new FileInputStream(path);
  }

  public OutputStream createOutputStream(String path) throws Exception {
    return new FileOutputStream(path);
  }

  /**
   * Yields 0 both for a missing path and for a directory, so the result alone cannot tell these
   * apart from an empty file.
   */
  public long fileLength(String path) {
    File file = new File(path);
    if (file.exists() && file.isFile()) {
      return file.length();
    } else {
      return 0;
    }
  }
  
  public long lastModified2(String path) {
    return new File(path).lastModified();
  }
  
  public RowSet listEntries(boolean dirsOnly, String path, int offset, int limit, String filterStr) throws Exception {
    ArrayList flist = new ArrayList();
    flist.add(new Field("NAME"));
    if (!dirsOnly) {
      flist.add(new Field("SIZE"));
      flist.add(new Field("DATE"));
    }
    RowSet ds = new RowSet(flist);
    
    // Index of the last file seen, starting at -1 so the first file becomes index 0; it drives
    // paging of files only and stays -1 in directory mode, so with a non-negative limit every
    // matching directory is listed.
    int filesCount = -1;
    File dir = new File(path);
    if (dir.exists() && dir.isDirectory()) {
      int c = 0;
      File[] efiles = dir.listFiles();
      ArrayList files = filterFiles(efiles, filterStr);
      // Sortiere Verzeichnisinhalte
      Collections.sort(files, new Comparator() {
        public int compare(Object o1, Object o2) {
          return ((File)o1).getName().compareTo(((File)o2).getName());
        }
      });
      // A negative offset disables paging; otherwise rows go to file indexes offset through
      // offset+limit-1, e.g. offset 2 and limit 3 list files 2, 3 and 4, and the loop ends after
      // index 5 is counted.
      for (int i = 0; i < files.size() && (offset < 0 || filesCount - offset < limit); i++) {
        File file = (File)files.get(i);
        if (dirsOnly) {
          if (file.isDirectory()) {
            boolean ok = true;
            for (int ii = 0; ii < IGNORED_DIRS.length; ii++) {
              if (file.getName().equals(IGNORED_DIRS[ii])) {
                ok = false;
                break;
              }
            }
            if (ok) {          
              Row r = ds.add();
              r.set("NAME", file.getName());
            }
          }
        } else {
          if (file.isFile()) { 
            filesCount++;
            if (offset < 0 || (filesCount >= offset && filesCount - offset < limit)) {
              Row r = ds.add();
              r.set("NAME", file.getName());
              r.set("SIZE", StringUtil.formatFileSize(file.length()));
              r.set("DATE", DateUtil.formatDateTime(new Date(file.lastModified())));
            }
          }
        }
      }
    }
    
    return ds;
  }
  
  /**
   * Loescht die uebergebene Datei mit samt ihrem gesamten Inhalt
   * 
   * @param file
   * The file object to delete
   */
  private void deleteRecursively(File file) throws Exception {
    // Children go first because File.delete does not remove a non-empty directory.
    if (file.isDirectory()) {
      File[] files = file.listFiles();
      for (int i = 0; i < files.length; i++) {
        deleteRecursively(files[i]);
      }
      file.delete();
    } else {
      file.delete();
    }
  }
  
  public void makeDirectory(String path) throws Exception {
    // mkdir creates only the last path segment, so the parent must already exist.
    new File(path).mkdir();
  }
  
  private ArrayList filterFiles(File[] dir, String filter) {
    ArrayList fileList = new ArrayList();
    for (int i = 0; i < dir.length; i++) {
      // An empty filter keeps every entry; otherwise the name must contain the filter as a
      // case-sensitive substring.
      if (filter.length() == 0 || dir[i].getName().indexOf(filter) >= 0) {
          fileList.add(dir[i]);
      }
    }
    return fileList;
  }


}
