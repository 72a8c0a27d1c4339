/*
 * Builds a striped outline from a grid of points spaced by spacing. Points that fall on set pixels
 * of a binary image made from src are shifted, so the image shows through the stripes. gridPath
 * turns the grid into the shape.
 */
package com.hg.doc;

import com.hg.util.NumberUtil;
import com.hg.xdoc.ExtEle;

import java.awt.Point;
import java.awt.Shape;

// 插入一个障眼纹理
public class EleStripe extends ExtEle {
	public Shape getShape() {
		int margin = NumberUtil.toInt(getAttribute("offset", "1"));
		if (margin == 0) margin = 1;	// 最少使用1个象素错开
		int spacing = NumberUtil.toInt(getAttribute("spacing", "2"));
		Point[][] gridPoint = BitmapGrid.gridPointsSized(this.getWidth(), this.getHeight(), spacing);
		
		boolean[][] bitmapData = BitmapGrid.toBinaryMatrix(getAttribute("src"), 
				getAttribute("drawType"), this.getWidth(), this.getHeight());
		
		int stripeType = NumberUtil.toInt(getAttribute("stripeType", "1"));
		if (bitmapData != null && bitmapData.length > 0) {
			for (int i = 0; i < gridPoint.length; i++) {
				for (int j = 0; j < gridPoint[i].length; j++) {
					// Coordinates wrap modulo the bitmap size, whose first index is x. With
					// stripeType 3, marked points move left and down by margin; otherwise they
					// move right and down.
					int x = gridPoint[i][j].x % bitmapData.length;
					int y = gridPoint[i][j].y % bitmapData[0].length;
					if (bitmapData[x][y]) {
						// 偏移操作
						if (stripeType == 3) {
							gridPoint[i][j].x -= margin;
							gridPoint[i][j].y += margin;
						} else {
							gridPoint[i][j].x += margin;
							gridPoint[i][j].y += margin;
						}
					}
				}
			}
		}
		return BitmapGrid.gridPath(gridPoint, stripeType);
	}
}
