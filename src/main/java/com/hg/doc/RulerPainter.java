/*
 * Draws the page underlay in editor pixels: a shadowed white sheet, crop marks at the corners of
 * the printable area, and an optional dotted grid with axis labels. Sizes come from the PageSetup
 * in layout. They are turned into pixels by the DocBuilder view, or only truncated when there is
 * no view. The three draw methods are independent, and each takes the sheet's top-left corner as x
 * and y.
 */
package com.hg.doc;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.util.ArrayList;

/**
 * 下敷きを表現するクラス。
 */
public class RulerPainter {

	/**
	 * 現在の設定。
	 */
	public PageSetup layout;
	
	private DocBuilder view;

	/**
	 * Every getter passes its PageSetup value through here, so without a view the page units are
	 * used as pixels, cut to whole numbers.
	 */
	private int toPixels(double d) {
		if (view != null) {
			return view.toPixels(d);
		}
		return (int)d;
	}

	/**
	 * 印刷領域の幅を取得する。
	 * @return　幅
	 */
	public int getWidth() { return toPixels(layout.width); }
	
	/**
	 * 印刷領域の高さを取得する。
	 * @return　高さ
	 */
	public int getHeight() { return toPixels(layout.height); }
	
	/**
	 * <code>PageSetup</code>上部の余白を取得する。
	 * @return	余白(ピクセル)
	 */
	public int getTopMargin() {
		return toPixels(layout.getTopMargin());
	}
	
	/**
	 * <code>PageSetup</code>左側の余白を取得する。
	 * @return	余白(ピクセル)
	 */
	public int getLeftMargin() {
		return toPixels(layout.getLeftMargin());
	}
	
	/**
	 * <code>PageSetup</code>右側の余白を取得する。
	 * @return  余白(ピクセル)
	 */
	public int getRightMargin() {
		return toPixels(layout.getRightMargin());
	}
	
	/**
	 * <code>PageSetup</code>下部の余白を取得する。
	 * @return  余白(ピクセル)
	 */
	public int getBottomMargin() {
		return toPixels(layout.getBottomMargin());
	}
	
	/**
	 * <code>PageSetup</code>の印字領域の幅を取得する。
	 * @return  幅(ピクセル)
	 */
	public int getContentWidth() {
		// Example: a width of 595 with left and right margins of 50 gives toPixels(495).
		return toPixels(layout.width - layout.getLeftMargin() - layout.getRightMargin());
	}
	
	/**
	 * <code>PageSetup</code>の印字領域の高さを取得する。
	 * @return  高さ(ピクセル)
	 */
	public int getContentHeight() {
		return toPixels(layout.height - layout.getTopMargin() - layout.getBottomMargin());
	}
	
	/**
	 * 文書領域のコーナーを示す切り抜き線の長さを返す。
	 * @return 切り抜き線の長さ
	 */
	public int getCropMarkLength() {
		return toPixels(24.0);
	}
	
	/**
	 * このクラスの新しいインスタンスを構築する。
	 * @param layout	ページ設定
	 */
	public RulerPainter(DocBuilder view, PageSetup layout) {
		this.layout = layout;
		this.view = view;
	}

	/**
	 * 常に<code>null</code>を返す。
	 * @return	常に<code>null</code>。
	 */
	public static ArrayList emptyList() { return null; }
	
	/**
	 * 欄外に下敷きを描画する。
	 * @param g			下敷きを描画するためのグラフィックス
	 * @param x			下敷きを描画する先頭のX座標
	 * @param y			下敷きを描画する先頭のY座標
	 */
	public void drawRuler(Graphics2D g, int x, int y) {
		// Grid mode 0 or below draws nothing; 2 labels in cm, 3 in Inch, and any other positive
		// mode uses no unit with label steps of 50.
		int m = view.getGridMode();
		if (m > 0) {
			double grid, d = 1.0, c = 50.0;
			String unit = "";
			if (m == 2) {
				// The grid spacing is multiplied by the view scale, so the lines keep in step with
				// the zoomed page.
				grid = 37.79527559 * view.getScale();
				unit = "cm";
				c = 1.0;
			}
			else if (m == 3) {
				grid = 48.0 * view.getScale();
				unit = "Inch";
				// Each 48-unit step is labelled 0.5, so the labels read 0.5, 1, 1.5 and so on.
				c = 50.0 * 0.01;
			}
			else {
				grid = 50.0 * view.getScale();
			}
			Stroke root = g.getStroke();
			// Dashes and gaps of 2 give the dotted grid; the previous stroke, saved above, is put
			// back at the end, while the colour and font stay changed.
			g.setStroke(new BasicStroke(1.0f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_BEVEL, 0.0f, new float[]{2.0f}, 0.0f));
			g.setColor(Color.LIGHT_GRAY);
			int fs = toPixels(10.0);
			g.setFont(XFont.createFont("Dialog", Font.PLAIN, fs));
			// A line is drawn at every whole grid step inside the sheet: a width of 800 with a
			// grid of 50 gives i from 1 to 16, with the last line on the right edge.
			for (int i = 1; i <= getWidth() / grid; i++) {
				g.drawLine(x + (int)Math.round(i * grid), y, x + (int)Math.round(i * grid), y + getHeight());
			}
			for (int i = 1; i <= getHeight() / grid; i++) {
				g.drawLine(x, y + (int)Math.round(i * grid), x + getWidth(), y + (int)Math.round(i * grid));
			}
			g.setColor(Color.DARK_GRAY);
			g.drawString("0" + unit, x + fs/5, y + fs);
			for (int i = 1; i <= getWidth() / grid; i++) {
				// A trailing .0 is removed, so 3 steps of 50 print 150 rather than 150.0, while
				// 1.5 keeps its fraction.
				String s = i * c + "";
				if (s.endsWith(".0")) s = s.substring(0, s.length() - 2);
				// The label is shifted left by a fifth of the font size per character, roughly
				// centring it on its line.
				g.drawString(s, x + (int)Math.round(i * grid) - s.length() * fs/5, y + fs);
			}
			for (int i = 1; i <= getHeight() / grid; i++) {
				String s = i * c + "";
				if (s.endsWith(".0")) s = s.substring(0, s.length() - 2);
				g.drawString(s, x + fs/5, y + (int)Math.round(i * grid) + fs/2);
			}
			g.setStroke(root);
		}
	}

	/**
	 * 影付きの白い用紙の矩形を描画し、黒線で囲む。
	 * @param g			下敷きを描画するためのグラフィックス
	 * @param x			下敷きを描画する先頭のX座標
	 * @param y			下敷きを描画する先頭のY座標
	 */
	public void drawShadowPage(Graphics2D g, int x, int y) {
		g.setStroke(new BasicStroke(1.0f));
		// The gray copy is offset 4 pixels right and down and then covered by the white sheet, so
		// only a 4-pixel shadow shows at the right and bottom.
		java.awt.geom.Rectangle2D.Double r2 = new java.awt.geom.Rectangle2D.Double(x + 4, y + 4, getWidth(), getHeight());
		g.setColor(Color.GRAY);
		g.fill(r2);
		r2 = new java.awt.geom.Rectangle2D.Double(x, y, getWidth(), getHeight());
		g.setColor(Color.WHITE);
		g.fill(r2);
		g.setColor(Color.BLACK);
		g.draw(r2);
	}
		
	/**
	 * 4隅の足場を描画する。
	 * @param g			下敷きを描画するためのグラフィックス
	 * @param x			下敷きを描画する先頭のX座標
	 * @param y			下敷きを描画する先頭のY座標
	 */
	public void drawCropMarks(Graphics2D g, int x, int y) {
		/*重ねに4隅マーク*/
		g.setStroke(new BasicStroke(1.0f));
		g.setColor(Color.GRAY);
		//左上
		java.awt.geom.Line2D.Double l0 = new java.awt.geom.Line2D.Double(x + (getLeftMargin() - getCropMarkLength()), y + getTopMargin(), x + getLeftMargin(), y + getTopMargin());
		g.draw(l0);
		l0 = new java.awt.geom.Line2D.Double(x + getLeftMargin(), y + (getTopMargin() - getCropMarkLength()), x + getLeftMargin(), y + getTopMargin());
		g.draw(l0);
		//右上
		l0 = new java.awt.geom.Line2D.Double(x + (getWidth() - getRightMargin()), y + getTopMargin(), x + (getWidth() - getRightMargin() + getCropMarkLength()), y + getTopMargin());
		g.draw(l0);
		l0 = new java.awt.geom.Line2D.Double(x + (getWidth() - getRightMargin()), y + (getTopMargin() - getCropMarkLength()), x + (getWidth() - getRightMargin()), y + getTopMargin());
		g.draw(l0);
		//左下
		l0 = new java.awt.geom.Line2D.Double(x + (getLeftMargin() - getCropMarkLength()), y + (getHeight() - getBottomMargin()), x + getLeftMargin(), y + (getHeight() - getBottomMargin()));
		g.draw(l0);
		l0 = new java.awt.geom.Line2D.Double(x + getLeftMargin(), y + (getHeight() - getBottomMargin()), x + getLeftMargin(), y + (getHeight() - getBottomMargin() + getCropMarkLength()));
		g.draw(l0);
		//右下
		l0 = new java.awt.geom.Line2D.Double(x + (getWidth() - getRightMargin()), y + (getHeight() - getBottomMargin()), x + (getWidth() - getRightMargin() + getCropMarkLength()), y + (getHeight() - getBottomMargin()));
		g.draw(l0);
		l0 = new java.awt.geom.Line2D.Double(x + (getWidth() - getRightMargin()), y + (getHeight() - getBottomMargin()), x + (getWidth() - getRightMargin()), y + (getHeight() - getBottomMargin() + getCropMarkLength()));
		g.draw(l0);
		java.awt.geom.Rectangle2D.Double r2  = new java.awt.geom.Rectangle2D.Double(x, y, getWidth(), getHeight());
		g.setColor(Color.DARK_GRAY);
		g.draw(r2);
	}

}
