/*
 * Builds the outline from path data in the shape attribute, or from the element's rectangle. It
 * bends the outline with PathDataEncoder.wave and then fits the result exactly into the element's
 * box.
 */
package com.hg.doc;

import com.hg.util.NumberUtil;
import com.hg.xdoc.ExtEle;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

// 生成一个“纪念章”
public class EleMedallion extends ExtEle {
	// 容器范围
	public Shape getShape() {
		// 首先生成基础的形状
		String shapeData = this.getAttribute("shape");
		Shape baseShape = null;
		if (shapeData.length() > 0) {
			baseShape = PathDataEncoder.parsePath(shapeData);
		}
		if (baseShape == null) baseShape = new Rectangle(0, 0, this.getWidth(), this.getHeight());
		
		// 对基础图形应用液化效果
		String[] s = this.getAttribute("centerOffset", "1").split(";");
		// centerOffset is a ';'-separated list that defaults to the single value 1.
		double[] centerOffset = new double[s.length];
		for (int i = 0; i < s.length; i++) {
			centerOffset[i] = NumberUtil.parseDouble(s[i]);
		}
		baseShape = PathDataEncoder.wave(baseShape, 
				NumberUtil.parseDouble(getAttribute("amplitude", "0.5")),
				NumberUtil.toInt(getAttribute("density", "20")),
				centerOffset
				);
		
		// 放大到目标大小
		Rectangle2D bound = baseShape.getBounds2D();
    	AffineTransform mat = new AffineTransform();
    	// Scaling comes before translating because scaling also moves the bounds origin. A 50 by
    	// 40 shape in a 100 by 80 element is scaled by 2.
    	mat.scale(this.getWidth() / bound.getWidth(), this.getHeight() / bound.getHeight());
    	baseShape = mat.createTransformedShape(baseShape);
    	
    	// 移到 0, 0
    	Rectangle2D bound2 = baseShape.getBounds2D();
    	AffineTransform mat2 = new AffineTransform();
    	mat2.translate(-bound2.getX(), -bound2.getY());
    	baseShape = mat2.createTransformedShape(baseShape);
		
		return baseShape;
	}
}
