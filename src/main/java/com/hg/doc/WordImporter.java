/*
 * Converts a binary Word document, read through the Apache POI HWPF API, into a `Document2`.
 * `parseRange` walks the paragraphs of a range into a `Cell2`, turning each into a `Paragraph2` of
 * `TextRun2` and `ImageElement` children. The first paragraph of a table hands the whole table to
 * `parseTable`, which builds a `TableElement` of `DataCell`s inside a wrapper `Paragraph2`. Each
 * cell's content is parsed by calling `parseRange` again with tables disallowed. List paragraphs
 * get a number prefix from `listNumberText`, whose counters live in the instance fields. `parse`
 * sets `listTables` and resets `lastLevels`, so it must run before the other methods.
 */
package com.hg.doc;

import com.hg.util.StringUtil;

import java.awt.Color;
import java.awt.Image;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.imageio.ImageIO;

import org.apache.poi.hwpf.HWPFDocument;
import org.apache.poi.hwpf.model.ListLevel;
import org.apache.poi.hwpf.model.ListTables;
import org.apache.poi.hwpf.model.PicturesTable;
import org.apache.poi.hwpf.usermodel.CharacterRun;
import org.apache.poi.hwpf.usermodel.Paragraph;
import org.apache.poi.hwpf.usermodel.Picture;
import org.apache.poi.hwpf.usermodel.Range;
import org.apache.poi.hwpf.usermodel.Table;
import org.apache.poi.hwpf.usermodel.TableCell;
import org.apache.poi.hwpf.usermodel.TableRow;

/**
 * Load a microsoft word document.
 */
public class WordImporter {
	private ListTables listTables;
	/**
	 * Divisor applied to paragraph indents, row heights and cell widths when they are copied into
	 * the element model.
	 */
	private static int indentUnit = 15;
	/**
	 * Counters indexed by list depth, held in the document's ListLevel objects. Together with
	 * lastLevels, the last depth of each list by list id, they carry numbering from paragraph to
	 * paragraph, so paragraphs must be visited in document order. lastLevels is cleared by parse.
	 */
	private ListLevel[] levels = new ListLevel[9];
	private Map lastLevels = new HashMap();
	
	public WordImporter() {
		
	}
	
	/**
	 * Read document from the inputstream.
	 */
	public Document2 parse(InputStream in, Map props) throws Exception {
		Document2 document = new Document2();
		// Without this reset, list numbering from a previously parsed document would continue into
		// this one.
		lastLevels.clear();
		
		HWPFDocument hwpf = new HWPFDocument(in);
        this.listTables = hwpf.getListTables();
        PicturesTable pictures = hwpf.getPicturesTable();
					
		Cell2 rootCell = new Cell2(document);
		// The root cell only collects top-level content; `ConvertOptions.isLimited` decides
		// whether the paragraph cap in `parseRange` applies.
		parseRange(hwpf.getRange(), pictures, rootCell, true, ConvertOptions.isLimited(props));
		Cell2.finish(rootCell);
		// The finished root cell's children become the document's paragraphs.
		document.paragraphs.addAll(rootCell.children);
		MetadataCopier.copyMetadata(document, hwpf.getSummaryInformation());
		return document;
	}
	
	private Cell2 parseRange(Range range , PicturesTable picturesTable, Cell2 rootCell, boolean allowTables, boolean demo) throws IOException {
		Paragraph2 paragraph2;
		TextRun2 textRun2;
		ImageElement imageBlock;
		int numParagraphs = range.numParagraphs();
		Paragraph paragraph = null;
	    CharacterRun characterRun;
	    Picture pic;
	    String text, trimmedText;
	    boolean tableParsed = false;
		for ( int i=0; i<numParagraphs; i++ ) { 
		   try {
			   paragraph = range.getParagraph(i);
		   } catch ( Exception ex ) {
			   // A paragraph that fails to load is skipped, but its index still counts toward the
			   // limited-mode cap.
			   continue;
		   }
		   // In limited mode, at most paragraph indices 0 to 50 are visited, and the content built
		   // so far is returned.
		   if ( demo && i > 50 ) {
			   return rootCell;
		   }
		   
		  // A page break before this paragraph is stored on the previous `Paragraph2` (table
		  // wrappers included). A break on the first paragraph has no predecessor and is dropped.
		  if ( rootCell.children.size() > 0 
		    && rootCell.children.get(rootCell.children.size()-1) instanceof Paragraph2
		    && paragraph.pageBreakBefore() ) {
		    ((Paragraph2)rootCell.children.get(rootCell.children.size()-1)).pageBreak = true; 
		  }
		  // The first paragraph of a table parses the whole table; `tableParsed` then skips the
		  // table's remaining paragraphs until a paragraph outside any table resets it. Inside
		  // cells `allowTables` is false, so paragraphs there are handled as plain paragraphs.
		  if ( paragraph.isInTable() && allowTables ) {
			  if ( !tableParsed ) {
				try {
				  rootCell.children.add( parseTable( rootCell.context, picturesTable, range.getTable(paragraph) ) );
				} catch ( Exception ex ) {
				}
				tableParsed = true;
			  }
		  } else {
			tableParsed = false;
			paragraph2 = new Paragraph2(rootCell.context);
			// Style indexes 0 to 3 become heading levels; higher indexes leave the heading level
			// unchanged.
			if ( paragraph.getStyleIndex() < 4 ) {
				paragraph2.headingLevel = paragraph.getStyleIndex();
			}
			// Justification 1 centres and 2 aligns right; any other value keeps the default
			// alignment.
			if ( paragraph.getJustification() == 1 ) {
		        paragraph2.align = "center";
			} else if ( paragraph.getJustification() == 2 ) {
				paragraph2.align = "right";
		    }
			rootCell.children.add(paragraph2);
			// Only a fallback for paragraphs without character runs; the first run overwrites it.
			paragraph2.lineSpacing = 4;
			paragraph2.indent = paragraph.getIndentFromLeft() / indentUnit;
			if (paragraph2.indent < 0) paragraph2.indent = 0;
			if ( paragraph.getFirstLineIndent() > 0 ) {
				textRun2 = new TextRun2(rootCell.context);
				// One tab per 420 units of first-line indent, with integer division. For example,
				// 840 gives two tabs, while 300 gives an empty run.
				textRun2.text = StringUtil.repeat("\t", paragraph.getFirstLineIndent() / 420);
				paragraph2.children.add(textRun2);
			}
		    for (int j = 0; j < paragraph.numCharacterRuns(); j++) {
		        // Retrieve character run j
		    	characterRun= paragraph.getCharacterRun(j);
        		if ( j == 0 ) {
		    		if ( paragraph.getSpacingBefore() > 0 ) {
		    			// Integer arithmetic, floored at 4 below. Example: spacing-before 312 and
		    			// font size 24 give 24*2/3 = 16, then 312*16/312 = 16. With no
		    			// spacing-before, size 24 gives 16/2 = 8.
		    			paragraph2.lineSpacing = paragraph.getSpacingBefore() * (characterRun.getFontSize() * 2 / 3) / 312;
		    		} else {
		    			paragraph2.lineSpacing = characterRun.getFontSize() * 2 / 3 / 2;
		    		}
		    		if ( paragraph2.lineSpacing < 4 ) paragraph2.lineSpacing = 4;
		    	}
		    	
		    	if ( picturesTable.hasPicture(characterRun) ) {
		    		imageBlock = new ImageElement(rootCell.context);
			    	pic = picturesTable.extractPicture(characterRun, true);    			
		    		imageBlock.imageData = encodeImage(pic.getContent());
		    		
		    		imageBlock.width = pic.getWidth();
		    		imageBlock.height = pic.getHeight();
		    		// When POI reports no size, an autosize layout takes the image's natural size.
		    		// The mode then returns to normal so the width clamp below and later layouts
		    		// keep that size.
		    		if ( imageBlock.width == -1 || imageBlock.height == -1 ) {
		    			imageBlock.sizeMode = "autosize";
		    			imageBlock.layout();
		    			imageBlock.sizeMode = "normal";
		    		}
		    		double maxWidth = rootCell.context.getPageSetup().getPrintableWidth();
		    		if ( imageBlock.width > maxWidth - paragraph2.indent ) {
		    			// Height is scaled before width because it uses the old width. Example:
		    			// printable width 500, indent 0 and a 1000x400 image give 200 high and 500
		    			// wide.
		    			imageBlock.height = (int)(imageBlock.height * ((maxWidth - paragraph2.indent) / imageBlock.width));
		    			imageBlock.width = (int)(maxWidth - paragraph2.indent); 
		    		}
		    			
		    		paragraph2.children.add( imageBlock );
		    		paragraph2.align = "center";
		    	} else {
			    	// Special characters and the field-code texts below (table of contents,
			    	// internal links, page references, shapes, merge formats) are dropped, not
			    	// shown.
			    	if ( characterRun.isSpecialCharacter() ) {
			    		continue;
			    	}
		    		text = stripControlChars(characterRun.text());
		    		trimmedText = text.trim();
		    		if ( text.equals("\r") ) {
		    			continue;
		    		} else if ( text.length() == 0 ) {
		    			continue;
		    		} else if ( trimmedText.startsWith("TOC \\o") ) {
		    			continue;
		    		} else if ( trimmedText.startsWith("HYPERLINK \\l \"") && text.endsWith("\"") ) {
		    			continue;
		    		} else if ( trimmedText.startsWith("PAGEREF _Toc") && text.endsWith("\\h ") ) {
		       			continue;
			    	} else if ( trimmedText.startsWith("SHAPE  \\* MERGEFORMAT") ) {
			    		continue;
			    	} else if ( trimmedText.endsWith("\\* MERGEFORMAT") ) {
			    		continue;
			    	}
			    	
			    	textRun2 = new TextRun2(rootCell.context);
			    	textRun2.setText(text);
			    	// The trailing paragraph mark is removed so it does not appear as text.
			    	if ( textRun2.text.endsWith("\r") ) {
			    		textRun2.text = textRun2.text.substring(0, textRun2.text.length() - 1);
			    	}
			    	
			    	if (characterRun.isBold()) {
			            textRun2.bold = true;
			        }
			    	if (characterRun.isItalic()) {
			    		textRun2.italic = true;
			        }
			    	if ( characterRun.getIco24() != -1 ) {
				         Color color = new Color(characterRun.getIco24());
				         // The red and blue channels of the value from `getIco24` are swapped
				         // before use.
				         textRun2.color = new Color(color.getBlue(), color.getGreen(), color.getRed());
			        }
			         
			    	textRun2.shadow = characterRun.isShadowed();
				         
			        textRun2.fontName = XFont.toInnerName(characterRun.getFontName());
			        // Integer scaling: 24 becomes 16. Index 1 also raises the run to the top, and
			        // both sub- and superscript halve the size again, so 16 becomes 8.
			        textRun2.fontSize = characterRun.getFontSize() * 2 / 3; 
			    	if ( characterRun.getSubSuperScriptIndex() == 1 ) {
			    		textRun2.verticalAlign = "top";
			    		textRun2.fontSize /= 2;
			    	} else if ( characterRun.getSubSuperScriptIndex() == 2 ) {
			    		textRun2.fontSize /= 2;
			         }
			         
			         // Any non-zero underline code maps to a single underline, 1.
			         textRun2.underline = characterRun.getUnderlineCode() > 0 ? 1 : 0;
			         textRun2.strike = (characterRun.isMarkedDeleted() || characterRun.isStrikeThrough() || characterRun.isDoubleStrikeThrough());
			         textRun2.shadow = characterRun.isShadowed();
			         // Character spacing is scaled by 3/2 with integer division, so 3 becomes 4.
			         textRun2.charSpacing = characterRun.getCharacterSpacing() * 3 / 2;
			         
			         paragraph2.children.add(textRun2);
		    	}
		    }
		    // A positive ilfo marks a list paragraph. The number is prefixed to the first text
		    // run, or inserted as a new run at index 0 when the paragraph is empty or starts with
		    // an image.
		    if ( listTables != null && paragraph.getIlfo() > 0 ) {
		         String text2 = listNumberText(listTables, paragraph);
		         if ( text2.length() > 0 ) {
		        	 if ( paragraph2.children.size() > 0 && paragraph2.children.get(0) instanceof TextRun2 ) {
		            	((TextRun2)paragraph2.children.get(0)).text = new StringBuffer().append(text2).append(((TextRun2)paragraph2.children.get(0)).text).toString(); 
		            } else {
		            	textRun2 = new TextRun2(paragraph2.context);
		            	textRun2.text = text2;
		            	paragraph2.children.add(0, textRun2);
		            }
		         }
		    }
		  }
		}
		return rootCell;
	}
	
	private String encodeImage(byte[] buf) {
		try {
			ByteArrayInputStream in = new ByteArrayInputStream(buf);
			Image image = null;
			image = ImageIO.read(in);
			return ImageUtil.encode(image); 
		} catch ( Exception ex ) {
			// An image that cannot be decoded yields empty image data rather than aborting the
			// import.
			return "";
		}
	}
	
	/**
	 * Cell positions come from a grid of all distinct cell edges. Row heights come from every row,
	 * and column widths only from row 0. Both are joined as comma-separated lists on the table.
	 */
	private Object parseTable( Document2 document, PicturesTable picturesTable, Table srcTable ) throws IOException {
		Paragraph2 paragraph2 = new Paragraph2(document);
		paragraph2.lineSpacing = 4;
		TableElement table = new TableElement(document);
		int rows = srcTable.numRows();
		StringBuffer rowHeightsBuf = new StringBuffer();
		int columns = 0;
		ArrayList columnWidths = new ArrayList();
		int col;
		int[] edges = collectColumnEdges(srcTable);
		for ( int i=0; i<rows; i++ ) {
			TableRow srcRow = srcTable.getRow(i);
			if ( i > 0 ) rowHeightsBuf.append(",");
			if ( srcRow.getRowHeight() > 0 ) {
				// Example: a row height of 360 gives 24, the same value used when the height is
				// not positive.
				rowHeightsBuf.append(srcRow.getRowHeight() / indentUnit);
			} else {
				rowHeightsBuf.append(24);
			}
			col = 0;
			int cells = srcRow.numCells();
			for ( int j=0; j<cells; j++ ) {
				TableCell srcCell = srcRow.getCell(j);
				// A continuation of a vertical merge creates no cell, but it still advances the
				// grid column by its span so later cells in the row land correctly.
				if ( srcCell.isVerticallyMerged() && !srcCell.isFirstVerticallyMerged() ) {
					col += countSpannedColumns(edges, col, srcCell);
					continue;
				}
				DataCell cell = new DataCell(document);
				cell.sizeMode = "autoheight";
				cell.row = i;
				cell.col = col;
				int span = countSpannedColumns(edges, col, srcCell);
				col += span;
				if ( span > 1 ) {
					cell.colSpan = span;
				}
				// `j` is passed as the column, so `countRowSpan` looks up following rows by cell
				// index rather than grid column.
				int rowSpan = countRowSpan(srcTable, edges, i, j, srcCell);
				if ( rowSpan > 1 ) {
					cell.rowSpan = rowSpan;
				}
				try {
					// Tables are disallowed and the paragraph cap is off inside cells. A cell
					// whose content fails to parse stays empty.
					parseRange(srcCell, picturesTable, cell, false, false);
				} catch ( Throwable ex ) {
				}
				if ( i == 0 ) {
					columns += srcCell.getWidth() / indentUnit;
					if ( span > 1 ) {
						// A spanned cell's width is split evenly with integer division. Example:
						// width 3000 over 2 columns gives 3000/15 = 200, so 100 each.
						int w = srcCell.getWidth() / indentUnit / span;
 						for ( int k=0; k<span; k++ ) {
							columnWidths.add(new Integer(w));
						}
					} else {
						columnWidths.add(new Integer(srcCell.getWidth() / indentUnit));
					}
				}
				table.children.add(cell);
			}
		}
		table.rowHeights = rowHeightsBuf.toString();
		// The buffer is reused to build the column width list.
		rowHeightsBuf.setLength(0);
		for ( int i=0; i<columnWidths.size(); i++ ) {
			if ( i > 0 ) rowHeightsBuf.append(",");
			rowHeightsBuf.append(columnWidths.get(i));
		}
		table.colWidths = rowHeightsBuf.toString();
		paragraph2.children.add(table);
		// The table width is the sum of row 0's cell widths after division.
		table.width = columns;
		table.layout();

		// adjust table width & height.
		table.sizeMode = "autoheight";
		table.layout();
		table.sizeMode = "normal";
		return paragraph2;
	}
	
    private static String stripControlChars(String text) 
    {
        StringBuffer strippedText = new StringBuffer();
        for (int i=0; i<text.length(); i++)
        {
           char c = text.charAt(i);
           // Tab, carriage return and newline are kept; other ISO control characters are removed.
           if (!Character.isISOControl(c)  || c == '\t' || c == '\r' || c == '\n' )
              strippedText.append(c);
        }
        return strippedText.toString();
    }
    
    static int[] collectColumnEdges(Table srcTable) {
 		// The `TreeSet` sorts and deduplicates the edges. Example: a row with cells 0-100 and
 		// 100-300 plus a row with one cell 0-300 give 0, 100, 300.
 		Set edges = new TreeSet();
		for ( int i=0; i<srcTable.numRows(); i++ ) {
			TableRow srcRow = srcTable.getRow(i);
			for ( int j=0; j<srcRow.numCells(); j++ ) {
				TableCell cell = srcRow.getCell(j);
				edges.add(new Integer(cell.getLeftEdge()));
				edges.add(new Integer(cell.getLeftEdge() + cell.getWidth()));
			}
		}
		Integer[] r = (Integer[])edges.toArray(new Integer[edges.size()]);
		int[] edges2 = new int[r.length];
		for ( int i=0; i<r.length; i++ ) {
			edges2[i] = r[i].intValue();
		}
		return edges2;
    }
    
    /**
     * `edges[col]` is the left boundary of grid column `col`. Counting edges from there up to the
     * cell's right edge, which `collectColumnEdges` always adds, gives the span. Example: with
     * edges 0, 100, 300, a cell 0-300 at column 0 spans 2.
     */
    protected int countSpannedColumns(int[] edges, int col, TableCell srcCell) {
    	int c = col;
    	int spans = 0;
		int rightEdge = srcCell.getLeftEdge() + srcCell.getWidth();
		while ( edges[c] < rightEdge ) {
			spans++;
			c++;
		}
		return spans;
    }
    
    protected int countRowSpan(Table srcTable, int[] edges, int row, int col, TableCell cell) {
    	// Only the first cell of a vertical merge spans rows; every other cell spans 1.
    	if (!cell.isFirstVerticallyMerged() ) return 1;
    	int ret = 1;
    	TableRow srcRow;
    	boolean found;
    	int rows = srcTable.numRows();
    	for ( int i=row+1; i<rows; i++ ) {
    		srcRow = srcTable.getRow(i);
    		// A following row with too few cells ends the count.
    		if ( col  >= srcRow.numCells() ) break;
    		// found col position in the row.
    		found = false;
			int c = 0;
			// `found` becomes true once some cell in the row starts and covers at least one grid
			// column. Rows where none does are passed over without counting or stopping.
			for ( int j=0; j<srcRow.numCells(); j++ ) {
				TableCell cell2 = srcRow.getCell(j);
				if ( cell2.isVerticallyMerged() && !cell2.isFirstVerticallyMerged() ) {
					c += countSpannedColumns(edges, c, cell2);
					continue;
				}
				int span = countSpannedColumns(edges, c, cell2);
				c += span;
				if ( span == 0 ) continue;
				found = true;
				break;
			}
			if ( found ) {
				TableCell cell2 = srcRow.getCell(col);
				// Each continuation at the same cell index adds one row; any other cell ends the
				// span.
				if ( cell2.isVerticallyMerged() && !cell2.isFirstVerticallyMerged() ) {
					ret++;
				} else {
					break;
				}
			}
    	}
		return ret;
    }
    
    /**
     * Builds the number prefix for a list paragraph, ending in a space. In the number text,
     * characters below tab are placeholders for the counters of levels 0 to 8. The depth is the
     * number of placeholders minus one. At the same or a shallower depth than the list's previous
     * item, that level's counter is stepped; deeper counters go back to 1. For example, number text
     * "<0>.<1>." after "1.2." at the same depth gives "1.3. ".
     */
    public String listNumberText(ListTables listTables, Paragraph paragraph) {
        // The list id comes from the override selected by the paragraph's ilfo, and the level from
        // its ilvl.
        int listId = listTables.getOverride(paragraph.getIlfo()).getLsid();
        ListLevel listLevel = listTables.getLevel(listId, paragraph.getIlvl());
        try {
	        if ( listLevel == null || listLevel.getNumberText() == null) {
	            return "";
	        }
        } catch ( Exception ex ) {
        	// A missing level, number text or lookup failure gives an empty prefix, and the caller
        	// then adds nothing.
        	return "";
        }
        StringBuffer nbr = new StringBuffer();
        char[] buf = listLevel.getNumberText().toCharArray();
        int num = -1;
        char c;
        ListLevel listLevel2 = null;
        int level = -1;
        for ( int i=0; i<buf.length; i++ ) {
        	c = buf[i];
        	if ( c < '\t' ) {
        		listLevel2 = listTables.getLevel(listId, c);
        		level++;
        		levels[level] = listLevel2;
        	}
        }
        if ( level >= 0 ) {
	        Integer lastLevel = (Integer)lastLevels.get(new Integer(listId));
	        // The first item seen for a list keeps its start value, and only later items step the
	        // counter.
	        if ( lastLevel != null && level <= lastLevel.intValue() ) {
	        	levels[level].setStartAt(levels[level].getStartAt() + 1);
	        }
	        // reset level 
	        for ( int i=level + 1; i<levels.length; i++ ) {
	        	if ( levels[i] != null ) {
	        		levels[i].setStartAt(1);
	        	}
	        }
	        lastLevels.put(new Integer(listId), new Integer(level));
        }
        for ( int i=0; i<buf.length; i++ ) {
        	c = buf[i];
        	if ( c < '\t' ) {
        		listLevel2 = listTables.getLevel(listId, c);
        		num = listLevel2.getStartAt();
        		// Each placeholder becomes its level's counter, formatted by `NumberFormatter` in
        		// that level's number format; other characters are copied as they are.
        		nbr.append(NumberFormatter.format(num, listLevel2.getNumberFormat()));
        	} else {
        		nbr.append(c);
        	}
        }
        nbr.append(" ");
        return nbr.toString();
    }
}
