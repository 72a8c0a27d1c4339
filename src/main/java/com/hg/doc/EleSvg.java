/*
 * Draws SVG from the text attribute, using FormulaBox with batik when serverUrl is empty and
 * ImagePreview otherwise. Renderers are created once and given the text on every call.
 */
package com.hg.doc;

import com.hg.util.ClsUtil;
import com.hg.util.SysMgr;
import com.hg.xdoc.ExtEle;

import java.awt.Dimension;
import java.awt.Graphics2D;

// 渲染一个携带了Svg数据的元素
public class EleSvg extends ExtEle {
	private FormulaBox batikRender = null;
	private ImagePreview simpleRender = null;
	
	public void paint(Graphics2D g) {
		// 插入的 Svg 元素内容
		String text = getAttribute("text", "");
		if (text.length() > 0) {
			String drawType = getAttribute("drawType", "");	// 绘制类型
			
			// Anything thrown while checking the library or rendering is drawn as an error
			// instead.
			if (isLocal()) {
				try {
					// 检查库
					ClsUtil.checkLib("batik");
					
					if (batikRender == null) batikRender = new FormulaBox();
					// 使用 batik 渲染
					batikRender.setFormula(text);
					batikRender.draw(g, drawType, this.getWidth(), this.getHeight());
				} catch (Throwable e) {
					DocGraphics.drawError(g, e);
				}
			} else {
				try {
					if (simpleRender == null) simpleRender = new ImagePreview();
					simpleRender.setPath(text);
					simpleRender.draw(g, drawType, this.getWidth(), this.getHeight());
				} catch (Throwable e) {
					DocGraphics.drawError(g, e);
				}
			}
		}
	}
	private boolean isLocal() { return SysMgr.getProperty("serverUrl").length() == 0; }
	
	// 返回首选的大小，否则结果与设置的一样
	public Dimension getPreferredSize() {
		String text = getAttribute("text", "");
		if (text.length() > 0) {
			if (!isLocal()) {
				if (simpleRender == null) simpleRender = new ImagePreview();
				simpleRender.setPath(text);
				return simpleRender.getImageSize();
			} else {
				// Locally without batik, or with empty text, the inherited preferred size is used.
				if (ClsUtil.hasLib("batik")) {
					if (batikRender == null) batikRender = new FormulaBox();
					batikRender.setFormula(text);
					return batikRender.getSize();
				}
			}
		}
		return super.getPreferredSize();
	}
}
