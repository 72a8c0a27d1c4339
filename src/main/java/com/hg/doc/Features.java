/*
 * Static helpers for the document editor: they build expression strings that reference data
 * fields, attributes, page values and state values, fill Swing combo boxes and menus, pick files
 * locally or through a server panel, edit hyperlinks on the active component, and open, save or
 * share documents. A static initializer creates a per-user data folder with fixed subfolders, and
 * later helpers such as the share export and the autosave path write into it. lastDir is shared
 * across calls to chooseFile, so a later local pick starts where the previous one ended. Many
 * methods read the active component or the current page of a DocBuilder, so one should be set
 * before they are called.
 */
package com.hg.doc;

import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.swing.ChartTypeComboBox;
import com.hg.swing.ChartTypeItem;
import com.hg.swing.DataCapture;
import com.hg.jpd.ChooserBase;
import com.hg.swing.ExtensionFileFilter;
import com.hg.swing.FileTransferable;
import com.hg.swing.AttributeForm;
import com.hg.swing.ImagePreview;
import com.hg.swing.ErrorReporter;
import com.hg.swing.Resource;
import com.hg.swing.SwingUtil;
import com.hg.swing.TypeFileFilter;
import com.hg.util.FileHandle;
import com.hg.util.FileUtil;
import com.hg.util.HgException;
import com.hg.util.Messages;
import com.hg.util.RowSetUtil;
import com.hg.util.StreamUtils;
import com.hg.sql.SqlEscaper;
import com.hg.util.SysMgr;
import com.hg.util.SysProps;
import com.hg.util.XmlUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;

import org.dom4j.Element;

/**
 * 通用的文档编辑功能集合
 *
 */
public class Features {

	/**
	 * Stays empty until a local file pick is approved. It then holds the full selected path, which
	 * chooseFile uses as the start path whenever no initial path is given.
	 */
	private static String lastDir = "";
	/**
	 * Per-user folder under the user's home. The static block below creates it together with its
	 * subfolders.
	 */
	private static String dataDir = FileHandle.toDirPath(SysProps.getProperty("user.home")) + ".xdoc";
	
	public static final String DIRECT_RUN = "$DIRECT_RUN$";
	
	static {
		// Any failure while creating the folders is swallowed, so the class still loads. Writes
		// into these folders can then fail later.
		try {
			if (!new File(dataDir).exists()) {
				new File(dataDir).mkdirs();
			}
			// The "autosave" entry is the folder that getAutosaveDir returns.
			String[] sub = { "autosave", "tmp", "style", "comp", "img", "shape", "font"};
			for (int i = 0; i < sub.length; i++) {
				if (!new File(dataDir + "/" + sub[i]).exists()) {
					new File(dataDir + "/" + sub[i]).mkdirs();
				}
			}
		} catch (Exception e) {
			//ignore
		}
	}
		
	//生成变量引用表达式
    public static String buildVarRef(DocBuilder docBuilder, String target, String attr, boolean outter) {
        // "__xpath__" is 9 characters long, so substring(9) keeps the rest: "__xpath__/a/b" gives
        // "${/a/b}". The outter flag is ignored on this path.
        if (attr.startsWith("__xpath__")) {
            return "${" + attr.substring(9) + "}"; //返回XPATH表达式
        }
        // The short form "D1.A1" is used only when both names contain just letters, digits, '_' or
        // '@'. An empty attr passes that test and yields just "D1". Otherwise the quoted form
        // v('D1','A1') is built. outter wraps either form in "{%" and "%}".
        return ((outter)? "{%" : "") + (((isSimpleName(target) && Features.isPlainName(attr))? 
                (target + ((attr.length() > 0)? ("." + attr) : "")) //简洁记法，域名和属性名均为英文数字下划线，“v(D1,A1)”可记作:"D1.A1"
                : ("v(" + SqlEscaper.quote(target) + 
                (attr.length() > 0? ("," + SqlEscaper.quote(attr)) : "") + ")"))) + ((outter)? "%}" : "");
    }

	//建立字号列表框
	public static ChartTypeComboBox createFontSizeCombo() {
		// Items are added in this order: an empty entry, then the named sizes, then the numeric
		// standard sizes.
		ChartTypeComboBox fontSizeBox = new ChartTypeComboBox();
		// Editable, so a size that is not in the list can be typed in.
		fontSizeBox.setEditable(true);
		fontSizeBox.addItem("");
		// A Chinese UI lists the named sizes in array order with Chinese labels. Otherwise they
		// are listed in reverse order with English labels. Each item stores the numeric size as
		// its value.
		if (Messages.isChinese()) {
			for (int i = 0; i < XFont.FONT_SIZE.length; i++) {
				fontSizeBox.addItem(new ChartTypeItem(String.valueOf(XFont.FONT_SIZE[i]), XFont.FONT_SIZE_CN[i]));
			}
		} else {
			for (int i = XFont.FONT_SIZE.length - 1; i >= 0; i--) {
				fontSizeBox.addItem(new ChartTypeItem(String.valueOf(XFont.FONT_SIZE[i]), XFont.FONT_SIZE_EN[i]));
			}
		}
		String[] standard = { "6", "8", "9", "10", "11", "12", "14", "16", "18", "20", "22", "24", "26", "28", "36", "48", "72", "96" };
		for (int i = 0; i < standard.length; i++) {
			fontSizeBox.addItem(standard[i]);
		}
		return fontSizeBox;
	}

    /**
     * An empty string returns true because the loop never runs. Character.isLetterOrDigit accepts
     * any Unicode letter, so Chinese names also count as plain.
     */
    private static boolean isPlainName(String s) {
        for (int i = 0; i < s.length(); i++) {
            if ((!Character.isLetterOrDigit(s.charAt(i))) && s.charAt(i) != '_' && s.charAt(i) != '@') return false;
        }
        return true;
    }

    //字符串仅含英文数字、下划线或@
    private static boolean isSimpleName(String s) {
        // Uses the same character test as isPlainName, including true for an empty string.
        for (int i = 0; i < s.length(); i++) {
            if ((!Character.isLetterOrDigit(s.charAt(i))) && s.charAt(i) != '_' && s.charAt(i) != '@') return false;
        }
        return true;
    }

	/**
	 * For example, target "T1" and attr "name" give "$a.T1.name", or "{%$a.T1.name%}" with outter
	 * set.
	 */
	public static String buildAttrExpr(DocBuilder docBuilder, String target, String attr, boolean outter) {
        // Only the joined string target+attr is tested, so the "$a.T.A" form needs both parts
        // plain. Any other character switches to a('T','A').
        return ((outter)? "{%" : "") + ((isSimpleName(target + attr)? 
                ("$a." + target + "." + attr) : ("a(" + SqlEscaper.quote(target) + "," + SqlEscaper.quote(attr) + ")"))) + ((outter)? "%}" : "");
	}

	/**
	 * For example, "title" gives "$p.title", while "my title" contains a space and so becomes
	 * p(...) with the name quoted by SqlEscaper.
	 */
	public static String buildPageExpr(DocBuilder docBuilder, String attr, boolean outter) {
        return ((outter)? "{%" : "") + ((isSimpleName(attr)? 
                ("$p." + attr) : ("p(" + SqlEscaper.quote(attr) + ")"))) + ((outter)? "%}" : "");
	}

	public static String buildStateExpr(DocBuilder docBuilder, String name, boolean expr, boolean outter) {
        // When expr is set, "true" is appended as an extra segment: "$s.x.true" or s('x',true).
        return ((outter)? "{%" : "") + ((isSimpleName(name)? 
                ("$s." + name + (expr? ".true" : "")) : ("s(" + SqlEscaper.quote(name) + (expr? ",true" : "") + ")"))) + ((outter)? "%}" : "");
	}

	/**
	 * The Tag variants always pass outter=true, so varTag(b, "D1", "A1") gives "{%D1.A1%}".
	 */
	public static String varTag(DocBuilder docBuilder, String target, String attr) {
		return buildVarRef(docBuilder, target, attr, true);
	}

	public static String attrTag(DocBuilder docBuilder, String target, String attr) {
		return buildAttrExpr(docBuilder, target, attr, true);
	}

	public static String pageTag(DocBuilder docBuilder, String attr) {
		return buildPageExpr(docBuilder, attr, true);
	}

	/**
	 * Returns source unchanged; the builder is not read.
	 */
	public static String identity(DocBuilder docBuilder, String source) throws HgException {
		return source;
	}
	
	public static String chooseFile(DocBuilder docBuilder, String[] exts, String initial) {
		String result = null;
		// "$img" as the only extension switches to image mode: the list becomes jpg, png and gif,
		// and the local chooser gets a preview accessory.
		boolean imageOnly = exts.length == 1 && exts[0].equals("$img");
		if (imageOnly) exts = new String[]{"jpg", "png", "gif"};
		// connectServer is called before the availability check. When the server is available, the
		// server panel resolves the resource and lastDir is left unchanged.
		docBuilder.connectServer();
		if (docBuilder.isServerAvailable(true)) {
			result = docBuilder.serverPanel.resolveResource(exts, initial != null && initial.length() > 0? initial : lastDir);
		} else {
			ChooserBase chooser = new ChooserBase();
			chooser.setPath(initial != null && initial.length() > 0? initial : lastDir);
	        chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
	        if (imageOnly) {
	        	ImagePreview imagePreview = new ImagePreview(chooser);
	        	chooser.addPropertyChangeListener(imagePreview);
	        	chooser.setAccessory(imagePreview);
	        }
	        chooser.setFileFilter(new ExtensionFileFilter(exts));
	        // If the dialog is cancelled or closed, result stays null.
	        int returnVal = chooser.showOpenDialog(docBuilder);
	        if (returnVal == JFileChooser.APPROVE_OPTION) {
	        	result = chooser.getSelectedPath();
	        	lastDir = result;
	        }
		}
        return result;
	}

    //使用FileChooser选择文件
    public static JFileChooser createFileChooser() {
        ChooserBase chooser = new ChooserBase();
        
        //加入读入文件种类
        List fileTypes = listFileTypes();
    	// Every type from listFileTypes becomes a filter. "xdoc" is then added once more at the
    	// end, and because JFileChooser.addChoosableFileFilter selects the filter it adds, xdoc
    	// ends up as the active filter.
    	for (int i = 0; i < fileTypes.size(); i++) {
        	ChartTypeItem item = (ChartTypeItem)fileTypes.get(i);
            chooser.addChoosableFileFilter(new TypeFileFilter(item.value, item.label));
        }
        chooser.addChoosableFileFilter(new TypeFileFilter("xdoc", "xdoc"));
        return chooser;
    }

    //文件种类列表
    public static List listFileTypes() {
    	// Each item holds the extension as its value and a display name as its label. After the
    	// fixed entries, each name in FormatRegistry.writableNames is appended as both value and
    	// label, keeping its order.
    	List items = new ArrayList();
    	items.add(new ChartTypeItem("xdoc", "xdoc"));
    	items.add(new ChartTypeItem("jdoc", "jdoc"));
    	items.add(new ChartTypeItem("docx", "MSWord2007"));
    	items.add(new ChartTypeItem("pdf", "pdf"));
    	items.add(new ChartTypeItem("epub", "EPUB"));
    	items.add(new ChartTypeItem("png", "png"));
    	items.add(new ChartTypeItem("fpd", "fpd"));
    	items.add(new ChartTypeItem("jar", "jar"));
    	items.add(new ChartTypeItem("zip", "zip"));
    	items.add(new ChartTypeItem("rtf", "RTF"));
    	items.add(new ChartTypeItem("xls", "Excel"));
    	items.add(new ChartTypeItem("ppt", "PPT"));
    	items.add(new ChartTypeItem("csv", "CSV"));
    	items.add(new ChartTypeItem("txt", "Text"));
    	items.add(new ChartTypeItem("html", "HTML"));
    	items.add(new ChartTypeItem("swf", "swf(Flash)"));
    	items.add(new ChartTypeItem("svg", "svg"));
    	items.add(new ChartTypeItem("png.zip", "png.zip"));
    	items.add(new ChartTypeItem("jpg", "jpg"));
    	items.add(new ChartTypeItem("gif", "gif"));
    	
    	for (int i = 0; i < FormatRegistry.writableNames.length; i++) {
    		items.add(new ChartTypeItem(FormatRegistry.writableNames[i], FormatRegistry.writableNames[i]));
		}
    	return items;
    }
    
    public static String getDataDir() {
    	return dataDir; 
    }
    
    public static String getAutosaveDir() {
    	return dataDir + "/autosave"; 
    }

    //获取资源路径
	protected static String getPathValue(DocBuilder docBuilder) {
		// The active component is cast to ComponentBase. A null component fails both instanceof
		// checks and gives "". PathTool reads "path", ImageTag reads "shape", and both default to
		// "".
		ComponentBase ele = (ComponentBase)docBuilder.getActiveComponent();
		if (ele instanceof PathTool) {
			return (String)ele.element.getAttribute("path", ""); 
		} else if (ele instanceof ImageTag) {
			return (String)ele.element.getAttribute("shape", ""); 
		} else {
			return "";
		}
	}

	//设定资源路径
	protected static void setPathValue(DocBuilder docBuilder, String value) {
		// Only PathTool and ImageTag get a new value, but the page is refreshed for every type.
		ComponentBase ele = (ComponentBase)docBuilder.getActiveComponent();
		if (ele instanceof PathTool) {
			ele.setProperty("path", value); 
		} else if (ele instanceof ImageTag) {
			ele.setProperty("shape", value); 
		}
		// The page is refreshed first and ele is then made active again, so it stays selected
		// after the refresh.
		docBuilder.refreshCurrentPage();
		docBuilder.setActiveComponent(ele);
		ele.repaint();
	}

	//url转换为本地文件名
    public static String urlToPath(URL url) {
        // url.getFile includes any query string. URLDecoder turns "%20" and "+" into spaces using
        // file.encoding (UTF-8 if unset). If decoding fails, the raw path is kept.
        String path = url.getFile();
        try {
        	path = URLDecoder.decode(path, SysProps.getProperty("file.encoding", "utf-8")); //默认编码用UTF-8
        } catch (Exception ex) {
        	//ignore
        }
        return path;
    }
    
    //把文本数据转换成文件路径列表,有不存在的文件则返回null
    public static List toFileList(String s) {
    	// Lines are split on '\n' only, so a trailing '\r' stays part of a name. One missing file
    	// makes the whole result null rather than a partial list. Empty input yields [""], and new
    	// File("") does not exist, so the result is null.
    	File file = null;
    	List result = new ArrayList();
		String[] files = s.split("\n");
		for (int i = 0; i < files.length; i++) {
			if (files[i].startsWith("file://")) {
				try {
					files[i] = Features.urlToPath(new URL(files[i]));
				} catch (Exception e) {
					//ignore
				}
			}
			file = new File(files[i]);
			if (file.exists()) {
				result.add(file);
			} else {
				result = null;
				break;
			}
		}
		return result;
    }
    
    //文件名剥离扩展名.xdoc
    public static String stripXdocExt(String s) {
    	// Only a trailing ".xdoc" (5 characters) is removed; "a.docx" stays "a.docx".
    	String name = FileUtil.getFileName(s);
    	if (name.endsWith(".xdoc")) {
    		name = name.substring(0, name.length() - 5);
    	}
    	return name;
    }

    //文档共享,输出本文档编辑状态
    public static void copyShare(Document2 doc) {
    	copyShareToClipboard(doc, "");
    }

    //文档共享,输出本文档编辑状态
    public static void copyShareToClipboard(Document2 doc, String appendix) {
    	String fileName = dataDir + "/" + Messages.getText("doc.Share") + appendix + ".xdoc";
    	boolean success = false;
    	// Up to 10 attempts are made: the base name first, then the names with suffixes 1 to 9. If
    	// all of them fail, retry is 10, and that count is shown in the message.
    	int retry = 0;
    	while (retry < 10) {
    		try {
    			AttributeUtil.saveDocument(doc, fileName);
    			success = true;
    			break;
    		} catch (HgException e) {
    			retry++; //写入失败就换个文件名输出
    	    	fileName = dataDir + "/" + Messages.getText("doc.Share") + appendix + retry + ".xdoc";
    		}
    	}
    	if (success) {
    		// The saved file, not its text, is placed on the clipboard, so it can be pasted as a
    		// file.
    		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new FileTransferable(new File(fileName)), null); //放入剪贴板
    	} else {
    		ErrorReporter.showMessage(Messages.getText("doc.OverMaxShare", String.valueOf(retry)));
    	}
    }
    
	//在线设置超链接
	public static void editHref(DocBuilder docBuilder, JComponent parent) {
		editHref(docBuilder, null, parent);
	}
	
	//在线设置超链接,属性dataField中绑定了表单的动态链接
	public static void editHref(DocBuilder docBuilder, InputElement dataField, JComponent parent) {
		// The link source is chosen in this priority: an explicit dataField, then an active button
		// FormField, then the current item of the active component.
		Object old = null; //老链接元素，文本元素或变量
		String hrefAttr = "";
		if (dataField != null) { //变量绑定的链接
			old = dataField;
			hrefAttr = dataField.href;
		} else if (docBuilder.getActiveComponent() instanceof FormField && ((FormField)docBuilder.getActiveComponent()).element.getAttribute("type").equals("button")) {
			old = ((FormField)docBuilder.getActiveComponent()).element; //按钮
			hrefAttr = ((InputElement)old).href;
		} else {
			Object ele = docBuilder.getActiveComponent().getCurrentItem();
			old = ele;
			if (ele instanceof TextRun3) {
				// A named text run uses its link. If that is empty, it uses the string of an
				// element built from the selection, and finally the run name. An unnamed run on a
				// ComponentBase edits that component's drill link instead.
				if (((TextRun3)ele).run.name.length() > 0) {
					hrefAttr = ((TextRun3)ele).run.link;
					if (hrefAttr.length() == 0) {
						hrefAttr = docBuilder.getActiveComponent().createElementFromSelection(docBuilder.getActiveComponent().getDocumentData(), true, false).syncElement().toString();
					}
					if (hrefAttr.length() == 0) {
						hrefAttr = ((TextRun3)ele).run.name;
					}
				} else if (docBuilder.getActiveComponent() instanceof ComponentBase) { //下钻链接
					old = docBuilder.getActiveComponent();
					hrefAttr = ((ComponentBase)old).element.drillHref;
				}
			} else if (ele instanceof ComponentBase) { //下钻链接
				hrefAttr = ((ComponentBase)ele).element.drillHref;
			}
		}
		if (!hrefAttr.startsWith("mailto:") && hrefAttr.indexOf('@') > 0 && 
				hrefAttr.indexOf('.') > hrefAttr.indexOf('@')) { //222@22.aaa
		    hrefAttr = "mailto:" + hrefAttr;
		}
		AttributeForm form = HyperlinkAction.createHrefEditor(); 
		// The stored value has up to three lines: href, target and method. Missing lines leave the
		// form defaults in place.
		String[] attrs = hrefAttr.split("\n");
		form.setValue("href", attrs[0]);
		if (attrs.length > 1) {
			form.setValue("target", attrs[1]);
		}
		if (attrs.length > 2) {
			form.setValue("method", attrs[2]);
		}
		if (dataField != null && hrefAttr.length() == 0) {
			form.setValue("href", "http://"); //默认类型http
			form.setValue("method", "post"); //post
		}
		if (JOptionPane.showConfirmDialog(parent, new Object[]{form}, Messages.getText("doc.Href"), JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) {
			StringBuffer attr = new StringBuffer();
			attr.append(form.getValue("href"));
			// "act:" and "js:" values are stored as a single line. Other values always get target
			// and method lines, and trim drops those line breaks when both are empty strings.
			if (!attr.toString().startsWith("act:") && !attr.toString().startsWith("js:")) { //uri
				attr.append("\n").append(form.getValue("target"));
				attr.append("\n").append(form.getValue("method"));
			}
			String newHref = attr.toString().trim();
			// The new value is written back to match the source chosen above: the selection's
			// href, the field's href, or the component's drill link.
			if (old instanceof TextRun3) {
				docBuilder.getActiveComponent().setAttribute("href", newHref);
			} else if (old instanceof InputElement) {
				((InputElement)old).href = newHref;
				if (newHref.indexOf("{%") >= 0) { //attr expr cascade
					((InputElement)old).setAttribute("option", newHref);
				}
			} else if (old instanceof ComponentBase) { //下钻设置
				((ComponentBase)old).element.drillHref = newHref;
				if (newHref.indexOf("{%") >= 0) { //attr expr cascade
					((ComponentBase)old).element.setAttribute("href", newHref);
				}
			}
		}
	}

	//对文档各元素中的图片进行处理
	public static void processDocument(Document2 document2) {
		// Walks paragraphs and then elements depth-first, replacing each ImageElement's imageData
		// with the result of ImageUtil.compact.
		processItems(document2.paragraphs);
		processItems(document2.elements);
	}

	private static void processItems(List items) {
		for (int i = 0; i < items.size(); i++) {
			Element3 e = (Element3)items.get(i);
			if (e instanceof ImageElement) {
				((ImageElement)e).imageData = ImageUtil.compact(((ImageElement)e).imageData);
			}
		    // Recursing into children reaches images nested at any depth.
		    if (e.children.size() > 0)	processItems(e.children);
        }
	}

	public static void bindDataSource(DocBuilder docBuilder, ComponentBase templ) {
		// Only a "data" attribute that starts with "${" triggers binding. The first matching type
		// check picks the page view index, and any other type is ignored.
		if (templ.element.getAttribute("data", "").toString().startsWith("${")) { //bind dataSource
        	if (templ instanceof CrossTableView) {
		    	docBuilder.getPageView(2).show(templ);
			} else if (templ instanceof GroupElement) {
				docBuilder.getPageView(1).show(templ);
			} else if (templ instanceof PageSetView) {
				docBuilder.getPageView(3).show(templ);
			} else if (templ instanceof GridPanel) {
				docBuilder.getPageView(7).show(templ);
			} else if (templ instanceof TableBlock) {
				docBuilder.getPageView(0).show((TableBlock)templ);
			}
        }
	}

	public static boolean isDbEnabled() {
		// Only the exact string "true" enables the database; the default is "false".
		return SysMgr.getProperty("doc.dbEnable", "false").equals("true");
	}

	//装载xml数据XDATA
	public static void loadXdata(DocBuilder docBuilder, DataCapture dataCapture) throws Exception {
		Document2 doc = docBuilder.getCurrentPage().getDocumentData();
		// A URL in the data panel is stored on the document and loaded first, so doc.xdata
		// reflects that source.
		if (docBuilder.dataPanel.getUrl().length() > 0) {
			doc.xdataFile = docBuilder.dataPanel.getUrl();
			doc.load(Iterators.openConnection(doc)); //load xdataFile
		}
		if (doc.xdata != null) {
	        Element root = doc.xdata.getRootElement();
	        // For example, <xdata><row a="1"/><row a="2"/></xdata> is reparsed with the first row
	        // as its root, so capture receives only that row.
	        if (root.getName().equals("xdata")) {
	        	//首个子元素为row时，以该row作为数据
	        	if (root.elementIterator().hasNext()) {
	        		Element primary = root.elementIterator().next();
	        		if (primary != null && primary.getName().equals("row")) {
		        		doc.xdata = XmlUtil.parseText(primary.asXML());
		        		root = doc.xdata.getRootElement();
	        		}
	        	}
	        }
			dataCapture.capture(root);
		}
	}
	
    //获取选择型缺省图标
    protected static Icon iconForType(int selectType) {
    	// Any type not listed below falls back to the "rectangle" icon.
    	String iconName = "rectangle";
    	if (selectType == 6) {
    		iconName = "stext";
    	} else if (selectType == 16) {
    		iconName = "img";
    	} else if (selectType == 22) {
    		iconName = "barcode";
    	} else if (selectType == 23) {
    		iconName = "dic";
    	} else if (selectType == 17) {
    		iconName = "chart";
    	} else if (selectType == 19) {
    		iconName = "html";
    	} else if (selectType == 21) {
    		iconName = "extele";
    	} else if (selectType == 24) {
    		iconName = "switch";
    	}
    	return Resource.getIcon(iconName);
    }

	//选择表格数据,第一列同时填入target,选中后填写对应的列内容
	public static void fillSelectable(Component parent, XSelectable selectable, String source, String target) {
		try {
			RowSet rowSet = null;
			// A source that starts with '<', '[' or '{', or that contains a newline, is parsed as
			// inline data. Any other non-empty source is read as a path in UTF-8. An empty source
			// gives an empty RowSet, and the picker still opens.
			String cond = "<[{";
			if (source.length() > 0) { //常量数据或单元格变量或文件路径
				if (cond.indexOf(source.charAt(0)) >= 0 || source.indexOf('\n') >= 0) {
					rowSet = RowSetUtil.parse(source); //常量数据
				} else {
					rowSet = RowSetUtil.parse(StreamUtils.readAll(new InputStreamReader(new FileHandle(source).openStream(), "utf-8"))); //文件数据
				}
			} else {
				rowSet = new RowSet();
			}
			Row row = RowPickerDialog.selectRow(parent, rowSet);
			if (row != null) {
				// The first field is written twice. A row with code=A1 and name=Foo and target
				// "item" sets item=A1, code=A1 and name=Foo.
				for (int i = 0; i < row.fieldSize(); i++) {
					if (i == 0) {
						selectable.setItemValue(target, row.get(i).toString());
					}
					selectable.setItemValue(row.fieldAt(i).name, row.get(i).toString());
				}
			}
		}
		catch (Exception ee) {
			// Any failure, including a missing file or a parse error, is reported against parent,
			// and nothing is filled.
			ErrorReporter.report(parent, ee);
		}		
	}

	//打开子文件
	public static void openFrame(final String title, final String path) {
		final JFrame frame = new JFrame(title);
		frame.setIconImage(Resource.getIcon("xdoc").getImage());
		// Closing must go through confirmClose. When confirmed, the frame is disposed.
		frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		final DocBuilder builder = new DocBuilder();
		builder.hostFrame = frame;
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent event) {
				if (builder.confirmClose()) {
					frame.dispose();
				}
			}
		});
		frame.getContentPane().add(builder);
		frame.setBounds(0, 0, 800, 600);
		frame.setVisible(true);
		// Read-only mode is set before openPath, so the document opens without editing. The
		// 800x600 bounds apply when the frame is restored from maximized.
		builder.setReadOnly(true);
		frame.setExtendedState(JFrame.NORMAL | JFrame.MAXIMIZED_BOTH  );
		builder.openPath(title, path);
	}

	//存盘
	public static void saveDoc(JComponent parent, Document2 doc, String pathName) {
		// With a null parent, the document is still saved but no error is shown.
		try	{
			ZipPageWriter.saveDocument(doc, pathName);
		} catch (HgException he) {
			if (parent != null) {
				ErrorReporter.report(parent, he);
			}
		}
	}

	//创建形状列表
	public static void fillShapeCombo(JComboBox shapeCombo) {
		shapeCombo.addItem("0");
		shapeCombo.addItem("2");
		shapeCombo.addItem("5");
		shapeCombo.addItem("5,2");
		shapeCombo.addItem("10");
		shapeCombo.addItem("10,2");
		shapeCombo.addItem("~M 0 0 L 15 20 L 30 0 L 30 10 L 15 30 L 0 10 Z");
		shapeCombo.addItem("d1");
		shapeCombo.addItem("d2");
		shapeCombo.addItem("d3");
		shapeCombo.addItem("d4");
		shapeCombo.addItem("g1");
		shapeCombo.addItem("g2");
		shapeCombo.addItem("g3");
		shapeCombo.addItem("g4");
		shapeCombo.addItem("s1");
		shapeCombo.addItem("s2");
		shapeCombo.addItem("s3");
		shapeCombo.addItem("s4");
		shapeCombo.addItem("@$");
		shapeCombo.addItem("@@");
	}
	
	//创建缩放比例列表
	public static void fillScaleCombo(JComboBox zoomCombo) {
		zoomCombo.addItem("0");
		zoomCombo.addItem("0.5");
		zoomCombo.addItem("0.8");
		for (int i = 1; i <= 10; i++) {
			zoomCombo.addItem(String.valueOf(i));
		}
		zoomCombo.addItem("15");
		zoomCombo.addItem("20");
	}
	
	//菜单加入文件项，含关闭按钮
	public static void addMenuItems(ArrayList files, JPopupMenu listPanel, ActionListener listener, ActionListener removeListener) {
		for (int i = 0; i < files.size(); i++) {
			JMenuItem item = new JMenuItem(stripXdocExt((String)files.get(i)));
			item.setLayout(new BorderLayout());
			// The close button's name is the item's index in files, which lets removeListener tell
			// which entry to remove.
			CloseButton close = new CloseButton(removeListener);
			close.setName(String.valueOf(i)); //序号标识
			item.add(close, BorderLayout.EAST);
			item.setIcon(SwingUtil.getFileIcon((String)files.get(i)));
			item.setToolTipText((String)files.get(i));
			item.addActionListener(listener);
			listPanel.add(item);
			// The preferred width is widened after the item has been laid out with the close
			// button, so the button does not cover the label.
			Dimension size = item.getPreferredSize();
			size.width += 32; //留出关闭按钮空间
			item.setPreferredSize(size);
		}
	}

	//滚动到内部组件位置
	public static void scrollIntoView(ComponentBase component) { //内部组件在具体PAGE中的位置
		// Walks up through ComponentBase parents. Only the ComponentBase directly inside the
		// PageEditor is scrolled into view, using its own bounds. Any other parent type stops the
		// walk.
		Container parent = component.getParent();
		if (parent != null) {
			if (parent instanceof ComponentBase) {
				scrollIntoView((ComponentBase)parent);
			} else if (parent instanceof PageEditor) {
				((PageEditor)parent).scrollRectToVisible(component.getBounds());
			}
		}
	}
}
