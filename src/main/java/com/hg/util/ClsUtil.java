/*
 * Checks whether optional libraries are on the class path by loading one known class of each, and
 * calls public methods by name through reflection.
 */
package com.hg.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;

/**
 * 类与可选库的工具.
 */
public class ClsUtil {

	/**
	 * 可选库名及用来检测它的类.
	 */
	private static HashMap libClasses = new HashMap();

	static {
		libClasses.put("batik", "org.apache.batik.transcoder.SVGAbstractTranscoder");
		libClasses.put("poi", "org.apache.poi.hssf.usermodel.HSSFWorkbook");
		libClasses.put("mail", "javax.mail.Session");
		libClasses.put("jfreechart", "org.jfree.chart.JFreeChart");
		libClasses.put("rsyntax", "org.fife.ui.rsyntaxtextarea.RSyntaxTextArea");
		libClasses.put("filters", "com.jhlabs.image.PointFilter");
	}

	/**
	 * 库是否在类路径中.
	 */
	public static boolean hasLib(String name) {
		// An unknown library name gives false without loading anything.
		String clsName = (String) libClasses.get(name);
		if (clsName == null)
			return false;
		try {
			Class.forName(clsName);
			return true;
		} catch (Throwable e) {
			return false;
		}
	}

	public static void checkLib(String name) throws HgException {
		if (!hasLib(name))
			throw new HgException(Messages.getText("doc.LibraryNotFound", name + ".jar"));
	}

	/**
	 * 对象的类名, 不含包名.
	 */
	public static String getSimpleName(Object obj) {
		String name = obj.getClass().getName();
		// For java.util.Map$Entry this gives Map$Entry; a class in no package keeps its whole
		// name.
		return name.substring(name.lastIndexOf('.') + 1);
	}

	/**
	 * 以反射调用对象的公共方法.
	 */
	public static Object invoke(Object obj, String methodName, Object[] args) throws Exception {
		Method[] methods = obj.getClass().getMethods();
		for (int i = 0; i < methods.length; i++) {
			// Only the name and the parameter count are matched, not the types; of two overloads
			// with equal counts, the first in getMethods order is called.
			if (methods[i].getName().equals(methodName) && methods[i].getParameterTypes().length == args.length) {
				try {
					return methods[i].invoke(obj, args);
				} catch (InvocationTargetException e) {
					// Unwraps the method's own exception so callers see it rather than the
					// reflection wrapper; an Error cause stays wrapped.
					if (e.getCause() instanceof Exception)
						throw (Exception) e.getCause();
					throw e;
				}
			}
		}
		throw new NoSuchMethodException(obj.getClass().getName() + "." + methodName);
	}
}
