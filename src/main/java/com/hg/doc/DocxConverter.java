/*
 * Converts between the Document2 model and DOCX zip packages in both directions, and fills text
 * placeholders in an existing DOCX. readDocument unpacks the zip to a temporary folder. It then
 * either loads a saved xdoc.xml model or parses core properties, relationships, styles, numbering
 * and word/document.xml into Paragraph2, TextRun2, Cell2 and TableElement objects through
 * readBody, readParagraphProps and readRun. writeDocument copies template parts from resources and
 * then builds the header and the body. The shared rels map carries the current relationships
 * document, the last relationship id and the images to store under word/media. The numbering map
 * used while reading also keeps per-list counters, so list numbers run on across all paragraphs of
 * one document.
 */
package com.hg.doc;

import com.hg.data.RowSet;
import com.hg.sql.Expression;
import com.hg.sql.SqlEscaper;
import com.hg.util.ColorUtil;
import com.hg.util.DateUtil;
import com.hg.util.FileUtil;
import com.hg.util.HgException;
import com.hg.util.MapUtil;
import com.hg.util.NumberUtil;
import com.hg.util.StreamUtils;
import com.hg.util.StringUtil;
import com.hg.util.XmlUtil;

import java.awt.Color;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.PathIterator;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.XMLWriter;

/**
 * DOCX(OfficeOpenXML) 문서를 읽고 쓴다.
 * 
 */
public class DocxConverter {
	/**
	 * Pixel-to-twip factor, used in both directions: reading divides twip widths by it (a
	 * 1500-twip grid column becomes 100 px), and writing multiplies pixel sizes by it.
	 */
	private static final int TWIPS_PER_PIXEL = 15;
	/**
	 * Source of docPr ids for inline drawings; it lives on the converter instance and is never
	 * reset, so ids keep rising if one instance writes several documents.
	 */
	private int idCounter = 0;
	
	// DOCX파일을 읽어서 Document2 객체를 생성한다.
	public Document2 readDocument(InputStream stream) throws Exception{
		// Declared outside the try so the finally block can delete the extracted folder whichever
		// way the method leaves.
		String dirPath = null;
		try{
			// Every later path is plain concatenation onto this value, for example dirPath +
			// "word/document.xml".
			dirPath = ZipExtractor.extractZip(stream);
			// Relationship Id to Target, filled from document.xml.rels; hyperlink runs and
			// embedded images look up their targets here.
			HashMap rels = new HashMap();
			// xdoc.xml 항목이 있으면 그것으로 문서를 읽는다.
			if((new File(dirPath + "xdoc.xml")).exists()){
				// A package that carries xdoc.xml (writeDocument adds it when source inclusion is
				// on) is loaded from that saved model and none of the WordprocessingML parts are
				// parsed.
				Document2 doc = AttributeUtil.loadDocument(dirPath + "xdoc.xml");
				FileUtil.deleteRecursively(dirPath);	
				return doc;
			}

			Document2 doc = new Document2();
			// core properties 읽기
			Document xdoc = readXml(dirPath + "docProps/core.xml");
			// Pairs of (key in doc.properties, element name in core.xml); a pair is copied only
			// when that element exists.
			String[][] keymap = new String[][]{
				new String[]{"title", "title"},
				new String[]{"author", "creator"},
				new String[]{"desc", "description"},
				new String[]{"keywords", "keywords"},
			};
			Element root = xdoc.getRootElement();
			for(int i=0; i<keymap.length; i++){
				if(root.element(keymap[i][1]) != null){
					doc.properties.put(keymap[i][0], root.element(keymap[i][1]).getText());
				}
			}

			// doc rels 읽기
			xdoc = readXml(dirPath + "word/_rels/document.xml.rels");
			if(xdoc != null){
				List list = xdoc.getRootElement().elements();
				for(int i=0; i<list.size(); i++){					
					Element elem = (Element)list.get(i);
					rels.put(elem.attributeValue("Id"), elem.attributeValue("Target"));
				}
			}

			// styles 읽기
			Document styleDoc = readXml(dirPath + "word/styles.xml");

			// numbering 읽기
			HashMap abstractNums = new HashMap();
			// Maps numId to its abstractNum element; formatNumber later stores int counter arrays
			// in this same map under "<numId>_index" keys.
			Map numbering = new HashMap();
			try{
				xdoc = readXml(dirPath + "word/numbering.xml");
				// Elements are handled in file order, so a num resolves its abstractNum only if
				// that abstractNum came earlier; otherwise null is stored and its paragraphs get
				// no prefix.
				for(Iterator iter = xdoc.getRootElement().elementIterator(); iter.hasNext();){
					Element elem = (Element)iter.next();
					if(elem.getName().equals("abstractNum")){
						abstractNums.put(elem.attributeValue("abstractNumId"), elem);
					} else if(elem.getName().equals("num") && elem.element("abstractNumId") != null){
						numbering.put(elem.attributeValue("numId"), abstractNums.get(elem.element("abstractNumId").attributeValue("val")));
					}
				}				
			} catch(Exception ignore){ // numbering.xml 없으면 무시함
			}

			// document 읽기
			xdoc = readXml(dirPath + "word/document.xml");
			// When the body is missing this is null and readBody adds nothing, which leaves an
			// empty document.
			Element body = (Element)xdoc.selectSingleNode("/w:document/w:body");
			
			// 루트 셀로 감싸서 읽는다.
			Cell2 root0 = new Cell2(doc);
			readBody(body, rels, styleDoc, numbering, dirPath, root0); 
			Cell2.finish(root0);
			doc.paragraphs.addAll(root0.children);
			return doc;
		} finally{
			// 모든 임시 파일 삭제
			if(dirPath != null){
				FileUtil.deleteRecursively(dirPath);	
			}
		}
	}

	// Create XML document from file
	private Document readXml(String fileName) throws Exception{
		// The stream is closed in the finally block even when parsing throws.
		InputStream stream = new FileInputStream(fileName);
		try{
			return XmlUtil.createSAXReader().read(new BufferedInputStream(stream));
		} finally{
			stream.close();
		}
	}
	
	// px, pt, % 값을 픽셀로 환산한다. pt는 1.33배
	private static int toPixels(String s){
		// Only a trailing "pt" changes the scale: "121px" gives 121, "12pt" gives 15 (12 × 1.33 =
		// 15.96, truncated), and "50%" gives 50 with no reference to any container size.
		double scale = 1.0;
		if(s.endsWith("pt")){
			scale = 1.33;
		}
		return (int)(NumberUtil.parseDouble(StringUtil.replace(s, new String[]{"px", "pt", "%"}, new String[]{"", "", ""})) * scale);
	}

	/**
	 * Walks only the direct children of body, a table cell or a text box and appends to
	 * parent.children: p becomes a Paragraph2, tbl becomes a Paragraph2 wrapping a TableElement,
	 * sdt becomes a paragraph holding an input, and any other element such as sectPr is skipped.
	 * Table cells recurse back into this method.
	 */
	private void readBody(Element body, HashMap rels, Document styleDoc, Map numbering, String dirPath, Cell2 parent){
		if(body != null){
			for(Iterator iter = body.elementIterator(); iter.hasNext();){
				Element elem = (Element)iter.next();
				String elemName = elem.getName();

				if(elemName.equals("p")){
					Paragraph2 para = new Paragraph2(parent.context);
					Element pPr = elem.element("pPr");
					Element pRPr = null;
					if(pPr != null){
						// pRPr is the run properties of the paragraph style, or null; readRun
						// applies it before each run's own rPr.
						pRPr = readParagraphProps(para, pPr, styleDoc, numbering);
					}

					// Also applies when the before and after spacing add up to less than 15 twips,
					// because readParagraphProps truncates that sum to 0 px.
					if(para.lineSpacing == 0){
						// 기본 문단 간격
						para.lineSpacing = 4; 
					}
					// Added before its runs are read so that a page break inside a run can reach
					// the previous paragraph at index size-2.
					parent.children.add(para);
					
					for(Iterator iter2 = elem.elementIterator(); iter2.hasNext();){
						Element elem2 = (Element)iter2.next();
						// Runs inside hyperlink or ins are read like direct runs; only hyperlink
						// runs get a link, taken from rels by the element's id attribute.
						if(elem2.getName().equals("hyperlink") || elem2.getName().equals("ins")){ // ins는 track changes...
							List runs = elem2.selectNodes("w:r");
							for(int i=0; i<runs.size(); i++){
								readRun(rels, dirPath, parent, pRPr, para, (Element)runs.get(i), elem2.getName().equals("hyperlink")? (String)rels.get(elem2.attributeValue("id")) : null, styleDoc, numbering);								
							}
						} else if(elem2.getName().equals("r")){
							readRun(rels, dirPath, parent, pRPr, para, elem2, null, styleDoc, numbering);								
						} else if(elem2.getName().equals("sdt")){
							InputElement input = readSdt(para.context, elem2);
							if(input != null){
								para.children.add(input);
							}
						}
					}

					// An empty paragraph still gets one empty TextRun2 so it keeps its line.
					if(para.children.size() == 0){
						para.children.add(new TextRun2(parent.context));
					}

					// 개요 문단은 세로로 가운데 정렬한다.
					if(para.headingLevel > 0){
						// Every child of a heading paragraph, text or image, gets valign center.
						for(int i=0; i<para.children.size(); i++){
							((Element3)para.children.get(i)).setAttribute("valign", "center");
						}
					}

				} else if(elemName.equals("tbl")){
					// 테이블을 문단으로 감싸서 추가
					Paragraph2 para = new Paragraph2(parent.context);
					parent.children.add(para);

					// 셀을 테이블의 자식으로 추가한다.
					TableElement table = new TableElement(parent.context);
					// The table is the paragraph's only child, so the table stands on its own
					// line.
					para.children.add(table);
					
					int rowCount = 0;
					int colMax = 0;
					StringBuffer sbRows = new StringBuffer();
					StringBuffer sbCols = new StringBuffer();
					
					// Selects the w:w attribute of each gridCol, in twips; these give the column
					// widths.
					List cols = elem.selectNodes("w:tblGrid/w:gridCol/@w:w");
					int width = 0;
					int x = 0;
					for(int i=0; i<cols.size(); i++){
						if(i > 0){
							sbCols.append(",");
						}
						// Integer division: a 2268-twip column becomes 151 px; the sum of the
						// columns becomes the table width.
						int colWidth = Integer.parseInt(((Node)cols.get(i)).getText()) / TWIPS_PER_PIXEL;
						sbCols.append(colWidth);
						width += colWidth;
					}

					// Column index to the DataCell that began a vertical merge; it is shared
					// across all rows of this table, so continue cells in later rows extend it.
					HashMap master = null;
					for(Iterator iter1 = elem.elementIterator(); iter1.hasNext();){
						Element trElem = (Element)iter1.next();
						if(trElem.getName().equals("tr")){
							int colCount = 0;
							if(sbRows.length() > 0){
								sbRows.append(",");
							}
							// Every row starts at a placeholder height of 24 px; autoSize below
							// then works out the real heights.
							sbRows.append(24);							
							for(Iterator iter2 = trElem.elementIterator(); iter2.hasNext();){
								Element tcElem = (Element)iter2.next();
								if(tcElem.getName().equals("tc")){
									// 격자형 속성
									DataCell cell = new DataCell(parent.context);
									// Cells are created in autoheight mode so their height can
									// follow the content that readBody reads into them.
									cell.sizeMode = "autoheight";
									table.children.add(cell);
									cell.row = rowCount;
									cell.col = colCount;
									// Recursion: paragraphs and nested tables inside the tc become
									// children of this cell.
									readBody(tcElem, rels, styleDoc, numbering, dirPath, cell);

									Element gridSpan = (Element)tcElem.selectSingleNode("w:tcPr/w:gridSpan");
									if(gridSpan != null){
										// colCount advances by the span, so a cell that follows a
										// gridSpan 2 cell in column 0 gets column 2.
										cell.colSpan = NumberUtil.toInt(gridSpan.attributeValue("val"));
										colCount += cell.colSpan;
									} else{
										colCount ++;
									}
									// 세로 병합 처리
									Element vMerge = (Element)tcElem.selectSingleNode("w:tcPr/w:vMerge");
									if(vMerge != null){
										// A restart records this cell as master for its column; a
										// later restart in the same column replaces the earlier
										// master.
										if(vMerge.attributeValue("val", "").equals("restart")){
											if(master == null){
												master = new HashMap();
											}
											master.put(new Integer(cell.col), cell);
										} else{ // continue
											// A continue cell adds one to the master's rowSpan,
											// but it is still added to the table at its own row
											// and column.
											if(master != null && master.containsKey(new Integer(cell.col))){
												((DataCell)master.get(new Integer(cell.col))).rowSpan ++;
											}
										}
									}

								}
							}
							rowCount ++;
						}
					}

					table.rowHeights = sbRows.toString();
					table.colWidths = sbCols.toString();
					table.width = width;
					// rowHeights, colWidths and width are set before layout runs.
					// autoheight applies only during autoSize, and the table is left in normal
					// mode.
					table.layout();
					table.sizeMode = "autoheight";
					table.autoSize();
					table.sizeMode = "normal";

				} else if(elemName.equals("sdt")){
					InputElement input = readSdt(parent.context, elem);
					if(input != null){
						Paragraph2 para = new Paragraph2(parent.context);
						parent.children.add(para);
						para.children.add(input);
					}
				}
			}
		}
	}

	/**
	 * Applies the paragraph style's pPr first and then the direct pPr, so direct values override
	 * style values. The recursive call passes a null styleDoc, so only one style level is read and
	 * based-on chains are not followed. Returns the style's rPr, or null when there is none.
	 */
	private Element readParagraphProps(Paragraph2 para, Element pPr, Document styleDoc, Map numbering){
		// read style properties
		Element rPr = null;
		if(styleDoc != null){
			Element pStyle = pPr.element("pStyle");
			if(pStyle != null){
				// The style id is placed directly in the XPath, and only paragraph-type styles are
				// matched.
				Element style = (Element)styleDoc.selectSingleNode("//w:style[@w:type=\"paragraph\" and @w:styleId=\"" + pStyle.attributeValue("val") + "\"]");
				if(style != null && style.element("pPr") != null){
					readParagraphProps(para, style.element("pPr"), null, numbering);
				}
				if(style != null){
					rPr = style.element("rPr");
				}
			}
		}
	
		for(Iterator iter2 = pPr.elementIterator(); iter2.hasNext();){
			Element prop = (Element)iter2.next();
			if(prop.getName().equals("ind")){ // width = 1/20 pt
				if(prop.attributeValue("left", "").length() > 0){
					// Divides by 20: a left indent of 720 becomes 36.
					para.indent = Integer.parseInt(prop.attributeValue("left")) / 20; // twips = 단위 변환
				}
			} else if(prop.getName().equals("jc")){ // val:center, distribute, left, right
				// Any jc value other than center, right or distribute, including left and both,
				// ends up as justify.
				para.align = "justify"; // 기본값은 양쪽 정렬
				if("center".equals(prop.attributeValue("val"))){
					para.align = "center";
				} else if("right".equals(prop.attributeValue("val"))){
					para.align = "right";
				} else if("distribute".equals(prop.attributeValue("val"))){
					para.align = "distribute"; // 배분 정렬
				}
			} else if(prop.getName().equals("shd")){
				para.background = parseColor(prop.attributeValue("fill"), null);
			} else if(prop.getName().equals("outlineLvl")){
				// outlineLvl is 0-based in the file and headingLevel is 1-based with 0 meaning
				// none: outlineLvl 2 gives 3, and writeParagraph subtracts 1 again.
				para.headingLevel = NumberUtil.toInt(prop.attributeValue("val", "0")) + 1;
			} else if(prop.getName().equals("spacing")){

				// Replaces any earlier value, and a missing attribute counts as 0: before=240 and
				// after=120 give 360 / 15 = 24 px.
				para.lineSpacing = (int)((NumberUtil.parseDouble(prop.attributeValue("before", "0")) + NumberUtil.parseDouble(prop.attributeValue("after", "0"))) / TWIPS_PER_PIXEL); // 문단 앞뒤 간격(px)
			} else if(prop.getName().equals("numPr")){ // 번호 값
				Element ilvl = prop.element("ilvl");
				if(ilvl != null){
					String ilvlVal = ilvl.attributeValue("val");
					Element numId = prop.element("numId");
					if(numId != null){
						String numIdVal = numId.attributeValue("val");
						Element abstractNum = (Element)numbering.get(numIdVal);
						if(abstractNum != null){
							for(Iterator iter3 = abstractNum.elementIterator(); iter3.hasNext();){
								Element lvl = (Element)iter3.next();
								// Only the first lvl whose ilvl matches is used; paragraphs with
								// no matching level keep an empty prefix.
								if(lvl.getName().equals("lvl") && lvl.attributeValue("ilvl").equals(ilvlVal)){
									String fmt = lvl.element("numFmt").attributeValue("val"); // numFmt 없으면 오류
									String text = lvl.element("lvlText").attributeValue("val");
									para.prefix = formatNumber(numbering, numIdVal, NumberUtil.toInt(ilvlVal), fmt, text);
									break;
								}
							}
						}
					}
				}
			}
		}

		return rPr;
	}	

	// 번호 형식과 수준에 따라 번호 문자열을 만든다.
	private String formatNumber(Map numbering, String numId, int ilvl, String fmt, String text){
		if(fmt.equals("bullet")){
			char ch = text.charAt(0);
			if(ch == '\uf06e'){
				return "■";
			}else if(ch == '\uf075'){
				return "◆";
			}
			return "●";
		} else if(ilvl < 9){
			String key = numId + "_index";
			int[] levelIndex = (int[])numbering.get(key);
			if(levelIndex == null){
				levelIndex = new int[9]; // default levels = 9
				numbering.put(key, levelIndex);
			}

			String[] oldvals = new String[ilvl + 1];
			String[] newvals = new String[ilvl + 1];
			// The character that gets repeated depends on the format name; any format not listed
			// keeps the default base.
			int base = 0x0020; // decimal, space
			if(fmt.equals("chineseCountingThousand")){
				base = 0x4E00;
			} else if(fmt.equals("upperLetter")){
				base = 0x0041;
			} else if(fmt.equals("lowerLetter")){
				base = 0x0061;				
			} else if(fmt.equals("lowerRoman")){
				base = 0x2170;
			} else if(fmt.equals("upperRoman")){
				base = 0x2160;
			}

			// Placeholders for the higher levels use the current count of that level, but at least
			// 1, even if that level was never used.
			for(int i=0; i<oldvals.length-1; i++){
				oldvals[i] = "%" + (i + 1);
				newvals[i] = StringUtil.repeat(String.valueOf((char)base), Math.max(1, levelIndex[i])); // upper level index: including 0 get 1
			}
			oldvals[ilvl] = "%" + (ilvl + 1);
			// Example: levelIndex starts {2,0,...}, ilvl 1 and text "%1.%2". %1 becomes the base
			// character twice, level 1's counter goes from 0 to 1 and %2 becomes the base
			// character once, then levels 2 to 8 reset to 0.
			newvals[ilvl] = StringUtil.repeat(String.valueOf((char)base), ++ levelIndex[ilvl]); // increase index

			// reset lower levels
			for(int i=ilvl + 1; i<levelIndex.length; i++){
				levelIndex[i] = 0;
			}
			return StringUtil.replace(text, oldvals, newvals);
		}
		return "";
	}
	
	// 실제로 글자가 그려지는 단위
	private void readRun(HashMap rels, String dirPath, Cell2 parent, Element pRPr, Paragraph2 para, Element elem3, String link, Document styleDoc, Map numbering){
		Map pStyle = new HashMap();
		readRunProps(pStyle, pRPr); 
		readRunProps(pStyle, elem3.element("rPr")); // override
		
		for(Iterator iter3 = elem3.elementIterator(); iter3.hasNext();){
			Element elem4 = (Element)iter3.next();
			if(elem4.getName().equals("t")){
				TextRun2 tr2 = new TextRun2(parent.context);
				tr2.setText(elem4.getText());
				
				// Only the presence of a key is tested; readRunProps stores "true" for b, i and
				// the like without looking at their val attribute.
				if(pStyle.containsKey("bold")){ 
					tr2.bold = true;
				}
				
				if(pStyle.containsKey("italic")){
					tr2.italic = true;
				}
				
				if(pStyle.containsKey("fontColor")){
					tr2.color = (Color)pStyle.get("fontColor");
				}
				
				if(pStyle.containsKey("backColor")){
					tr2.background = (Color)pStyle.get("backColor");
				}
				
				// fontSize was stored by readRunProps as half-points divided by 1.5.
				int fontSize = MapUtil.getInt(pStyle, "fontSize", XFont.defaultFontSize);
				if(pStyle.containsKey("vertAlign")){
					if("subscript".equals(pStyle.get("vertAlign"))){
						// Subscript and superscript both halve the size (16 becomes 8); only
						// superscript is moved to the top.
						fontSize = fontSize / 2;
					} else if("superscript".equals(pStyle.get("vertAlign"))){
						fontSize = fontSize / 2;
						tr2.verticalAlign = "top";
					}
				}

				tr2.fontName = XFont.toInnerName(MapUtil.getString(pStyle, "fontName", XFont.defaultFontName));
				
				tr2.fontSize = fontSize; 
				tr2.strike = (pStyle.containsKey("throughline")); 
				tr2.underline = MapUtil.getInt(pStyle, "underline", 0);
				tr2.underlineColor = parseColor(MapUtil.getString(pStyle, "underlineColor", ""), null);
				tr2.shadow = pStyle.containsKey("shadow");
				tr2.stress = pStyle.containsKey("stress");
				
				// Link runs always get a single underline; a black color turns blue, while other
				// colors, or no color, are kept.
				if(link != null){
					tr2.link = link;
					tr2.underline = 1;
					if(Color.BLACK.equals(tr2.color)){
						tr2.color = Color.BLUE;
					}
				}
				para.children.add(tr2);
				
			} else if(elem4.getName().equals("drawing")){
				// Looks below this drawing for any r:embed attribute, using the drawing's unique
				// path as the XPath root.
				Node ref = elem4.selectSingleNode(elem4.getUniquePath() + "//@r:embed");
				if(ref != null){ // 이미지가 있는 경우
					try{
						String id = ref.getText(); // get property named as id
						ImageElement elem = new ImageElement(parent.context);						
						// Targets are resolved under word/. isInsideDir throws when the canonical
						// path leaves the extraction folder, and the catch below then drops the
						// image quietly.
						File imgFile = new File(dirPath + "word/" + rels.get(id));
						if(!isInsideDir(new File(dirPath), imgFile)){
							throw new IOException("image path is outside of the document: " + rels.get(id));
						}
						BufferedImage img = ImageIO.read(imgFile);
						elem.imageData = ImageUtil.encode((Image)img);
						elem.width = img.getWidth();
						elem.height = img.getHeight(); 

						// adjust width 가로폭 넘치는 경우 대응
						double pageWidth = parent.context.getPageSetup().getPrintableWidth();
						// Example: printable width 600, indent 40 and a 1120×700 image give height
						// 700 × (560/1120) = 350 and width 560.
						if(elem.width > (pageWidth - para.indent)){
							elem.height = (int)(elem.height * ((pageWidth - para.indent) / elem.width));
							elem.width = (int)(pageWidth - para.indent);
						}
						para.children.add(elem);
					} catch(Exception ignore){
					}
				}
			} else if(elem4.getName().equals("br")){
				// A page break marks the preceding paragraph: the current paragraph is already the
				// last child of parent, so size-2 is the one before it. The first paragraph has no
				// predecessor, so no break is recorded.
				if(elem4.attributeValue("type", "").equals("page")){
					// 이전 문단에 페이지 나누기를 지정한다.
					if(parent.children.size() > 1){
						Paragraph2 para2 = (Paragraph2)parent.children.get(parent.children.size() - 2); 
						para2.pageBreak = true;
					}
				} else{
					// Any other br becomes a newline TextRun2, which writeTextRun later splits
					// into separate paragraphs.
					TextRun2 tr2 = new TextRun2(parent.context);
					tr2.text = "\n";
					para.children.add(tr2);
				}
			} else if(elem4.getName().equals("pict")){
				Element shape = (Element)elem4.selectSingleNode("v:shape");
				if(shape != null){
					String styleValue = shape.attributeValue("style","");
					String[] styles = styleValue.split(";");
					Cell2 rect;
					// A VML shape with textpath becomes a CheckboxCell whose caption is the
					// textpath string, with black fill and no line.
					if(shape.element("textpath") != null){ // textpath 요소
						rect = new CheckboxCell(parent.context);
						((CheckboxCell)rect).caption = shape.element("textpath").attributeValue("string");
						rect.fillColor = Color.BLACK;
						rect.lineColor = null;
					} else{ // 일반 도형...
						rect = new Cell2(parent.context);
					}

					String fillcolor = shape.attributeValue("fillcolor", "");
					if(fillcolor.length() > 0){
						rect.fillColor = parseColor(shape.attributeValue("fillcolor", ""), null);
					}

					// Only entries that begin exactly with "width:" or "height:" are used;
					// everything else in the style string is ignored.
					for(int i=0; i<styles.length; i++){
						if(styles[i].startsWith("width:")){
							rect.width = toPixels(styles[i].substring(6)); // width:121px;height:36px;
						} else if(styles[i].startsWith("height:")){
							rect.height = toPixels(styles[i].substring(7)); // width:121px;height:36px;
						}								
					}
					para.children.add(rect); 
				}
			} else if(elem4.getName().equals("AlternateContent")){ // MS Word DrawingML
				// textbox written as drawing. 
				Element textBoxElem = selectByPath(elem4, "Fallback/pict/shape/textbox/txbxContent");
				if(textBoxElem != null){
					Cell2 wrap = new Cell2(parent.context);
					// Autosize mode lasts only while the content is read and measured; the box is
					// then set back to normal.
					wrap.sizeMode = "autosize";
					readBody(textBoxElem, rels, styleDoc, numbering, dirPath, wrap); 
					wrap.autoSize();
					wrap.sizeMode = "normal";
					para.children.add(wrap); 
				}
			}
		}
	}

	// 파일이 기준 폴더 안에 있는지 확인한다.
	private static boolean isInsideDir(File base, File file) throws IOException{
		// Compares canonical paths; appending the separator keeps a sibling folder such as /tmp/ab
		// from counting as inside /tmp/a.
		String basePath = base.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		return filePath.equals(basePath) || filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
	}

	/**
	 * Each recognised child element writes one key into pStyle and unrecognised ones are ignored;
	 * because it is called twice, the run's own properties replace the style's.
	 */
	private void readRunProps(Map pStyle, Element prop){
		if(prop != null){
			for(Iterator iter4 = prop.elementIterator(); iter4.hasNext();){
				Element elem5 = (Element)iter4.next();
				if(elem5.getName().equals("rFonts")){ // 글꼴
					// Only the eastAsia font attribute is read; ascii and other font slots are
					// ignored.
					pStyle.put("fontName", XFont.toInnerName(elem5.attributeValue("eastAsia")));
				} else if(elem5.getName().equals("b")){ // 진하게
					pStyle.put("bold", "true");
				} else if(elem5.getName().equals("i")){ // 기울임
					pStyle.put("italic", "true");
				} else if(elem5.getName().equals("strike")){ // 취소선: strike line
					pStyle.put("throughline", "true");
				} else if(elem5.getName().equals("u")){ // val 속성: 밑줄 종류
					// Any val not in UNDERLINE_NAMES, including an empty one, maps to code "1".
					pStyle.put("underline", toUnderlineCode(elem5.attributeValue("val", "")));
					pStyle.put("underlineColor", elem5.attributeValue("color", ""));
				} else if(elem5.getName().equals("shadow")){
					pStyle.put("shadow", "true");
				} else if(elem5.getName().equals("em")){ // 강조점
					pStyle.put("stress", "true");
				} else if(elem5.getName().equals("color")){ // 기본값은 검정
					// An unparseable color value falls back to black for text and to white for
					// highlight.
					pStyle.put("fontColor", parseColor(elem5.attributeValue("val"), Color.BLACK));
				} else if(elem5.getName().equals("highlight")){ // background color
					pStyle.put("backColor", parseColor(elem5.attributeValue("val"), Color.WHITE));
				} else if(elem5.getName().equals("vertAlign")){ // subscript, superscript,...
					pStyle.put("vertAlign", elem5.attributeValue("val"));
				} else if(elem5.getName().equals("sz")){
					// sz is in half-points and is divided by 1.5: 24 becomes "16.0", and
					// writeTextRun multiplies by 1.5 again.
					pStyle.put("fontSize", String.valueOf(NumberUtil.parseDouble(elem5.attributeValue("val")) / 1.5));
				}
			}
		}
	}

	/**
	 * Returns an input only for content controls that show placeholder text, and null for all
	 * others. A dropdown list gives a select, a picture control gives an image and a date control
	 * gives a date; any other placeholder control keeps the InputElement's default type.
	 */
	private InputElement readSdt(Document2 doc, Element sdt){
		if(sdt.selectSingleNode("w:sdtPr/w:showingPlcHdr") != null){ // 입력 필드
			InputElement input = new InputElement(doc);
			List items = sdt.selectNodes("w:sdtPr/w:dropDownList/w:listItem");
			if(items != null && items.size() > 0){
				input.type = "select";
				StringBuffer sb = new StringBuffer();
				// Starts at index 1, so list items "a/A", "b/B", "c/C" give the option text
				// "b,B\nc,C".
				for(int i=1; i<items.size(); i++){ // 첫 항목은 건너뛴다
					if(i > 1){
						sb.append("\n");
					}
					Element item = (Element)items.get(i); 
					sb.append(item.attributeValue("value", "")).append(",").append(item.attributeValue("displayText", ""));
				}
				input.option = sb.toString();
				return input;
			} else if(sdt.selectSingleNode("w:sdtPr/w:picture") != null){
				input.type = "image"; 
			} else if(sdt.selectSingleNode("w:sdtPr/w:date") != null){
				input.type = "date"; 
			}
			return input;
		}
		return null;		
	}

	/**
	 * Tries the text as given and then with "#" in front, since DOCX writes hex colors without
	 * one; when neither parses, defaultColor is returned.
	 */
	private Color parseColor(String color, Color defaultColor){
		Color c = ColorUtil.parseColor(color, null);
		if(c == null){
			c = ColorUtil.parseColor("#" + color, null);
		}
		return c != null ? c : defaultColor;		
	}

	/**
	 * The position plus one is the underline code; writeTextRun maps the code back to its name
	 * with the same array.
	 */
	private static final String[] UNDERLINE_NAMES = new String[]{"single", "double", "thick", "dotted", "dash", "dotDash", "dotDotDash", "wave"};
	/**
	 * "dotted" gives "4"; an unknown name gives "1".
	 */
	private static String toUnderlineCode(String val){
		for(int i=0; i<UNDERLINE_NAMES.length; i++){
			if(val.equals(UNDERLINE_NAMES[i])){
				return String.valueOf(i + 1);
			} 
		}
		return "1";
	}

	/**
	 * Copies the classpath resource docx/<path> into a zip entry of the same name and closes the
	 * resource stream even when the copy fails.
	 */
	private void writeResource(ZipOutputStream zos, String path) throws IOException{
		zos.putNextEntry(new ZipEntry(path));
		InputStream in = Res.getResStream("docx/" + path);
		try{
			StreamUtils.copy(in, zos);
		} finally{
			in.close();
		}
	}

	// DOCX 형식으로 문서를 쓴다.
	public void writeDocument(Document2 doc, OutputStream stream, Map options) throws HgException{
		try{
			PageRenderer.prepare(doc);
			// Shared write state: "relsDoc" is the relationships document being filled, "id" is
			// the last number given out by nextRelId and "imgs" maps relationship id to image.
			HashMap rels = new HashMap();
			ZipOutputStream zos = new ZipOutputStream(stream);
			// Written first so that readDocument can later load this model directly instead of
			// parsing the DOCX parts.
			if(BuildInfo.includeSource(options, true)){
				zos.putNextEntry(new ZipEntry("xdoc.xml"));
				AttributeUtil.saveDocument(doc, zos);				
			}
			writeResource(zos, "_rels/.rels");
			writeResource(zos, "docProps/app.xml");
			writeCoreProps(zos, doc);
			writeResource(zos, "word/theme/theme1.xml");
			writeResource(zos, "word/fontTable.xml");
			writeResource(zos, "word/settings.xml");
			writeResource(zos, "word/styles.xml");
			writeResource(zos, "word/webSettings.xml");
			writeResource(zos, "word/footnotes.xml");
			writeResource(zos, "word/endnotes.xml");
			writeResource(zos, "[Content_Types].xml");

			// The template relationships; addImageRel and addHyperlinkRel append to this document
			// through rels.
			Document relsDoc = XmlUtil.createSAXReader().read(Res.getResStream("docx/word/_rels/document.xml.rels"));
			rels.put("relsDoc", relsDoc);

			// The header part is built from doc.body's paragraphs and then its floating child
			// cells.
			zos.putNextEntry(new ZipEntry("word/header1.xml"));
			Document xdoc = DocumentHelper.createDocument();
			Element root = xdoc.addElement("w:hdr");
			root.addNamespace("ve", "http://schemas.openxmlformats.org/markup-compatibility/2006");
			root.addNamespace("o", "urn:schemas-microsoft-com:office:office");
			root.addNamespace("r", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");
			root.addNamespace("m", "http://schemas.openxmlformats.org/officeDocument/2006/math");
			root.addNamespace("v", "urn:schemas-microsoft-com:vml");
			root.addNamespace("wp", "http://schemas.openxmlformats.org/drawingml/2006/wordprocessingDrawing");
			root.addNamespace("w10", "urn:schemas-microsoft-com:office:word");
			root.addNamespace("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
			root.addNamespace("wne", "http://schemas.microsoft.com/office/word/2006/wordml");

			// header/footer
			ArrayList list = doc.body.getParagraphs();
			for(int i=0; i<list.size(); i++){
				writeParagraph(root, (Paragraph2)list.get(i), rels, false);
			}

			// 머리말/꼬리말 float 요소들...
			list = doc.body.getChildCells();
			if(list.size() > 0){
				// One blank paragraph hosts all floating header shapes; tables are written as
				// separate paragraphs instead.
				Element p = root.addElement("w:p"); // 빈 문단 하나
				for(int i=0; i<list.size(); i++){
					Cell2 elem = (Cell2) list.get(i);
					if(elem instanceof TableElement){
						Paragraph2 para = new Paragraph2(doc);
						para.children.add(elem);
						writeParagraph(root, para, rels, false);
					} else{
						if(elem instanceof Cell2){ // box, group
							doc.body.addFloating(elem);
						}
						// 문단에 담기지 않은 도형은 절대 위치로 쓴다.
						writeShapeAt(p, elem, rels, false, null, -doc.getPageSetup().getLeftMargin(), -58);
					}
				}
			}

			XMLWriter xw = new XMLWriter(zos);  
			xw.write(xdoc);
			xw.flush();
			// When the header produced relationships, the relationships gathered so far become
			// header1.xml.rels and a fresh relsDoc is loaded for the body. The "id" counter and
			// the "imgs" map are not reset, so body ids keep counting after the header ids and
			// header images are still written to word/media below.
			if(rels.containsKey("id")){
				zos.putNextEntry(new ZipEntry("word/_rels/header1.xml.rels"));
				XMLWriter xrels = new XMLWriter(zos);
				xrels.write(relsDoc);
				xrels.flush();

				// create new rels here...
				relsDoc = XmlUtil.createSAXReader().read(Res.getResStream("docx/word/_rels/document.xml.rels"));
				rels.put("relsDoc", relsDoc);
			}

			xdoc = DocumentHelper.createDocument();
			root = xdoc.addElement("w:document");
			root.addNamespace("ve", "http://schemas.openxmlformats.org/markup-compatibility/2006");
			root.addNamespace("o", "urn:schemas-microsoft-com:office:office");
			root.addNamespace("r", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");
			root.addNamespace("m", "http://schemas.openxmlformats.org/officeDocument/2006/math");
			root.addNamespace("v", "urn:schemas-microsoft-com:vml");
			root.addNamespace("wp", "http://schemas.openxmlformats.org/drawingml/2006/wordprocessingDrawing");
			root.addNamespace("w10", "urn:schemas-microsoft-com:office:word");
			root.addNamespace("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
			root.addNamespace("wne", "http://schemas.microsoft.com/office/word/2006/wordml");
			
			// 문서 배경: background element is located at the position just after root.
			if(doc.body.fillColor != null){
				// The hex string has its leading "#" removed, as the w:color attribute expects.
				Element bkg = root.addElement("w:background"); 
				bkg.addAttribute("w:color", ColorUtil.toHexString(doc.body.fillColor, false).substring(1));
			}
			Element body = root.addElement("w:body");

			for(int i=0; i<doc.paragraphs.size(); i++){
				writeParagraph(body, (Paragraph2)doc.paragraphs.get(i), rels, false);
			}

			// This blank paragraph is always added and holds any floating body elements as
			// absolutely positioned shapes.
			Element p = body.addElement("w:p"); // 빈 문단 하나
			for(int i=0; i<doc.elements.size(); i++){
				Cell2 elem = (Cell2)doc.elements.get(i);
				if(elem instanceof TableElement){
					Paragraph2 para = new Paragraph2(doc);
					para.children.add(elem);
					writeParagraph(body, para, rels, false);
				} else{
					writeShape(p, elem, rels, false, null);
				}
			}
			
			// Header and body images are written as PNG under the relationship id, matching the
			// media/<id>.png target set in addImageRel. This runs after all paragraphs are written
			// because those calls fill the map.
			HashMap imgMap = (HashMap)rels.get("imgs");
			if(imgMap != null){
				for(Iterator iter = imgMap.keySet().iterator(); iter.hasNext();){
					String key = (String)iter.next();
					zos.putNextEntry(new ZipEntry("word/media/" + key + ".png"));
					ImageIO.write((RenderedImage)imgMap.get(key), "png", zos);
				}
			}

			// section
			Element sectPr = body.addElement("w:sectPr");
			Element headerRef = sectPr.addElement("w:headerReference");
			headerRef.addAttribute("w:type", "default");
			// The header reference uses the fixed id rId6; ids from nextRelId start at rId11.
			headerRef.addAttribute("r:id", "rId6");
			
			Element pgSz = sectPr.addElement("w:pgSz");
            PageSetup cfg = doc.getPageSetup();
			// Pixels to twips: a width of 794 px becomes 11910.
			pgSz.addAttribute("w:w", String.valueOf(cfg.width * TWIPS_PER_PIXEL)); // 1pt=20twips, 1px=15twips
			pgSz.addAttribute("w:h", String.valueOf(cfg.height * TWIPS_PER_PIXEL));

			// 페이지 여백
			Element pgMar = sectPr.addElement("w:pgMar");
			pgMar.addAttribute("w:top", String.valueOf(cfg.getTopMargin() * TWIPS_PER_PIXEL));
			pgMar.addAttribute("w:right", String.valueOf(cfg.getRightMargin() * TWIPS_PER_PIXEL));
			pgMar.addAttribute("w:bottom", String.valueOf(cfg.getBottomMargin() * TWIPS_PER_PIXEL));
			pgMar.addAttribute("w:left", String.valueOf(cfg.getLeftMargin() * TWIPS_PER_PIXEL));
			pgMar.addAttribute("w:header", "851");
			pgMar.addAttribute("w:footer", "992");
			pgMar.addAttribute("w:gutter", "0");

			// columns
			Element columns = sectPr.addElement("w:cols");
			if(doc.layout.columnCount > 1){
				columns.addAttribute("w:num", String.valueOf(doc.layout.columnCount));
			}
			// Column spacing is 425 twips plus spacing × 15: columnSpacing 10 gives 575.
			columns.addAttribute("w:space", String.valueOf(425 + doc.layout.columnSpacing * TWIPS_PER_PIXEL));

			Element docGrid = sectPr.addElement("w:docGrid");
			docGrid.addAttribute("w:type", "lines");
			docGrid.addAttribute("w:linePitch", "312"); // 15.6pt

            // 첫 페이지 머리말/꼬리말 다르게
            if(doc.body.visible.equals("page>1")){
            	// A body visible only on pages after the first sets titlePg, so the first page
            	// gets its own header.
            	sectPr.addElement("w:titlePg");
            }

			// document.xml is serialised only now, after sectPr has been added; the body rels come
			// last because the body writes added relationships to relsDoc.
			zos.putNextEntry(new ZipEntry("word/document.xml"));
			xw = new XMLWriter(zos);  
			xw.write(xdoc);
			xw.flush();

			zos.putNextEntry(new ZipEntry("word/_rels/document.xml.rels"));
			xw = new XMLWriter(zos);
			xw.write(relsDoc);
			xw.flush();
			xw.close();
		} catch(Exception e){
			// Any failure, in XML, image encoding or the stream, reaches the caller as an
			// HgException.
			throw new HgException(e);
		}
	}

	/**
	 * Fills the core.xml template with title, author and description from doc.getInfo(); keywords
	 * come from BuildInfo, not from the document.
	 */
	private void writeCoreProps(ZipOutputStream zos, Document2 doc) throws Exception{
		Document xdoc = XmlUtil.createSAXReader().read(Res.getResStream("docx/docProps/core.xml"));
		Element root = xdoc.getRootElement();
       	root.element("title").setText(doc.getInfo().getTitle());
       	root.element("creator").setText(doc.getInfo().getAuthor());
       	root.element("description").setText(doc.getInfo().getDescription());
       	root.element("keywords").setText(BuildInfo.keywords);

		zos.putNextEntry(new ZipEntry("docProps/core.xml"));
		XMLWriter xw = new XMLWriter(zos);  
		xw.write(xdoc);
		xw.flush();		
	}

	/**
	 * Flowing or anchored shapes are written with no offset.
	 */
	private void writeShape(Element parent, Cell2 shape, Map rels, boolean keepCellMenu, Paragraph2 para/*for position calc*/){
		writeShapeAt(parent, shape, rels, keepCellMenu, para, 0, 0); // origin (0, 0)
	}
	
	/**
	 * Picks the form for one cell. Inside a text box (keepCellMenu) tables stay tables and
	 * everything else is drawn as an image. Otherwise images, lines, charts, barcodes and similar
	 * items, and any Cell2 with content, become images, and tables become tables. A plain box
	 * becomes a VML text box.
	 */
	private void writeShapeAt(Element parent, Cell2 shape, Map rels, boolean keepCellMenu, Paragraph2 para/*for position calc*/, int offsetX, int offsetY){
		if(keepCellMenu){
			if(shape instanceof TableElement){ // subtable이 생기는 경우
				writeTable(parent, (TableElement)shape, rels, para);
			} else{
				writeImageShape(parent, shape, rels, para, offsetX, offsetY);
			}
		} else if(shape instanceof ImageElement || shape instanceof ArrowLine || shape instanceof ChartItem || shape instanceof GroupRef || shape instanceof BarcodeElement || shape instanceof ExtElement || 
			shape instanceof PageDocument || (shape instanceof Cell2 && shape.content.length() > 0)){ // 이미지로 쓰는 요소
            writeImageShape(parent, shape, rels, para, offsetX, offsetY);
		} else if(shape instanceof TableElement){
			// 머리말에서 테이블이 있을 수 있다.
			writeTable(parent, (TableElement)shape, rels, para);
		} else if(shape instanceof Cell2){
			Cell2 box = shape;
			// 글상자 처리
			StringBuffer style = new StringBuffer();
			// Absolute position is used only when there is no anchor paragraph; the offsets shift
			// it, and the header passes the negative left margin.
			if(para == null){
				style.append("position:absolute;left:").append(box.x + offsetX).append(";top:").append(box.y + offsetY).append(";");
			}
			
			// Example: a box 100 px high that holds a child cell, directly or inside a paragraph,
			// is written 110 px high.
			boolean useAutoHeight = true; // 테이블이나 도형이 담긴 경우에는 높이를 늘린다
			for(int i=0; i<box.children.size(); i++){
				if(box.children.get(i) instanceof Cell2){
					useAutoHeight = false;
					break;
				} else if(box.children.get(i) instanceof Paragraph2){
					Paragraph2 para0 = (Paragraph2) box.children.get(i);
					for(int k=0; k< para0.children.size(); k++){
						if(para0.children.get(k) instanceof Cell2){
							useAutoHeight = false;
							break;
						}
					}
				}
			}
			style.append("width:").append(box.width).append(";height:").append((box.height + (useAutoHeight ? 0 : 10))).append(";");
			if(box.verticalAlign.equals("center")){
				style.append("v-text-anchor:middle;");
			} else if(box.verticalAlign.equals("bottom")){
				style.append("v-text-anchor:bottom;");
			}
			if(box.rotation != 0){ // 회전
				int rotation = box.rotation;
				// Negative angles are made positive: -30 becomes 330.
				if(rotation < 0){
					rotation = rotation + 360;
				}

				style.append("rotation:").append(rotation).append(";");
			}

			Element shapeElem = parent.addElement("w:r").addElement("w:pict").addElement("v:shape");
			// shape URL
			if(box.href.length() > 0 && ! box.href.equals("$SIGN$")){
				shapeElem.addAttribute("href", box.href);
			}

			// vml shape 처리
			shapeElem.addAttribute("style", style.toString());

			// coordsize uses ten units per pixel: a 120×40 box gives "1200,400", and toVmlPath
			// scales the outline by the same factor so the path fits that space.
			int coordinateScale = 10; // 좌표 배율
			shapeElem.addAttribute("coordsize", box.width * coordinateScale + "," + box.height * coordinateScale);
			Shape figure = box.getOutlineShape();
			String path = toVmlPath(figure, coordinateScale);
			// " x e" closes the path and ends it after the segments from toVmlPath.
			shapeElem.addAttribute("path", path + " x e");

            // 채우기
			BufferedImage brush = ImageUtil.loadImage(box.context, box.fillImage, box.lineColor, box.fillColor, false);
			if(brush != null){
				// add brush target image
				String id = addImageRel(rels, brush);
				
				// add brush element
				Element fill = shapeElem.addElement("v:fill");
				fill.addAttribute("r:id", id);
				fill.addAttribute("rotate", "t");
				fill.addAttribute("type", "tile");
			} else if(box.fillColor != null){
				shapeElem.addAttribute("fillcolor", ColorUtil.toHexString(box.fillColor, false));

				// gradient
				if(box.gradual.length() > 0 && !box.gradual.equals("0")){
					Element fill = shapeElem.addElement("v:fill");
					fill.addAttribute("rotate", "t");
					fill.addAttribute("type", "gradient");
					if(box.fillColor2 != null){
						fill.addAttribute("color2", ColorUtil.toHexString(box.fillColor2, false));
					}
					try{
						int g = Integer.parseInt(box.gradual);
						int focus = 0;
						int angle = 0;
						// gradual 1 to 16 picks focus from (g-1)%4 and angle from (g-1)/4: g=6
						// gives focus 0 and angle 0, g=11 gives focus -50 and angle -135.
						// Non-numeric values are caught and leave a gradient with no focus or
						// angle.
						if((g - 1) % 4 == 0){ // 그라데이션 시작 위치
							focus = 100;
						} else if((g - 1) % 4 == 1){ 
							focus = 0;
						} else if((g - 1) % 4 == 2){ 
							focus = -50;
						} else if((g - 1) % 4 == 3){ 
							focus = 50;
						}
						
						if((g - 1) / 4 == 0){ // 그라데이션 방향
							angle = -90;
						} else if((g - 1) / 4 == 1){
							angle = 0;
						} else if((g - 1) / 4 == 2){
							angle = -135;
						} else if((g - 1) / 4 == 3){ 
							angle = -45;
						}
						fill.addAttribute("focus", focus + "%");
						fill.addAttribute("angle", String.valueOf(angle));
					} catch(Exception ignore){
					}
				}
			}

			// Without a line color the stroke is written white.
			shapeElem.addAttribute("strokecolor", (box.lineColor != null ? ColorUtil.toHexString(box.lineColor, false) : "#ffffff"));
			shapeElem.addAttribute("strokeweight", box.lineWidth + "pt");
			if(box.lineStyle.length() > 0 && !box.lineStyle.equals("0")){
				// A dash style is written only when lineStyle begins with a digit, and it is
				// passed through unchanged.
				if(Character.isDigit(box.lineStyle.charAt(0))){
					shapeElem.addElement("v:stroke").addAttribute("dashstyle", box.lineStyle);
				}
			}

			// 글상자 글자쓰기
			Element textbox = shapeElem.addElement("v:textbox");
			if(para != null){
				// An anchored text box gets anchorlock so it stays with its paragraph.
				textbox.addElement("w10:anchorlock");
			} 
			// Divides pixels by 3.77952768 px per mm (96 dpi): an inset of 4 px is about 1.058 mm,
			// the same on all four sides.
			String insetValue = (box.getInset() / 3.77952768) + "mm"; // px -> mm
			textbox.addAttribute("inset", insetValue + "," + insetValue + "," + insetValue + "," + insetValue);
			if(box.textDirection.equals("v")){ // 세로쓰기
				textbox.addAttribute("style", "layout-flow:vertical-ideographic");
			}
			Element textContent = textbox.addElement("w:txbxContent");

			if(Cell2.hasParagraphs(box)){
				ArrayList paras = box.getParagraphs();
				for(int i=0; i<paras.size(); i++){
					writeParagraph(textContent, (Paragraph2)paras.get(i), rels, true);
				}
			}

			// 떠 있는 요소들은 빈 문단 하나에 모아 쓴다.
			ArrayList blanks = box.getChildCells();
			if(blanks.size() > 0){
				Element p = textContent.addElement("w:p"); // 빈 문단 하나
				// Floating child cells are written with keepCellMenu true, anchored to para or to
				// a fresh paragraph, so they go inline in one blank paragraph instead of
				// absolutely.
				Paragraph2 anchorParent = para;
				if(anchorParent == null){
					anchorParent = new Paragraph2(box.context);
				}
				for(int i=0; i<blanks.size(); i++){
					Cell2 elem = (Cell2)blanks.get(i);
					writeShape(p, elem, rels, true, anchorParent);
				}				
			}
		} 
	}
	
	/**
	 * Turns a Java2D outline into a VML path string, one command per segment separated by spaces.
	 */
	private static String toVmlPath(Shape figure, int coordinateScale){
        StringBuffer sb  = new StringBuffer(); 
        PathIterator segIter = figure.getPathIterator(null);
        while(!segIter.isDone()){
        	if(sb.length() > 0){
        		sb.append(" ");
        	}
            // Coordinates are scaled and then truncated: a moveto at (1.55, 2.0) with scale 10
            // becomes "m 15 20".
            double[] coords = new double[6]; 
            int code = segIter.currentSegment(coords);  
            for(int i=0; i<coords.length; i++){
            	coords[i] *= coordinateScale;
            }
            switch(code){  
                case PathIterator.SEG_MOVETO:
                	sb.append("m ");  
                	sb.append((int)coords[0]).append(" ").append((int)coords[1]);
                	break;   
                case PathIterator.SEG_LINETO:  
                	sb.append("l ");  
                	sb.append((int)coords[0]).append(" ").append((int)coords[1]);
                	break;   
                // Quadratic segments are written as "qb" with the control point and the end point.
                case PathIterator.SEG_QUADTO: // 2차 곡선
                	sb.append("qb ");  
                	sb.append((int)coords[0]).append(" ").append((int)coords[1]).append(" ").append((int)coords[2]).append(" ").append((int)coords[3]);
                	break;   
                case PathIterator.SEG_CUBICTO:  
                	sb.append("c ");  
                	sb.append((int)coords[0]).append(" ").append((int)coords[1]).append(" ").append((int)coords[2]).append(" ").append((int)coords[3]).append(" ").append((int)coords[4]).append(" ").append((int)coords[5]);
                	break;   
                case PathIterator.SEG_CLOSE:
                	sb.append("x");  
                	break;   
                default: 
                    break;   
            }  
            segIter.next();
        }
        return sb.toString();		
	}
	
	/**
	 * Writes a TableElement as w:tbl. It first lays the table out, then builds a rows × columns
	 * grid of DataCells, fills gaps and links merged cells to their master. Each grid position
	 * then becomes a w:tc, or is skipped where a gridSpan already covers it.
	 */
	private void writeTable(Element parent, TableElement table, Map rels, Paragraph2 anchorPara){
		// 관련 속성 비교하여 작성 룰 결정하고 본문 출력
		Element tbl;
		if(anchorPara == null){
			tbl = parent.addElement("w:tbl");
		} else{
			// parent is the w:p here, and a w:tbl cannot sit inside a w:p, so the table goes to
			// that paragraph's parent; if the paragraph holds only this table, the emptied w:p is
			// removed.
			Element body = parent.getParent();
			tbl = body.addElement("w:tbl");
			if(anchorPara.children.size() == 1){
				body.remove(parent);
			}
		}
		Element tblPr = tbl.addElement("w:tblPr");
		if(anchorPara != null && (anchorPara.align.equals("center") || anchorPara.align.equals("right") || anchorPara.align.equals("distribute"))){
			tblPr.addElement("w:jc").addAttribute("w:val", anchorPara.align); 
		}
		
		// The paragraph indent becomes the table indent only when the table is the paragraph's
		// sole child.
		if(anchorPara != null && anchorPara.children.size() == 1 && anchorPara.indent != 0){
			// 1. 들여쓰기 : w:tblInd 요소
			Element tblInd = tblPr.addElement("w:tblInd");
			tblInd.addAttribute("w:w", String.valueOf(anchorPara.indent * TWIPS_PER_PIXEL)); 
			tblInd.addAttribute("w:type", "dxa"); // 비율은 "pct"
		}
		
		// 2. 테이블 너비 : 자동
		Element tblW = tblPr.addElement("w:tblW");
		tblW.addAttribute("w:w", "0"); // 0 = auto
		tblW.addAttribute("w:type", "auto");

		// 3. 셀 여백
		Element tblCellMar = tblPr.addElement("w:tblCellMar");
		Element left = tblCellMar.addElement("w:left");
		left.addAttribute("w:w", "96");
		left.addAttribute("w:type", "dxa"); // 비율일 경우 pct
		Element right = tblCellMar.addElement("w:right");
		right.addAttribute("w:w", "96");
		right.addAttribute("w:type", "dxa");

		// 4. 격자 테이블로 준비하고 이를 이용하여 출력함
		table.layout();
		
		// grid matrix를 이용하여 작성
		String[] rows0 = table.rowHeights.split(",");
		String[] cols0 = table.colWidths.split(","); // unnormalized value
		int[] rows = new int[rows0.length]; // 격자형 높이
		int[] cols = new int[cols0.length]; // 격자형 너비

		for(int i=0; i<rows.length; i++){
			// Values that do not parse fall back to 24 px for rows and, below, 96 px for columns.
			rows[i] = NumberUtil.toInt(rows0[i], 24);
		}

		Element tblGrid = tbl.addElement("w:tblGrid");
		for(int i=0; i<cols.length; i++){
			cols[i] = NumberUtil.toInt(cols0[i], 96); 
			// The last column gets 10 px more: 96 px becomes 106 px, or 1590 twips.
			if(i == cols.length - 1){ // 마지막 열은 조금 넓힌다
				cols[i] += 10;
			}
			tblGrid.addElement("w:gridCol").addAttribute("w:w", String.valueOf(cols[i] * TWIPS_PER_PIXEL));
		}

		// 격자 테이블 생성
		DataCell[][] grid = new DataCell[rows.length][cols.length];
		for(int i=0; i<table.children.size(); i++){
			Cell2 cell = (Cell2)table.children.get(i);
			// Cells whose row or column lies outside the grid are dropped.
			if(cell.row >= 0 && cell.col >= 0 && cell.row < rows.length && cell.col < cols.length){
				grid[cell.row][cell.col] = (DataCell)cell;
			}
		}

		// 빈 셀은 채우기 처리
		for(int i=0; i<rows.length; i++){
			for(int j=0; j<cols.length; j++){
				// Grid gaps get blank DataCells with black lines, so every position has a cell.
				if(grid[i][j] == null){
					grid[i][j] = new DataCell(table.context);
					grid[i][j].row = i;
					grid[i][j].col = j;
					grid[i][j].lineColor = Color.BLACK;
				}
			}
		}

		// 병합 설정
		for(int i=0; i<rows.length; i++){
			for(int j=0; j<cols.length; j++){
				if(grid[i][j].colSpan > 1 || grid[i][j].rowSpan > 1){
					for(int r=0; r<grid[i][j].rowSpan; r++){
						for(int c=0; c<grid[i][j].colSpan; c++){
							// Example: a master at (1,1) with colSpan 2 and rowSpan 2 gives (1,2),
							// (2,1) and (2,2) that master as parent; positions past the grid edge
							// are skipped.
							if(r + c > 0){ // except master, set slave's parent to master
								if(i + r < grid.length && j + c < grid[i + r].length){
									grid[i + r][j + c].parent = grid[i][j];
									grid[i + r][j + c].colSpan = 1; // slave cells are reset to 1x1
									grid[i + r][j + c].rowSpan = 1; 
								}
							}
						}
					}
				}
			}
		}

		// rows
		for(int i=0; i<rows.length; i++){
			Element tr = tbl.addElement("w:tr");
			Element trPr = tr.addElement("w:trPr");
			// With "header" in options, the first headerRows rows are marked to repeat.
			if(table.options.indexOf("header") >= 0){
				if(i < table.headerRows){
					trPr.addElement("w:tblHeader");
				}
			}
			Element trHeight = trPr.addElement("w:trHeight");
			trHeight.addAttribute("w:val", String.valueOf(rows[i] * TWIPS_PER_PIXEL));

			for(int j=0; j<cols.length; j++){
				if(grid[i][j] != null){	
					Cell2 cell = grid[i][j].resolveInner();
					// Slaves in another column than their master are skipped because gridSpan
					// covers them; slaves in the master's column, such as (2,1) above, become
					// vMerge continuations carrying the master's gridSpan.
					if(!(grid[i][j].parent != null && grid[i][j].col != grid[i][j].parent.col)){
						// The merged bounds are stored on the cell so that tcW below gets the full
						// merged width.
						Rectangle merged = table.cellBounds(rows, cols, grid, i, j);
						cell.x = merged.x;
						cell.y = merged.y;
						cell.width = merged.width;
						cell.height = merged.height;
						
						Element tc = tr.addElement("w:tc");

						// TC - properties
						Element tcPr = tc.addElement("w:tcPr");
						if(cell.verticalAlign.equals("center") || cell.verticalAlign.equals("bottom")){
							tcPr.addElement("w:vAlign").addAttribute("w:val", cell.verticalAlign);
						}
						if(grid[i][j].parent != null){
							tcPr.addElement("w:vMerge");
							if(grid[i][j].parent.colSpan > 1){
								tcPr.addElement("w:gridSpan").addAttribute("w:val", String.valueOf(grid[i][j].parent.colSpan));
							}
						} else{
							if(cell.rowSpan > 1){
								tcPr.addElement("w:vMerge").addAttribute("w:val", "restart");
							}
							if(cell.colSpan > 1){
								tcPr.addElement("w:gridSpan").addAttribute("w:val", String.valueOf(cell.colSpan));	
							}
						}

						// fillcolor
						if(cell.fillColor != null){
							Element shd = tcPr.addElement("w:shd");
							shd.addAttribute("w:val", "clear");
							shd.addAttribute("w:fill", ColorUtil.toHexString(cell.fillColor, false).substring(1));
						}

						// border
						if(cell.lineColor != null){
							Element tcBorders = tcPr.addElement("w:tcBorders");
							String color = ColorUtil.toHexString(cell.lineColor, false).substring(1);
							String borderMask = cell.borderMask;
							// An empty mask means left, top, right and bottom. Each '1' at
							// positions 0 to 5 draws left, top, right, bottom, tl2br or tr2bl, and
							// later characters are ignored; lineWidth 1.5 gives sz 15.
							if(borderMask != null && borderMask.length() == 0){
								borderMask = "11110000";
							}
							String[] sides = new String[]{"left", "top", "right", "bottom", "tl2br", "tr2bl"};
							for(int k=0; k<borderMask.length() && k<sides.length; k++){
								if(borderMask.charAt(k) == '1'){
									Element side = tcBorders.addElement("w:" + sides[k]);
									side.addAttribute("w:val", "single");
									side.addAttribute("w:color", color);
									side.addAttribute("w:sz", String.valueOf((int)Math.round(cell.lineWidth * 10.0)));
								}
							}
						}

						Element tcW = tcPr.addElement("w:tcW");
						tcW.addAttribute("w:w", String.valueOf(cell.width * TWIPS_PER_PIXEL));
						tcW.addAttribute("w:type", "dxa");

						// TC - content
						if((cell instanceof ImageElement) || (cell instanceof ArrowLine) || (cell instanceof ChartItem) || (cell instanceof BarcodeElement) || (cell instanceof ExtElement) || cell.content.length() > 0){
							Paragraph2 para = new Paragraph2(cell.context);
							para.children.add(cell);
							Color orgColor = cell.lineColor;
							cell.lineColor = null;
							try{
								writeParagraph(tc, para, rels, false); // 실제 이미지 포함	
							} finally{
								cell.lineColor = orgColor;
							}
						} else{
							ArrayList paras = cell.getParagraphs();
							for(int k=0; k<paras.size(); k++){
								writeParagraph(tc, (Paragraph2)paras.get(k), rels, false);
							}
							// A cell without paragraphs still gets one empty paragraph, because
							// WordprocessingML needs a paragraph in every table cell.
							if(paras.size() == 0){
	     						Paragraph2 para = new Paragraph2(cell.context);
	     						para.children.add(new TextRun2(cell.context)); // 빈 셀에도 문단 하나
	     						writeParagraph(tc, para, rels, false);
							}
							ArrayList blanks = cell.getChildCells();
							for(int k=0; k<blanks.size(); k++){
								// Floating child cells are written with no anchor paragraph, so
								// they are positioned absolutely.
								writeShape(tc, (Cell2)blanks.get(k), rels, false, null);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Returns the current value and then increments it, so the first id is "0".
	 */
	public String nextId(){
		return String.valueOf(idCounter ++);
	}

	/**
	 * Renders the cell to a bitmap and registers it as an image relationship. Without an anchor
	 * paragraph it writes an absolutely positioned VML rect tiled with the image; otherwise it
	 * writes an inline DrawingML picture.
	 */
	private void writeImageShape(Element parent, Cell2 shape, Map rels, Paragraph2 anchorPara, int offsetX, int offsetY){
		BufferedImage image = Cell2.toImage(shape);
		String id = addImageRel(rels, image);
		if(anchorPara == null){
			// 절대 위치의 도형일 경우
			Rectangle bounds = shape.getBounds(); // 현재 문서 상에서의 절대 좌표
			StringBuffer style = new StringBuffer();
			style.append("position:absolute;left:").append(bounds.x + offsetX).append(";top:").append(bounds.y + offsetY).append(";");
			style.append("width:").append(image.getWidth()).append(";height:").append(image.getHeight()).append(";");

			// The rect has no stroke and no fill color; the image is shown only through the tiled
			// fill.
			Element shapeElem = parent.addElement("w:r").addElement("w:pict").addElement("v:rect"); 
			shapeElem.addAttribute("style", style.toString());
			shapeElem.addAttribute("stroked", "f"); // 선 없음
			shapeElem.addAttribute("fillcolor", "none"); // 색 채우지 않음

            // add brush element
            Element fill = shapeElem.addElement("v:fill");
            fill.addAttribute("r:id", id);
            fill.addAttribute("rotate", "t");
            fill.addAttribute("type", "tile");
		} else{
			// 문단 내의 일부인 경우 => WordprocessingML 사용
			Element run = parent.addElement("w:r");
			run.addElement("w:rPr").addElement("w:noProof"); // 맞춤법 검사 제외
			Element drawing = run.addElement("w:drawing");
			drawing.addNamespace("wp", "http://schemas.openxmlformats.org/drawingml/2006/wordprocessingDrawing");
			Element inline = drawing.addElement("wp:inline");
			inline.addAttribute("distT", "0");
			inline.addAttribute("distB", "0");
			inline.addAttribute("distL", "0");
			inline.addAttribute("distR", "0");
			Element extent = inline.addElement("wp:extent");
			// Extents are the pixel size times 10000: a 100 px wide image gives cx 1000000.
			extent.addAttribute("cx", String.valueOf(image.getWidth() * 10000));
			extent.addAttribute("cy", String.valueOf(image.getHeight() * 10000));
			Element effectExtent = inline.addElement("wp:effectExtent");
			effectExtent.addAttribute("l", "19050");
			effectExtent.addAttribute("t", "0");
			effectExtent.addAttribute("r", "2216");
			effectExtent.addAttribute("b", "0");
			Element docPr = inline.addElement("wp:docPr");
			// docPr ids come from the instance counter; the name reuses the relationship id as a
			// file name.
			docPr.addAttribute("id", nextId());
			docPr.addAttribute("name", id + ".png"); // 그림파일 이름으로 함.

			Element cNvGraphicFramePr = inline.addElement("wp:cNvGraphicFramePr");
			Element graphicFrameLocks = cNvGraphicFramePr.addElement("a:graphicFrameLocks", "http://schemas.openxmlformats.org/drawingml/2006/main");
			graphicFrameLocks.addAttribute("noChangeAspect", "1");
			
			Element graphic = inline.addElement("a:graphic", "http://schemas.openxmlformats.org/drawingml/2006/main");
			Element graphicData = graphic.addElement("a:graphicData"); 
			graphicData.addAttribute("uri", "http://schemas.openxmlformats.org/drawingml/2006/picture");
			Element pic = graphicData.addElement("pic:pic", "http://schemas.openxmlformats.org/drawingml/2006/picture");
			Element nvPicPr = pic.addElement("pic:nvPicPr");
			Element cNvPr = nvPicPr.addElement("pic:cNvPr");
			cNvPr.addAttribute("id", "1");
			cNvPr.addAttribute("name", id + ".png");
			
			Element cNvPicPr = nvPicPr.addElement("pic:cNvPicPr");
			Element blipFill = pic.addElement("pic:blipFill");
			Element blip = blipFill.addElement("a:blip");
			// r:embed points at the relationship that addImageRel created for this image.
			blip.addAttribute("r:embed", id);
			blip.addAttribute("cstate", "print");

			Element stretch = blipFill.addElement("a:stretch");
			Element fillRect = stretch.addElement("a:fillRect");
			Element spPr = pic.addElement("pic:spPr");
			Element xfrm = spPr.addElement("a:xfrm");
			Element off = xfrm.addElement("a:off");
			off.addAttribute("x", "0");
			off.addAttribute("y", "0");
			Element ext = xfrm.addElement("a:ext");
			ext.addAttribute("cx", String.valueOf(image.getWidth() * 10000));
			ext.addAttribute("cy", String.valueOf(image.getHeight() * 10000));
			Element prstGeom = spPr.addElement("a:prstGeom");
			prstGeom.addAttribute("prst", "rect");
			Element avLst = prstGeom.addElement("a:avLst");
		}
	}

	/**
	 * Relationship ids start after 10: the first call stores 11 and returns "rId11", the next
	 * "rId12". The "id" key appears only after the first call, and writeDocument uses that to tell
	 * whether the header added relationships.
	 */
	private String nextRelId(Map rels){
		Long count = (Long)rels.get("id");
		if(count == null){
			count = new Long(10);
		}
		rels.put("id", new Long(count.intValue() + 1)); // increase count
		return "rId" + (count.intValue() + 1);
	}
	
	/**
	 * Every call adds a new external hyperlink relationship, even for a URL that was already
	 * added.
	 */
	private String addHyperlinkRel(Map rels, String url){
		Element relsDoc = ((Document)rels.get("relsDoc")).getRootElement();
		String id = nextRelId(rels);
		Element relationship = relsDoc.addElement("Relationship");
		relationship.addAttribute("Id", id);
		relationship.addAttribute("Type", "http://schemas.openxmlformats.org/officeDocument/2006/relationships/hyperlink");
		relationship.addAttribute("Target", url);
		relationship.addAttribute("TargetMode", "External");
		return id;
	}
	
	/**
	 * The image is kept in rels under "imgs" until writeDocument writes it out as media/<id>.png.
	 */
	private String addImageRel(Map rels, BufferedImage image){
		HashMap imgRels = (HashMap)rels.get("imgs");
		if(imgRels == null){
			imgRels = new HashMap(); 
			rels.put("imgs", imgRels);
		}
		String id = nextRelId(rels);
		imgRels.put(id, image);

		Element relsDoc = ((Document)rels.get("relsDoc")).getRootElement();
		Element relationship = relsDoc.addElement("Relationship");
		relationship.addAttribute("Id", id);
		relationship.addAttribute("Type", "http://schemas.openxmlformats.org/officeDocument/2006/relationships/image");
		relationship.addAttribute("Target", "media/" + id + ".png"); // 파일 이름은 id와 같음
		return id;
	}

	/**
	 * Writes paragraph properties and then the prefix and child runs or shapes. It appends a page
	 * break after the content when one is set. Text runs with newlines recurse back into this
	 * method for their extra lines.
	 */
	private void writeParagraph(Element parent, Paragraph2 para, Map rels, boolean keepCellMenu){
		Element p = parent.addElement("w:p");
		
		Element pPr = p.addElement("w:pPr"); 
		pPr.addElement("w:adjustRightInd").addAttribute("w:val", "0");
		pPr.addElement("w:snapToGrid").addAttribute("w:val", "0"); // 문자 격자 사용 안 함
		// Minimum line height is spacing plus first-child size plus 1: lineSpacing 4 and font 16
		// give 21 × 15 = 315 twips.
		if(para.lineSpacing != 0){
			int fontSize = XFont.defaultFontSize;
			if(para.children.size() > 0){
				if(para.children.get(0) instanceof TextRun2){
					fontSize = ((TextRun2)para.children.get(0)).fontSize;
				} else if(para.children.get(0) instanceof Cell2){
					// When the first child is a cell, its height stands in for the font size.
					fontSize = ((Cell2)para.children.get(0)).height;
				}
			}

			Element spacing = pPr.addElement("w:spacing"); // 15twips = 1px
			spacing.addAttribute("w:line", String.valueOf((para.lineSpacing + fontSize + 1) * TWIPS_PER_PIXEL)); //240=1line
			spacing.addAttribute("w:lineRule", "atLeast"); // 최소 줄 높이
		}
		
		Paragraph2 prefixElem = null;
		Element ind = null;
		if(para.indent != 0){
			ind = pPr.addElement("w:ind");
			ind.addAttribute("w:left", String.valueOf(para.indent * TWIPS_PER_PIXEL)); 
		}

		if(para.rightIndent != 0){
			ind = (ind != null ? ind : pPr.addElement("w:ind"));
			ind.addAttribute("w:right", String.valueOf(para.rightIndent * TWIPS_PER_PIXEL));
		}

		if(para.background != null){
			pPr.addElement("w:shd").addAttribute("w:fill", ColorUtil.toHexString(para.background, false).substring(1)); // shd요소
		}

		// Left and justify are not written; any other align value produces no jc.
		if(para.align.equals("center") || para.align.equals("right") || para.align.equals("distribute")){ // default 'left'
			pPr.addElement("w:jc").addAttribute("w:val", para.align); // distribute: 단어 사이 등분 정렬
		}
		
		// 개요 수준
		if(para.headingLevel != 0){
			pPr.addElement("w:outlineLvl").addAttribute("w:val", String.valueOf(para.headingLevel - 1)); // 0-base [개요 1수준 - 제목] style 효과	
		}

		// set first character indent or add spaces 첫줄 들여쓰기
		boolean addTabIndent = para.isFirstLineIndent();
		// A first-line indent takes the place of the prefix items, so numbered paragraphs with
		// that indent are written without their prefix.
		if(addTabIndent){
			int fontSize = para.children.size() > 0 && para.children.get(0) instanceof TextRun2? ((TextRun2)para.children.get(0)).fontSize : XFont.defaultFontSize;
			ind = (ind != null ? ind : pPr.addElement("w:ind"));
			// Two characters of the first run's font size: 16 px gives 16 × 15 × 2 = 480 twips.
			ind.addAttribute("w:firstLine", String.valueOf(fontSize * TWIPS_PER_PIXEL * 2)); // 한글이 2글자
			pPr.addElement("w:rPr").addElement("w:rFonts").addAttribute("w:hint", "eastAsia");
		} else{
			// 글머리기호 자체를 바로 문단에 삽입하는 방법
			ArrayList items = para.getPrefixItems(); // add inline numbered icon
			if(items != null){
				for(int i=0; i<items.size(); i++){
					Element3 child = (Element3)items.get(i);
					if(child instanceof TextRun2){
						writeTextRun(parent, para, keepCellMenu, p, rels, (TextRun2)child);	
					} else if(child instanceof Cell2){
						writeShape(p, (Cell2)child, rels, keepCellMenu, para);
					}
				}
			}
		}

		// Saved because writeTextRun clears para.pageBreak when it splits lines; it is restored at
		// the end so the model is left unchanged.
		boolean pageBreak = para.pageBreak;
		for(int i=0; i<para.children.size(); i++){			
			Element3 child = (Element3)para.children.get(i);
			if(child instanceof TextRun2){
				// Example: "\tHello" in an unnumbered paragraph becomes a first-line indent and
				// the text "Hello"; a clone is edited so the model keeps its tab.
				if(i == 0 && para.prefix.length() == 0 && ((TextRun2)child).text.startsWith("\t")){ // 번호 없는 문단의 첫 탭은 첫줄 들여쓰기로 처리한다. 
					TextRun2 tr2 = (TextRun2)child.clone();
					ind = (ind != null ? ind : pPr.addElement("w:ind"));
					ind.addAttribute("w:firstLine", String.valueOf(tr2.fontSize * TWIPS_PER_PIXEL * 2)); // 한글이 2글자
					pPr.addElement("w:rPr").addElement("w:rFonts").addAttribute("w:hint", "eastAsia");
					tr2.text = tr2.text.substring(1);
					writeTextRun(parent, para, keepCellMenu, p, rels, tr2);	
				} else{
					writeTextRun(parent, para, keepCellMenu, p, rels, (TextRun2)child);
				}
			} else if(child instanceof Cell2){
				writeShape(p, (Cell2)child, rels, keepCellMenu, para);
			}
		}

		// pageBreak
		if(para.pageBreak){ // pageBreak == true
			// The break is a run added after all content, so the next paragraph starts on a new
			// page.
			pPr.addElement("w:widowControl");
			p.addElement("w:r").addElement("w:br").addAttribute("w:type", "page");
			Element spacing = pPr.addElement("w:spacing");
			spacing.addAttribute("w:line", "1");
			spacing.addAttribute("w:lineRule", "atLeast");
		}
		para.pageBreak = pageBreak; // restore page break state
	}
	
	/**
	 * Writes one TextRun2 as a run, or as a run inside a hyperlink, with its font, size and
	 * effects. $[...] fields become PAGE or NUMPAGES fields or evaluated values. Text after a
	 * newline goes into cloned paragraphs through writeParagraph.
	 */
	private void writeTextRun(Element parent, Paragraph2 para, boolean keepCellMenu, Element p, Map rels, TextRun2 tr2){
		// Field markers stay in the text, so that each line writes its own fields.
		String text = tr2.text.indexOf("$[") >= 0 ? tr2.text : tr2.getDisplayText();
		String[] lines = null;
		if(text.indexOf("\n") >= 0){ // 개행 처리
			// "a\nb\nc" writes "a" here and "b" and "c" as extra paragraphs; "\n" alone splits
			// into no parts and leaves an empty text.
			lines = text.split("\n");
			if(lines.length > 0){ 
				text = lines[0];
			} else{
				text = "";
			}
		}
		Element run;
		if(tr2.link.length() > 0){ // 링크
			Element hllink = p.addElement("w:hyperlink");
			// Every linked run gets its own relationship from addHyperlinkRel.
			hllink.addAttribute("r:id", addHyperlinkRel(rels, tr2.link));
			if(tr2.tooltip.length() > 0){
				hllink.addAttribute("w:tooltip", tr2.tooltip);
			}
			run = hllink.addElement("w:r");
		} else{
			run = p.addElement("w:r");
		}

		Element rPr = run.addElement("w:rPr"); 
		
		Element rFonts = rPr.addElement("w:rFonts");
		if(tr2.fontName.equals("宋体")){ // 宋体는 영문 글꼴을 Times New Roman으로 지정
			rFonts.addAttribute("w:ascii", "Times New Roman");
		} else{
			rFonts.addAttribute("w:ascii", XFont.toWinName(tr2.fontName));
		}

		rFonts.addAttribute("w:eastAsia", XFont.toWinName(tr2.fontName));
		rFonts.addAttribute("w:hint", "eastAsia");
		Element sz = rPr.addElement("w:sz");

		// Half-points: 16 px gives 24, and 18 gives 27, which the rule below raises to 28; szCs
		// keeps the unraised value.
		int szSize = (int)Math.round(tr2.fontSize * 1.5); // size is half-point
		if(szSize == 51 || szSize == 27 || szSize == 12 || szSize == 9){ // 일부 크기는 한 단계 키운다
			szSize = szSize + 1;
		}
		sz.addAttribute("w:val", String.valueOf(szSize));
		
		rPr.addElement("w:szCs").addAttribute("w:val", String.valueOf((int)Math.round(tr2.fontSize * 1.5)));
		if(tr2.charSpacing != 0){ // 자간
			// charSpacing × 7.5, truncated: 2 gives 15.
			rPr.addElement("w:spacing").addAttribute("w:val", String.valueOf((int)(tr2.charSpacing * 7.5)));
		}
		
		if(tr2.bold){
			rPr.addElement("w:b"); // 굵게
		}
		
		if(tr2.italic){
			rPr.addElement("w:i");
		}
		
		if(tr2.underline > 0){ // 1 single, 2 double, 3 thick, 4 dotted ...
			Element u = rPr.addElement("w:u");
			// Codes 1 to 8 map back through UNDERLINE_NAMES; any code above 8 is written as
			// single.
			u.addAttribute("w:val", UNDERLINE_NAMES[tr2.underline > 8? 0 : tr2.underline - 1]);
			if(tr2.underlineColor != null){
				u.addAttribute("w:color", ColorUtil.toHexString(tr2.underlineColor, false).substring(1));
			}
		}
		
		if(tr2.shadow){
			rPr.addElement("w:shadow"); // 그림자
		}
		
		if(tr2.strike){
			rPr.addElement("w:strike"); // 취소선
		}
		
		if(tr2.stress){
			rPr.addElement("w:em").addAttribute("w:val", "dot"); // 강조점
		}

		if(tr2.background != null){ // 형광색
			Element highlight = rPr.addElement("w:shd");
			highlight.addAttribute("w:fill", ColorUtil.toHexString(tr2.background, false).substring(1));
		}
		
		if(tr2.color != null){
			rPr.addElement("w:color").addAttribute("w:val", ColorUtil.toHexString(tr2.color, false).substring(1));
		}

		// computable text processing
		if(text.indexOf("$[") >= 0){
			String rem = text;
			int idx = rem.indexOf("$[");
			if(idx >= 0){
				// One QueryContext is shared by all expressions in this run.
				QueryContext ctx = new QueryContext(null, para.context);
				while(idx >= 0){
					if(idx > 0){
						writeText(run, rem.substring(0, idx));
					}
					// rem now starts just after the marker, and the code looks for the closing
					// bracket.
					rem = rem.substring(idx + "$[".length());

					int idx2 = rem.indexOf("]");
					if(idx2 > 0){
						String expr = rem.substring(0, idx2).trim();
						if(expr.length() > 0){
							// Example: "Page $[page] of $[pages]" writes "Page ", a PAGE field, "
							// of " and a NUMPAGES field.
							if(expr.equalsIgnoreCase("page") || expr.equalsIgnoreCase("pageno")){ // [1] insert page number
								writeFieldInstr(run, "PAGE");							
							} else if(expr.equalsIgnoreCase("pages") || expr.equalsIgnoreCase("pagecount")){ // [2] insert NUMPAGES
								writeFieldInstr(run, "NUMPAGES");							
							} else if(expr.equalsIgnoreCase("page-1")){ // [3] page number - 1 
								// page-1 and pages-1 become formula fields that subtract one from
								// the page number or page count.
								writeField(run, "PAGE");							
							} else if(expr.equalsIgnoreCase("pages-1")){ // [4] total pages - 1
								writeField(run, "NUMPAGES");							
							} else if(expr.startsWith("$hp.")){ // [5] $hp. 항목은 건너뛴다
							} else{ // 2. arbitrary expression
								try{
									// Only the part before the first comma that SqlEscaper.split
									// accepts is evaluated; the rest is dropped.
									String[] ss = SqlEscaper.split(expr, ',');
									expr = ss[0];

									Expression expr2 = new Expression(ctx, expr);
									expr2.evaluate(null);
									if(expr2.resDataType == Types.DATE){ // 날짜 형식
										Date d = (Date)expr2.result;
										writeText(run, DateUtil.formatDateTime(d));
									} else if(expr2.result instanceof RowSet){ // 값인 경우 : fetch cell 0,0
										RowSet rs = (RowSet)expr2.result;
										// A RowSet writes its first cell, and nothing when it has
										// no rows or fields; evaluation errors are caught and
										// write nothing.
										if(rs.size() > 0 && rs.fieldSize() > 0){
											writeText(run, String.valueOf(rs.getCellValue(0, 0)));
										}
									} else{
										writeText(run, String.valueOf(expr2.result));
									}
								} catch(Exception x){
								}
							}
						}
						rem = rem.substring(idx2 + "]".length());
					} else if(idx2 == 0){ // not usable
						// "$[]" drops the "]" and goes on, so nothing is written for it.
						rem = rem.substring(1);
					} else{ // idx2 < 0 : cannot process
						// Without a closing bracket the marker is put back and the rest is written
						// as literal text.
						rem = "$[" + rem; // rem has been changed
						break;
					}
					idx = rem.indexOf("$[");	 
				}
			}
			writeText(run, rem);
		} else{
			writeText(run, text);
		}

		// 나머지 줄은 문단을 복사해서 새로 쓴다.
		if(lines != null){
			// Each remaining line becomes a clone of the paragraph holding a clone of this run
			// with that line's text.
			for(int i=1; i<lines.length; i++){
				boolean pageBreak = para.pageBreak; // pageBreak 마지막에만
				Paragraph2 newPara = (Paragraph2)para.clone();
				TextRun2 child2 = (TextRun2)tr2.clone();
				child2.text = lines[i];
				newPara.children.add(child2);
				// Only the last line's paragraph keeps the original page break.
				newPara.pageBreak = (i == lines.length - 1 ? pageBreak : false); // 마지막 줄이 원래 pageBreak 상태를 따라간다
				writeParagraph(parent, newPara, rels, keepCellMenu);
			}

			// Clearing it stops writeParagraph adding a break after the first line; writeParagraph
			// restores the saved value afterwards.
			para.pageBreak = false;
		}		
	}
	
	/**
	 * Writes a simple field as begin, instruction and end characters in the same run, with no
	 * stored result.
	 */
	private void writeFieldInstr(Element run, String fieldInstr){
		run.addElement("w:fldChar").addAttribute("w:fldCharType", "begin");
		run.addElement("w:instrText").setText(fieldInstr);
		run.addElement("w:fldChar").addAttribute("w:fldCharType", "end");		
	}
	
	/**
	 * 필드 값에서 1을 뺀 값을 삽입한다.
	 * @param run
	 * @param param
	 */
	private void writeField(Element run, String param){
		// Nests the inner field inside "= ... -1", so on page 5 the field shows 4.
		run.addElement("w:fldChar").addAttribute("w:fldCharType", "begin");
		run.addElement("w:instrText").setText("=");
		writeFieldInstr(run, param);
		run.addElement("w:instrText").setText("-1"); 
		run.addElement("w:fldChar").addAttribute("w:fldCharType", "end");		
	}

	/**
	 * Empty strings add no w:t; xml:space preserve keeps leading and trailing spaces.
	 */
	private void writeText(Element run, String text){
		if(text.length() > 0){
			Element t = run.addElement("w:t"); // text
			t.addAttribute("xml:space", "preserve");
			t.setText(text);
		}
	}

	/**
	 * Copies every file entry of a DOCX from input to output and closes both streams at the end.
	 * Only word/document.xml is changed: each w:t whose whole text is a key in data is replaced by
	 * that value, and then StringUtil.replaceVariables is applied. A placeholder must therefore
	 * lie inside one w:t to be matched.
	 */
	public static void fillTemplate(InputStream input, OutputStream output, Map data) throws IOException{
		ZipInputStream zin = new ZipInputStream(input);
		ZipOutputStream zos = new ZipOutputStream(output);		
		Document xdoc;

		ZipEntry entry;
		while((entry = zin.getNextEntry()) != null){
			if(! entry.isDirectory()){
				// Directory entries are skipped; every other entry keeps its name.
				zos.putNextEntry(new ZipEntry(entry.getName()));

				if(entry.getName().equals("word/document.xml")){
					try{
						ByteArrayOutputStream output2 = new ByteArrayOutputStream();
						// The whole document.xml is buffered in memory before it is parsed.
						StreamUtils.copy(zin, output2);

						xdoc = XmlUtil.createSAXReader().read(new ByteArrayInputStream(output2.toByteArray()));
						// 텍스트 치환
						List list = xdoc.getRootElement().selectNodes("//w:t");
						for(int i=0; i<list.size(); i++){
							if(list.get(i) instanceof Element){
								Element elem = (Element)list.get(i);
								// The whole-text lookup comes first, so its result is also run
								// through replaceVariables.
								if(data.containsKey(elem.getText())){
									elem.setText(data.get(elem.getText()).toString());
								}
								elem.setText(StringUtil.replaceVariables(elem.getText(), data));
							}
						}
						XMLWriter xw = new XMLWriter(zos);  
						xw.write(xdoc);
						xw.flush();
					} catch(DocumentException ignore){
					}
				} else{
					StreamUtils.copy(zin, zos);
				}
				zin.closeEntry();
			}
		}
		zin.close();
		zos.flush();
		zos.close();
	}
	
	/**
	 * Follows one child per step by element name, taking the first match each time, and returns
	 * null as soon as a step is missing.
	 */
	private Element selectByPath(Element elem, String path){
		String[] paths = path.split("/");
		for(int i=0; i<paths.length; i++){
			elem = elem.element(paths[i]);
			if(elem == null){
				break;
			}
		}
		return elem;
	}
}
