/*
 * Shows a LaTeX formula fetched from a remote rendering service. It arrives as SVG drawn by
 * FormulaBox when batik is present, or as a PNG otherwise. loadFormula serves both paint and
 * getPreferredSize and refetches only when the text changes. It keeps the last failure for paint
 * to show.
 */
package com.hg.doc;

import com.hg.util.ClsUtil;
import com.hg.util.StreamUtils;
import com.hg.util.StringUtil;
import com.hg.xdoc.ExtEle;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.net.URL;

import javax.imageio.ImageIO;

// 插入一个公式
public class EleLatex extends ExtEle {
	private FormulaBox svgRender = null;
	private BufferedImage pngImage = null;
	private String lastText = "";
	private Exception loadError = null;
	
	public void paint(Graphics2D g) {
		try {
			loadFormula();
			
			if (svgRender != null) {
				svgRender.draw(g, "adjust", this.getWidth(), this.getHeight());
			} else if (pngImage != null) {
				ImagePreview.drawScaled(g, pngImage, "adjust", this.getWidth(), this.getHeight());
			} else if (loadError != null) {
				// 错误信息
				DocGraphics.drawError(g, loadError);
			}
		} catch (Throwable e) {
			DocGraphics.drawError(g, e);
		}
	}
	
	private void loadFormula() {
		String text = getAttribute("text", "");
		if (text.length() > 0) {
			if (!text.equals(lastText)) {
				StringBuffer fullText = new StringBuffer();
				fullText.append("http://latex.codecogs.com/");
				boolean useBatik = ClsUtil.hasLib("batik");
				fullText
					.append(useBatik ? "svg" : "png")
					.append(".latex?").append(StringUtil.encode(text));	// 公式做url编码
				
				loadError = null;
				try {
					if (useBatik) {
						if (svgRender == null) svgRender = new FormulaBox();
						svgRender.setFormula(StreamUtils.readString(new URL(fullText.toString()).openStream()));
					} else {
						pngImage = javax.imageio.ImageIO.read(new URL(fullText.toString()));
					}
				} catch (Exception e) {
					svgRender = null;
					pngImage = null;
					loadError = e;
				}
				// lastText is set even after a failure, so the same text is not requested again.
				lastText = text;
			}
		} else {
			// With empty text nothing is drawn, and the preferred size falls back to the inherited
			// one.
			svgRender = null;
			pngImage = null;
			lastText = "";
		}
	}
	
	// 返回首选的大小，否则结果与设置的一样
	public Dimension getPreferredSize() {
		loadFormula();
		if (svgRender != null) {
			return svgRender.getSize();
		} else if (pngImage != null) {
			return new Dimension(pngImage.getWidth(), pngImage.getHeight());
		}
		return super.getPreferredSize();
	}
}
