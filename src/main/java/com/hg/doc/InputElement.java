/*
 * Represents a form field inside a document, keeping every field setting as a string and passing
 * them to and from attribute maps. When painted on an ordinary Graphics2D it builds a Swing
 * component through Item, caches it in comp and draws it. It may also record the field's
 * device-space placement for a renderer as a ColumnTable. toElement turns a field into static
 * document content, chosen by tarType first and then by type. The font setting is a
 * "key=value;..." string whose style entry lists bold, italic, underline or underlineN, and
 * several methods parse it the same way.
 */
package com.hg.doc;

import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.jpd.Item;
import com.hg.sql.DbConnection;
import com.hg.util.StringUtil;
import com.hg.util.ClsUtil;
import com.hg.util.ColorUtil;
import com.hg.util.HgException;
import com.hg.util.MimeTypes;
import com.hg.util.MapUtil;
import com.hg.util.NumberUtil;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.StringReader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JSlider;

public class InputElement extends Cell2 {
	/**
	 * Field kind, compared against strings such as "text" (default), "radio", "check", "list",
	 * "select", "combo", "hidden", "button", "image", "sign", "barcode", "xdoc", "html", "xlabel"
	 * and "file".
	 */
	public String type;
	/**
	 * Current content: for check, radio and list fields a comma-separated set of option keys; for
	 * file, image and xdoc fields it can hold a data URL.
	 */
	public String value;
	/**
	 * Newline-separated entries, each either "key,label" split at the first comma, or a single
	 * text used as both key and label.
	 */
	public String option;
	public static boolean sharedFlag=false;
	
	public String dataType;
	public String minLength;
	public String maxLength;
	public String notNull;
	public String enable;
	/**
	 * Semicolon-separated key=value pairs; a style value is a comma list of bold, italic,
	 * underline or underlineN, where N is the line width.
	 */
	public String font;
	public String format;
	public String minValue;
	public String maxValue;
	public String regExp;
	/**
	 * Selects which static element toElement builds; an empty or unmatched value leaves the choice
	 * to type.
	 */
	public String regTip;
	public String tarType;
	/**
	 * Lazily built in paintContent and reused across paints; cleared whenever a setting that
	 * changes its look is set, so the next paint rebuilds it.
	 */
	public JComponent comp;
	
	/**
	 * Every string setting starts non-null, so the equals, length and split calls elsewhere need
	 * no null checks; notNull and enable hold booleans as "false"/"true" text.
	 */
	protected void initDefaults() {
		super.initDefaults();
		kind="input";
		type="text";
		value="";
		option="";
		dataType="";
		notNull="false";
		enable="true";
		font="";
		format="";
		minLength="";
		maxLength="";
		minValue="";
		maxValue="";
		regExp="";
		regTip="";
		tarType="";
	}
	protected Element3 createCopy(Document2 doc) {
		return new InputElement(doc, getAttributes());
	}
	public InputElement(Document2 doc, HashMap attributes) {
		super(doc, attributes);
	}
	public InputElement(Document2 doc) {
		super(doc);
	}
	public void setAttributes(HashMap map) {
		super.setAttributes(map);
		
		// Each current value is passed as the default, so keys missing from the map keep their
		// present setting.
		type=MapUtil.getString(map, "type", type);
		value=MapUtil.getString(map, "value", value);
		option=MapUtil.getString(map, "option", option);
		minLength=MapUtil.getString(map, "minLength", minLength);
		maxLength=MapUtil.getString(map, "maxLength", maxLength);
		notNull=MapUtil.getString(map, "notNull", notNull);
		dataType=MapUtil.getString(map, "dataType", dataType);
		enable=MapUtil.getString(map, "enable", enable);
		font=MapUtil.getString(map, "font", font);
		// Only these keys drop the cached component; changing format, maxLength or the other
		// validation keys leaves the existing component in use until something else clears it.
		if (map.containsKey("type") || map.containsKey("font") || map.containsKey("value") || map.containsKey("enable") || map.containsKey("fillColor") || map.containsKey("option")) {
			comp=null;
		}
		format=MapUtil.getString(map, "format", format);
		minValue=MapUtil.getString(map, "minValue", minValue);
		maxValue=MapUtil.getString(map, "maxValue", maxValue);
		regExp=MapUtil.getString(map, "regExp", regExp);
		regTip=MapUtil.getString(map, "regTip", regTip);
		tarType=MapUtil.getString(map, "tarType", tarType);
		
	}
	private String resolveOption() {
		// A choice field with no option list uses its value as the list, e.g. type "radio" with
		// option "" and value "A\nB" yields "A\nB".
		if ((type.equals("radio") || type.equals("check") || type.equals("pcheck") || type.equals("list") || type.equals("select")) && option.length()==0) {
			return value;
		}
		return option;
	}
	public HashMap getAttributes() {
		HashMap map=super.getAttributes(); 
		map.put("type", type);
		map.put("option", option);
		map.put("value", value);
		map.put("minLength", minLength);
		map.put("maxLength", maxLength);
		map.put("notNull", notNull);
		map.put("dataType", dataType);
		map.put("enable", enable);
		map.put("font", font);
		map.put("format", format);
		map.put("minValue", minValue);
		map.put("maxValue", maxValue);
		map.put("regExp", regExp);
		map.put("regTip", regTip);
		map.put("tarType", tarType);
		// The raw attributes map is merged last, so any key it holds overrides the typed field
		// written above.
		map.putAll(attributes);
		return map;
	}
	/**
	 * Settings handed to Item when the component is built and stored on the ColumnTable in
	 * buildRun; color is included only when lineColor is set.
	 */
	private HashMap buildItemMap() {
		HashMap map=new HashMap();
		map.put("option", resolveOption());
		map.put("value", value);
		map.put("tooltip", tooltip);
		if (lineColor!=null) {
			map.put("color", ColorUtil.toHexString(lineColor));
		}
		map.put("minLength", minLength);
		map.put("maxLength", maxLength);
		map.put("notNull", notNull);
		map.put("dataType", dataType);
		map.put("enable", enable);
		map.put("visible", visible);
		map.put("font", normalizeFont());
		map.put("format", format);
		map.put("minValue", minValue);
		map.put("maxValue", maxValue);
		map.put("regExp", regExp);
		map.put("regTip", regTip);
		return map;
	}
	/**
	 * Keeps every segment in order, but a name pair is rewritten as just name=value, dropping
	 * anything after a second '=': "name=A=B;size=12" becomes "name=A;size=12".
	 */
	private String normalizeFont() {
		StringBuffer sb=new StringBuffer();
		String[] attrs=font.split(";");
		for (int i=0;i<attrs.length;i++) {
			if (sb.length()>0) sb.append(";");
			String[] av=attrs[i].split("=");
			if (av.length>1 && av[0].equals("name")) {
				sb.append(av[0]).append("=").append(av[1]);
			} else {
				sb.append(attrs[i]);
			}
		}
		return sb.toString();
	}
	protected void paintContent(Graphics2D g, Shape shape) {
		// No component is painted for SWF graphics, for graphics classes in the com.hg.jpd
		// package, or for hidden fields; the underline below is still drawn in every case.
		if (!(ClsUtil.getSimpleName(g).equals("SWFGraphics2D") || g.getClass().getName().startsWith("com.hg.jpd.") || type.equals("hidden"))) {
			Rectangle r=this.getBounds();
			// The component sits inside padding plus margin on each side: bounds 100x30 with
			// padding 2 and margin 3 give a 90x20 area offset by 5.
			int ml=padding+margin;
			r.setBounds(r.x+ml, r.y+ml, r.width-ml-ml, r.height-ml-ml);
			if (comp==null) {
				Item ci=new Item(name, r, type, buildItemMap());
				comp=ci.getComp();
			}
			comp.setBounds(r);
			if (comp instanceof JSlider) {
				((JSlider)comp).setOrientation(r.width>r.height?JSlider.HORIZONTAL:JSlider.VERTICAL);
			}
			// A failing component paint is swallowed so the underline and the rest of the page
			// still draw.
			try {
				Item.paintComp(g, comp); 
			} catch (Throwable e) {
			}
		}
		// The underline spans the whole shape's bottom edge, one unit above it; "underline" gives
		// width 1 and "underline3" gives 3, since substring(9) strips the word.
		if (font.indexOf("underline")>=0) {
			String[] attrs=font.split(";");
			int ulw=0;
			java.awt.Color color=Color.black;
			for (int i=0;i<attrs.length;i++) {
				String[] av=attrs[i].split("=");
				if (av.length>1) {
					if (av[0].equals("style")) {
						String[] vs=av[1].split(",");
						for (int j=0;j<vs.length;j++) {
							if (vs[j].equals("underline")) {
								ulw=1;
							} else if (vs[j].startsWith("underline")) {
								ulw=NumberUtil.toInt(vs[j].substring(9));
							}
						}
					} else if (av[0].equals("color")) {
						color=ColorUtil.parseColor(av[1], color);
					}
				}
			}
			// ulw stays 0 when the word appears only outside a style entry, for example inside a
			// font name, so nothing is drawn then.
			if (ulw>0) {
				g.setColor(color);
				Rectangle2D rect=shape.getBounds2D();
				g.setStroke(DocGraphics.createStroke(ulw, 1.0F));
				Line2D.Double uline=new Line2D.Double(rect.getX(), rect.getY()+rect.getHeight()-1, rect.getX()+rect.getWidth(), rect.getY()+rect.getHeight()-1);
				g.draw(uline);
			}
		}
	}

	
	/**
	 * Tooltip and caption are blanked during the superclass paint so they are not drawn over the
	 * field, and are restored in finally even if painting throws.
	 */
	public void paint(Graphics2D g) {
		String savedTT=tooltip;
		String savedTx=caption;
		tooltip="";
		caption="";
		try {
			super.paint(g);
		} finally {
			tooltip=savedTT;
			caption=savedTx;
		}
		// A widget record is added only when the renderer's painter thread is the one painting.
		if (context.renderer!=null && context.renderer.painter==Thread.currentThread()) { 
			context.renderer.widgets.add(buildRun(g));
		}
	}

	/**
	 * Maps the field's inner area into device space using only the translation and scale of the
	 * graphics transform.
	 */
	public ColumnTable buildRun(Graphics2D g) {
			Rectangle r=this.getBounds();
			int ml=getInset()+(int)Math.ceil(margin);
            AffineTransform tfm=g.getTransform();
            int tx=(int) (tfm.getTranslateX()+tfm.getScaleX()*ml);
            int ty=(int) (tfm.getTranslateY()+tfm.getScaleY()*ml);
			// The location is the transform's translation plus the scaled inset; the element's own
			// x and y are not added here.
			r.setLocation(tx, ty);
			// Width 100, inset 5 and scaleX 2 give (int)(2*91) = 182; the +1 keeps the far edge
			// pixel.
			r.setSize((int)(tfm.getScaleX()*(r.width-ml-ml+1)), (int)(tfm.getScaleY()*(r.height-ml-ml+1)));
			ColumnTable table=new ColumnTable(name, r, 0);
			// The field name goes only to the constructor; the table's name field ends up holding
			// the field type.
			table.name=type;
			// Under vertical scaling the font size is scaled for the recorded settings and
			// restored in finally, e.g. size 10 at scaleY 1.5 records 15. Both setFontProperty
			// calls also clear comp and rebuild the font string.
			if (tfm.getScaleY()!=1.0) {
				int fontSize=MapUtil.getInt(getFontMap(), "size", XFont.defaultFontSize);
				try {
					setFontProperty("size", String.valueOf((int)(tfm.getScaleY()*fontSize)));
					table.attributes=buildItemMap();
				} finally {
					setFontProperty("size", String.valueOf(fontSize));
				}
			} else {
				table.attributes=buildItemMap();
			}
			table.parent=this;
			return table;
	}
	
	public Object clone() {
		// Built from getAttributes, so the cached component is not carried over to the copy.
		return new InputElement(context, getAttributes());
	}
	/**
	 * Converts a form field into a static element, depending on its target type and field type.
	 */
	public static Element3 toElement(Document2 context, InputElement item, boolean forInput) throws HgException {
		String value=item.value;
		if (item.tarType.equals("input")) {
			item.value=value;
			return item;
		}
		if (item.tarType.equals("rect")) {
			// "rect" only forces the input-style output, then falls through to the type-based
			// conversion below.
			forInput=true;
		} else if (item.tarType.equals("stext")) {
			// A static text holding the value, with borders off and black fill when none is set.
			CheckboxCell cc=new CheckboxCell(item.context, item.getAttributes());
			if (cc.fillColor==null) cc.fillColor=Color.BLACK;
			cc.borderMask="00000000";
			cc.text=value;
			return cc;
		} else if (item.tarType.equals("table")) {
			TableElement t=new TableElement(item.context, item.getAttributes()); 
			t.borderMask="00000000";
			// A single-line plain value with no '<', '[', ',' or newline becomes one centred cell
			// per character: "123" gives cells in columns 0, 1 and 2.
			if (value.length()>0 && 
				!value.startsWith("<") && !value.startsWith("[") && 
				value.indexOf('\n')<0 && value.indexOf(',')<0) {
				// one cell per character
				for (int i=0;i<value.length();i++) {
					Cell2 c=new Cell2(item.context, item.getAttributes());
					c.col=i; c.align="center";
					c.borderMask="11110000";
					Paragraph2 para=new Paragraph2(item.context);
					c.children.add(para);
					para.align="center";
					TextRun2 tr=para.createRun();
					tr.text=String.valueOf(value.charAt(i));
					applyTextStyle(tr,item.font, item.format);
					t.children.add(new DataCell(c));
				}
			} else {
				// Otherwise the value is parsed as a row set: a header row from the field names
				// with light-grey lines, then each data row at row i+1. A parse error keeps
				// whatever cells were already added.
				t.sizeMode="autosize";
				try {
					RowSet rs=com.hg.util.RowSetUtil.parse(value);
					for (int i=0;i<rs.fieldSize();i++) {
						Cell2 ch=new Cell2(item.context);
						ch.sizeMode="autosize";
						ch.row=0; ch.col=i;
						String txt=rs.fieldAt(i).name;
						Cell2.setText(ch, txt);
						ch.lineColor=Color.LIGHT_GRAY;
						if (txt.length()>0) {
							Paragraph2 pa=(Paragraph2)ch.children.get(0);
							pa.align="center";
						}
						t.children.add(new DataCell(ch));
					}
					for (int i=0;i<rs.size();i++) {
						Row r=rs.get(i);
						for (int j=0;j<rs.fieldSize();j++) {
							Cell2 ch=new Cell2(item.context);
							ch.sizeMode="autosize";
							ch.row=i+1; ch.col=j;
							String txt=r.get(j).toString();
							Cell2.setText(ch, txt);
							if (txt.length()>0) {
								Paragraph2 pa=(Paragraph2)ch.children.get(0);
								pa.align="center";
							}
							t.children.add(new DataCell(ch));
						}
					}
				} catch (Exception e) {
					// normal value		
				}
			}
			return t;
		} else if (item.tarType.startsWith("barcode")) {
			// The prefix and an optional colon are stripped: "barcode:QRCode" and "barcodeQRCode"
			// both give "QRCode", and plain "barcode" gives an empty type.
			String barcodeType=item.tarType.substring(7);
			if (barcodeType.startsWith(":")) barcodeType=barcodeType.substring(1);
			BarcodeElement be=new BarcodeElement(item.context, item.getAttributes());
			be.barcodeType=barcodeType;
			be.fillColor=null;
			be.value=value;
			return be;
		} else if (item.tarType.startsWith("chart")) {
			// Same prefix handling as for barcodes, e.g. "chart:pie" gives "pie".
			String chartType=item.tarType.substring(5);
			if (chartType.startsWith(":")) chartType=chartType.substring(1);
			ChartItem ci=new ChartItem(item.context, item.getAttributes());
			ci.chartType=chartType;
			ci.data=value;
			return ci;
		} else if (item.tarType.equals("path")) {
			PatternShape ps=new PatternShape(item.context, item.getAttributes());
			ps.drawType=PatternShape.DRAW_ADJUST;
			ps.borderMask="00000000";
			Map fontMap=item.getFontMap();
			// The stroke colour comes from the font's color entry, falling back to black when it
			// is missing.
			if (fontMap.containsKey("color")) ps.lineColor=ColorUtil.parseColor((String)fontMap.get("color"), Color.black); else ps.lineColor=Color.black;
			ps.path=value;
			// An image or sign value that loads as an image is traced at threshold 128 and encoded
			// as path data. A sign value that does not load is drawn as text by a 200x100
			// CheckboxCell using the font name.
			if ((item.type.equals("image") || item.type.equals("sign")) && value.length()>0) {
				BufferedImage img=ImageUtil.loadImage(context, value, java.awt.Color.black, java.awt.Color.white, false);
				if (img!=null) {
					ps.path=com.hg.doc.PathDataEncoder.encode(ImageUtil.traceOutline(img, 128));
					ps.lineColor=ImageUtil.toPaint(img);
				} else {
					if (item.type.equals("sign")) {
						CheckboxCell cc=new CheckboxCell(item.context);
						cc.text=value;
						if (fontMap.containsKey("name")) cc.signName=(String)fontMap.get("name");
						cc.width=200; cc.height=100;
						ps.path=com.hg.doc.PathDataEncoder.encode(cc.renderImage());
					}
				}
			}
			return ps;
		} else if (item.tarType.equals("gshape")) {
			GroupRef gr=new GroupRef(item.context, item.getAttributes());
			gr.text=value;
			return gr;
		}
		// With no matching tarType, the field type decides. A sign becomes an image only when its
		// value loads as one; otherwise it reaches the text branch at the end.
		if (item.type.equals("image") || (item.type.equals("sign") && ImageUtil.loadImage(context, value, java.awt.Color.black, java.awt.Color.white, false)!=null)) {
			ImageElement ie=new ImageElement(item.context, item.getAttributes());
			ie.imageData=value;
			ie.scaleMode=ImageElement.DRAW_ZOOM;
			return ie;
		} else if (item.type.equals("barcode")) {
			BarcodeElement be=new BarcodeElement(item.context, item.getAttributes());
			// A plain barcode field always uses the QRCode symbology.
			be.barcodeType="QRCode";
			be.value=value;
			return be;
		} else if (item.type.equals("xdoc")) {
			Cell2 e;
			String data=value;
			// Data URLs are split at ";base64,". The part before it maps to an extension, and the
			// payload starts eight characters after the marker. A value without the marker, or
			// with it at index 0, yields an empty cell.
			int mContent=data.indexOf(";base64,");
			if (mContent>0) {
				String mimeType=MimeTypes.extensionOf(data.substring(0, mContent));
				// If ImageIO can read that format the data becomes an image sized once to its
				// content, then fixed at that size by switching back to normal mode.
				if (ImageIO.getImageReadersByFormatName(mimeType).hasNext()) {
					ImageElement ie=new ImageElement(item.context);
					ie.fillColor=null;
					ie.imageData=data;
					ie.sizeMode="autosize"; 
					ie.autoSize();
					ie.sizeMode="normal";
					e=ie;
				} else {
					e=new Cell2(item.context, item.getAttributes());
					Document2 p;
					try { 
						p=ZipPageWriter.loadDocument(new ByteArrayInputStream(StringUtil.decodeBase64(data.substring(mContent+8))), mimeType);
					} catch (Exception ex) {
						// A payload that fails to load shows the error document's content instead.
						p=BuildInfo.errorDocument(ex);
					}
					e.children.addAll(p.paragraphs);
					e.children.addAll(p.elements);
					e.sizeMode="autosize";
				}
			} else {
				e=new Cell2(item.context, item.getAttributes());
			}
			return e;
		} else if (item.type.equals("html")) {
			// Parse failures leave an empty cell with the field's attributes.
			Cell2 e=new Cell2(item.context, item.getAttributes());
			try {
				Document2 p=DocLoader.readHtml(new StringReader(value));
				e.children.addAll(p.paragraphs);
				e.children.addAll(p.elements);
				e.setContext(item.context);
			} catch (Exception ex) {
			}
			return e;
		} else if (item.type.equals("xlabel")) {
			if (forInput) {
				Cell2 e=new Cell2(item.context, item.getAttributes());
				try {
					Document2 p=BuildInfo.parseXdoc(value);
					// For input, a lone element in an autosized body is moved to the cell's origin
					// and given the cell's size. Otherwise the parsed content is flattened into
					// one paragraph.
					if (p.body.sizeMode.equals("autosize") && p.paragraphs.size()==0 && p.elements.size()==1) {
						Cell2 single=(Cell2)p.elements.get(0);
						single.offsetX=0;
						single.offsetY=0;
						single.width=e.width;
						single.height=e.height; 
					}
					e.children.addAll(p.paragraphs);
					e.children.addAll(p.elements);
					e.setContext(item.context);
				} catch (Exception ex) {
				}
				return e;
			} else {
				Paragraph2 p=new Paragraph2(item.context);
				try {
					Document2 pg=BuildInfo.parseXdoc(value);
					p.children.addAll(pg.paragraphs);
					p.children.addAll(pg.elements);
					p.setContext(item.context);
				} catch (Exception ex) {
				} 
				return p;
			}
		} else if (item.type.equals("hidden")) {
			// Hidden fields leave only an empty run.
			return new TextRun2(item.context);
		} else if (item.type.equals("button")) {
			// A button keeps a centred label only for input; otherwise it becomes an empty run.
			if (forInput) {
				Cell2 e=new Cell2(item.context, item.getAttributes());
				Paragraph2 p=new Paragraph2(item.context);
				e.children.add(p);
				p.align="center";
				TextRun2 tr=p.createRun();
				tr.text=item.value;
				applyTextStyle(tr, item.font, item.format);
				return e;
			} else {
				return new TextRun2(item.context);
			}
		} else {
			TextRun2 tr=new TextRun2(item.context);
			// Every remaining type becomes a text run bound to the field name.
			tr.fieldName=item.name;
			if (item.type.equals("file")) {
				String v=value;
				String fName=null;
				// For "data:dir%2Fa.pdf;base64,..." the text becomes "a.pdf": the name is
				// URL-decoded and its path dropped. Other values set neither text nor fileData
				// here.
				if (v.startsWith("data:") && v.indexOf(";base64,")>0) {
					fName=v.substring(5, v.indexOf(";base64,"));
					try {
						fName=URLDecoder.decode(fName, "UTF-8");
					} catch (Exception ex) {
					}
					fName=new File(fName).getName();
					tr.text=fName;
					if (value.indexOf('\n')>0) {
						StringBuffer sb=new StringBuffer();
						// Newlines are removed from the data kept in fileData; the display text is
						// already set.
						for (int i=0;i<value.length();i++) if (value.charAt(i)!='\n') sb.append(value.charAt(i));
						value=sb.toString();
					}
					tr.fileData=value;
				}
			} else {
				tr.text=value;
			}
			if (item.type.equals("check") || item.type.equals("radio") || item.type.equals("select") || item.type.equals("combo") || item.type.equals("list")) {
				// "1,Yes" gives key "1" and label "Yes"; "No" gives "No" for both.
				String[] options=item.option.split("\n");
				String[][] vals=new String[options.length][2];
				for (int i=0;i<options.length;i++) {
					if (options[i].indexOf(",")>=0) {
						vals[i][0]=options[i].substring(0, options[i].indexOf(","));
						vals[i][1]=options[i].substring(options[i].indexOf(",")+1);
					} else {
						vals[i][0]=options[i];
						vals[i][1]=options[i];
					}
				}
				if (item.type.equals("check") || item.type.equals("radio") || item.type.equals("list")) {
					// An option is current when its non-empty key equals any comma piece of the
					// value, or when any piece is "true", which marks every option. For check with
					// options "1,Yes\n2,No" and value "1", the text is the checked symbol, a space
					// and "Yes", then the unchecked symbol, a space and "No", with nothing between
					// entries.
					String[] values=tr.text.split(",");
					StringBuffer sb=new StringBuffer();
					for (int i=0;i<vals.length;i++) {
						boolean isCurrent=false;
						for (int ii=0;ii<values.length;ii++) {
							if ((vals[i][0].length()>0 && values[ii].equals(vals[i][0])) || values[ii].equals("true")) {
								isCurrent=true;
								break;
							}
						}
						if (item.type.equals("check")) {
							sb.append(isCurrent?'\u2611':'\u2610').append(' ');
							sb.append(vals[i][1]);
						} else if (item.type.equals("radio")) {
							sb.append(isCurrent?'\u25CF':'\u25CB').append(' ');
							sb.append(vals[i][1]);
						} else if (item.type.equals("list") && isCurrent) {
							if (sb.length()>0) sb.append("\n");
							sb.append(vals[i][1]);
						}
					}
					tr.text=sb.toString();
				} else if (item.type.equals("select") || item.type.equals("combo")) {
					// The text becomes the label of the last option whose key equals the value;
					// with no match the raw value stays.
					for (int i=0;i<vals.length;i++) {
						if (value.equals(vals[i][0])) {
							tr.text=vals[i][1];
						}
					}
				}
			}
			String align=applyTextStyle(tr,item.font, item.format);
			// the value in the input's format, as a run's render applies it
			tr.text=TextRun2.applyFormat(tr.text, item.format);
			// File runs are blue and underlined whatever the font says.
			if (item.type.equals("file")) {
				tr.color=java.awt.Color.BLUE;
				tr.underline=1;
			}
			// For input, the run is wrapped in a cell paragraph aligned by the font's align entry;
			// check and radio text is split so each symbol becomes a shape.
			if (forInput) {
				Cell2 c=new Cell2(item.context, item.getAttributes());
				Paragraph2 p=new Paragraph2(item.context);
				p.align=align; 
				if (item.type.equals("check") || item.type.equals("radio")) {
					p.children.addAll(splitSymbols(tr));
				} else {
					p.children.add(tr);
				}
				c.children.add(p);
				return c;
			} else { // radio/checkbox become a paragraph with symbols
				if (item.type.equals("check") || item.type.equals("radio")) {
					Paragraph2 p=new Paragraph2(tr.context);
					p.children.addAll(splitSymbols(tr));
					return p;
				}
				return tr;
			}
		}
	}
	/**
	 * Starts from the XFont defaults, black and "justify". An unparsable size keeps the default,
	 * and style flags are only ever set true. It returns the align entry for the caller's
	 * paragraph.
	 */
	private static String applyTextStyle(TextRun2 tr, String fontString, String format) {
		String[] attrs=fontString.split(";");
		String fontName=XFont.defaultFontName;
		int size=XFont.defaultFontSize;
		java.awt.Color color=Color.BLACK;
		String align="justify"; // Default alignment
		for (int i=0;i<attrs.length;i++) {
			String[] av=attrs[i].split("=");
			if (av.length>1) {
				if (av[0].equals("name")) fontName=av[1];
				else if (av[0].equals("align")) align=av[1];
				else if (av[0].equals("size")) try {
					size=Integer.parseInt(av[1]); 
				} catch (Exception e) {
				} else if (av[0].equals("color")) color=ColorUtil.parseColor(av[1], Color.black); 
				else if (av[0].equals("style")) {
					String[] vs=av[1].split(",");
					for (int j=0;j<vs.length;j++) {
						if (vs[j].equals("italic")) tr.italic=true;
						else if (vs[j].equals("bold")) tr.bold=true;
						else if (vs[j].equals("underline")) tr.underline=1;
						else if (vs[j].startsWith("underline")) tr.underline=NumberUtil.toInt(vs[j].substring(9));
					}
				}
			}
		}
		tr.fontName=fontName;
		tr.fontSize=size;
		tr.color=color;
		tr.format=format;
		return align;
	}
	/**
	 * Cuts the run's text at each of the four symbol characters. Pending text becomes a copy of
	 * the run holding that text, each symbol becomes a PageDocument with a fixed outline, and
	 * trailing text is flushed. A text of symbol, " Yes", symbol, " No" gives shape, run, shape,
	 * run.
	 */
	private static ArrayList splitSymbols(TextRun2 tr) {
		ArrayList v=new ArrayList();
		StringBuffer sb=new StringBuffer();
		for (int i=0;i<tr.text.length();i++) {
			char c=tr.text.charAt(i);
			if (c=='\u25CF' || c=='\u25CB' || c=='\u2611' || c=='\u2610') {
				if (sb.length()>0) {
					TextRun2 t=new TextRun2(tr.context, tr.getAttributes());
					v.add(t);
					t.text=sb.toString();
					sb.setLength(0);
				}
				PageDocument page=new PageDocument(tr.context, tr.getAttributes());
				if (c=='\u2611') {
					page.pageLayout.setShape("M 158 18 L 41 18 C 31 18 24 24 24 24 C 18 31 18 41 18 41 L 18 158 C 18 168 24 175 24 175 C 31 181 41 181 41 181 L 158 181 C 168 181 175 175 175 175 C 181 168 181 158 181 158 L 181 41 C 181 31 175 24 175 24 C 168 18 158 18 158 18 Z M 200 41 L 200 158 C 200 176 188 188 188 188 C 176 200 158 200 158 200 L 41 200 C 23 200 11 188 11 188 C 0 176 0 158 0 158 L 0 41 C 0 23 11 11 11 11 C 23 0 41 0 41 0 L 158 0 C 176 0 188 11 188 11 C 200 23 200 41 200 41 Z M 176 68 C 176 72 173 75 173 75 L 102 146 L 88 159 C 86 161 82 161 82 161 C 78 161 75 159 75 159 L 63 146 L 26 110 C 23 108 23 104 23 104 C 23 100 26 97 26 97 L 40 84 C 43 81 46 81 46 81 C 50 81 53 84 53 84 L 82 113 L 146 48 C 149 45 153 45 153 45 C 156 45 159 48 159 48 L 173 61 C 176 65 176 68 176 68 Z");
				} else if (c=='\u2610') {
					page.pageLayout.setShape("M 250 28 L 64 28 C 49 28 39 39 39 39 C 28 49 28 64 28 64 L 28 250 C 28 264 39 275 39 275 C 49 285 64 285 64 285 L 250 285 C 264 285 275 275 275 275 C 285 264 285 250 285 250 L 285 64 C 285 49 275 39 275 39 C 264 28 250 28 250 28 Z M 314 64 L 314 250 C 314 276 295 295 295 295 C 276 314 250 314 250 314 L 64 314 C 37 314 18 295 18 295 C 0 276 0 250 0 250 L 0 64 C 0 37 18 18 18 18 C 37 0 64 0 64 0 L 250 0 C 276 0 295 18 295 18 C 314 37 314 64 314 64 Z");
				} else if (c=='\u25CF') {
					page.pageLayout.setShape("M 228 171 C 228 195 211 211 211 211 C 195 228 171 228 171 228 C 147 228 131 211 131 211 C 114 195 114 171 114 171 C 114 147 131 131 131 131 C 147 114 171 114 171 114 C 195 114 211 131 211 131 C 228 147 228 171 228 171 Z M 171 50 C 138 50 110 66 110 66 C 82 82 66 110 66 110 C 50 138 50 171 50 171 C 50 204 66 232 66 232 C 82 260 110 276 110 276 C 138 292 171 292 171 292 C 204 292 232 276 232 276 C 260 260 276 232 276 232 C 292 204 292 171 292 171 C 292 138 276 110 276 110 C 260 82 232 66 232 66 C 204 50 171 50 171 50 Z M 342 171 C 342 218 319 257 319 257 C 296 296 257 319 257 319 C 218 342 171 342 171 342 C 124 342 85 319 85 319 C 45 296 22 257 22 257 C 0 218 0 171 0 171 C 0 124 22 85 22 85 C 45 45 85 22 85 22 C 124 0 171 0 171 0 C 218 0 257 22 257 22 C 296 45 319 85 319 85 C 342 124 342 171 342 171 Z");
				} else if (c=='\u25CB') {
					page.pageLayout.setShape("M 171 50 C 138 50 110 66 110 66 C 82 82 66 110 66 110 C 50 138 50 171 50 171 C 50 204 66 232 66 232 C 82 260 110 276 110 276 C 138 292 171 292 171 292 C 204 292 232 276 232 276 C 260 260 276 232 276 232 C 292 204 292 171 292 171 C 292 138 276 110 276 110 C 260 82 232 66 232 66 C 204 50 171 50 171 50 Z M 342 171 C 342 218 319 257 319 257 C 296 296 257 319 257 319 C 218 342 171 342 171 342 C 124 342 85 319 85 319 C 45 296 22 257 22 257 C 0 218 0 171 0 171 C 0 124 22 85 22 85 C 45 45 85 22 85 22 C 124 0 171 0 171 0 C 218 0 257 22 257 22 C 296 45 319 85 319 85 C 342 124 342 171 342 171 Z");
				}
				v.add(page);
			}
		}
		if (sb.length()>0) {
			TextRun2 t=new TextRun2(tr.context, tr.getAttributes());
			v.add(t);
			t.text=sb.toString();
			sb.setLength(0);
		}
		return v;
	}
	/**
	 * Creates a copy of this field and fills in the submitted value, if there is one.
	 */
	public Element3 render(DbConnection conn) throws HgException {
		// Relies on the superclass render returning an InputElement copy.
		InputElement field=(InputElement)super.render(conn);
		// The "$null$" sentinel separates a missing parameter from a submitted empty value, which
		// still overwrites the field.
		String e=com.hg.util.MapUtil.getString(context.paramMap, field.name, "$null$");
		// A submitted parameter named like the field replaces the copy's value; the original field
		// keeps its own.
		if (!e.equals("$null$")) field.setValue(e);
		return field;
	}
	public void autoSize() {
	}
	/**
	 * Overwrites the value without clearing comp.
	 */
	protected void setValue(String value) {
		this.value=value;
	}

	/**
	 * Style is reduced to "true" entries for bold and italic by substring search, so underline is
	 * not represented: "size=12;style=bold" gives {size=12, bold=true}.
	 */
	public Map getFontMap() {
		String[] attrs=font.split(";");
		HashMap map=new HashMap();
		for (int i=0;i<attrs.length;i++) {
			String[] av=attrs[i].split("=");
			if (av.length>1) {
				if (av[0].equals("style")) {
					int pos=av[1].indexOf("bold");
					if (pos>=0) map.put("bold","true");
					pos=av[1].indexOf("italic");
					if (pos>=0) map.put("italic","true");
				} else map.put(av[0],av[1]);
			}
		}
		return map;
	}
	/**
	 * Parses the font string, applies one change and rebuilds it. The bold, italic and underline
	 * keys replace a flag, while a style key only adds flags; any other key replaces its pair.
	 */
	public void setFontProperty(String key, String value) {
		String[] attrs=font.split(";");
		HashMap map=new HashMap();
		boolean bold=false; boolean italic=false; int ulw=0;
		for (int i=0;i<attrs.length;i++) {
			String[] av=attrs[i].split("=");
			if (av.length>1) {
				if (av[0].equals("style")) {
					String[] vs=av[1].split(",");
					for (int j=0;j<vs.length;j++) {
						if (vs[j].equals("italic")) italic=true;
						else if (vs[j].equals("bold")) bold=true;
						else if (vs[j].equals("underline")) ulw=1;
						else if (vs[j].startsWith("underline")) ulw=NumberUtil.toInt(vs[j].substring(9));
					}
				} else map.put(av[0], av[1]);
			}
		}
		if (key.equals("bold")) {
			bold=value.equals("true");
		} else if (key.equals("italic")) {
			italic=value.equals("true");
		} else if (key.equals("underline")) {
			ulw=NumberUtil.toInt(value);
		} else if (key.equals("style")) {
			String[] vs=value.split(",");
			for (int j=0;j<vs.length;j++) {
				if (vs[j].equals("italic")) italic=true;
				else if (vs[j].equals("bold")) bold=true;
				else if (vs[j].equals("underline")) ulw=1;
				else if (vs[j].startsWith("underline")) ulw=NumberUtil.toInt(vs[j].substring(9));
			}
		} else map.put(key, value);
		// Pairs are written in HashMap order, and a key with an empty value is left out of the
		// text.
		Iterator iter=map.keySet().iterator();
		StringBuffer sb=new StringBuffer();
		while (iter.hasNext()) {
			String k=(String)iter.next();
			if (sb.length()>0) sb.append(";");
			if (((String)map.get(k)).length()>0) sb.append(k).append("=").append(map.get(k));
		}
		// Style is appended last in the order bold, italic, underlineN, with the width written
		// only above 1: width 2 gives "underline2".
		if (bold || italic || ulw>0) {
			if (sb.length()>0) sb.append(";");
			sb.append("style=");
			if (bold) sb.append("bold,");
			if (italic) sb.append("italic,");
			if (ulw>0) {
				sb.append("underline");
				if (ulw>1) sb.append(ulw);
				sb.append(",");
			}
			// Removes the comma left after the final flag.
			sb.setLength(sb.length()-1);
		}
		font=sb.toString();
		// A new font string invalidates the cached component.
		comp=null;
	}
	/**
	 * A "${name}" placeholder run styled with the field's font and format.
	 */
	public TextRun2 createVariableText() {
		TextRun2 tr=new TextRun2(context);
		tr.text=new StringBuffer("${").append(name).append("}").toString();
		applyTextStyle(tr, font, format);
		return tr;
	}
}
