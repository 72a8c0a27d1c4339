/*
 * Client for an HTTP document server reached at a base URL ending in xdoc. login checks the key
 * with the server, keeps the reply's session flags and marks the client connected. The other calls
 * build a query URL with a _func command and the key, and either send a form-encoded body or just
 * read the reply. Replies are XML response documents that parseResult turns into a list of row
 * maps, a map or text, or into an exception when success is not true.
 */
package com.hg.doc;

import com.hg.util.ColorUtil;
import com.hg.util.MapUtil;
import com.hg.util.Messages;
import com.hg.util.RowSetUtil;
import com.hg.util.StreamUtils;
import com.hg.util.StringUtil;
import com.hg.util.XmlUtil;

import java.awt.Color;
import java.awt.Image;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.XMLWriter;

public class RemoteClient {
	private String baseUrl = "";
	/**
	 * This flag gates fetch; only login sets it and only logout clears it.
	 */
	private boolean connected = false;
	
	private String key;
	
	public Listener2 listener;
	
	/**
	 * Flags from the login reply, such as admin and file; empty until a login returns a map.
	 */
	private Map sessionMap = new HashMap();
	
	private static String encode(String s) {
		return StringUtil.encode(s);
	}
	
	private Object requestObject(String params) throws Exception {
		return fetch(params, null);
	}
	
	/**
	 * Adds the key to the URL and throws when not connected. An XML reply, or any reply when out
	 * is null, is parsed; otherwise the raw body is copied to out and the result stays "".
	 */
	private Object fetch(String params, OutputStream out) throws Exception {
		String url = null;
		Object result = "";
		
		if (isConnected()) {
			url = appendKey(params);
		} else {
			throw new Exception(Messages.getText("doc.NotConnect"));
		}
		
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			if (conn.getContentType() != null && conn.getContentType().indexOf("xml") >= 0) {
				result = parseResult(conn.getInputStream(), out);
			} else {
				if (out != null) {
					copy(out, conn.getInputStream());
				} else {
					result = parseResult(conn.getInputStream(), null);
				}
			}
		} finally {
			conn.disconnect();
		}
		return result;
	}

	/**
	 * Uses & when params already has a ? past its first character, else ?; e.g. "u?_func=about"
	 * becomes "u?_func=about&_key=k" with k encoded.
	 */
	private String appendKey(String params) {
		String url;
		url = params;
		url += params.indexOf('?') > 0 ? '&' : '?';
		url += "_key=" + encode(key);
		return url;
	}
	
	private void copy(OutputStream out, InputStream in) throws IOException {
		byte[] buffer = new byte[4096];
		int len = 1;
		
		// Stops at the first read returning zero or less, which includes -1 at end of stream.
		while (len > 0) {
			len = in.read(buffer);
			if (len > 0) {
				out.write(buffer, 0, len);
			}
		}
	}

	private Object parseResponse(InputStream in) throws Exception {
		return parseResult(in, null);
	}
	
	/**
	 * Only a root named response is interpreted; any other root is written to out when out is
	 * given, and "" is returned. On success the result's dataType picks the form; a failed
	 * response throws with the error text and the cause text as its cause.
	 */
	private Object parseResult(InputStream in, OutputStream out) throws Exception {
		Document doc = null;
		Element resultElement = null;
		Element resultAtt = null;
		
		List rowsList;
		ArrayList resultList = null;
		HashMap rowMap = null;
		Map columnsMap = new HashMap();
		
		String formerColumns;
		String[] formerNames;
		String columnName;
		String columnValue;
		String[] namesArray;
		
		Element row;
		List cells;
		Attribute att;
		
		try {
			doc = XmlUtil.createSAXReader().read(in);
		} catch (DocumentException e) {
			throw new Exception(Messages.getText("doc.ParseResultError"), e);
		}
		
		resultElement = doc.getRootElement();
		
		if (resultElement.getName().equals("response")) {
			if (resultElement.attributeValue("success").equals("true")) {
				resultAtt = (Element) resultElement.selectSingleNode("result");
				
				if (resultAtt.attributeValue("dataType").equals("rowset")) {
					rowsList = resultAtt.elements();
					resultList = new ArrayList();

					for (int i = 0; i < rowsList.size(); i++) {
						row = (Element) rowsList.get(i);
						rowMap = new HashMap();
						
						if (i == 0) {
							// Names from fields and formerFields pair by position, e.g. fields
							// "a,b" with formerFields "Name,Age" store attribute a under Name;
							// formerFields defaults to fields.
							namesArray = resultAtt.attributeValue("fields", "").split(",");
							formerNames = StringUtil.split(resultAtt.attributeValue("formerFields", 
									resultAtt.attributeValue("fields", "")));
							
							for (int c = 0; c < formerNames.length; c++) {
								columnsMap.put(namesArray[c], formerNames[c]);
							}
							
							formerColumns = resultAtt.attributeValue("formerFields", 
									resultAtt.attributeValue("fields", ""));
							// Only the first row carries the original column list, under the
							// $fields$ key.
							rowMap.put("$fields$", formerColumns);
						}
						
						cells = row.attributes();
						for (int c = 0; c < cells.size(); c++) {
							att = (Attribute) cells.get(c);
							columnName = (String) columnsMap.get(att.getName());
							columnValue = att.getValue();
							
							rowMap.put(columnName, columnValue);
						}
						resultList.add(rowMap);
					}
					return resultList;
					
				} else if (resultAtt.attributeValue("dataType").equals("map")) {
					HashMap infoMap = new HashMap();
					
					cells = resultAtt.element("value").attributes();
					for (int i = 0; i < cells.size(); i++) {
						att = (Attribute) cells.get(i);
						infoMap.put(att.getName(), att.getValue());
					}

					return infoMap;
				} else {
					return resultAtt.getText();
				}
				
			} else {
				resultAtt = (Element) resultElement.selectSingleNode("error");
				Element causeAtt = (Element) resultElement.selectSingleNode("cause");
				throw new Exception(resultAtt.getText(), new Exception(causeAtt.getText()));
			}
		}
		if (out != null) {
			XMLWriter writer = new XMLWriter(out);
			writer.write(doc);
			writer.close();
		}
		
		return "";
	}

	/**
	 * Logs out any earlier session first. The base URL gets xdoc appended, with a slash only when
	 * one is missing. The key is stored and connected set only after the acc request is answered
	 * without error, and then the listener is told.
	 */
	public void login(String endpoint, String key) throws Exception {
		if (connected) {
			logout();
		}
		
		baseUrl = endpoint + (endpoint.endsWith("/") ? "xdoc" : "/xdoc");
		StringBuffer url = new StringBuffer(baseUrl);
		
		url.append("?_func=acc&_key=").append(encode(key));
		
		HttpURLConnection conn = (HttpURLConnection) new URL(url.toString()).openConnection();
		Object result;
		try {
			result = parseResponse(conn.getInputStream());
		} finally {
			conn.disconnect();
		}

		// A non-map reply leaves an empty session map, so every flag falls back to its default.
		sessionMap = result instanceof Map ? (Map) result : new HashMap();
		
		this.key = key;
		
		connected = true;
		if (listener != null) {
			listener.beforeRender(this);
		}
	}
	
	/**
	 * Treats a missing admin flag as true.
	 */
	public boolean isAdmin() {
		return MapUtil.getBoolean(sessionMap, "admin", true);
	}
	
	public boolean isConnected() {
		return connected;
	}

	/**
	 * Whether the login reply lets this key browse the server's files; unless it says no.
	 */
	public boolean supportsFiles() {
		return MapUtil.getBoolean(sessionMap, "file", true);
	}

	/**
	 * Clears the flag and tells the listener; the base URL, key and session map are kept.
	 */
	public void logout() {
		connected = false;
		if (listener != null) {
			listener.afterRender(this);
		}
	}

	public String getBaseUrl() {
		return baseUrl;
	}

	public String getKey() {
		return key;
	}
	
	/**
	 * Puts every parameter in the query string but adds no _key, unlike the request methods.
	 */
	public String buildRunUrl(String command, Map params) throws Exception {
		String name = null;
		
		StringBuffer url = new StringBuffer(baseUrl);
		url.append("?_func=run&_dir=").append(encode(command));
		
		for (Iterator iterator = params.keySet().iterator(); iterator.hasNext();) {
			name = (String) iterator.next();
			
			url.append("&").append(encode(name)).append("=").append(encode(params.get(name).toString()));
		}
		
		return url.toString();
	}
	
	/**
	 * Sends the key in the URL and the parameters as an encoded form body, each pair led by &.
	 * Returns the open reply stream without parsing it, so the caller reads and closes it.
	 */
	public InputStream runScript(String command, Map params) throws Exception {
		String name = null;
		Object value = null;
		
		StringBuffer url = new StringBuffer(baseUrl);
		url.append("?_func=run&_dir=").append(encode(command));
		url.append("&_key=").append(encode(key));
		
		HttpURLConnection conn = (HttpURLConnection) new URL(url.toString()).openConnection();
		conn.setDoOutput(true);
		
		OutputStream out = conn.getOutputStream();
		
		for (Iterator iterator = params.keySet().iterator(); iterator.hasNext();) {
			name = (String) iterator.next();
			
			value = params.get(name);
			if (value == null) {
				value = "";
			}
			
			// _xdata is sent as XML text unless it is already a string; images, colors and string
			// tables are turned into text, and anything else goes by toString.
			if (name.equals("_xdata")) {
				if (!(value instanceof String)) {
					value = XmlUtil.fromObj(value).asXML();
				}
			}
			else if (value instanceof Image) {
				value = ImageUtil.encode((Image) value);
			}
			else if (value instanceof Color) {
				value = ColorUtil.toHexString((Color) value);
			}
			else if (value instanceof String[][]) {
				value = RowSetUtil.toText((String[][]) value);
			}
			
			out.write(new StringBuffer("&").append(encode(name)).append("=")
					.toString().getBytes());
			out.write(encode(value.toString()).getBytes());
		}
		
		out.flush();
		out.close();
		
		return conn.getInputStream();
	}

	/**
	 * Posts the document XML as _xdoc, then each map entry with nulls sent as empty, and copies
	 * the raw reply into out.
	 */
	public void exportDocument(String xml, OutputStream out, 
			String format, Map hashMap) throws Exception {
		String url = null;
		String name = null;
		Object value = null;
		
		StringBuffer urlBuffer = new StringBuffer(baseUrl);
		urlBuffer.append("?_func=to");
		urlBuffer.append("&_key=").append(encode(key));
		urlBuffer.append("&_format=").append(encode(format));
		url = urlBuffer.toString();
		
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setDoOutput(true);
		
		OutputStream os = conn.getOutputStream();
		os.write("&_xdoc=".getBytes());
		os.write(encode(xml).getBytes());
		
		for (Iterator iterator = hashMap.keySet().iterator(); iterator.hasNext();) {
			name = (String) iterator.next();
			
			value = hashMap.get(name);
			if (value == null) {
				value = "";
			}
			
			os.write(new StringBuffer("&").append(encode(name)).append("=")
					.toString().getBytes());
			os.write(encode(value.toString()).getBytes());
		}
		
		os.flush();
		os.close();
		
		InputStream in = conn.getInputStream();
		StreamUtils.copy(in, out, true);
	}
	
	public void upload(InputStream in, String command) throws Exception {
		uploadWithLog(in, command, null, null, null);
	}
	
	/**
	 * A command starting with _ is sent as an id for the sup function, and any other command as a
	 * directory for up. The stream is sent raw, and parsing the reply makes a server-side failure
	 * throw. The three log values are added only when accessKey is non-null.
	 */
	public void uploadWithLog(InputStream in, String command, 
			String accessKey, String chineseName, String tip) throws Exception {
		StringBuffer url = new StringBuffer(baseUrl);
		if (command.startsWith("_")) {
			url.append("?_func=sup&_id=").append(encode(command.substring(1)));
		}
		else {
			url.append("?_func=up&_dir=").append(encode(command));
		}
		url.append("&_key=").append(encode(key));
		
		if (accessKey != null) {
			url.append("&_akey=").append(encode(accessKey));
			url.append("&_name=").append(encode(chineseName));
			url.append("&_runtip=").append(encode(tip));
		}
		
		HttpURLConnection conn = (HttpURLConnection) new URL(url.toString()).openConnection();
		conn.setRequestProperty("Content-Type", "application/octet-stream");
		conn.setDoOutput(true);
		
		OutputStream out = conn.getOutputStream();
		copy(out, in);
		out.flush();
		out.close();
		
		try {
			parseResponse(conn.getInputStream());
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * Uses the same _ prefix rule as uploads, and flushes and closes out once the reply is copied,
	 * so the caller's stream cannot be reused.
	 */
	public void download(OutputStream out, String command) throws Exception {
		StringBuffer url = new StringBuffer(baseUrl);
		
		if (command.startsWith("_")) {
			url.append("?_func=sdown&_id=").append(encode(command.substring(1)));
		}
		else {
			url.append("?_func=down&_dir=").append(encode(command));
		}
		url.append("&_key=").append(encode(key));

		HttpURLConnection conn = (HttpURLConnection) new URL(url.toString()).openConnection();
		conn.setDoInput(true);
		
		copy(out, conn.getInputStream());
		out.flush();
		out.close();
		
		conn.disconnect();
	}

	public List listDirectory(String command) throws Exception {
		StringBuffer url = new StringBuffer(baseUrl);
		url.append("?_func=dirlist&_dir=").append(encode(command));
		// The cast expects a rowset reply; any other reply type raises ClassCastException.
		ArrayList dirList = (ArrayList) requestObject(url.toString());
		return dirList;
	}
	
	public List listFiles(String command, int offset, int count, String keyword) throws Exception {
		StringBuffer url = new StringBuffer(baseUrl);
		url.append("?_func=filelist&_dir=").append(encode(command));
		url.append("&_offset=").append(offset);
		url.append("&_rows=").append(count);
		url.append("&_keyword=").append(encode(keyword));
		
		Map map = null;
		String name = null;
		
		Object obj = requestObject(url.toString());
		ArrayList fileList = (ArrayList) obj;
		
		if (command.length() == 0) {
			for (int i = 0; i < fileList.size(); i++) {
				map = (Map) fileList.get(i);
				name = (String) map.get("NAME");
				map.put("NAME", name);
			}
		}
		
		return fileList;
	}

	public void removeFile(String command) throws Exception {
		StringBuffer url = new StringBuffer(baseUrl);
		url.append("?_func=remove&_dir=").append(encode(command));
		requestObject(url.toString());
	}

	public void makeDirectory(String command) throws Exception {
		StringBuffer url = new StringBuffer(baseUrl);
		url.append("?_func=mkdir&_dir=").append(encode(command));
		requestObject(url.toString());
	}
	
	/**
	 * Returns empty properties without any request for non-admin sessions. A non-XML reply is
	 * copied raw into the buffer and loaded as a properties file.
	 */
	public Properties loadEnv() throws Exception {
		Properties props = new Properties();
		
		if (!isAdmin()) {
			return props;
		}
		
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		StringBuffer url = new StringBuffer(baseUrl);
		url.append("?_func=env");
		
		fetch(url.toString(), out);
		
		props.load(new ByteArrayInputStream(out.toByteArray()));
		return props;
	}

	/**
	 * Non-admin sessions get an empty list; the row limit comes from DocContext2.getDepth.
	 */
	public List query(String connProps, String sql) throws Exception {
		if (!isAdmin()) {
			return new ArrayList();
		}
		
		StringBuffer url = new StringBuffer(baseUrl);
		url.append("?_func=query").
			append("&_conn=").append(encode(connProps)).
			append("&_sql=").append(encode(sql)).
			append("&_rows=").append(DocContext2.getDepth());
		
		ArrayList list = (ArrayList) requestObject(url.toString());
		return list;
	}
	
	public List listParams(String command) throws Exception {
		StringBuffer url = new StringBuffer(baseUrl);
		url.append("?_func=params&_dir=").append(encode(command));
		return (ArrayList) requestObject(url.toString());
	}

	public String getAbout() throws Exception {
		StringBuffer url = new StringBuffer(baseUrl);
		url.append("?_func=about");
		return (String) requestObject(url.toString());
	}

	public String checkVersion(String version) throws Exception {
		StringBuffer url = new StringBuffer(baseUrl);
		url.append("?_func=version&_version=");
		
		url.append(encode(version));
		String xml = (String)requestObject(url.toString());

		// An empty reply ends the whole process through System.exit.
		if (xml.length() == 0) {
			System.exit(0);
		}
		
		return xml;
	}
	
	/**
	 * Appends /xdoc without checking for a trailing slash, posts the license key in the body and
	 * needs no login.
	 */
	public String verifyLicense(String url, String licenseKey) throws Exception {
		url = url + "/xdoc";
		StringBuffer urlBuffer = new StringBuffer(url);
		urlBuffer.append("?_func=about");
		
		HttpURLConnection conn = (HttpURLConnection) new URL(urlBuffer.toString()).openConnection();
		conn.setDoOutput(true);
		
		OutputStream os = conn.getOutputStream();
		os.write("&_license=".getBytes());
		os.write(encode(licenseKey).getBytes());
		
		os.flush();
		os.close();
		
		String xml = (String) parseResponse(conn.getInputStream());
		conn.disconnect();
		return xml;
	}

	/**
	 * Sets baseUrl as a side effect, with the same slash rule as login, and returns the reply
	 * text.
	 */
	public String register(String url, String mail) throws Exception {
		baseUrl = url + (url.endsWith("/") ? "xdoc" : "/xdoc");
		StringBuffer urlBuffer = new StringBuffer(baseUrl);
		urlBuffer.append("?_func=reg&_mail=").append(encode(mail));
		
		HttpURLConnection conn = (HttpURLConnection) new URL(urlBuffer.toString()).openConnection();
		String serial = (String) parseResponse(conn.getInputStream());
		conn.disconnect();
		return serial;
	}

	/**
	 * Returns the live map, not a copy.
	 */
	public Map getSessionMap() {
		return sessionMap;
	}
	
}
