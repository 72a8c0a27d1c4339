/*
 * Reads every parameter of a servlet request into one map of string values and offers typed
 * getters over it. The constructor does all the work. It copies the request parameters, optionally
 * decoding them, and replaces _version with its Base64 decoding. It then splits a multipart body
 * at its boundary and stores each part through parsePart, and finally adds the client and server
 * addresses. The getters and setParam later read and change the same map.
 */
package com.hg.doc;

import com.hg.util.FileUtil;
import com.hg.util.MapUtil;
import com.hg.util.MimeTypes;
import com.hg.util.StreamUtils;
import com.hg.util.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

/**
 * Parameter parser for http requests
 */
public class RequestParams {

	private HttpServletRequest request;
	private HashMap params;
	private static final String VERSION_KEY = "_version";

	/**
	 * Constructor
	 * 
	 * @param request
	 *            request
	 */
	public RequestParams(HttpServletRequest request) throws IOException {
		this.request = request;
		String contentType = this.request.getContentType();
		if (contentType == null) {
			contentType = "";
		}
		// The encoding is set before the first getParameter call, since the servlet container
		// applies it only to parameters that have not yet been parsed.
		this.request.setCharacterEncoding("UTF-8");
		// When _de is true, every request parameter value goes through StringUtil.decode;
		// multipart parts read by parsePart are not decoded this way.
		final boolean decode = "true".equals(this.request.getParameter("_de"));
		params = new HashMap();
		final Enumeration enu = this.request.getParameterNames();
		while (enu.hasMoreElements()) {
			final String key = (String) enu.nextElement();
			params.put(key, decode ? StringUtil.decode(request.getParameter(key)) : request.getParameter(key));
		}
		// A _version value is Base64 text that is replaced by its UTF-8 decoding; if decoding
		// fails, the raw value is kept.
		if (params.containsKey(VERSION_KEY)) {
			try {
				params.put(VERSION_KEY,
						new String(StringUtil.decodeBase64((String) params.get(VERSION_KEY)), "UTF-8"));
			} catch (Exception ex) {
			}
		}
		if (contentType.toLowerCase().startsWith("multipart/form-data")) {
			final int i = contentType.indexOf("boundary=");        
			if (i > 0) {
				final ByteArrayOutputStream baos = new ByteArrayOutputStream();
				StreamUtils.copy(this.request.getInputStream(), baos);
				final byte[] content = baos.toByteArray();
				// boundary= is nine characters long, so the token starts at i + 9.
				final byte[] boundary = contentType.substring(i + 9)
						.getBytes();
				// A delimiter is CRLF, two dashes, the boundary, then either CRLF or the closing
				// two dashes. For boundary ab that makes 2 + 2 + 2 + 2 = 8 bytes.
				final int pattern_len = 2 + 4 + boundary.length;
				// skip the leading "--boundary\r\n" line
				int start_pos = pattern_len - 2;
				int pos = start_pos;
				// The bound keeps the last byte of a candidate delimiter, at pos + pattern_len -
				// 1, inside the content.
				while (pos + pattern_len - 1 < content.length) {
					if (content[pos] == 13 && content[pos + 1] == 10
							&& content[pos + 2] == '-' && content[pos + 3] == '-'
							&& ((content[pos + pattern_len - 2] == 13 && content[pos
									+ pattern_len - 1] == 10) || (content[pos
									+ pattern_len - 2] == '-' && content[pos + pattern_len - 1] == '-'))) {
						boolean equals = true;
						for (int c = 0; c < boundary.length; c++) {
							if (content[pos + 2 + 2 + c] != boundary[c]) {
								equals = false;
								break;
							}
						}															
						// On a match, the bytes between the previous delimiter and this one form a
						// part, and scanning resumes after this delimiter's trailing CRLF or
						// dashes.
						if (equals) {
							parsePart(content, start_pos, pos);
							start_pos = pos + pattern_len;
							pos = start_pos;
						} else {
							pos++;
						}
					} else {
						pos++;
					}
				}
			}
		}
		// These are put last, so they override any request parameter with the same name.
		params.put("__client", getClientAddress(request));
		params.put("__server", request.getServerName());
	}

	/**
	 * Prefers the first entry of X-Forwarded-For, then X-Real-IP, then the remote address; blank
	 * or unknown header values (compared case-insensitively) fall through. For example, a header
	 * value of "a, b" gives a.
	 */
	private static String getClientAddress(HttpServletRequest request) {
		String ip = request.getHeader("X-Forwarded-For");
		if (StringUtil.isBlank(ip) || "unKnown".equalsIgnoreCase(ip)) {
			ip = request.getHeader("X-Real-IP");
			if (StringUtil.isBlank(ip) || "unKnown".equalsIgnoreCase(ip)) {
				ip = request.getRemoteAddr();
			}
		} else {
			final int i = ip.indexOf(",");
			if (i != -1) {
				ip = ip.substring(0, i);
			}
		}
		return ip;
	}

	/**
	 * The first CRLF CRLF splits a part into header and body, and a part without one stores
	 * nothing. Only the first Content-Disposition line is read, and a part with no name is
	 * dropped.
	 */
	private void parsePart(byte[] content, int start, int end) {
		for (int i = start; i + 3 < end; i++) {
			if (content[i] == 13 && content[i + 1] == 10
					&& content[i + 2] == 13 && content[i + 3] == 10) {
				final byte[] header = new byte[i - start];
				final byte[] data = new byte[end - i - 4];
				System.arraycopy(content, start, header, 0, header.length);
				System.arraycopy(content, i + 4, data, 0, data.length);
				// Header bytes are decoded with the platform default charset. Splitting on LF
				// leaves CR at line ends, which trim removes from the last field.
				final String[] lines = new String(header).split("\n");
				final String part = "Content-Disposition:";
				for (int k = 0; k < lines.length; k++) {
					if (lines[k].startsWith(part)) {
						final String[] field = lines[k].substring(part.length())
								.split(";");
						String name = null;
						String value = null;
						for (int l = 0; l < field.length; l++) {
							field[l] = field[l].trim();
							if (field[l].startsWith("name=")) {
								name = field[l].substring(5);
								if (name.startsWith("\"") && name.endsWith("\"")) {
									name = name.substring(1, name
											.length() - 1);
								}
							} else if (field[l].startsWith("filename=")) {
								value = field[l].substring(9);
								if (value.startsWith("\"")
										&& value.endsWith("\"")) {
									value = value.substring(1, value
											.length() - 1);
									if (value.indexOf('/') > 0) {
										value = value.substring(value
												.lastIndexOf('/') + 1);
									}
									if (value.indexOf('\\') > 0) {
										value = value.substring(value
												.lastIndexOf('\\') + 1);
									}
								}
								// A file part becomes a data URL built from the MIME type for its
								// extension and the Base64 body, so uploads are stored as ordinary
								// string values.
								value = "data:" + MimeTypes.mimeTypeOf(FileUtil.getFileExtension(value))
										+ ";base64," + StringUtil.encodeBase64(data);
							}
						}
						if (name != null) {
							// Fields without a filename store their body as UTF-8 text.
							if (value == null) {
								value = new String(data, Charset.forName("UTF-8"));
							}
							params.put(name, value);
						}
						return;
					}
				}
				return;
			}
		}
	}

	public String getString(String key) {
		return getStringDefault(key, "");
	}

	public String getStringDefault(String key, String def) {
		return MapUtil.getString(params, key, def);
	}

	public Date getDate(String key, Date def) {
		return MapUtil.getDate(params, key, def);
	}

	public int getInt(String key, int def) {
		return MapUtil.getInt(params, key, def);
	}

	public boolean getBoolean(String key, boolean def) {
		return MapUtil.getBoolean(params, key, def);
	}

	public double getDouble(String key, double def) {
		return MapUtil.getDouble(params, key, def);
	}

	/**
	 * HashMap.clone is shallow: the copy has its own entries but shares the value objects.
	 */
	public HashMap copyParams() {
		return (HashMap) params.clone();
	}

	/**
	 * Returns the map's live key view, so later setParam calls show up in it.
	 */
	public Set getNames() {
		return params.keySet();
	}

	public boolean containsKey(String key) {
		return params.containsKey(key);
	}

	public void setParam(String key, String value) {
		params.put(key, value);
	}

	/**
	 * Leaves out every key that starts with an underscore, including _version, _de, __client and
	 * __server.
	 */
	public Map getVisibleParams() {
		final HashMap ret = new HashMap();
		for (String key : (Set<String>) params.keySet()) {
			if (!key.startsWith("_")) {
				ret.put(key, getString(key));
			}
		}
		return ret;
	}

}
