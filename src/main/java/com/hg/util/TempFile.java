package com.hg.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Utility class referencing temporary files. It contains a factory
 * for generating unique temporary files.
 *
 */

public class TempFile
{
  private String fileName;
  private long lastAccessTime;
  /**
   * Only files made by the anonymous constructor are listed here, and only those can be opened
   * through openTempFile.
   */
  private static ArrayList registry = new ArrayList();
  /**
   * Names are appended directly, so this path must end with a separator.
   */
  private static String tempDir = SysMgr.getTmpPath();
  
  static {
    //initialize a timer to periodically clean up expired temp files
    new Timer().schedule(new TimerTask() { public void run() { cleanupExpired(); } }, 0, 30 * 60 * 1000);
  }
  
  private TempFile() {//create an anonymous tempfile
    fileName = StringUtil.uniqueId();
    lastAccessTime = System.currentTimeMillis();
    synchronized (registry) {
      registry.add(this);
    }
  }
  
  /**
   * Lookup probe only; it is not registered.
   */
  private TempFile(String fileName)
  {
    this.fileName = fileName;
  }
  
  private File getFile()
  {
    return new File(tempDir + fileName);
  }
  
  public static File newTempFile()
  {
    return (new TempFile()).getFile();
  }
  
  public static String getTempPath(String suffix)
  {
    return tempDir + StringUtil.uniqueId() + "." + suffix;
  }
  
  /**
   * Matches another TempFile or any object whose toString is the name, e.g. a String.
   */
  public boolean equals(Object obj)
  {
    if (obj != null)
    {
      if (obj instanceof TempFile)
        return fileName.equals(((TempFile)obj).fileName);
      else
        return fileName.equals(obj.toString());
    }
    else
      return false;
    
  }
  
  public static FileInputStream openTempFile(String tempFileName) throws HgException
  {
    synchronized (registry) {
      try {
        TempFile tempFile = new TempFile(tempFileName);
        if (!registry.contains(tempFile)) throw new FileNotFoundException();
        //keep track of last access
        tempFile = (TempFile)registry.get(registry.indexOf(tempFile));
        // Opening resets the idle clock.
        tempFile.lastAccessTime = System.currentTimeMillis();
        //open stream
        return new FileInputStream(tempDir + tempFileName);
      } catch (FileNotFoundException e) {
        throw new HgException(Messages.getText("doc.InvalidTempFile", tempFileName));
      }
    }
  }
  
  protected static void cleanupExpired()
  {
    // With 30-minute sweeps, a file last opened at 10:00 goes at the first sweep at or after
    // 10:30, so it can survive almost an hour.
    long expiryTime = 30 * 60 * 1000; //allow files that have not been accessed to timeout after 30 minutes
    long now = System.currentTimeMillis();

    synchronized (registry) {
      for (int i = 0; i < registry.size(); i++) {
        //cleanup anything that has expired
        if (now - ((TempFile)registry.get(i)).lastAccessTime >= expiryTime) {
          TempFile tmpFile = (TempFile)registry.remove(i);
          if (tmpFile.getFile().exists()) tmpFile.getFile().delete();
          // remove shifts later entries down, so the same index is checked again.
          i--;
        }
      }
    }
  }
}
