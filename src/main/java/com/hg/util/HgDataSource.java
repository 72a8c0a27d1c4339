/*
 * Adapts a FileHandle opened from a name to the activation DataSource interface, so stream access
 * and the reported name all come from that one handle; exceptions from opening streams are
 * rethrown as IOException carrying only the message.
 */
package com.hg.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;

//DataSource backed by a file handle; the content type is derived from the file extension
class HgDataSource implements DataSource {
  private FileHandle delegate;
  
  public HgDataSource(String name) {
    delegate = new FileHandle(name);
  }

  public InputStream getInputStream() throws IOException
  {
    try {
      return delegate.openStream();
    }
    catch(Exception ex) {
      throw new IOException(ex.getMessage());
    }
  }

  public OutputStream getOutputStream() throws IOException
  {
    try {
      return delegate.openOutputStream();
    }
    catch(HgException ex) {
      throw new IOException(ex.getMessage());
    }
  }

  public String getContentType()
  {
    // Uses the text after the last dot, so "a.tar.gz" gives "application/gz".
    if (delegate.fileName.indexOf(".") >= 0)
      return "application/" + delegate.fileName.substring(delegate.fileName.lastIndexOf(".") + 1);
    else
      return "text/html";
  }

  public String getName()
  {
    return delegate.getFileName();
  }

}
