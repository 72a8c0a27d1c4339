package com.hg.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Handle on a file path, a URL (http, https, file...) or a class path resource written as
 * class://&lt;class name&gt;/&lt;resource name relative to the class&gt;.
 */
public class FileHandle {

	private static final String CLASS_PREFIX = "class://";
	private static final int CONNECT_TIMEOUT = 30000;
	private static final int READ_TIMEOUT = 120000;

	/** The path as given. */
	public String path;
	/** The last part of the path, without the query of a URL. */
	public String fileName;

	public FileHandle(String path) {
		this.path = path;
		String name = path;
		if (isUrl(path) && name.indexOf('?') >= 0) {
			name = name.substring(0, name.indexOf('?'));
		}
		fileName = FileUtil.getFileName(name);
	}

	/**
	 * A missing file, resource or page gives FileNotFoundException, other failures HgException.
	 */
	public InputStream openStream() throws FileNotFoundException, HgException {
		if (path.startsWith(CLASS_PREFIX)) {
			String res = path.substring(CLASS_PREFIX.length());
			int sep = res.indexOf('/');
			InputStream in = null;
			try {
				in = Class.forName(res.substring(0, sep), false, FileHandle.class.getClassLoader()).getResourceAsStream(res.substring(sep + 1));
			} catch (ClassNotFoundException e) {
			}
			if (in == null) {
				throw new FileNotFoundException(path);
			}
			return in;
		}
		if (!isUrl(path)) {
			return new FileInputStream(path);
		}
		try {
			URLConnection conn = new URL(path).openConnection();
			if (conn instanceof HttpURLConnection) {
				configureConnection((HttpURLConnection) conn);
			}
			return conn.getInputStream();
		} catch (FileNotFoundException e) {
			throw e;
		} catch (IOException e) {
			throw new HgException(e);
		}
	}

	/**
	 * Only a file path can be written.
	 */
	public OutputStream openOutputStream() throws FileNotFoundException, HgException {
		if (path.startsWith(CLASS_PREFIX) || isUrl(path)) {
			throw new HgException("Not writable: " + path);
		}
		return new FileOutputStream(path);
	}

	public byte[] getContent() throws IOException, HgException {
		return StreamUtils.readBytes(openStream());
	}

	public String getFileName() {
		return fileName;
	}

	public String getExtension() {
		return FileUtil.getFileExtension(fileName);
	}

	private static boolean isUrl(String path) {
		// two letters at least before the colon, so "c:/x" stays a file path
		return path.matches("[A-Za-z][A-Za-z0-9+.\\-]+:/.*");
	}

	public static void configureConnection(HttpURLConnection conn) {
		conn.setConnectTimeout(CONNECT_TIMEOUT);
		conn.setReadTimeout(READ_TIMEOUT);
	}

	/**
	 * The url with the parameters added to its query, encoded in the charset. The parameters go
	 * into the URL whatever the method, as the URL is read with GET.
	 */
	public static String buildUrl(String url, String method, String charset, Map params) throws IOException {
		String query = encodeParams(params, charset);
		if (query.length() == 0) {
			return url;
		}
		return url + (url.indexOf('?') >= 0 ? "&" : "?") + query;
	}

	private static String encodeParams(Map params, String charset) throws IOException {
		StringBuffer sb = new StringBuffer();
		for (Iterator it = params.entrySet().iterator(); it.hasNext();) {
			Map.Entry e = (Map.Entry) it.next();
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(URLEncoder.encode(String.valueOf(e.getKey()), charset)).append('=');
			if (e.getValue() != null) {
				sb.append(URLEncoder.encode(e.getValue().toString(), charset));
			}
		}
		return sb.toString();
	}

	/**
	 * Sends the parameters by GET in the URL or by POST as a form body and returns the reply.
	 */
	private static InputStream request(String url, String method, String charset, Map params) throws IOException, HgException {
		if (!"post".equalsIgnoreCase(method)) {
			return new FileHandle(buildUrl(url, method, charset, params)).openStream();
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		configureConnection(conn);
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + charset);
		OutputStream out = conn.getOutputStream();
		out.write(encodeParams(params, charset).getBytes(charset));
		out.close();
		return conn.getInputStream();
	}

	/**
	 * The reply as text in the charset.
	 */
	public static String fetch(String url, String method, String charset, HashMap params) throws IOException, HgException {
		return new String(StreamUtils.readBytes(request(url, method, charset, params)), charset);
	}

	/**
	 * Parses the XML reply into the handler; the charset encodes the parameters, the reply names
	 * its own encoding.
	 */
	public static void fetchTo(String url, String method, String charset, HashMap params, ContentHandler handler) throws Exception {
		InputStream in = request(url, method, charset, params);
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XMLReader reader = factory.newSAXParser().getXMLReader();
			reader.setEntityResolver(EmptyEntityResolver.INSTANCE);
			reader.setContentHandler(handler);
			reader.parse(new InputSource(in));
		} finally {
			in.close();
		}
	}

	/**
	 * True for a file URL and for a URL whose host is this machine.
	 */
	public static boolean isLocal(URL url) {
		if (url.getProtocol().equals("file") || url.getHost().length() == 0) {
			return true;
		}
		try {
			return InetAddress.getByName(url.getHost()).isLoopbackAddress();
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * The directory path with a separator at its end, ready to have a name appended.
	 */
	public static String toDirPath(String dir) {
		if (dir.endsWith("/") || dir.endsWith("\\")) {
			return dir;
		}
		return dir + File.separator;
	}

}
