/*
 * Builds an image of a requested size from a source image by slicing it, repeating chosen slices
 * and scaling the result. A spec string, read by parse and the constructor, selects one of two
 * modes. One is a segment grid in which negative widths or heights mark columns and rows to
 * repeat. The other is four margins for nine-slice scaling. tileImage dispatches on that choice,
 * builds an intermediate image whose repeated parts hold a whole number of copies, and scales it
 * to the exact size where it differs. The paint helpers wrap that image in a TexturePaint for
 * filling shapes.
 */
package com.hg.doc;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.TexturePaint;
import java.awt.image.BufferedImage;

import com.hg.util.NumberUtil;

public class TilePattern {

	/**
	 * Margins in source pixels. nineSlice uses them when no segment spec is active, and all of
	 * them start at 0.
	 */
	private int marginRight = 0;
	
	private int marginBottom = 0;
	
	private int marginLeft = 0;
	
	private int marginTop = 0;
	
	/**
	 * Set to 1 by the constructor only when a two-part segment spec was parsed. tileImage then
	 * uses the segment arrays and ignores the margins.
	 */
	private int useSegments = 0;
	
	/**
	 * Column widths in abstract units that together span the source image width. A negative entry
	 * marks a column repeated to fill the target width, and a positive one is drawn once. No entry
	 * is ever 0.
	 */
	private int[] horizontalSegments;
	
	/**
	 * Row heights in the same units, with the same sign rule, spanning the source image height.
	 */
	private int[] verticalSegments;
	
	/**
	 * Accepts only strings beginning with '#' and returns null for anything else, including null.
	 * For "#(...)" it passes the text inside the parentheses to the constructor, so
	 * "#(2,-1,2;3,-2,3)" yields a segment pattern. Any other '#'-string yields a pattern from the
	 * empty spec.
	 */
	public static TilePattern parse(String string) {
		if(string != null && string.startsWith("#")) {
			String nameString = string.substring(1);
			if(nameString.length() > 0 && nameString.charAt(0) == '(' && nameString.indexOf(')') > 0) {
				return new TilePattern(nameString.substring(1, nameString.indexOf(')')));
			} else {
				return new TilePattern("");
			}
		}
		else {
			return null;
		}
	}
	
	/**
	 * A ';' after the first character selects segment mode: the part before it lists columns and
	 * the part after it lists rows, each comma separated. Without it, the text is read as left,
	 * top, right and bottom margins, and missing trailing values stay 0.
	 */
	public TilePattern(String segmentsString) {
		
		if(segmentsString.indexOf(";") > 0) {
			
			String[] segmentArrays = segmentsString.split(";");
			// More than one ';', or an empty part after it that split drops, leaves segment mode
			// off and all margins at 0.
			if(segmentArrays.length == 2) {
				String[] horizontalSegmentStrings = segmentArrays[0].split(",");
				String[] verticalSegmentStrings = segmentArrays[1].split(",");
				
				if(horizontalSegmentStrings.length > 0 
						&& verticalSegmentStrings.length > 0) {

					this.horizontalSegments = new int[horizontalSegmentStrings.length];
					this.verticalSegments = new int[verticalSegmentStrings.length];
					
					for(int i=0;i<this.horizontalSegments.length;++i) {
						this.horizontalSegments[i] = NumberUtil.toInt(horizontalSegmentStrings[i], 1);
						// Zero becomes 1 so every segment covers at least one unit, which keeps
						// innerWidth in tileImage non-zero for its divisions.
						if(this.horizontalSegments[i] == 0) {
							this.horizontalSegments[i] = 1;
						}
					}

					for(int i=0;i<this.verticalSegments.length;++i) {
						this.verticalSegments[i] = NumberUtil.toInt(verticalSegmentStrings[i], 1);
						if(this.verticalSegments[i] == 0) {
							this.verticalSegments[i] = 1;
						}
					}
					
					this.useSegments = 1;
				} else {
					this.useSegments = 0;
				}
			} else {
				this.useSegments = 0;
			}

		} else {
		
			this.useSegments = 0;
			
			String[] margins = segmentsString.split(",");
		
			if(margins.length > 0) {
				this.marginLeft = NumberUtil.toInt(margins[0], 1);
			}
			if(margins.length > 1) {
				this.marginTop = NumberUtil.toInt(margins[1], 1);
			}
			if(margins.length > 2) {
				this.marginRight = NumberUtil.toInt(margins[2], 1);
			}
			if(margins.length > 3) {
				this.marginBottom = NumberUtil.toInt(margins[3], 1);
			}
				
		}
	}
	
	/**
	 * Gibt das Feld <code>marginRight</code> zurück.
	 * @return Wert von <code>marginRight</code>.
	 */
	public int getMarginRight() {
		return marginRight;
	}

	/**
	 * Setzt das Feld <code>marginRight</code> auf den gegebenen Wert.
	 * @param marginRight <code>marginRight</code>
	 */
	public void setMarginRight(int marginRight) {
		this.marginRight = marginRight;
	}

	/**
	 * Gibt das Feld <code>marginBottom</code> zurück.
	 * @return Wert von <code>marginBottom</code>.
	 */
	public int getMarginBottom() {
		return marginBottom;
	}

	/**
	 * Setzt das Feld <code>marginBottom</code> auf den gegebenen Wert.
	 * @param marginBottom <code>marginBottom</code>
	 */
	public void setMarginBottom(int marginBottom) {
		this.marginBottom = marginBottom;
	}

	/**
	 * Gibt das Feld <code>marginLeft</code> zurück.
	 * @return Wert von <code>marginLeft</code>.
	 */
	public int getMarginLeft() {
		return marginLeft;
	}

	/**
	 * Setzt das Feld <code>marginLeft</code> auf den gegebenen Wert.
	 * @param marginLeft <code>marginLeft</code>
	 */
	public void setMarginLeft(int marginLeft) {
		this.marginLeft = marginLeft;
	}

	/**
	 * Gibt das Feld <code>marginTop</code> zurück.
	 * @return Wert von <code>marginTop</code>.
	 */
	public int getMarginTop() {
		return marginTop;
	}

	/**
	 * Setzt das Feld <code>marginTop</code> auf den gegebenen Wert.
	 * @param marginTop <code>marginTop</code>
	 */
	public void setMarginTop(int marginTop) {
		this.marginTop = marginTop;
	}

	/**
	 * Anchoring the texture at (0,0) with the requested size makes the generated image repeat
	 * every width by height pixels.
	 */
	public TexturePaint createTiledPaint(BufferedImage image, int width, int height) {
		return new TexturePaint(tileImage(image, width, height), new Rectangle(0,0,width,height));
		
	}
	
	/**
	 * Works like createTiledPaint, but the tile is anchored at the rectangle's own position.
	 */
	public TexturePaint createRectPaint(BufferedImage image, Rectangle rect) {
		return new TexturePaint(tileImage(image, rect.width, rect.height), rect);
	}
	
	/**
	 * Sizes below 1 are raised to 1 because a BufferedImage needs positive dimensions.
	 */
	public BufferedImage tileImage(BufferedImage image, int w, int h) {
		w = Math.max(1, w);
		h = Math.max(1, h);
		
		if(useSegments == 1) {
			
			// innerWidth totals all column units, and stretchingWidth totals only the repeated,
			// negative ones.
			int innerWidth = 0;
			int stretchingWidth = 0;	
			
			for(int i=0;i<horizontalSegments.length;++i) {
				innerWidth += Math.abs(horizontalSegments[i]);
				if(horizontalSegments[i] < 0) {
					stretchingWidth += Math.abs(horizontalSegments[i]);
				}
			}
			
			int innerHeight = 0;
			int stretchingHeight = 0;
			for(int i=0;i<verticalSegments.length;++i) {
				innerHeight += Math.abs(verticalSegments[i]);
				if(verticalSegments[i] < 0) {
					stretchingHeight += Math.abs(verticalSegments[i]);
				}
			}

			// Gives source pixels per unit. For example, columns 2,-1,2 on a 50-pixel-wide image
			// give innerWidth 5 and 10 pixels per unit.
			double origPixelWidth = (double) image.getWidth() / innerWidth;
			double origPixelHeight = (double) image.getHeight() / innerHeight;
			
			
			int repeatWidth = 0;
			if(stretchingWidth > 0) {
				double partialRegionWidth = (double) (innerWidth - stretchingWidth) / innerWidth * image.getWidth();
				double stretchingRegionWidth = (double) stretchingWidth / innerWidth * image.getWidth();
				// Counts the copies of the stretching columns that best fill w after the fixed
				// columns. In the example with w 100, the fixed part is 40 px and the stretching
				// part 10 px, so the count is round(60/10) = 6. A negative count is clamped to 0
				// below, which drops the stretching columns.
				repeatWidth = (int)Math.round((w - partialRegionWidth) / stretchingRegionWidth);
			}

			repeatWidth = Math.max(repeatWidth, 0);
			
			int repeatHeight = 0;
			if(stretchingHeight > 0) {
				double partialRegionHeight = (double) (innerHeight - stretchingHeight) / innerHeight * image.getHeight();
				double stretchingRegionHeight = (double) stretchingHeight / innerHeight * image.getHeight();
				repeatHeight = (int)Math.round((h - partialRegionHeight) / stretchingRegionHeight);
			}
			repeatHeight = Math.max(repeatHeight, 0);
			
			
			// The intermediate size counts fixed units once and stretching units repeat times,
			// converted to pixels. The example gives (4 + 1*6) * 10 = 100.
			BufferedImage result = new BufferedImage(Math.max(1, (int)((innerWidth - stretchingWidth + stretchingWidth * repeatWidth) * origPixelWidth)),
													 Math.max(1, (int)((innerHeight - stretchingHeight + stretchingHeight * repeatHeight) * origPixelHeight)), 
													 image.getType() );
			
			Graphics2D gc = (Graphics2D) result.getGraphics();
			
			// The plain offsets walk the source in units. The Expanded ones walk the output, where
			// a stretching segment takes repeat times its size.
			int subImageTop=0;
			int subImageTopExpanded=0;
			int subImageLeft;
			int subImageLeftExpanded;
			int subImageWidth;
			int subImageWidthExpanded;
			int subImageHeight;
			int subImageHeightExpanded;
			
			for(int verticalIndex=0;verticalIndex < verticalSegments.length; ++verticalIndex) {
				subImageHeight = Math.abs(verticalSegments[verticalIndex]);
				subImageHeightExpanded = subImageHeight * (verticalSegments[verticalIndex]<0?repeatHeight:1);
				// A stretching row with zero repeats is skipped. The offsets below still advance,
				// so later rows read the correct source area.
				if(verticalSegments[verticalIndex] > 0 || repeatHeight > 0) {
					subImageLeft = 0;
					subImageLeftExpanded=0;
					for(int horizontalIndex=0;horizontalIndex < horizontalSegments.length; ++horizontalIndex) {
						subImageWidth = Math.abs( horizontalSegments[horizontalIndex] );
						subImageWidthExpanded = subImageWidth * (horizontalSegments[horizontalIndex]<0?repeatWidth:1);
						if(horizontalSegments[horizontalIndex] > 0 || repeatWidth > 0) {
							// Each cell tiles its source rectangle over its expanded target
							// rectangle. Floor for the position and ceil for the size keep
							// rounding from leaving gaps between neighbouring cells.
							drawTiled(gc, 
									  image.getSubimage((int)(subImageLeft *origPixelWidth),
											  			(int)(subImageTop *origPixelHeight),
											  			(int)Math.max(subImageWidth*origPixelWidth, 1), 
											  			(int)Math.max(subImageHeight*origPixelHeight, 1)), 
									  (int)Math.floor(subImageLeftExpanded*origPixelWidth), (int)Math.floor(subImageTopExpanded*origPixelHeight), 
									  (int)Math.ceil(subImageWidthExpanded*origPixelWidth), (int)Math.ceil(subImageHeightExpanded*origPixelHeight));
						}
						subImageLeft += subImageWidth;
						subImageLeftExpanded += subImageWidthExpanded;
					}
				}
				subImageTop += subImageHeight;
				subImageTopExpanded += subImageHeightExpanded;
			}
			gc.dispose();
			
			// Rounding the repeat count can miss the target by up to half a stretching region, so
			// the intermediate image is scaled to exactly w by h.
			if(result.getWidth() != w || result.getHeight() != h) {
				BufferedImage tmp = new BufferedImage(w, h, image.getType());
				Graphics2D gc2 = (Graphics2D) tmp.getGraphics();
				gc2.drawImage(result, 0, 0, w, h, null);
				gc2.dispose();
				result = tmp;
			}
			
			return result;
			
		} else {
			// Only marginRight decides the mode. A positive right margin uses the stored margins;
			// otherwise each margin is a third of the source side.
			if(getMarginRight() > 0) {
				return nineSlice(image, w, h, getMarginTop(), getMarginBottom(), getMarginLeft(), getMarginRight());
			} else {
				return nineSliceDefault(image, w, h);
			}
		}
		
	}
	
	private static BufferedImage nineSliceDefault(BufferedImage source, int w, int h) {
		return nineSlice(source, w, h, source.getHeight()/3, source.getHeight()/3, source.getWidth()/3, source.getWidth()/3);
	}
	
	/**
	 * Keeps the four corners at native size and tiles the edges and centre, then scales the result
	 * to w by h. It returns source itself, unscaled, when the margins leave no centre.
	 */
	public static BufferedImage nineSlice(BufferedImage source, int w, int h, int mt, int mb, int ml, int mr) {
		BufferedImage result;
		
		int srcW = source.getWidth();
		int srcH = source.getHeight();
		
		// Margins are at least 1 so that all nine parts get a positive size.
		ml = Math.max(ml, 1);
		mr = Math.max(mr, 1);
		mt = Math.max(mt, 1);
		mb = Math.max(mb, 1);
		
		// Ränder anteilig verkleinern, wenn sie das ganze Bild einnehmen
		if(ml + mr >= srcW) {
			// Splits the width between both margins in their ratio and leaves at least one centre
			// pixel. For example, srcW 10 with ml 8 and mr 4 gives ml 5 and mr 4.
			ml = (int)((double)srcW * ml / (ml+mr))-1;
			mr = srcW-ml-1;
		}
		if(mt + mb >= srcH) {
			mt = (int)((double)srcH * mt / (mt+mb))-1;
			mb = srcH-mt-1;
		}
		
		// This is reached, for example, with a source 2 pixels wide, where the shrunk left margin
		// drops to 0.
		if(ml <= 0 || mr <= 0 || mt <= 0 || mb <= 0 || ml+mr >= srcW || mt+mb >= srcH) {
			// Default case:
			result = source;
		}
		else {
			BufferedImage[] parts = new BufferedImage[9];
			
			// Rows
			parts[0] = source.getSubimage(0, 0, ml, mt); // Links Oben
			parts[1] = source.getSubimage(ml, 0, srcW - ml - mr, mt); // Mitte-Oben
			parts[2] = source.getSubimage(srcW - mr, 0, mr, mt); // Rechts-Oben

			parts[3] = source.getSubimage(0, mt, ml, srcH - mt - mb); // Links-Mitte
			parts[4] = source.getSubimage(ml, mt, srcW - ml - mr, srcH - mt - mb); // Mitte
			parts[5] = source.getSubimage(srcW - mr, mt, mr, srcH - mt - mb); // Rechts-Mitte
			
			parts[6] = source.getSubimage(0, srcH - mb, ml, mb); // Links unten 
			parts[7] = source.getSubimage(ml, srcH - mb, srcW - ml - mr, mb); // Mitte unten
			parts[8] = source.getSubimage(srcW - mr, srcH - mb, mr, mb); // Rechts unten
			
			// Each centre dimension holds a whole number of centre copies. For srcW 30, margins of
			// 10 and w 95, round(75/10) gives 8 copies and a width of 100. A count of 0 leaves
			// only the margins.
			result = new BufferedImage(
					ml + mr + Math.max((int)Math.round(((double)(w - ml - mr) / (srcW - ml - mr))), 0) * (srcW - ml - mr), 
					mt + mb + Math.max((int)Math.round(((double)(h - mt - mb) / (srcH - mt - mb))), 0) * (srcH - mt - mb), 
					source.getType());
			
			Graphics2D gc = (Graphics2D) result.getGraphics();

			int width = result.getWidth();
			int height = result.getHeight();

			gc.drawImage(parts[0], 0, 0, ml, mt, null); // Links Oben
			// Skipped when the centre count is 0, because the region would have no width.
			if(width > ml + mr) {
				// Mitte Oben
				drawTiled(gc, parts[1], ml, 0, width - ml - mr,  mt); 
			}
			gc.drawImage(parts[2], width - mr, 0, mr, mt, null); // Rechts oben
			
			if(height > mt + mb) {
				drawTiled(gc, parts[3], 0, mt, ml,  height - mt - mb); // Links Mitte
			}
			
			if(height > mt + mb && width > ml + mr) {
				drawTiled(gc, parts[4], ml, mt,  width - ml - mr,  height - mt - mb); // Mitte
			}
			
			if(height > mt + mb) {
				drawTiled(gc, parts[5], width-mr, mt, mr, height - mt - mb); // Rechts Mitte
			}
			gc.drawImage(parts[6], 0, height-mb, ml, mb, null); // Links unten
			if(width > ml + mr) {
				drawTiled(gc, parts[7], ml, height-mb, width - ml - mr, mb); // Mitte unten
			}
			gc.drawImage(parts[8], width - mr, height - mb, mr, mb, null); // Rechts unten
			gc.dispose();
			
			// The whole-copy size rarely equals the target, so this final scale also stretches the
			// corners slightly.
			if(result.getWidth() != w || result.getHeight() != h) {
				BufferedImage tmp = new BufferedImage(w, h, source.getType());
				Graphics2D gc2 = (Graphics2D) tmp.getGraphics();
				gc2.drawImage(result, 0, 0, w, h, null);
				gc2.dispose();
				result = tmp;
			}
		}
		
		return result;
	}

	/**
	 * create translates and clips to the target region, so the texture anchored at (0,0) starts
	 * its first tile at the region's top-left and nothing spills outside. Disposing frees only the
	 * child context.
	 */
	private static void drawTiled(Graphics2D gc, BufferedImage image, int x, int y, int w, int h) {
		Graphics2D gcTmp = (Graphics2D) gc.create(x, y, w, h);
		gcTmp.setPaint(new TexturePaint(image, new Rectangle(0, 0, image.getWidth(), image.getHeight())));
		gcTmp.fillRect(0, 0, w, h);
		gcTmp.dispose();
	}
	
}
