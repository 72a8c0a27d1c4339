/*
 * Static helpers moving bytes and text between streams, strings, child processes, HTTP and data
 * URIs. Byte paths funnel into the multi-target copy loop, which readBytes wraps to buffer a whole
 * stream in memory. Text passes through openReader, which detects the charset before decoding, and
 * the Reader copy rewrites line breaks as CRLF. writeLengthPrefixed and readLengthPrefixed form a
 * pair whose prefix counts chars, not bytes.
 */
package com.hg.util;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class StreamUtils { 
 
  private static final int BUFFER_SIZE = 4096;
  private static final String ZIP_DATA_PREFIX = "data:application/zip;base64,";

  
  public static void copy(InputStream sourceStream, OutputStream targetStream) throws IOException
  {
    copy(sourceStream, targetStream, false);
  }
  
  public static void copy(InputStream sourceStream, OutputStream targetStream, boolean closeStreams) throws IOException
  {
    copy(sourceStream, new OutputStream[] { targetStream }, closeStreams);
  }

  public static void copy(InputStream sourceStream, OutputStream[] outStreams) throws IOException
  {
    copy(sourceStream, outStreams, false);
  }

  /**
   * Each chunk read is written to every non-null target in array order; null entries are skipped,
   * and all targets are flushed once the source reports end of stream.
   */
  public static void copy(InputStream sourceStream, OutputStream[] outStreams, boolean closeStreams) throws IOException
  {
    byte[] buffer = new byte[BUFFER_SIZE];
    int count;

    while((count = sourceStream.read(buffer)) > 0)
    {
      for (int i = 0; i < outStreams.length; i++)
      {
        if (outStreams[i] != null)
          outStreams[i].write(buffer, 0, count);
      }
    }

    for (int i = 0; i < outStreams.length; i++)
    {
      if (outStreams[i] != null)
      {
        outStreams[i].flush();
        if (closeStreams) outStreams[i].close();
      }
    }

    if (closeStreams) sourceStream.close();

  }

  public static String readAll(Reader reader) throws IOException
  {
    StringWriter sw = new StringWriter();
    copy(reader, sw);
    return sw.toString();
  }
  
  /**
   * readLine strips terminators, so lines are rejoined with CRLF and no terminator follows the
   * last one: "a\nb\n" becomes "a\r\nb".
   */
  public static void copy(Reader reader, Writer writer) throws IOException
  {
    BufferedReader rd = new BufferedReader(reader);
    String line;
    boolean first = true;
    while((line = rd.readLine()) != null)
    {
      if (!first) writer.write("\r\n"); //convert text to dos format
      writer.write(line);
      first = false;
    }
  }

  /**
   * Both pipes are drained on separate threads so the child cannot block on a full pipe; the
   * result is stdout followed by stderr, not interleaved.
   */
  public static String execCommand(String cmd) throws Exception
  {
    Process proc = Runtime.getRuntime().exec(cmd);
    InputStream errStream = proc.getErrorStream();
    InputStream outStream = proc.getInputStream();

    StreamGobbler groupErr = new StreamGobbler(errStream);
    StreamGobbler groupOut = new StreamGobbler(outStream);

    groupErr.start();
    groupOut.start();

    proc.waitFor();
    //wait until all output has been collected
    groupErr.join();
    groupOut.join();

    return groupOut.output.toString() + groupErr.output.toString();
  }

  public static String readString(InputStream stream) throws IOException
  {
    return readAll(openReader(stream));
  }

  public static String toDataUri(String fileName) throws Exception
  {
    FileHandle handle = new FileHandle(fileName);
    InputStream inputStream = handle.openStream();

    StringBuffer result = new StringBuffer();
    // The MIME type comes from the file name, and readText base64-encodes the whole content;
    // readText already closes the stream through readBytes.
    result.append("data:").append(MimeTypes.mimeTypeOf(handle.getFileName())).append(";base64,");
    result.append(readText(inputStream));
    inputStream.close();

    return result.toString();
  }

  public static String readText(InputStream stream) throws IOException
  {
    return StringUtil.encodeBase64(readBytes(stream));
  }
  
  /** Utility method for stream handling that detects character encoding.
   */
  public static Reader openReader(InputStream stream) throws IOException
  {
    if (!stream.markSupported())
      stream = new BufferedInputStream(stream);
    // Marking with Integer.MAX_VALUE lets detection read as far as it needs; reset then rewinds so
    // the reader starts at the first byte.
    stream.mark(Integer.MAX_VALUE);
    String encoding = CharsetDetector.detect(stream);
    stream.reset();
    return new InputStreamReader(stream, encoding);
  }
  
  public static ByteArrayInputStream bufferStream(InputStream stream) throws IOException
  {
    return new ByteArrayInputStream(StreamUtils.readBytes(stream));
  }

  /**
   * Non-data strings and ones without a comma after the header yield an empty array; base64
   * payloads are decoded as raw bytes, others as percent-encoded text.
   */
  public static byte[] decodeDataUri(String dataUri) throws IOException
  {
    byte[] result = new byte[0];

    if (dataUri.startsWith("data:"))
    {
      int sep = dataUri.indexOf(',');


      if (sep > 0)
      {
        // Drops the 5-char "data:" scheme, so "data:text/plain;charset=iso-8859-1,caf%E9" gives
        // "text/plain;charset=iso-8859-1" and tokens[1] sets the charset.
        String mimeType = dataUri.substring(5, sep);
        if (mimeType.endsWith(";base64"))
        {
          mimeType = mimeType.substring(0, mimeType.length() - 7);
          result = StringUtil.decodeBase64(dataUri.substring(sep + 1));
        }
        else
        {
          String charset = "utf-8";
          String[] tokens = mimeType.split(";");
          for (int i = 1; i < tokens.length; i++) {
            if (tokens[i].startsWith("charset=")) {
              charset = tokens[i].substring(8);
              break;
            }
          }

          // The declared charset only governs percent-escape decoding; the result is re-encoded as
          // UTF-8, so "caf%E9" under iso-8859-1 returns the UTF-8 bytes of "café".
          return URLDecoder.decode(dataUri.substring(sep + 1), charset).getBytes("utf-8");
        }
      }
    }
    return result;
  }

  public static void writeLengthPrefixed(DataOutputStream outStream, String data) throws IOException
  {
    // The prefix is the UTF-16 char count, not the byte count: "é" writes 1 followed by two bytes.
    outStream.writeInt(data.length());
    outStream.write(data.getBytes("UTF-8"));
  }

  /**
   * Reads what writeLengthPrefixed wrote. The prefix counts chars, not bytes, so UTF-8 sequences
   * are read until that many chars are complete (a 4-byte sequence is two chars).
   */
  public static String readLengthPrefixed(DataInputStream inStream) throws IOException
  {
    int chars = inStream.readInt();
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    for (int n = 0; n < chars; )
    {
      int b = inStream.readUnsignedByte();
      // The lead byte sets how many continuation bytes follow: 0xF0 and up three, 0xE0 two, 0xC0
      // one, anything lower none.
      int extra = b >= 0xF0 ? 3 : b >= 0xE0 ? 2 : b >= 0xC0 ? 1 : 0;
      bytes.write(b);
      for (int i = 0; i < extra; i++)
      {
        bytes.write(inStream.readUnsignedByte());
      }
      // A 4-byte sequence decodes to a surrogate pair, so it counts as two chars; "a" plus a
      // character beyond U+FFFF has prefix 3 and reads 5 bytes.
      n += extra == 3 ? 2 : 1;
    }
    return new String(bytes.toByteArray(), "UTF-8");
  }

  /**
   * Sends a single multipart part named "file" under a fresh unique boundary and returns the
   * connection without reading the response, so the caller triggers and handles it.
   */
  public static HttpURLConnection postMultipart(String url, String fileName, byte[] data) throws Exception
  {
    HttpURLConnection conn = (HttpURLConnection)(new URL(url)).openConnection();
    String boundary = StringUtil.uniqueId();

    conn.addRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
    FileHandle.configureConnection(conn);
    conn.setDoOutput(true);

    OutputStream outStream = conn.getOutputStream();

    outStream.write("--".getBytes());
    outStream.write(boundary.getBytes());
    outStream.write("\r\n".getBytes());
    outStream.write(new StringBuffer().append("Content-Disposition: form-data; name=\"file\"; filename=\"").append(fileName.replace('"', '_')).append("\"\r\n").toString().getBytes());
    outStream.write("Content-Type: application/octet-stream\r\n\r\n".getBytes());
    outStream.write(data);
    outStream.write("\r\n--".getBytes());
    outStream.write(boundary.getBytes());
    outStream.write("--".getBytes());
    outStream.flush();
    outStream.close();

    return conn;

  }

  public static byte[] readBytes(InputStream stream) throws IOException
  {
    ByteArrayOutputStream outStream = new ByteArrayOutputStream();
    copy(stream, outStream);
    stream.close();
    return outStream.toByteArray();
  }

  public static String zipToDataUri(InputStream inputData, String entryName) throws IOException
  {
    ByteArrayOutputStream outData = new ByteArrayOutputStream();
    ZipOutputStream zipStream = new ZipOutputStream(outData);
    ZipEntry currentEntry = new ZipEntry(entryName);

    zipStream.putNextEntry(currentEntry);
    // Closing the zip stream finishes the archive, writing its central directory into outData
    // before the bytes are encoded; it also closes inputData.
    copy(inputData, zipStream, true);

    return StreamUtils.ZIP_DATA_PREFIX + StringUtil.encodeBase64(outData.toByteArray());
  }

  public static byte[] unzipDataUri(String dataUri) throws IOException
  {
    if (dataUri.startsWith(ZIP_DATA_PREFIX))
    {
      ByteArrayOutputStream outData = new ByteArrayOutputStream();
      InputStream inData = new ByteArrayInputStream(StringUtil.decodeBase64(dataUri.substring(ZIP_DATA_PREFIX.length())));
      ZipInputStream zipStream = new ZipInputStream(inData);

      // Only the first entry is read; later entries in the archive are ignored, and strings
      // without the zip prefix give an empty array.
      zipStream.getNextEntry();

      copy(zipStream, outData, true);

      return outData.toByteArray();
    }
    else
      return new byte[0];

  }

}
