package com.hg.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import org.junit.Test;

public class FileHandleTest {

	/**
	 * FileUtil.copyFile reads and writes through FileHandle; a missing source copies nothing.
	 * StreamUtils.toDataUri takes the mime type from the file name.
	 */
	@Test
	public void copiesFile() throws Exception {
		File from = File.createTempFile("handle", ".txt");
		File to = new File(from.getPath() + ".copy");
		// Both files are removed when the JVM exits, even if an assertion fails first.
		from.deleteOnExit();
		to.deleteOnExit();
		FileOutputStream out = new FileOutputStream(from);
		out.write("abc\u00e4".getBytes("UTF-8"));
		out.close();

		FileUtil.copyFile(from.getPath(), to.getPath());
		assertArrayEquals("abc\u00e4".getBytes("UTF-8"), new FileHandle(to.getPath()).getContent());
		// The expected URI carries text/plain, taken from the .txt name, and the file's bytes in
		// base64.
		assertEquals("data:text/plain;base64,YWJjw6Q=", StreamUtils.toDataUri(from.getPath()));

		to.delete();
		// A missing source neither throws nor creates the target.
		FileUtil.copyFile(from.getPath() + ".none", to.getPath());
		assertEquals(false, to.exists());
	}

	/** class://<class>/<resource> reads a resource beside the class. */
	@Test
	public void readsClassResource() throws Exception {
		byte[] b = new FileHandle("class://com.hg.util.FileHandle/FileHandle.class").getContent();
		// The first four bytes, read big-endian, must be the class-file magic number, so the real
		// class file was read.
		assertEquals(0xCAFEBABE, ((b[0] & 0xFF) << 24) | ((b[1] & 0xFF) << 16) | ((b[2] & 0xFF) << 8) | (b[3] & 0xFF));
		try {
			// A missing resource beside the class throws FileNotFoundException from openStream.
			new FileHandle("class://com.hg.util.FileHandle/none.xml").openStream();
			fail();
		} catch (FileNotFoundException e) {
		}
	}
}
