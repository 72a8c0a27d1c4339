/*
 * Unpacks a zip stream into a new, uniquely named folder under the system temp path and returns
 * that folder's absolute path with a trailing slash. Entries are written in stream order, and the
 * loop stops right after xdoc.xml is written, so entries after it are not extracted.
 */
package com.hg.doc;

import com.hg.util.SysMgr;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

///////////////////////////////////////////////////////////////////////////////////////////
//-----------------------------------------------------------------------------------------
public class ZipExtractor
//-----------------------------------------------------------------------------------------
//
///////////////////////////////////////////////////////////////////////////////////////////
   {
//-----------------------------------------------------------------------------------------
   public static String extractZip(InputStream is) throws Exception
   //----------------------------------------------------------------------------------
      {
      ZipInputStream zin = new ZipInputStream(is);

      ZipEntry entry = null;
      // uniqueId gives each extraction its own folder; that folder only comes into being when an
      // entry creates it or its parents.
      String tmpDir = new File(SysMgr.getTmpPath() + com.hg.util.StringUtil.uniqueId()).getAbsolutePath() + '/';
      while ((entry = zin.getNextEntry()) != null)
         {
         File f = new File(tmpDir + entry.getName());
         // skip entries that would resolve outside the target directory
         if (! f.getCanonicalPath().startsWith(new File(tmpDir).getCanonicalPath() + File.separator))
            continue;
         if (entry.isDirectory())
            f.mkdirs();
         else
            {
            if (! f.getParentFile().exists())
               f.getParentFile().mkdirs();
            FileOutputStream fos = null;
            try {
               fos = new FileOutputStream(tmpDir + entry.getName());
               // A failing copy is ignored and extraction moves on, leaving whatever part of the
               // file was written.
               com.hg.util.StreamUtils.copy(zin, fos);
               } catch (Exception eex) { }
            finally { if (fos != null) fos.close(); }
            
            zin.closeEntry();
            if (entry.getName().equals("xdoc.xml"))
               break;
            }
         }
      zin.close();

      return tmpDir;
      }
   }
