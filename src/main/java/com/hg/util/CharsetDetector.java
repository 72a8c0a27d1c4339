package com.hg.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * Guesses the character set of a stream from its byte order mark, else by checking whether its
 * start is valid UTF-8. Reads from the stream; the caller marks and resets it.
 */
public class CharsetDetector {

	private static final int SAMPLE_SIZE = 8192;

	public static String detect(InputStream in) throws IOException {
		byte[] buf = new byte[SAMPLE_SIZE];
		int len = 0;
		int n;
		while (len < buf.length && (n = in.read(buf, len, buf.length - len)) > 0) {
			len += n;
		}
		if (len >= 3 && (buf[0] & 0xFF) == 0xEF && (buf[1] & 0xFF) == 0xBB && (buf[2] & 0xFF) == 0xBF) {
			return "UTF-8";
		}
		// the UTF-16 decoder reads the mark itself and takes the byte order from it
		if (len >= 2 && (((buf[0] & 0xFF) == 0xFE && (buf[1] & 0xFF) == 0xFF) || ((buf[0] & 0xFF) == 0xFF && (buf[1] & 0xFF) == 0xFE))) {
			return "UTF-16";
		}
		return isUtf8(buf, len) ? "UTF-8" : Charset.defaultCharset().name();
	}

	/**
	 * A multi-byte sequence cut off by the end of the sample counts as valid.
	 */
	private static boolean isUtf8(byte[] buf, int len) {
		int i = 0;
		while (i < len) {
			int b = buf[i] & 0xFF;
			int follow;
			if (b < 0x80) {
				follow = 0;
			} else if (b >= 0xC2 && b <= 0xDF) {
				follow = 1;
			} else if (b >= 0xE0 && b <= 0xEF) {
				follow = 2;
			} else if (b >= 0xF0 && b <= 0xF4) {
				follow = 3;
			} else {
				return false;
			}
			i++;
			for (int k = 0; k < follow && i < len; k++, i++) {
				if ((buf[i] & 0xC0) != 0x80) {
					return false;
				}
			}
		}
		return true;
	}

}
