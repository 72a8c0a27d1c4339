/*
 * Maps each lower-cased format name to one entry holding the reader, writer and painter prototypes
 * found for it, and hands out fresh instances of them on request. The map is filled lazily from
 * the comma-separated class list in the doc.xFormat system property, and each create method makes
 * sure it is filled before looking up a name. Arrays of readable and writable names are rebuilt
 * together with the map.
 */
package com.hg.doc;

import com.hg.util.HgLogger;
import com.hg.util.Messages;
import com.hg.util.SysMgr;
import com.hg.xdoc.NamableFormat;
import com.hg.xdoc.PaintableFormat;
import com.hg.xdoc.ReadableFormat;
import com.hg.xdoc.WriteableFormat;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

/**
 * 文档格式的注册实体类。
 * <p>
 * 它也提供了静态方法以方便生成相应的格式读写器。
 */
public class FormatRegistry {

	/**
	 * These three fields hold prototype instances; the create methods use only their classes to
	 * build a new object on each call.
	 */
	public ReadableFormat readFormat;

	public WriteableFormat writeFormat;

	public PaintableFormat paintFormat;

	private static HashMap formats; // 注册的对象组成的HashMap

	public static String[] readableNames; // 可读格式的名称数组

	public static String[] writableNames; // 可写格式的名称数组

	/**
	 * Set by initFormats; while it is false, the next create call reloads the map from the system
	 * property.
	 */
	public static boolean initialized;

	static {
		ensureInitialized();
		initialized = false;
	}
	
	/**
	 * 创建一个可读的格式读取器
	 * 
	 * @param name
	 *            格式名称
	 * @return 扩展文件格式
	 */
	static public ReadableFormat createReader(String name) {
		ensureInitialized();
		// Keys are stored lower-cased, so the name must match in lower case; unknown names,
		// entries without this role and failed instantiation all return null.
		FormatRegistry ret = (FormatRegistry) formats.get(name);
		if (ret == null || ret.readFormat == null)
			return null;
		try {
			return (ReadableFormat) ret.readFormat.getClass()
					.newInstance();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * 创建一个可写的格式写入器
	 * 
	 * @param name
	 *            格式名称
	 * @return 扩展文件格式
	 */
	static public WriteableFormat createWriter(String name) {
		ensureInitialized();
		FormatRegistry ret = (FormatRegistry) formats.get(name);
		if (ret == null || ret.writeFormat == null)
			return null;
		try {
			return (WriteableFormat) ret.writeFormat
					.getClass().newInstance();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * 创建一个可输出图形的格式读取器
	 * 
	 * @param name
	 *            格式名称
	 * @return 格式器
	 */
	static public PaintableFormat createPainter(String name) {
		ensureInitialized();
		FormatRegistry ret = (FormatRegistry) formats.get(name);
		if (ret == null || ret.paintFormat == null)
			return null;
		try {
			return (PaintableFormat) ret.paintFormat
					.getClass().newInstance();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * 如果没有初始化，则初始化扩展的读取或写入格式，否则不进行任何操作。
	 */
	public static void ensureInitialized() {
		if (!initialized) {
			initialized = true;
			initFormats(SysMgr.getProperty("doc.xFormat", ""));
		}
	}

	/**
	 * 实例化格式对象。
	 * 
	 * @param formatClasses
	 *            逗号分隔的格式类名
	 */
	public static void initFormats(String formatClasses) {
		readableNames = new String[0];
		writableNames = new String[0];
		initialized = true;
		// An empty property gives one empty class name, which the length check below skips, so no
		// formats are registered.
		String[] classNames = formatClasses.split(",");
		formats = new HashMap();
		HashSet s1 = new HashSet(); // 可读格式组成的HashSet
		HashSet s2 = new HashSet(); // 可写格式组成的HashSet
		for (int i = 0; i < classNames.length; i++) {
			try {
				if (classNames[i].length() > 0) {
					NamableFormat fmt = (NamableFormat) Class.forName(
							classNames[i]).newInstance();
					String tag = fmt.getName().toLowerCase();
					// Classes that report the same name share one entry, each filling the roles it
					// implements; a later class in the same role replaces an earlier one.
					FormatRegistry ret = (FormatRegistry) formats.get(tag);
					if (ret == null) {
						ret = new FormatRegistry();
						formats.put(tag, ret);
					}

					if (fmt instanceof ReadableFormat) {
						ret.readFormat = (ReadableFormat) fmt;
						s1.add(tag);
					}
					if (fmt instanceof WriteableFormat) {
						ret.writeFormat = (WriteableFormat) fmt;
						s2.add(tag);
					}
					if (fmt instanceof PaintableFormat) {
						// Paint-capable formats are listed among the writable names even when they
						// have no writer.
						ret.paintFormat = (PaintableFormat) fmt;
						s2.add(tag); // 可以作为写
					}
				}
			} catch (Throwable e) {
				HgLogger.error(Messages.getText("doc.InitExtFormatError", //$NON-NLS-1$
						classNames[i]), e);
			}
		}
		// Name order follows HashSet iteration, not the order of classes in the property.
		readableNames = new String[s1.size()];
		Iterator iter = s1.iterator();
		for (int i = 0; iter.hasNext(); i++) {
			readableNames[i] = iter.next().toString();
		}
		writableNames = new String[s2.size()];
		iter = s2.iterator();
		for (int i = 0; iter.hasNext(); i++) {
			writableNames[i] = iter.next().toString();
		}

	}
}
