package com.hg.doc;

import com.hg.jpd.ShapeStroke;

import java.awt.Font;
import java.awt.Shape;
import java.awt.Stroke;

/**
 * Stroke工厂。
 */
public class StrokeFactory {

	/**
	 * 创建一个绘制文字的Stroke
	 * 
	 * @param text
	 *            文本
	 * @param font
	 *            字体
	 * @return Stroke对象
	 */
	public static Stroke createTextStroke(String text, Font font,
			boolean autoscale, boolean antiAliasing) {
		// Both factories only delegate to ShapeStroke constructors, passing autoscale and
		// antiAliasing through unchanged.
		return new ShapeStroke(text, font,
				autoscale, antiAliasing);
	}

	/**
	 * 创建一个形状的Stroke
	 * 
	 * @param shape
	 *            形状
	 * @param width
	 *            宽度
	 * @return Stroke对象
	 */
	public static Stroke createShapeStroke(Shape shape, float width) {
		return new ShapeStroke(shape, width);
	}
}
