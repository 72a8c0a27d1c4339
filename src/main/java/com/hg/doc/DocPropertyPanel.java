package com.hg.doc;

import com.hg.swing.ActionPanel;
import com.hg.swing.AttributeForm;
import com.hg.swing.ChartTypeComboBox;
import com.hg.swing.ChartTypeItem;
import com.hg.swing.ColorField;
import com.hg.swing.ComponentFactory;
import com.hg.swing.ErrorReporter;
import com.hg.swing.FormField;
import com.hg.swing.IconItem;
import com.hg.swing.IconListCellRenderer;
import com.hg.swing.InputField;
import com.hg.swing.LabeledToolBar;
import com.hg.swing.QueryDesigner;
import com.hg.swing.QueryModel;
import com.hg.swing.Resource;
import com.hg.swing.SectionHeader;
import com.hg.swing.SwingUtil;
import com.hg.sql.DbConnection;
import com.hg.util.ColorUtil;
import com.hg.util.DateUtil;
import com.hg.util.HgException;
import com.hg.util.MapUtil;
import com.hg.util.Messages;
import com.hg.util.RowSetUtil;
import com.hg.util.StringUtil;
import com.hg.xdoc.XImgFilter;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.image.BufferedImage;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.text.JTextComponent;

import org.dom4j.Element;

/**
 * Right panel of DocBuilder, display and modify the attributes of selected component.
 */
public class DocPropertyPanel extends AttributeForm implements FocusListener, ChangeListener, ActionListener {

	/**
	 * Shown only for the types listed in showObject; its visibility also decides whether the whole
	 * property toolbar is shown, since it is the only thing initToolBar puts on it.
	 */
	private JButton layoutGuideButton;

    /**
     * Builds propertyToolBar with the layout guide button as its single entry. initLayout calls it
     * before adding the toolbar to contentPanel, and it must have run before any showObject call,
     * which reads layoutGuideButton.
     */
    protected void initToolBar() {
    	propertyToolBar = new JToolBar(Messages.getText("doc.Property"));
   		propertyToolBar.setRollover(true);

        layoutGuideButton = new JButton(Messages.getText("doc.LayoutGuide"), 
                Resource.getIcon("guide"));
        layoutGuideButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // the guide that fits the selected component
                new DocPropertyPanel$5(DocPropertyPanel.this, layoutGuideButton).actionPerformed(e);
                // The guide may change attributes of the current object, so the form is reloaded
                // from it afterwards; with currentObject null the document form is shown again.
                showObject(currentObject);
            }
        });
        propertyToolBar.add(layoutGuideButton);
    }

    
    /**
     * Text field for the sql property whose button opens the query designer through refreshQuery.
     * Typing gets completion from the builder's CompletionKeyListener, and the button stays hidden
     * when Features.isDbEnabled() is false, leaving a plain text editor.
     */
    class QueryBuilderField extends LabeledToolBar {
        
        public QueryBuilderField(DocBuilder builder) {
            setButtonIcon(Resource.getIcon("qrybld"));
            getEditor().addKeyListener(CompletionKeyListener.getInstance(builder));
            button.setVisible(Features.isDbEnabled());
        }
        
        /**
         * An HgException raised while preparing or showing the designer is reported through
         * ErrorReporter instead of escaping from the Swing event.
         */
        @Override
        protected void onButton() {
            try {
                refreshQuery();
            } catch (HgException e) {
                ErrorReporter.report(null, e);
            }
        }
    }
    
   
    /**
     * Opens the query designer on the current sql value, with the pool named in the conn field,
     * and writes the confirmed SQL back. The designer kept in dbPanel lives across calls, so its
     * state carries over from one click to the next.
     */
    protected void refreshQuery() throws HgException{
        String poolName = getValue("conn");
        if(poolName.length() > 0) {
        	Connection conn = builder.getConnection(poolName);
        	// A new designer is made only when none exists yet or the pool's Connection differs
        	// from the one its query uses; otherwise the previous one is reused.
        	if(dbPanel == null || !conn.equals(dbPanel.query.getConnection())) {
        		QueryModel dbQuery = new QueryModel(conn);
        		dbPanel = new QueryDesigner(dbQuery);
        	}
        } else {
        	// With an empty pool name an existing designer is kept, whatever connection it holds;
        	// one without a connection is made only when there is none.
        	if(dbPanel == null) {
        		dbPanel = new QueryDesigner(null);
        	}
        }
    	// The designer gets the root element of the data panel's xdata document when there is one,
    	// and null otherwise.
    	if(builder.dataPanel.document.xdata != null) {
    	    dbPanel.capture(builder.dataPanel.document.xdata.getRootElement());
    	} else {
    	    dbPanel.capture((Element)null);
    	}
        // Only when the designer's confirmed flag is set is the SQL written, first into the form
        // field and then into the model through applyProperty.
        dbPanel.showSql(getValue("sql"));
        
        if(dbPanel.confirmed) {
            setValue("sql", dbPanel.getSql());
            applyProperty("sql", dbPanel.getSql());
        }
    }
    
    /**
     * Rebuilds the Ext element list, index 13, from the current ExtElement definitions and makes a
     * new panel for it; extElementProperties replaces typeCombo and extAttrEditor as well. Unlike
     * ensurePanel it neither appends the trailing blank field nor calls bindListeners, and items
     * is left pointing at the new list.
     */
    public void reloadTypeProperties() {
    	componentLists[13] = extElementProperties();
    	items = componentLists[13];
    	componentPanels[13] = createPanel();
    }
    
    /**
     * Lays out contentPanel with the property toolbar on top and the scroll pane holding the
     * active form in the center. The preferred size is fixed at 200 by 100, so the surrounding
     * layout does not size the panel by the form it shows. Called once from the constructor.
     */
    public void initLayout() {
    	contentPanel = new JPanel() {
    		public Dimension getPreferredSize() {
    			return new Dimension(200,  100);
    		}
    	};
        contentPanel.setLayout(new BorderLayout());
        initToolBar();
        contentPanel.add(propertyToolBar, BorderLayout.NORTH);

    	scrollPane.setBorder(null);
    	contentPanel.add(scrollPane, BorderLayout.CENTER);
    }
    
    /**
     * Prepends the name section to a field list: a header, a name InputField, then the given
     * fields. The header's names are name followed by the fields before the first SectionHeader in
     * list. Example: for [heading, align, header P, left] parts becomes [name, heading, align,
     * null, null], the slots after the break staying null. A null list yields only the header and
     * the name field, so finishProperties(null) still gets a name section.
     */
    private ArrayList withNameProperty(ArrayList list) {
        ArrayList list2 = new ArrayList();
        
        String[] parts;
        if(list != null) {
            parts = new String[1 + list.size()];
            for(int i = 0; i < list.size(); i++) {
                // Fields after a section header belong to that header's section, not to the name
                // section.
                if(((FormField)list.get(i)).component instanceof SectionHeader) {
                    break;
                }
                parts[i + 1] = ((FormField)list.get(i)).name;
            }
        } else {
            parts = new String[1];
        }
        // The name field added below is the first field of this section, so its name leads the
        // header's list.
        parts[0] = "name";
        list2.add(createSectionHeader("", parts));
        
        list2.add(new FormField("name", Messages.getText("swing.Name"), new InputField()));
        if(list != null) {
            list2.addAll(list);
        }
        return list2;
    }
    
    /**
     * Prefix choices for paragraphs: single symbols first, then patterns in braces. The first
     * entry is empty, so selecting it clears the prefix.
     */
    public static String[] bulletSymbols = {"", "●", "○", "◆", "◇", "■", "□", "★", "☆", "√", 
        "◎", "§", "※", 
        "{1.}", "{1}.", "{一}、", "{壹}、", "{a}.", "{A}.", "{ⅰ}.", "{Ⅰ}.", "{①}.", "{❶}.", 
        "{㈠}、"};
    
    /**
     * The combo is editable, so a prefix that is not in bulletSymbols can be typed in.
     */
    public static ChartTypeComboBox createBulletCombo() {
        ChartTypeComboBox bulletCombo = new ChartTypeComboBox();
        bulletCombo.setEditable(true);
        for(int i = 0; i < bulletSymbols.length; i++) {
            bulletCombo.addItem(bulletSymbols[i]);
        }
        return bulletCombo;
    }
    
    /**
     * Fields of the paragraph form, type index 0. Only withNameProperty is applied, so paragraphs
     * get none of the position, stroke, fill, filter and other sections that buildProperties adds.
     */
    private ArrayList paragraphProperties() {
        ArrayList list = new ArrayList();
        
		ChartTypeComboBox headingCombo = new ChartTypeComboBox();
		// Value 0 is normal text; the loop adds values 1 to 6, each labelled with the doc.Heading
		// text followed by its level, so value 3 reads as that text plus 3.
		headingCombo.addItem(new ChartTypeItem("0", Messages.getText("doc.HeadingNormal")));
        for(int i = 1; i < 7; i++) {
            headingCombo.addItem(new ChartTypeItem(String.valueOf(i), "" + Messages.getText("doc.Heading") + i));
        }
        headingCombo.setPreferredSize(new Dimension(50, 26));
        
        ChartTypeComboBox alignCombo = new ChartTypeComboBox();
        alignCombo.addItem(new ChartTypeItem("left", Messages.getText("doc.AlignLeft")));
        alignCombo.addItem(new ChartTypeItem("center", Messages.getText("doc.AlignCenter")));
        alignCombo.addItem(new ChartTypeItem("right", Messages.getText("doc.AlignRight")));
        alignCombo.addItem(new ChartTypeItem("distribute", Messages.getText("doc.AlignDistribute")));
        alignCombo.setEditable(true);
        
        ChartTypeComboBox prefixCombo = createBulletCombo();
        // When the selected prefix equals the localized doc.PrefixImg text, an image is picked
        // from the builder's image library instead. A chosen id becomes img: followed by the id; a
        // cancelled chooser returns null and the prefix becomes empty, so the label text never
        // stays as the value.
        prefixCombo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                ChartTypeComboBox combo = (ChartTypeComboBox)e.getSource();
                if(combo.getSelectedItem().equals(Messages.getText("doc.PrefixImg"))) {
                    String imgId = builder.getImageLib().openChooser();
                    String value = "";
                    if(imgId != null) {
                        value = "img:" + imgId;
                    }
                    // setSelectedItem fires this listener again, but the new value no longer
                    // equals the label text, so the chooser does not reopen.
                    combo.setSelectedItem(value);
                }
            }
        });
        
        // Unlike the color fields of the text run form, this one is given no default color.
        ColorField backColor = new ColorField(null, "cparab");
        
        list.add(new FormField("heading", Messages.getText("doc.Heading"), headingCombo));
		list.add(new FormField("align", Messages.getText("doc.Align"), alignCombo));
		list.add(new FormField("lineSpacing", Messages.getText("doc.ParaLinespace"), 
		        ChartTypeComboBox.createCombo(new String[] {"0", "1", "2", "3", "4", "5", "6", "8", "9", "10", 
		        "11", "12", "14", "16", "18", "20", "22", "24", "26", "28", "36", "48", "72", "96"}, "0")));
        list.add(new FormField("indent", Messages.getText("doc.ParaIndentLeft"), 
                ChartTypeComboBox.createCombo(new String[] {"0", "10", "20", "30", "40", "50", "100"}, "0")));
		list.add(new FormField("rightIndent", Messages.getText("doc.ParaIndentRight"), 
		        ChartTypeComboBox.createCombo(new String[] {"0", "10", "20", "30", "40", "50", "100"}, "0")));
		
		list.add(new FormField("prefix", Messages.getText("doc.ParaPrefix"), prefixCombo));
		list.add(new FormField("backColor", Messages.getText("doc.a.BackColor"), backColor));

		ImageField backImg = new ImageField(builder);
		backImg.setButtonIcon(Resource.getIcon("cparab&img"));
		list.add(new FormField("backImg", Messages.getText("doc.a.BackImg"), backImg));
		
        // breakPage uses the shared check box editor from createCheckBox.
        list.add(new FormField("breakPage", Messages.getText("doc.ParaBreakPage"), createCheckBox()));
		
		return withNameProperty(list);
    }

    /**
     * Returns the number format choices as rows: a two-element row is a code and its label, a
     * one-element row is a pattern shown as it is. In Chinese the codes are plain and three more
     * locale-specific rows appear; otherwise each code is suffixed with an underscore and
     * Messages.getLocale(), so with a locale printing as en_US the number code becomes n_en_US.
     * The three n: patterns appear in both.
     */
    public static String[][] numberFormats() {
		String[][] data;
		if(Messages.isChinese()) {
			data = new String[][] {{"n", "数字"}, {"c", "货币"}, {"p", "百分比"}, {"cn", "中文数字"}, {"cbn", 
			        "中文大写数字"}, {"rmb", "大写人民币"}, {"n:###,###,###,##0"}, 
			        {"n:###,###,###,##0.00"}, {"n:###,###,###,##0.00%"}};
		} else {
			data = new String[][] {{"n_" + Messages.getLocale(), Messages.getText("doc.FormatNum")}, 
			        {"c_" + Messages.getLocale(), Messages.getText("doc.FormatCurrency")}, 
			        {"p_" + Messages.getLocale(), Messages.getText("doc.FormatPercent")}, {"n:###,###,###,##0"}, 
			       	{"n:###,###,###,##0.00"}, {"n:###,###,###,##0.00%"}};
		}        
        return data;
        
    }
    
    /**
     * Date format rows in the same shape as numberFormats. The cd and cld rows are labelled with
     * today's date formatted by that very code, so the label previews the result; the d: rows show
     * their pattern.
     */
    public static String[][] dateFormats() {
        String[][] data;
        if(Messages.isChinese()) {
            data = new String[][] {{"d:yyyy年M月d日"}, {"d:yyyy-MM-dd"}, 
            		{"d:yyyy/MM/dd"}, 
					{"cd", StringUtil.formatDate(DateUtil.nowDate(), "cd")}, 
					{"cld", StringUtil.formatDate(DateUtil.nowDate(), "cld")},
					{"d:yyyy年M月d日 H时m分s秒"}, {"d:yyyy年M月d日 H时m分"}, 
            		{"d:yyyy年M月d日 H时"}, {"d:H时m分s秒"}, 
            		{"d:yyyy-MM-dd HH:mm:ss"}, {"d:yyyy/MM/dd HH:mm:ss"}
            };
        } else {
            data = new String[][] {{"d:yyyy-MM-dd"}, 
            		{"d:yyyy/MM/dd"}, {"d:yyyy-MM-dd HH:mm:ss"}, {"d:yyyy/MM/dd HH:mm:ss"}};
        }
        
        return data;
    }
    
    /**
     * Text format rows in the same shape as numberFormats; the Chinese list has four more
     * single-character codes than the other one.
     */
    public static String[][] textFormats() {
        String[][] data;
        if(Messages.isChinese()) {
            data = new String[][] {{"t", "去掉首尾空格"}, {"u", "字母大写"}, 
                    {"l", "字母小写"}, 
                    {"dict:", "字典"}, 
                    {"繁", "繁体"},
                    {"简", "简体"},
                    {"全", "全角"},
                    {"半", "半角"}
                    };
        } else {
            data = new String[][] {{"t", Messages.getText("doc.FormatTrim")}, 
                    {"u", Messages.getText("doc.FormatUppercase")},
                    {"l", Messages.getText("doc.FormatLowercase")},
                    {"dict:", Messages.getText("doc.FormatDict")}
                    };
        }
        
        return data;
    }
    
    /**
     * Builds an editable format combo: an empty first entry for no format, then the number, date
     * and text choices in that order. Each call makes a separate combo with its own listener and
     * its own remembered previous value, so several forms can each hold one.
     */
    public ChartTypeComboBox createFormatCombo() {
    	final ChartTypeComboBox formatCombo = new ChartTypeComboBox();
    	formatCombo.setEditable(true);
        formatCombo.addItem("");
    	addFormatItems(formatCombo, numberFormats());
        addFormatItems(formatCombo, dateFormats());
        addFormatItems(formatCombo, textFormats());
        formatCombo.addActionListener(new ActionListener() {
            // the format shown before "dict:" was chosen
            private Object previous = "";

            public void actionPerformed(ActionEvent e) {
                // The list's "dict:" opens FormatDictDialog on the run's dictionary; its result is
                // the format, and Cancel keeps the earlier one.
                Object item = formatCombo.getSelectedItem();
                // Any selection other than the dict: item, typed text included, is remembered as
                // previous.
                if(!(item instanceof ChartTypeItem && ((ChartTypeItem)item).value.equals("dict:"))) {
                    previous = item;
                } else if(!updating) {
                    String dict = new FormatDictDialog(builder).edit(String.valueOf(previous));
                    // The dialog's result, or previous on cancel, becomes the selection; this
                    // fires the listener again with a value that is not the dict: item, so it is
                    // only stored.
                    formatCombo.setSelectedItem(previous = dict != null ? dict : previous);
                    // Writes the format now selected in the combo to the model.
                    applyProperty("format", getValue("format"));
                }
            }
        });
        return formatCombo;
    }
    
    /**
     * Two-element rows become ChartTypeItem entries with value and label; one-element rows are
     * added as plain strings, so the combo shows the format code itself.
     */
    private static void addFormatItems(ChartTypeComboBox formatCombo, String[][] items) {
    	for(int i = 0; i < items.length; i++) {
    		if(items[i].length > 1) {
    			formatCombo.addItem(new ChartTypeItem(items[i][0], items[i][1]));
    		} else {
    			formatCombo.addItem(items[i][0]);
    		}
    	}
    }
    
    /**
     * Fields of the text run form, type index 1, covering font, colors, background image, format,
     * spacing, tooltip and link. Like paragraphs it only gets the name section.
     */
    private ArrayList fontProperties() {
        ArrayList list = new ArrayList();
        
        // createFontNameCombo registers the combo, so refreshFontNames updates its font list when
        // the active document changes.
        FontComboBox fontCombo = createFontNameCombo();
		list.add(new FormField("fontName", Messages.getText("doc.FontName"), fontCombo));
        
		list.add(new FormField("fontSize", Messages.getText("doc.FontSize"), 
		        Features.createFontSizeCombo()));
		
		// The instance initializer fills the style choices; the empty value stands for normal.
		ChartTypeComboBox styleCombo = new ChartTypeComboBox() {
			{
				addItem(new ChartTypeItem("", Messages.getText("swing.Normal")));
				addItem(new ChartTypeItem("bold", Messages.getText("doc.FontBold")));
				addItem(new ChartTypeItem("italic", Messages.getText("doc.FontItalic")));
				addItem(new ChartTypeItem("strike", Messages.getText("doc.FontStrike")));
				addItem(new ChartTypeItem("shadow", Messages.getText("doc.FontShadow")));
				addItem(new ChartTypeItem("fill", Messages.getText("doc.FontFill")));
				addItem(new ChartTypeItem("bolditalic", Messages.getText("doc.FontBoldItalic")));
				addItem(new ChartTypeItem("boldstrike", Messages.getText("doc.FontBoldStrike")));
			}
		};
		list.add(new FormField("fontStyle", Messages.getText("doc.FontStyle"), styleCombo));
		
        list.add(new FormField("fontColor", Messages.getText("doc.FontColor"), 
                new ColorField(Color.BLACK, "cfont")));

		list.add(new FormField("backColor", Messages.getText("doc.a.BackColor"), 
		        new ColorField(Color.WHITE, "cfontb")));

		// Each image field here and elsewhere is given its own button icon key.
		ImageField backImg = new ImageField(builder);
		backImg.setButtonIcon(Resource.getIcon("cfontb&img"));
		list.add(new FormField("backImg", Messages.getText("doc.a.BackImg"), backImg));
		
		list.add(new FormField("format", Messages.getText("doc.TextFormat"), 
                createFormatCombo()));
		list.add(new FormField("charSpacing", Messages.getText("doc.a.Spacing"), new InputField()));
		list.add(new FormField("tooltip", Messages.getText("doc.ToolTip"), new InputField()));
		list.add(new FormField("href", Messages.getText("doc.Href"), new HyperlinkAction(builder)));
		
		return withNameProperty(list);
    }
    
    /**
     * Get field list for chart.
     */
    protected List getFieldList() {
        // Only a ChartView selection has fields: a connection is opened for the view's document
        // data, the chart's row set is fetched through it and a copy of its field list is
        // returned. A failed fetch yields null, as does any other selection.
        if(currentObject instanceof ChartView) {
            ChartView docView = (ChartView)currentObject;
            // Opened before the try, so the finally block closes only a connection that exists; a
            // failure while closing is ignored too.
            DbConnection dbc = Iterators.openConnection(docView.getDocumentData());
            try {
            	return ((ChartItem)docView.element).fetchRowSet(dbc).cloneFields();
            } catch (HgException e) {
                // ignore
            } finally {
                try {
                    dbc.close();
                } catch (HgException e) {
                    // ignore
                }
            }
        } 
        return null;
    }
    
    /**
     * Field for the src property of the CDoc form. The superclass button is removed and replaced
     * by a vertical toolbar on the east side with select, edit and insert buttons.
     */
    class ToolbarTextField extends LabeledToolBar {
        final DocPropertyPanel panel = DocPropertyPanel.this;
        private JButton innerButton;

        public ToolbarTextField() {
            super("");
            
            JToolBar toolBar = new JToolBar(JToolBar.VERTICAL);
            toolBar.setRollover(true);
            toolBar.setFloatable(false);
            toolBar.setBorder(null);
            
            JButton selectButton = new JButton(Resource.getIcon("open"));
            selectButton.setToolTipText(Messages.getText("swing.Select"));
            selectButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // The resource dialog starts from the current text; on confirmation the path
                    // is put into the field and applied as src. For a CDoc that makes
                    // applyProperty reload the form, so the param editor follows the new source.
                    ResourceSelectDialog resourceSelectDialog = new ResourceSelectDialog(builder);
                    resourceSelectDialog.setLocationRelativeTo(ToolbarTextField.this);
                    resourceSelectDialog.showResourceSelectPanel(getText2());
                    if(resourceSelectDialog.confirmed) {
                        setText2(resourceSelectDialog.getSelectedResource());
                        applyProperty("src", resourceSelectDialog.getSelectedResource());
                    }
                }
            });
            toolBar.add(selectButton);

            JButton editButton = new JButton(Resource.getIcon("edit"));
            editButton.setToolTipText(Messages.getText("swing.Edit"));
            editButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Opens the source path in the builder, with an empty second argument.
                    builder.openPath(getText2(), "");
                }
            });
            toolBar.add(editButton);

            innerButton = new JButton(Resource.getIcon("insert"));
            innerButton.setToolTipText(Messages.getText("doc.ToInner"));
            innerButton.addActionListener(new ActionListener() {
                // The insert action casts currentObject to ComponentBase, so the button is meant
                // for component selections.
                public void actionPerformed(ActionEvent e) {
                    ((ComponentBase)currentObject).toInner();
                    // toInner has already changed the component, so the form is reloaded from it.
                    showObject(currentObject);
                }
            });
            // Hidden until setText2 receives a non-empty path.
            innerButton.setVisible(false);
            toolBar.add(innerButton);
            
            // The default button is taken out; the toolbar added on the east side takes its place.
            remove(button);
            add(toolBar, BorderLayout.EAST);
        }
        
        /**
         * Besides setting the text, shows the insert button only for a non-empty path.
         */
        @Override
        public void setText2(String text) {
            super.setText2(text);
            // innerButton is still null if setText2 runs before the constructor body assigns it,
            // for instance from the superclass constructor.
            if(innerButton != null) {
                innerButton.setVisible(text.length() > 0);
            }
        }
    }
    
    /**
     * Palette field of the Chart form. Its button pops up a menu whose entries fill the field with
     * a generated list and apply it as palette.
     */
    class AutoGenerateField extends ActionPanel {
        
        public AutoGenerateField() {
            setButtonIcon(Resource.getIcon("gen"));
            button.setToolTipText(Messages.getText("doc.AutoGenerate"));
        }
        
        /**
         * Builds the palette for a menu command, compared with the localized item labels, which
         * JMenuItem returns as its action command when none is set. A command matching none, such
         * as the Clear item, yields the empty string.
         */
        final String generateValue(String cmd) {
            String refersTo = "";

            if(cmd.equals(Messages.getText("doc.Color"))) {
                // An empty field gets a fixed list of ten colors; a filled one is replaced by 24
                // distinct named colors picked at random.
                if(getValue().length() == 0) {
                    refersTo = "#1f81bc,#5c5c61,#90ed7d,#ffbc75,#999eff,#ff7599,#fdec6d,#8085e8,#9e5a66,#ffcc66";
                } else {
                    StringBuffer buf = new StringBuffer();
                    Object[] colorKeys = ColorUtil.colorNames.keySet().toArray();
                    // usedColors keeps the picks distinct, and white and black are excluded from
                    // the start.
                    Set usedColors = new HashSet();
                    usedColors.add("white");
                    usedColors.add("black");
                    Random random = new Random();
                    for(int i = 0; i < 24; i++) {
                        if(i > 0) {
                            buf.append(",");
                        }
                        String colorKey = (String)colorKeys[Math.abs(random.nextInt()) 
                                % ColorUtil.colorNames.size()];
                        // Redraws until the name is unused and not light. ColorUtil.colorNames
                        // needs at least 24 names that pass both tests for the outer loop to
                        // finish.
                        while(usedColors.contains(colorKey) || isLightColor(colorKey)) {
                            colorKey = (String)colorKeys[Math.abs(random.nextInt()) 
                                    % ColorUtil.colorNames.size()];
                        }
                        usedColors.add(colorKey);
                        // The appended text is the map's value for the chosen name, not the name.
                        buf.append(ColorUtil.colorNames.get(colorKey));
                    }
                    
                    refersTo = buf.toString();
                }
            } else if(cmd.equals(Messages.getText("doc.ImgTexture"))) {
                // Textures are numbered 1 to 120, patterns 1 to 48 and icons 1 to 46; each list
                // holds 24 of them, each behind its prefix.
                refersTo = generateRandomList("@t", 120);
            } else if(cmd.equals(Messages.getText("doc.ImgPattern"))) {
                refersTo = generateRandomList("$@p", 48);
            } else if(cmd.equals(Messages.getText("doc.ImgIcon"))) {
                refersTo = generateRandomList("@b", 46);
            }
            return refersTo;
        }
        
        private String generateRandomList(String name, int range) {
            StringBuffer buf = new StringBuffer();
            Set usedIndexes = new HashSet();
            Random random = new Random();
            for(int i = 0; i < 24; i++) {
                if(i > 0) {
                    buf.append(",");
                }
                String imgIndex = String.valueOf(Math.abs(random.nextInt()) % range + 1);
                
                while(usedIndexes.contains(imgIndex)) {
                    imgIndex = String.valueOf(Math.abs(random.nextInt()) % range + 1);
                }
                usedIndexes.add(imgIndex);
                buf.append(name + imgIndex);
            }
            return buf.toString();
        }
        
        /**
         * A color counts as light when red, green and blue all exceed 128: (200, 200, 150) is
         * light, (200, 200, 100) is not. A name that cannot be parsed falls back to black, which
         * is never light.
         */
        private boolean isLightColor(String colorName) {
            Color color = ColorUtil.parseColor(colorName, Color.BLACK);
            int threshold = 128;
            if(color.getRed() > threshold && color.getGreen() > threshold
                    && color.getBlue() > threshold) {
                return true;
            }
            return false;
        }
        
        @Override
        protected void runAction() {

            JPopupMenu popupMenu = new JPopupMenu();

            ActionListener autoGenerateListener = new ActionListener() {
                public void actionPerformed(ActionEvent ae) {
                    // The generated text goes into the field first and then to the model as
                    // palette; Clear thereby empties both.
                    String refersTo = generateValue(ae.getActionCommand());
                    getTextField().setText(refersTo);
                    applyProperty("palette", refersTo);
                }
            };
            
            JMenuItem menuItem = new JMenuItem(Messages.getText("doc.Color"), 
                    Resource.getIcon("color"));
            menuItem.addActionListener(autoGenerateListener);
            popupMenu.add(menuItem);

            menuItem = new JMenuItem(Messages.getText("doc.ImgTexture"), 
                    Resource.getIcon("texture"));
            menuItem.addActionListener(autoGenerateListener);
            popupMenu.add(menuItem);

            menuItem = new JMenuItem(Messages.getText("doc.ImgPattern"), 
                    Resource.getIcon("pattern"));
            menuItem.addActionListener(autoGenerateListener);
            popupMenu.add(menuItem);

            menuItem = new JMenuItem(Messages.getText("doc.ImgIcon"), 
                    Resource.getIcon("about"));
            menuItem.addActionListener(autoGenerateListener);
            popupMenu.add(menuItem);
            popupMenu.addSeparator();
            
            menuItem = new JMenuItem(Messages.getText("swing.Clear"), Resource.getIcon("clear"));
            menuItem.addActionListener(autoGenerateListener);
            popupMenu.add(menuItem);

            // The menu is right-aligned with the button: x is the button width minus the menu's
            // preferred width and y the button's height, so it opens just below.
            popupMenu.show(button, 
                    button.getWidth() - popupMenu.getPreferredSize().width, 
                    button.getHeight());
        }
    }
    
    /**
     * Data field of the Table and row set forms whose button opens the row data editor through
     * editData.
     */
    class DataSetEditField extends LabeledToolBar {
    	
    	public DataSetEditField(DocBuilder builder) {
    		setButtonIcon(Resource.getIcon("edit"));
    	}
    	
        @Override
        protected void onButton() {
            editData();
        }
    }
    

    /**
     * Opens the data editor on the selection's rows and, when confirmed, writes the edited text as
     * data to the field and the model. A DataSetComponent supplies its own row set; a TableElement
     * or DataCell, directly or behind a GridPanel or FrameView, has its data converted with
     * RowSetUtil.toRowSet. The checks run in this order, so the first matching kind decides.
     */
    public void editData() {
		DataEditDialog dialog = new DataEditDialog(builder);
		if(currentObject instanceof DataSetComponent) {
		    dialog.showData(((DataSetComponent)currentObject).rowSet);
		} else if(currentObject instanceof GridPanel) {
		    dialog.showData(RowSetUtil.toRowSet(((TableElement)((GridPanel)currentObject).element).data));
		} else if(currentObject instanceof TableElement) {
            dialog.showData(RowSetUtil.toRowSet(((TableElement)currentObject).data));
        } else if(currentObject instanceof DataCell) {
            dialog.showData(RowSetUtil.toRowSet(((DataCell)currentObject).data));
        } else if(currentObject instanceof FrameView) {
		    dialog.showData(RowSetUtil.toRowSet(((DataCell)((FrameView)currentObject).element).data));
		} else {
			// Any other selection must be a ComponentBase whose element is a DataSetComponent.
			dialog.showData(((DataSetComponent)((ComponentBase)currentObject).element).rowSet);
		}
		if(dialog.confirmed) {
		    String dataText = dialog.getDataText();
			setValue("data", dataText);
			applyProperty("data", dataText);
		}
    }
    
    /**
     * Data field of the Chart form. The sample dialog opens on the chart's rows and chart type,
     * and confirmation writes both the data text and the chosen type.
     */
    class DataSourceDialogField extends LabeledToolBar {
    	
    	public DataSourceDialogField(DocBuilder builder) {
    		setButtonIcon(Resource.getIcon("edit"));
    	}
    	
        @Override
        protected void onButton() {
        	ChartItem comp;
        	// The selection is either the ChartItem model or a ChartView whose element is that
        	// model.
        	if(currentObject instanceof ChartItem) {
        		comp = (ChartItem)currentObject;
        	} else {
        		comp = (ChartItem)((ChartView)currentObject).element;
        	}
    		
            ChartSamplePanel dlg = new ChartSamplePanel(builder);
            dlg.setLocationRelativeTo(this);
            dlg.showChart(comp.rows, comp.chartType);
            if(dlg.confirmed){
                String source = dlg.getDataText();
                DocPropertyPanel.this.setValue("data", source);
                applyProperty("data", source);
                // type is written after data, each first to the field and then to the model.
                DocPropertyPanel.this.setValue("type", dlg.getSelectedType());
                applyProperty("type", dlg.getSelectedType());
            }
        }
    }

    /**
     * dataItem field: picks an expression from the current data value in table mode and applies
     * the choice as dataItem.
     */
    class DataSetField extends LabeledToolBar {
    	
    	public DataSetField() {
    		setButtonIcon(Resource.getIcon("open"));
    	}
    	
        @Override
        protected void onButton() {
            SelectExpressionDialog selectDocTarDialog = new SelectExpressionDialog(builder);
            selectDocTarDialog.setLocationRelativeTo(this);
            // Qualified with DocPropertyPanel.this to read the form's data field rather than
            // anything of this field.
            selectDocTarDialog.showExpressionPanel(DocPropertyPanel.this.getValue("data"), "table");
            if(selectDocTarDialog.confirmed) {
                setText2(selectDocTarDialog.getSelected());
                applyProperty("dataItem", selectDocTarDialog.getSelected());
            }
        }
    }

    /**
     * Finds the model behind a selection: a ComponentBase's element, a DocContext's paragraph, a
     * TextRun3's run, or the Element3 itself. Anything else, null included, gives null.
     */
    private Element3 unwrapModel(Object obj) {
    	Element3 model = null;
    	if(obj instanceof ComponentBase) {
    		model = ((ComponentBase)obj).element;
    	} else if(obj instanceof DocContext) {
    		model = ((DocContext)obj).paragraph;
    	} else if(obj instanceof TextRun3) {
    		model = ((TextRun3)obj).run;
    	} else if(obj instanceof Element3) {
    		model = (Element3)obj;
    	}
    	return model;
    }
    
    /**
     * Show properties of selected component or text.
     * @param obj The selected component or text, or null for the document itself.
     */
    public void showObject(Object obj) {
    	// An edit still pending in the focused field is applied to the old object before
    	// currentObject changes. focusedName is cleared before applyProperty, because
    	// applyProperty can call showObject again, which would otherwise apply the same field a
    	// second time.
    	if(focusedName != null) {
    		String text = getValue(focusedName);
    		String name = focusedName;
    		focusedName = null;
    		applyProperty(name, text);
    	}

    	// While updating is set, the events caused by setValue do not reach the model; the finally
    	// block resets it, even after the early return or an exception.
    	updating = true;
        try {
        	currentObject = obj;
        	if(currentObject == null) {
        		Document2 doc = builder.getCurrentPage().getDocumentData();
        		getDocPanel(); // the values below go to the document's fields
        		// Each document tag gets its stored value; the default is text for view and empty
        		// for the others.
        		for(int i = 0; i < DocTags.names.length; i++) {
        			setValue(DocTags.names[i], 
        					doc.getAttribute(DocTags.names[i], DocTags.names[i].equals("view") ? "text" : ""));
        		}
        		// printBack is set again with a default of true, overriding the empty default of
        		// the loop.
        		setValue("printBack", doc.getAttribute("printBack", "true"));
                // The thumbnail editor receives the thumb source directly.
                if(getField("thumb") != null 
                        && getField("thumb").component instanceof ThumbnailEditor) {
                    ((ThumbnailEditor)getField("thumb").component).setSource(doc.getAttribute("thumb"));
                }
                
                // The body's string attributes fill the same form; applyProperty writes names that
                // are not document tags back to the body, so the layout and stroke fields
                // round-trip through it.
                HashMap atts = doc.body.getAttributes();
                for(String attName: (Set<String>)atts.keySet()) {
                    Object value = atts.get(attName);
                    if(value instanceof String) {
                        setValue(attName, (String)value);
                    }
                }
              
                // Preferred width is set to 0 with the height kept, so the form's own width does
                // not dictate the scroll pane's horizontal extent.
                getDocPanel().setPreferredSize(new Dimension(0, 
                        getDocPanel().getPreferredSize().height));
        		scrollPane.setViewportView(getDocPanel());
        		layoutGuideButton.setVisible(false);
        		// The toolbar and scroll pane are added back only when the toolbar has been
        		// detached from its parent, so they are never added twice.
        		if(propertyToolBar.getParent() == null) {
        			contentPanel.add(propertyToolBar, BorderLayout.NORTH);
        			contentPanel.add(scrollPane, BorderLayout.CENTER);
        		}
        		// Returning inside try still runs the finally block, which hides the toolbar
        		// because the guide button was just hidden.
        		return;
	        }
	        
			// typeIndex also builds the type's list and panel on first use.
			Element3 doc = unwrapModel(currentObject);
			currentType = typeIndex(doc);
	        HashMap attrs = doc.getAttributes();
	        
	        // CDoc and Http forms rebuild the shared param editor for this object: a CDoc from the
	        // items of its DocView, made through ComponentBase.forElement when the model itself is
	        // selected, an Http component from syncText, again going through its component when
	        // the HttpElement is selected.
	        if(currentType == 12 || currentType == 28) { // a Cdoc or http component
	        	if(currentObject instanceof DocView) {
                    chartEditor.build(((DocView)currentObject).getItems());
                } else if(currentObject instanceof CdocComponent) {
                    chartEditor.build(((DocView)
                            ComponentBase.forElement(builder, (CdocComponent)currentObject)).getItems());
                } else if(currentObject instanceof HttpComponent) {
                    chartEditor.build(((HttpComponent)currentObject).syncText());
                } else if(currentObject instanceof HttpElement) {
                    chartEditor.build(((HttpComponent)
                            ComponentBase.forElement(builder, (HttpElement)currentObject)).syncText());
                }
	        	// Without a stored param, the editor's current value text is put into attrs, so
	        	// the loop below shows it in the param field.
	        	if(MapUtil.getStringOrEmpty(attrs, "param").length() == 0) {
		        	attrs.put("param", chartEditor.getValueText());
	        	}
	        	// items temporarily points at the nested editor's fields, so bindListeners hooks
	        	// them to this panel.
	        	items = chartEditor.getFieldPanel().items;
	        	bindListeners();
	        	// Every editor inside the nested panel is named param, so any edit there reaches
	        	// applyProperty as the param property. Buttons, labels and headers are skipped;
	        	// for a ShortcutPanel its text area is named.
	        	for(int i = 0; i < items.size(); i++) {
	        		FormField formField = (FormField)items.get(i);
	        		JComponent component = formField.component;
	        		if(formField.component instanceof JButton 
	        				|| formField.component instanceof JLabel
	        				|| formField.component instanceof SectionHeader) {
	        			component = null;
	        		} else if(formField.component instanceof ShortcutPanel) {
	        			component = ((ShortcutPanel)formField.component).textArea;
	        		}
	        		if(component != null) {
	        			component.setName("param");
	        		}
	        	}
	        	// Panel height is the base height stored by ensurePanel plus the editor's height;
	        	// a base of 400 and an editor of 150 give 550, so the scroll pane shows every row.
	        	componentPanels[currentType].setPreferredSize(new Dimension(0, 
	        			basePanelHeights[currentType] + chartEditor.getPreferredSize().height));
	        } else if(currentType == 13) { // Ext element
	       		// Selects the type entry whose value equals the model's type; with no match the
	       		// selection stays as it was. The selection event is ignored, as updating is set.
	       		String type = MapUtil.getString(attrs, "type", "");
	        	for(int i = 0; i < typeCombo.getItemCount(); i++) {
	        		if(((ChartTypeItem)typeCombo.getItemAt(i)).value.equals(type)) {
		        		typeCombo.setSelectedIndex(i);
	        			break;
	        		}
	        	}
	        	// getTypePanel returns the nested attribute panel for the selected type, cached by
	        	// definition name; the panel height again grows by the editor's height.
	        	extAttrEditor.setContent(getTypePanel());
	        	componentPanels[currentType].setPreferredSize(new Dimension(0, 
	        			basePanelHeights[currentType] + extAttrEditor.getPreferredSize().height));
	        }
	        
	        // items goes back to the type's own list after the detours above, so setValue below
	        // targets it; for the Ext form getField also searches the nested panel.
	        items = componentLists[currentType];
	        // Indexes 8, 14, 15, 16, 18, 19 and 29 are List, Cross, GroupSet, PageSet, Table, Cell
	        // and Toc in componentTypes; only these show the layout guide and, with it, the
	        // toolbar.
	        layoutGuideButton.setVisible(currentType == 8 || currentType == 14 || currentType == 15 
    	    		|| currentType == 16 || currentType == 18 || currentType == 19 || currentType == 29);
	        
	        // The item combo of the Switch form is refilled from the cases of the SwitchField,
	        // whether it is selected as component or as model; with no cases it stays empty.
	        if(currentType == 27) { // switch components
	        	ChartTypeComboBox itemCombo = (ChartTypeComboBox)getField("item").component;
	        	// This local list shadows the items field, which keeps pointing at the Switch
	        	// form.
	        	List items = null;
	        	if(currentObject instanceof SwitchComponent) {
	        		items = ((SwitchField)((SwitchComponent)currentObject).element).getCases();
	        	} else if(currentObject instanceof SwitchField) {
	        		items = ((SwitchField)currentObject).getCases();
	        	}
	        	itemCombo.removeAllItems();
	        	if(items != null) {
		        	for(int i = 0; i < items.size(); i++) {
		        		itemCombo.addItem(items.get(i));
		        	}
	        	}
	        }
	
	        // Only String attribute values are copied into fields; values of other types are
	        // skipped.
	        for(String a : (Set<String>)attrs.keySet()) {
	        	if(attrs.get(a) instanceof String) {
	                setValue(a, (String)attrs.get(a));
	        	}
	        }
	        
    		// The type's panel replaces whatever the scroll pane showed before.
    		scrollPane.setViewportView(componentPanels[currentType]);
   			if(propertyToolBar.getParent() == null) {
    			contentPanel.add(propertyToolBar, BorderLayout.NORTH);
    			contentPanel.add(scrollPane, BorderLayout.CENTER);
    		}
        } finally {
        	// The toolbar is visible exactly when the guide button is, since that button is its
        	// only content.
        	propertyToolBar.setVisible(layoutGuideButton.isVisible());
        	updating = false;
        }
    }
    
    /**
     * Returns the nested panel for the Ext type selected in typeCombo, using the combo index as
     * the index into ExtElement.getDefinitions(), whose order built the combo. A panel is built
     * once per definition name and cached in componentCache; building it switches items to its
     * fields and binds listeners, so callers must reset items afterwards. No selection, an index
     * past the definitions or any exception yields a fresh empty panel.
     */
    private JComponent getTypePanel() {
    	if(typeCombo.getSelectedItem() != null) {
	    	try {
		    	if(typeCombo.getSelectedIndex() < ExtElement.getDefinitions().size()) {
			        ListItem def = (ListItem)ExtElement.getDefinitions()
			        		.get(typeCombo.getSelectedIndex());

			        if(componentCache.containsKey(def.name)) {
			        	return (JComponent)componentCache.get(def.name);
			        } else {
			        	NestedPropertyPanel panel = new NestedPropertyPanel(builder);
				        panel.build(def.children);
				        items = panel.getFieldPanel().items;
				        bindListeners();
				        componentCache.put(def.name, panel);
				        return panel;
			        }
		    	}
	    	} catch(Exception e) {
	    		// fall back to an empty panel
	    	}
    	}
    	JPanel panel = new JPanel();
        SwingUtil.initPanel(panel);
        // The empty panel asks for no more than its minimum size.
        panel.setPreferredSize(panel.getMinimumSize());
        return panel;
    }
    
    /**
     * Maps a model to its index in componentTypes by a chain of instanceof tests, so a model
     * matching several classes takes the first match. A model matching none, null included, gets
     * 0, the paragraph form; Cell2 is tested last and maps to 4.
     */
    private int typeIndex(Element3 doc) {
        int index = 0;
		if(doc instanceof Paragraph2) { // para
		    index = 0;
		} else if(doc instanceof TextRun2) { // text
		    index = 1;
		} else if(doc instanceof ArrowLine) { // line
		    index = 2;
		} else if(doc instanceof ArcConstants) { // arc
		    index = 3;
	    } else if(doc instanceof ImageElement) { // img
            index = 5;
        } else if(doc instanceof TarShapeSettings) {
            index = 6;
		} else if(doc instanceof RepeatBlock) {
		    index = 7;
        } else if(doc instanceof CrossTab) {
            index = 14;
        } else if(doc instanceof GroupSet) {
            index = 15;
        } else if(doc instanceof PageSetComponent) {
            index = 16;
        } else if(doc instanceof GroupRef) {
            index = 17;
        } else if(doc instanceof TableElement) {
            index = 18;
        } else if(doc instanceof DataCell) {
            index = 19;
        } else if(doc instanceof CheckboxCell) {
            index = 20;
        } else if(doc instanceof PolygonElement) {
        	index = 21;
        } else if(doc instanceof PatternShape) {
        	index = 22;
        } else if(doc instanceof GroupCell) {
        	index = 23;
        } else if(doc instanceof InputElement) {
        	index = 24;
        } else if(doc instanceof TocDocument) {
        	index = 29;
        } else if(doc instanceof DataSetComponent) {
            index = 8;
        } else if(doc instanceof WhileBlock) {
            index = 10;
		} else if(doc instanceof ChartItem) {
		    index = 11;
        } else if(doc instanceof CdocComponent) {
            index = 12;
        } else if(doc instanceof ExtElement) {
            index = 13;
        } else if(doc instanceof BarcodeElement) {
            index = 25;
        } else if(doc instanceof DictionaryElement) {
            index = 26;
        } else if(doc instanceof SwitchField) {
        	index = 27;
        } else if(doc instanceof HttpElement) {
        	index = 28;
        } else if(doc instanceof Cell2) { // blank element
		    index = 4;
		}	    
		
		// The list and panel for the index exist before returning, so callers may read
		// componentLists[index] right away.
		ensurePanel(index);
		return index;
    }
    
    /**
     * Builds the field list and panel for a type index on first request; later calls do nothing.
     * variousIndex is post-incremented in each test, so the n-th branch matches index n and the
     * branch order must follow componentTypes. Example: for 2 the tests compare 0 and 1 without a
     * match, then 2 matches and lineProperties runs. Index 4 uses finishProperties(null), which
     * holds just the shared sections.
     */
    public void ensurePanel(int index) {
        if(componentLists[index] == null) {
            int variousIndex = 0;
            if(index == variousIndex++) {
            	componentLists[index] = paragraphProperties();
            } else if(index == variousIndex++) {
            	componentLists[index] = fontProperties();
            } else if(index == variousIndex++) {
            	componentLists[index] = lineProperties();
            } else if(index == variousIndex++) {
            	componentLists[index] = arcProperties();
            } else if(index == variousIndex++) {
            	componentLists[index] = finishProperties(null);
            } else if(index == variousIndex++) {
		    	componentLists[index] = drawProperties();
            } else if(index == variousIndex++) {
		    	componentLists[index] = conditionProperties();
            } else if(index == variousIndex++) {
		    	componentLists[index] = rangeProperties();
            } else if(index == variousIndex++) {
		    	componentLists[index] = extProperties();
            } else if(index == variousIndex++) {
		    	componentLists[index] = blankRowSetProperties();
            } else if(index == variousIndex++) {
                componentLists[index] = directionConditionProperties();
            } else if(index == variousIndex++) {
                componentLists[index] = crossTabProperties();
            } else if(index == variousIndex++) {
                componentLists[index] = cdocProperties();
            } else if(index == variousIndex++) {
            	componentLists[index] = extElementProperties();
            } else if(index == variousIndex++) {
            	componentLists[index] = groupStatProperties();
            } else if(index == variousIndex++) {
            	componentLists[index] = cdocGroupProperties();
            } else if(index == variousIndex++) {
            	componentLists[index] = pageProperties();
            } else if(index == variousIndex++) {
            	componentLists[index] = groupProperties();
            } else if(index == variousIndex++) {
            	componentLists[index] = tableProperties();
            } else if(index == variousIndex++) {
            	componentLists[index] = dataSourceProperties();
            } else if(index == variousIndex++) {
            	componentLists[index] = fontTextProperties();
            } else if(index == variousIndex++) {
            	componentLists[index] = pointsProperties();
            } else if(index == variousIndex++) {
            	componentLists[index] = patternProperties();
            } else if(index == variousIndex++) {
            	componentLists[index] = chartProperties();
            } else if(index == variousIndex++) {
            	componentLists[index] = inputProperties();
            } else if(index == variousIndex++) {
            	componentLists[index] = barcodeProperties();
            } else if(index == variousIndex++) {
            	componentLists[index] = dictProperties();
            } else if(index == variousIndex++) {
            	componentLists[index] = switchProperties();
            } else if(index == variousIndex++) {
            	componentLists[index] = httpProperties();
            } else if(index == variousIndex++) {
		    	componentLists[index] = blankProperties();
		    }	    
		    ((SectionHeader)((FormField)componentLists[index].get(0)).component).setText(
		    		Messages.getText("doc.Comp" + componentTypes[index]));
		    // createPanel and bindListeners work on items, so it is switched to the new list
		    // first.
		    items = componentLists[index];
		    // A trailing blank field closes every type list.
		    items.add(createBlankProperty());
		    componentPanels[index] = createPanel();
			bindListeners();

		    // Width zeroed and height kept, as for the document form.
		    componentPanels[index].setPreferredSize(new Dimension(0, 
		    		componentPanels[index].getPreferredSize().height));
            // For CDoc, Ext and Http the height without nested content is kept; showObject adds
            // the nested editor's height to it.
            if(index == 12 || index == 13 || index == 28) {
            	basePanelHeights[index] = componentPanels[index].getPreferredSize().height;
            }
	    }	    
    }
    
	/**
	 * Type names in index order: typeIndex and ensurePanel use these positions, their count sizes
	 * the per-type arrays, and each name completes the doc.Comp message key of its form header.
	 */
	private String[] componentTypes = {"Para", "Text", "Line", "Arc", "Rect", "Image", "If", "For", 
			"List", "Field", "While", "Chart", "CDoc", "Ext", "Cross", "GroupSet", "PageSet", 
			"Group", "Table", "Cell", "SText", "Polygon", "Path", "ML", "Input", "Barcode", "Dict", 
			"Switch", "Http", "Toc"};
	
	/**
	 * Field list per type index, built lazily by ensurePanel; a null slot means not built yet.
	 */
	private ArrayList[] componentLists = new ArrayList[componentTypes.length];

	/**
	 * Form panel per type index, made from the matching list.
	 */
	JPanel[] componentPanels = new JPanel[componentTypes.length];
    
    /**
     * Arc form, type index 3: arc type, start and extent, with start defaulting to 0 and extent to
     * 360.
     */
    private ArrayList arcProperties() {
        ArrayList list = new ArrayList();
        
        ChartTypeComboBox arcTypeCombo = new ChartTypeComboBox();
        arcTypeCombo.addItem(new ChartTypeItem(ArcConstants.TYPE_OPEN, 
                Messages.getText("doc.a.ArcTypeOpen")));
        arcTypeCombo.addItem(new ChartTypeItem(ArcConstants.TYPE_CHORD, 
                Messages.getText("doc.a.ArcTypeChord")));
        arcTypeCombo.addItem(new ChartTypeItem(ArcConstants.TYPE_PIE, 
                Messages.getText("doc.a.ArcTypePie")));
        arcTypeCombo.addItem(new ChartTypeItem(ArcConstants.TYPE_RING, 
                Messages.getText("doc.a.ArcTypeRing")));
        arcTypeCombo.addItem(new ChartTypeItem(ArcConstants.TYPE_THIN_RING, 
                Messages.getText("doc.a.ArcTypeThinRing")));
        arcTypeCombo.addItem(new ChartTypeItem(ArcConstants.TYPE_THICK_RING, 
                Messages.getText("doc.a.ArcTypeThickRing")));
        list.add(new FormField("type", Messages.getText("doc.a.ArcType"), arcTypeCombo));

        String startValues = "0,90,180,270,360";
        ChartTypeComboBox startCombo = ChartTypeComboBox.createCombo(startValues.split(","), "0");
        list.add(new FormField("start", Messages.getText("doc.a.ArcStart"), startCombo));
        
        String extentValues = "0,90,180,270,360";
        ChartTypeComboBox extentCombo = ChartTypeComboBox.createCombo(extentValues.split(","), "360");
        list.add(new FormField("extent", Messages.getText("doc.a.ArcExtent"), extentCombo));
        
		return finishProperties(list);
    }
    
    /**
     * Line form, type index 2: arrows at both ends and line style. The line type makes
     * buildProperties offer start and end points instead of a box.
     */
    private ArrayList lineProperties() {
        ArrayList list = new ArrayList();
        list.add(new FormField("startArrow", Messages.getText("doc.a.StartArrow"), createArrowCombo()));
        list.add(new FormField("endArrow", Messages.getText("doc.a.EndArrow"), createArrowCombo()));
        
        ChartTypeComboBox lineStyleCombo = new ChartTypeComboBox();
        lineStyleCombo.addItem(new ChartTypeItem("line", Messages.getText("doc.a.LineStyleLine")));
        lineStyleCombo.addItem(new ChartTypeItem("broken", Messages.getText("doc.a.LineStyleBroken")));
        lineStyleCombo.addItem(new ChartTypeItem("arc", Messages.getText("doc.a.LineStyleArc")));
        lineStyleCombo.addItem(new ChartTypeItem("arc2", Messages.getText("doc.a.LineStyleArc2")));
        list.add(new FormField("lineStyle", Messages.getText("doc.a.LineStyle"), lineStyleCombo));
        return buildProperties(list, "line");
    }
    
    /**
     * Arrow choice combo drawn with icons. The first entry, value empty, means no arrow and is
     * drawn as a plain horizontal line across a 16 by 16 image at y 8; the others are rendered
     * from ArrowLine shapes.
     */
    private ChartTypeComboBox createArrowCombo() {
        ChartTypeComboBox arrowCombo = new ChartTypeComboBox();
        arrowCombo.setRenderer(new IconListCellRenderer());
        
        // plain line icon for "no arrow"
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = (Graphics2D)image.getGraphics();
        graphics.setColor(Color.BLACK);
        graphics.setStroke(new BasicStroke(1.0F));
        graphics.drawLine(0, 8, 16, 8);
        arrowCombo.addItem(new IconItem("", Messages.getText("doc.a.ArrowNone"), new ImageIcon(image)));
        arrowCombo.addItem(new IconItem("bias", Messages.getText("doc.a.ArrowBias"), 
                createArrowIcon("bias")));
        arrowCombo.addItem(new IconItem("triangle", Messages.getText("doc.a.ArrowTriangle"), 
                createArrowIcon("triangle")));
        arrowCombo.addItem(new IconItem("circle", Messages.getText("doc.a.ArrowCircle"), 
                createArrowIcon("circle")));
        arrowCombo.addItem(new IconItem("rhombus", Messages.getText("doc.a.ArrowRhombus"), 
                createArrowIcon("rhombus")));
        arrowCombo.addItem(new IconItem("rect", Messages.getText("doc.a.ArrowRect"), 
                createArrowIcon("rect")));
        return arrowCombo;
    }
    
    /**
     * Renders the arrow shape at 16 pixels and turns white into fully transparent color, alpha 0,
     * so only the arrow shows in the list.
     */
    private Icon createArrowIcon(String type) {
        return new ImageIcon(ShapeImages.replaceColor(ShapeImages.render(ArrowLine.createArrowShape(type, 1.0), 16), 
                Color.WHITE, new Color(255, 255, 255, 0), 0));
    }
    
    /**
     * Form for the SText type, index 20: text, font, bold, italic, spacing and format.
     */
    private ArrayList fontTextProperties() {
        ArrayList list = new ArrayList();
        list.add(new FormField("text", Messages.getText("doc.a.Text"), new InputField()));
        
        FontComboBox fontCombo = createFontNameCombo();
        fontCombo.setPreferredSize(new Dimension(0, fontCombo.getPreferredSize().height));

        // Previews the text field in the chosen font at 12 points. If any non-space character of
        // the text cannot be shown by that font, the field falls back to the font XFont.createFont
        // makes for an empty name, so the text stays legible; with no such character the chosen
        // font is used.
        fontCombo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Font font = XFont.createFont(getValue("fontName"), Font.PLAIN, 12);
                FormField formField = getField("text");
                // Nothing is previewed unless the text field's component is an ActionPanel.
                if(formField == null || !(formField.component instanceof ActionPanel))
                	return;
                
                InputField txtField = ((ActionPanel)formField.component).getTextField();
				String text = getValue("text");
				for(int i = 0; i < text.length(); i++) {
					if(!Character.isSpaceChar(text.charAt(i)) && !font.canDisplay(text.charAt(i))) {
						txtField.setFont(XFont.createFont("", Font.PLAIN, 12));
						return;
					}
				}
				
                txtField.setFont(font);
            }
        });
        
        list.add(new FormField("fontName", Messages.getText("doc.FontName"), fontCombo));
		list.add(new FormField("bold", Messages.getText("doc.FontBold"), 
				createCheckBox()));
        list.add(new FormField("italic", Messages.getText("doc.FontItalic"), 
				createCheckBox()));

		ChartTypeComboBox spacingCombo = ChartTypeComboBox.createCombo(
		        new String[]{"0", "25", "50", "75", "100", "150"}, "0");
        // auto is appended after the numeric spacing values.
        spacingCombo.addItem(new ChartTypeItem("auto", Messages.getText("doc.a.SpacingAuto")));
        list.add(new FormField("spacing", Messages.getText("doc.a.Spacing"), spacingCombo));
        list.add(new FormField("format", Messages.getText("doc.a.Format"), createFormatCombo()));
        return finishProperties(list);
    }

    /**
     * Ext element form, type index 13. typeCombo is rebuilt from ExtElement.getDefinitions(), one
     * entry per definition in that order, which getTypePanel and getFieldDescriptions rely on;
     * without definitions it stays empty. The $xatts$ entry holds extAttrEditor, into which
     * showObject puts the attribute panel of the selected type.
     */
    private ArrayList extElementProperties() {
        defaultCombo.setEditable(true);

		ArrayList list = new ArrayList();
		typeCombo = new ChartTypeComboBox();
        try {
        	ArrayList defs = ExtElement.getDefinitions();
        	for(int i = 0; i < defs.size(); i++) {
        		ListItem def = (ListItem)defs.get(i);
        		typeCombo.addItem(new ChartTypeItem(def.name, def.label));
        	}
        } catch(HgException e) {
        	// no extension definitions available
        }

        list.add(new FormField("type", Messages.getText("doc.a.Type"), typeCombo));
        list.add(createSectionHeader(Messages.getText("doc.a.extAtt"), new String[]{"$xatts$"}));
        extAttrEditor = new ContentPanel();
        list.add(new FormField("$xatts$", "", extAttrEditor));
        
        typeCombo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
			}
		});
		// The first definition is preselected when there is one.
		if(typeCombo.getItemCount() > 0) {
			typeCombo.setSelectedIndex(0);
		}
		return finishProperties(list);
    }
    
    /**
     * CDoc form, type index 12: source, format, target type with cdoc and page added, run mode,
     * thumbnail, the param editor and the font and paragraph section.
     */
    private ArrayList cdocProperties() {
        ArrayList list = new ArrayList();
        list.add(new FormField("src", Messages.getText("doc.a.Src"), 
        		new ToolbarTextField()));

        ChartTypeComboBox formatCombo = new ChartTypeComboBox();
        formatCombo.addItem("");
        // Format choices come from BuildInfo.getFormats(), after an empty entry for none.
        String[] formats = BuildInfo.getFormats();
        for(int i = 0; i < formats.length; i++) {
        	formatCombo.addItem(formats[i]);
        }
        list.add(new FormField("format", Messages.getText("doc.Format"), formatCombo));
        
        FormField tarType = tarTypeProperty();
        ((ChartTypeComboBox)tarType.component).addItem(
        		new ChartTypeItem("cdoc", Messages.getText("doc.CompCDoc")));
        ((ChartTypeComboBox)tarType.component).addItem(
        		new ChartTypeItem("page", Messages.getText("doc.a.TarTypePage")));
        list.add(tarType);
        
        ChartTypeComboBox runComboBox = new ChartTypeComboBox();
		runComboBox.addItem(new ChartTypeItem("true", Messages.getText("swing.True")));
		runComboBox.addItem(new ChartTypeItem("false", Messages.getText("swing.False")));
		runComboBox.addItem(new ChartTypeItem("__comp", Messages.getText("doc.CDocComp")));
		runComboBox.addItem(new ChartTypeItem("__app", Messages.getText("doc.CDocApp")));
		runComboBox.addItem(new ChartTypeItem("__template", Messages.getText("doc.CDocTemplate")));
		runComboBox.addItem(new ChartTypeItem("__back", Messages.getText("doc.CDocBack")));
		runComboBox.addItem(new ChartTypeItem("__front", Messages.getText("doc.CDocFront")));
		runComboBox.addItem(new ChartTypeItem("__param", Messages.getText("doc.CDocParam")));
		runComboBox.addItem(new ChartTypeItem("__xdata", Messages.getText("doc.CDocXData")));
		runComboBox.addItem(new ChartTypeItem("__content", Messages.getText("doc.a.TarTypeContent")));
        
		list.add(new FormField("run", Messages.getText("doc.Run"), runComboBox));
        list.add(new FormField("thumb", Messages.getText("doc.Thumb"), new ImageField(builder)));
		list.add(createSectionHeader(Messages.getText("doc.Param"), 
				new String[]{"param"}));
		// chartEditor is made once and then shared with the Http form; showObject rebuilds its
		// content for each selection.
		if(chartEditor == null) {
			chartEditor = new NestedPropertyPanel(builder);
		}
        list.add(new FormField("param", "", chartEditor));

        addFontParaProperties(list);
        
		return finishProperties(list);
    }
    
    /**
     * Appends the font and paragraph section used by the CDoc, Http and index 23 forms.
     */
    private void addFontParaProperties(ArrayList list) {
        list.add(createSectionHeader(Messages.getText("doc.FontAndPara"), 
		        new String[]{"fontName", "fontSize", "lineSpacing", "indent"}));

		FontComboBox fontCombo = createFontNameCombo();
        fontCombo.setPreferredSize(new Dimension(0, fontCombo.getPreferredSize().height));
        list.add(new FormField("fontName", Messages.getText("doc.FontName"), fontCombo));

        list.add(new FormField("fontSize", Messages.getText("doc.FontSize"), 
                Features.createFontSizeCombo()));
		list.add(new FormField("lineSpacing", Messages.getText("doc.ParaLinespace"), 
                ChartTypeComboBox.createCombo(new String[] {"0", "1", "2", "3", "4", "5", "6", "8", "9", 
                "10", "11", "12", "14", "16", "18", "20", "22", "24", "26", "28", "36", "48", "72", "96"}, 
                "0")));
		
        list.add(new FormField("indent", Messages.getText("doc.ParaIndent"), 
                ChartTypeComboBox.createCombo(new String[] {"0", "10", "20", "30", "40", "50", "100"}, "0")));
    }
    
    /**
     * Create a property panel for http component.
     */
    private ArrayList httpProperties() {
        // Http form, type index 28: URL, method, charset, target type, thumbnail, the shared param
        // editor and the font and paragraph section.
        ArrayList list = new ArrayList();
        list.add(new FormField("url", Messages.getText("doc.a.url"), 
        		new InputField()));
        
        ChartTypeComboBox methodCombo = new ChartTypeComboBox();
        methodCombo.addItem("get");
        methodCombo.addItem("post");
        list.add(new FormField("method", Messages.getText("doc.a.Method"), methodCombo));

        ChartTypeComboBox charsetCombo = new ChartTypeComboBox();
        charsetCombo.setEditable(true);
        charsetCombo.addItem("utf-8");
        charsetCombo.addItem("gbk");
        list.add(new FormField("charset", Messages.getText("doc.a.Charset"), charsetCombo));
        
        FormField tarType = tarTypeProperty();
        ((ChartTypeComboBox)tarType.component).addItem(
        		new ChartTypeItem("cdoc", Messages.getText("doc.CompCDoc")));
        ((ChartTypeComboBox)tarType.component).addItem(
        		new ChartTypeItem("page", Messages.getText("doc.a.TarTypePage")));
        list.add(tarType);

        list.add(new FormField("thumb", Messages.getText("doc.Thumb"), new ImageField(builder)));
        list.add(createSectionHeader(Messages.getText("doc.Param"), 
        		new String[]{"param"}));
		if(chartEditor == null) {
			chartEditor = new NestedPropertyPanel(builder);
		}
        list.add(new FormField("param", "", chartEditor));

        addFontParaProperties(list);
        
		return finishProperties(list);
    }
    
    /**
     * Form for index 29, Toc: no fields of its own, only those finishProperties adds.
     */
    private ArrayList blankProperties() {
        ArrayList list = new ArrayList();
        return finishProperties(list);
    }
    
    /**
     * Renders each table cell as a new button labelled with the cell value's text.
     */
    class ButtonCellRenderer extends DefaultTableCellRenderer{
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, 
		        boolean hasFocus, int row, int column) {
			return new JButton(value.toString());
		}
    }

    /**
     * Returns a new target type field with four basic choices; since each call makes its own
     * combo, the CDoc and Http forms can add choices to theirs without touching the others.
     */
    private FormField tarTypeProperty() {
        ChartTypeComboBox tarTypeCombo = new ChartTypeComboBox();
        tarTypeCombo.addItem(new ChartTypeItem("rect", Messages.getText("doc.a.TarTypeRect")));
        tarTypeCombo.addItem(new ChartTypeItem("content", 
        		Messages.getText("doc.a.TarTypeContent")));
        tarTypeCombo.addItem(new ChartTypeItem("group", 
        		Messages.getText("doc.a.TarTypeGroup")));
        tarTypeCombo.addItem(new ChartTypeItem("text", 
        		Messages.getText("doc.a.TarTypeText")));
        return new FormField("tarType", Messages.getText("doc.a.TarType"), tarTypeCombo);
    }
	
    /**
     * Form for index 23: target type, an editable language combo, the text edited in an XdocDialog
     * and the font and paragraph section. The languages are five fixed ones followed by the first
     * column of SyntaxHighlighter2.languageTable.
     */
    private ArrayList chartProperties() {
        ArrayList list = new ArrayList();
        
        list.add(tarTypeProperty());

        ChartTypeComboBox langCombo = new ChartTypeComboBox();
        langCombo.setEditable(true);
        langCombo.addItem("xdoc");
        langCombo.addItem("html");
        langCombo.addItem("txt");
        langCombo.addItem("csv");
        langCombo.addItem("md");
        for(int i =0; i < SyntaxHighlighter2.languageTable.length; i++) {
        	langCombo.addItem(SyntaxHighlighter2.languageTable[i][0]);
        } 

        list.add(new FormField("language", Messages.getText("doc.a.Language"), langCombo));
        list.add(new FormField("text", Messages.getText("swing.Text"), new XdocDialog(builder)));
        addFontParaProperties(list);
		
        return finishProperties(list);
    }
    
    /**
     * Completes a type list with the name section and every shared section, using box geometry.
     */
    private ArrayList finishProperties(ArrayList list) {
    	return buildProperties(list, "");
    }
    
    /**
     * Wraps list with the name section and appends the Position, Stroke, Fill, Filter and Other
     * sections, in that order. A type of line gives endpoint fields, any other value a box.
     */
    private ArrayList buildProperties(ArrayList list, String type) {
        ArrayList list2 = withNameProperty(list);
        // none records that the type already has its own tooltip field, and isIf that it has its
        // own condition field. The shared tooltip, visible and condition editors are then left
        // out, so a name never appears twice in the same list, where getField would find only the
        // first.
        int none = 0;
        int isIf = 0;
        for(int i = 0; i < list2.size(); i++) {
        	if(((FormField)list2.get(i)).name.equals("tooltip")) {
        		none = 1;
        	}
			if(((FormField)list2.get(i)).name.equals("condition")) {
				isIf = 1;
			} 
        }

        // The Position header lists both geometry sets; only one of them is added below.
        list2.add(createSectionHeader(Messages.getText("doc.Position"), 
        		new String[]{"startX", "startY", "endX", "endY", "top", "left", "width", "height",
        		"padding", "margin", "layoutFlow", "scale", "rotate", "srotate", "distort",
        		"sizeType", "valign", "zPosition", "rectLayout", "dock"}));

        // A line gets endpoints with defaults from 0,0 to 60,20; other types a box at 0,0 of 60 by
        // 20.
        if(type.equals("line")) {
            list2.add(new FormField("startX", Messages.getText("doc.a.StartX"), new InputField("0")));
            list2.add(new FormField("startY", Messages.getText("doc.a.StartY"), new InputField("0")));
            list2.add(new FormField("endX", Messages.getText("doc.a.EndX"), new InputField("60")));
            list2.add(new FormField("endY", Messages.getText("doc.a.EndY"), new InputField("20")));
        } else {
            list2.add(new FormField("left", Messages.getText("doc.a.Left"), new InputField("0")));
            list2.add(new FormField("top", Messages.getText("doc.a.Top"), new InputField("0")));
            list2.add(new FormField("width", Messages.getText("doc.a.Width"), new InputField("60")));
            list2.add(new FormField("height", Messages.getText("doc.a.Height"), new InputField("20")));
        }
        
        // Padding defaults to 2, margin to 0.
        list2.add(new FormField("padding", Messages.getText("doc.a.Padding"),
                ChartTypeComboBox.createCombo(new String[]{"0", "2", "4", "8", "10", "20", "40"}, "2")));
        list2.add(new FormField("margin", Messages.getText("doc.a.Margin"),
                ChartTypeComboBox.createCombo(new String[]{"0", "2", "4", "8", "10", "20", "40"}, "0")));
        
        ChartTypeComboBox zComboBox = new ChartTypeComboBox();
        zComboBox.addItem(new ChartTypeItem("top", Messages.getText("doc.a.ZPositionTop")));
        zComboBox.addItem(new ChartTypeItem("embed", Messages.getText("doc.a.ZPositionEmbed")));
        zComboBox.addItem(new ChartTypeItem("bottom", Messages.getText("doc.a.ZPositionBottom")));
        // zPosition starts on top, and layoutFlow below on h.
        zComboBox.setSelectedIndex(0);
        list2.add(new FormField("zPosition", Messages.getText("doc.a.ZPosition"), zComboBox));
        
        ChartTypeComboBox sizeCombo = new ChartTypeComboBox();
        sizeCombo.addItem(new ChartTypeItem("normal", Messages.getText("doc.SizeNormal")));
        sizeCombo.addItem(new ChartTypeItem("autosize", Messages.getText("doc.SizeAuto")));
        sizeCombo.addItem(new ChartTypeItem("autowidth", Messages.getText("doc.SizeAutoWidth")));
        sizeCombo.addItem(new ChartTypeItem("autoheight", Messages.getText("doc.SizeAutoHeight")));
        sizeCombo.addItem(new ChartTypeItem("autofont", Messages.getText("doc.SizeAutoFont")));
        sizeCombo.addItem(new ChartTypeItem("autotip", Messages.getText("doc.SizeAutoTip")));
        list2.add(new FormField("sizeType", Messages.getText("doc.SizeType"), sizeCombo));
        
        ChartTypeComboBox flowCombo = new ChartTypeComboBox();
        flowCombo.addItem(new ChartTypeItem("h", Messages.getText("doc.LayoutFlowH")));
        flowCombo.addItem(new ChartTypeItem("v", Messages.getText("doc.LayoutFlowV")));
        flowCombo.setSelectedIndex(0);
        list2.add(new FormField("layoutFlow", Messages.getText("doc.LayoutFlow"), flowCombo));

        ChartTypeComboBox alignCombo = new ChartTypeComboBox();
        alignCombo.addItem(new ChartTypeItem("top", Messages.getText("doc.AlignTop")));
        alignCombo.addItem(new ChartTypeItem("center", Messages.getText("doc.AlignCenter")));
        alignCombo.addItem(new ChartTypeItem("bottom", Messages.getText("doc.AlignBottom")));
        list2.add(new FormField("valign", Messages.getText("doc.Align"), alignCombo));
        
        // A dock change is carried out by the page editor in applyProperty.
        list2.add(new FormField("dock", Messages.getText("doc.Dock"), 
                new DockMarginChooser()));
        list2.add(new FormField("rectLayout", Messages.getText("doc.a.RectLayout"), 
                new ModelSourceAdapter(builder)));

		ChartTypeComboBox scaleCombo = new ChartTypeComboBox();
		scaleCombo.setEditable(true);
		String scaleItems = "0.1,0.2,0.3,0.4,0.5,0.6,0.7,0.8,0.9,1";
        // The scale combo lists 0.1 to 1 with an empty default.
        list2.add(new FormField("scale", Messages.getText("doc.a.Scale"),
                ChartTypeComboBox.createCombo(scaleItems.split(","), "")));

		list2.add(new FormField("rotate", Messages.getText("doc.a.Rotate"), 
                ChartTypeComboBox.createCombo(new String[]{"0", "90", "180", "270", "45", "-45"}, "0")));
				
		list2.add(new FormField("srotate", Messages.getText("doc.a.SRotate"),
                ChartTypeComboBox.createCombo(new String[]{"0", "90", "180", "270", "45", "-45"}, "0")));
				
		list2.add(new FormField("distort", Messages.getText("doc.a.Distort"), 
                new TextPromptAction(builder)));

		// Stroke and fill sections come next, then the filter section.
		addStrokeProperties(list2);
		
		addFilterProperties(list2);

       	// The header's name list must match the fields actually added below. Without a tooltip
       	// field, "tooltip" and "visible" are dropped from the list as well.
       	if(none == 0) {
            list2.add(createSectionHeader(Messages.getText("doc.a.Other"), 
            		new String[]{"href", "tooltip", "visible", "column", "comment"}));
            list2.add(new FormField("tooltip", Messages.getText("doc.ToolTip"), new InputField()));
       	} else {
            list2.add(createSectionHeader(Messages.getText("doc.a.Other"), 
            		new String[]{"href", "column", "comment"}));
       	}
        list2.add(new FormField("href", Messages.getText("doc.Href"), new HyperlinkAction(builder)));

		list2.add(new FormField("column", Messages.getText("doc.a.Column"), 
                ChartTypeComboBox.createCombo(new String[]{"1", "2", "3", "4", "5"}, "1")));
        if(none == 0) {
        	ChartTypeComboBox visibleCombo = new ChartTypeComboBox();
    		visibleCombo.setEditable(true);
        	visibleCombo.addItem(new ChartTypeItem("true", 
        			Messages.getText("doc.a.VisibleTrue")));
        	visibleCombo.addItem(new ChartTypeItem("false", 
        			Messages.getText("doc.a.VisibleFalse")));
        	visibleCombo.addItem(new ChartTypeItem("page%2=1", 
        			Messages.getText("doc.a.VisibleOddPage")));
        	visibleCombo.addItem(new ChartTypeItem("page%2=0", 
        			Messages.getText("doc.a.VisibleEvenPage")));
        	visibleCombo.addItem(new ChartTypeItem("page=1", 
        			Messages.getText("doc.a.VisibleFirstPage")));
        	visibleCombo.addItem(new ChartTypeItem("page=pages", 
        			Messages.getText("doc.a.VisibleLastPage")));
        	visibleCombo.addItem(new ChartTypeItem("page>1", 
        			Messages.getText("doc.a.VisibleFromSecond")));
        	visibleCombo.setSelectedIndex(0);
        	list2.add(new FormField("visible", Messages.getText("doc.a.Visible"), visibleCombo));
        }
		// condition is added only when the type has no condition field of its own.
		if(isIf == 0) {
        	ChartTypeComboBox conditionCombo = new ChartTypeComboBox();
    		conditionCombo.setEditable(true);
    		conditionCombo.addItem("true");
        	conditionCombo.addItem("false");
        	conditionCombo.addItem("1=1");
        	conditionCombo.setSelectedIndex(0);
        	list2.add(new FormField("condition", Messages.getText("doc.a.Condition"), 
					conditionCombo));
		}
		// Every completed list ends with comment, before the blank field that ensurePanel appends.
		list2.add(new FormField("comment", Messages.getText("doc.a.Comment"), 
                new ShortcutPanel(builder)));

        return list2;
    }
    
    /**
     * Appends the Stroke and Fill sections; getDocPanel uses it for the document form too.
     */
    private void addStrokeProperties(ArrayList list2) {
    	list2.add(createSectionHeader(Messages.getText("doc.a.Stroke"), 
        		new String[]{"strokeStyle", "strokeWidth", "strokeImg", "color", "arc", "line", 
        		"layoutLine"}));
        ChartTypeComboBox strokeWidthCombo = new ChartTypeComboBox();
        strokeWidthCombo.setRenderer(new LineRenderers.WidthRenderer());
        strokeWidthCombo.setEditable(true);
        Features.fillScaleCombo(strokeWidthCombo);
        list2.add(new FormField("strokeWidth", Messages.getText("doc.a.StrokeWidth"), 
        		strokeWidthCombo));
        ChartTypeComboBox strokeStyleCombo = new ChartTypeComboBox();
        strokeStyleCombo.setRenderer(new LineRenderers.StyleRenderer());
        strokeStyleCombo.setEditable(true);
        Features.fillShapeCombo(strokeStyleCombo);
        strokeStyleCombo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                ChartTypeComboBox combo = (ChartTypeComboBox)e.getSource();
                String item = String.valueOf(combo.getSelectedItem());
                // A text stroke of the list ("@$") opens TextStrokeDialog; its result is the style.
                if(!updating && combo.getSelectedIndex() >= 0 && item.length() > 1 && "@#$".indexOf(item.charAt(0)) >= 0) {
                    // Opened only for a list choice (selected index at least 0), outside updating,
                    // whose first character is @, # or $ with more after it; the dialog is seeded
                    // with the text after that first character, so @abc starts it with abc.
                    TextStrokeDialog dlg = new TextStrokeDialog(builder);
                    dlg.setItemValue("text", item.substring(1));
                    dlg.refreshFromSelection();
                    if(dlg.confirmed) {
                        // On confirmation the dialog's text replaces the selection and is applied
                        // as strokeStyle.
                        combo.setSelectedItem(dlg.text);
                        applyProperty("strokeStyle", dlg.text);
                    }
                }
            }
        });
        list2.add(new FormField("strokeStyle", Messages.getText("doc.a.StrokeStyle"), 
        		strokeStyleCombo));

        list2.add(new FormField("color", Messages.getText("doc.a.Color"), 
                new ColorField(Color.BLACK, "cline")));
        ImageField strokeImg = new ImageField(builder);
        strokeImg.setButtonIcon(Resource.getIcon("cline&img"));
        list2.add(new FormField("strokeImg", Messages.getText("doc.a.StrokeImg"), strokeImg));
		
		ChartTypeComboBox arcCombo = new ChartTypeComboBox();
		arcCombo.setEditable(true);
		arcCombo.addItem("0");
		arcCombo.addItem("5");
		arcCombo.addItem("10");
		arcCombo.addItem("15");
		arcCombo.addItem("20");
		arcCombo.addItem("30");
		arcCombo.addItem("40");
		arcCombo.addItem("-1");
		list2.add(new FormField("arc", Messages.getText("doc.a.Arc"), arcCombo));
		
		list2.add(new FormField("line", Messages.getText("doc.a.Line"),
                new BitPatternPopup()));

		// layoutLine uses the shared check box editor.
		list2.add(new FormField("layoutLine", Messages.getText("doc.a.LayoutLine"), 
				createCheckBox()));

		// Fill section: fill color, gradient, second color, image and ratio.
		list2.add(createSectionHeader(Messages.getText("doc.a.Fill"), 
				new String[]{"fillColor", "fillImg", "fillColor2", "gradual", 
				"fillPercent", "fillRatio"}));

		list2.add(new FormField("fillColor", Messages.getText("doc.a.FillColor"), 
                new ColorField(Color.WHITE, "cfill")));

        list2.add(new FormField("gradual", Messages.getText("doc.a.Gradual"), 
                new ColorSwatchButton()));

        list2.add(new FormField("fillColor2", Messages.getText("doc.a.FillColor2"), 
                new ColorField(Color.WHITE, "cfill2")));
        
		ImageField fillImg = new ImageField(builder);
		fillImg.setButtonIcon(Resource.getIcon("cfill&img"));
		list2.add(new FormField("fillImg", Messages.getText("doc.a.FillImg"), fillImg));
		
		// fillRatio offers 0 to 1 in tenths and an expression, with an empty default.
		ChartTypeComboBox fillRatioCombo = ChartTypeComboBox.createCombo(
				"0,0.1,0.2,0.3,0.4,0.5,0.6,0.7,0.8,0.9,1,$[page/pages]".split(","), "");
		list2.add(new FormField("fillRatio", Messages.getText("doc.a.FillRatio"), fillRatioCombo));
    }
    
    /**
     * Image form, type index 5: source, draw type and shape. The adjust entries add a side suffix
     * to the base value, such as DRAW_ADJUST followed by left.
     */
    private ArrayList drawProperties() {
        ArrayList list = new ArrayList();
        ChartTypeComboBox drawTypeCombo = new ChartTypeComboBox();
        drawTypeCombo.addItem(new ChartTypeItem(ImageElement.DRAW_ZOOM, 
        		Messages.getText("doc.DrawTypeZoom")));
        drawTypeCombo.addItem(new ChartTypeItem(ImageElement.DRAW_REPEAT, 
        		Messages.getText("doc.DrawTypeRepeat")));
        drawTypeCombo.addItem(new ChartTypeItem(ImageElement.DRAW_9GRID, 
        		Messages.getText("doc.DrawType9Grid")));
        drawTypeCombo.addItem(new ChartTypeItem(ImageElement.DRAW_4CORNER, 
        		Messages.getText("doc.DrawType4Corner")));
        drawTypeCombo.addItem(new ChartTypeItem(ImageElement.DRAW_FACT, 
        		Messages.getText("doc.DrawTypeFact")));
        drawTypeCombo.addItem(new ChartTypeItem(ImageElement.DRAW_CENTER, 
        		Messages.getText("doc.DrawTypeCenter")));
        drawTypeCombo.addItem(new ChartTypeItem(ImageElement.DRAW_ADJUST, 
                Messages.getText("doc.DrawTypeAdjust")));
        drawTypeCombo.addItem(new ChartTypeItem(ImageElement.DRAW_ADJUST + "left", 
                Messages.getText("doc.DrawTypeAdjustLeft")));
        drawTypeCombo.addItem(new ChartTypeItem(ImageElement.DRAW_ADJUST + "right", 
                Messages.getText("doc.DrawTypeAdjustRight")));
        drawTypeCombo.addItem(new ChartTypeItem(ImageElement.DRAW_ADJUST + "top", 
                Messages.getText("doc.DrawTypeAdjustTop")));
        drawTypeCombo.addItem(new ChartTypeItem(ImageElement.DRAW_ADJUST + "bottom", 
                Messages.getText("doc.DrawTypeAdjustBottom")));
		
        list.add(new FormField("src", Messages.getText("doc.a.Src"), new ImageField(builder)));
		list.add(new FormField("drawType", Messages.getText("doc.DrawType"),
                drawTypeCombo));
        list.add(new FormField("shape", Messages.getText("doc.a.Shape"), new ShapeToolbar(builder)));
        
        return finishProperties(list);
    }
    
    /**
     * Built-in image filters keyed by value with localized labels; a LinkedHashMap keeps insertion
     * order, which becomes the combo order, starting with the empty value for no filter.
     */
    public static Map filterMap() {
        LinkedHashMap filters = new LinkedHashMap();
        filters.put("", Messages.getText("doc.FilterNone"));
        filters.put("transparent", Messages.getText("doc.FilterTransparent"));
        filters.put("gradual", Messages.getText("doc.FilterGradual"));
        filters.put("gray", Messages.getText("doc.FilterGray"));
        filters.put("bin", Messages.getText("doc.FilterBin"));
        filters.put("quantize", Messages.getText("doc.FilterQuantize"));
        filters.put("contrast", Messages.getText("doc.FilterContrast"));
        filters.put("invert", Messages.getText("doc.FilterInvert"));
        filters.put("replace", Messages.getText("doc.FilterReplace"));
        filters.put("scale", Messages.getText("doc.FilterScale"));
        filters.put("fliph", Messages.getText("doc.FilterFliph"));
        filters.put("flipv", Messages.getText("doc.FilterFlipv"));
        filters.put("fliphv", Messages.getText("doc.FilterFliphv"));
        filters.put("rotate", Messages.getText("doc.FilterRotate"));
        filters.put("shear", Messages.getText("doc.FilterShear"));
        filters.put("perspective", Messages.getText("doc.FilterPerspective"));
        filters.put("mirror", Messages.getText("doc.FilterMirror"));
        filters.put("twirl", Messages.getText("doc.FilterTwirl"));
        filters.put("circle", Messages.getText("doc.FilterCircle"));
        filters.put("kaleidoscope", Messages.getText("doc.FilterKaleidoscope"));
        filters.put("glow", Messages.getText("doc.FilterGlow"));
        filters.put("light", Messages.getText("doc.FilterLight"));
        filters.put("glint", Messages.getText("doc.FilterGlint"));
        filters.put("shadow", Messages.getText("doc.FilterShadow"));
        filters.put("blur", Messages.getText("doc.FilterBlur"));
        filters.put("chrome", Messages.getText("doc.FilterChrome"));
        filters.put("3d", Messages.getText("doc.Filter3d"));
        filters.put("sharpen", Messages.getText("doc.FilterSharpen"));
        filters.put("edge", Messages.getText("doc.FilterEdge"));
        filters.put("emboss", Messages.getText("doc.FilterEmboss"));
        filters.put("feedback", Messages.getText("doc.FilterFeedback"));
        filters.put("weave", Messages.getText("doc.FilterWeave"));
        filters.put("crystallize", Messages.getText("doc.FilterCrystallize"));
        filters.put("oil", Messages.getText("doc.FilterOil"));
        filters.put("dissolve", Messages.getText("doc.FilterDissolve"));
        return filters;
    }
    
    /**
     * Filter combo: built-in filters first, then each XImgFilter in ImageFilters.filters, if that
     * list exists, by name and description.
     */
    public static ChartTypeComboBox createFilterCombo() {
        ChartTypeComboBox filterCombo = new ChartTypeComboBox();
        
        Map filters = filterMap();
        for(String key: (Set<String>)filters.keySet()) {
            filterCombo.addItem(new ChartTypeItem(key, (String)filters.get(key)));
        }
        if(ImageFilters.filters != null) {
            for(int i = 0; i < ImageFilters.filters.size(); i++) {
                XImgFilter ximgFilter = (XImgFilter)ImageFilters.filters.get(i);
                filterCombo.addItem(new ChartTypeItem(ximgFilter.getName(), 
                    ximgFilter.getDescription()));
            }
        }
        return filterCombo;
    }

    /**
     * Filter section: filter, parameters and target, added in that order.
     */
    private void addFilterProperties(ArrayList list) {
        list.add(createSectionHeader(Messages.getText("doc.Filter"), 
                new String[]{"filter", "filterTarget", "filterParam"}));

        list.add(new FormField("filter", Messages.getText("doc.Filter"), createFilterCombo()));
		
        // The parameter button opens the builder's shared filter dialog on the selected filter and
        // this field's own text; getValue without argument is the panel's text, the qualified call
        // reads the form.
        ActionPanel actionPanel = new ActionPanel() {
            @Override
            protected void runAction() {
                FilterDialog dialog = builder.getFilterDialog();
                dialog.selectFilter(DocPropertyPanel.this.getValue("filter"), getValue());
                dialog.setVisible(true);
            }
		};
        actionPanel.setButtonIcon(Resource.getIcon("param"));
        list.add(new FormField("filterParam", Messages.getText("doc.FilterParam"), actionPanel));

        ChartTypeComboBox targetCombo = new ChartTypeComboBox();
        targetCombo.addItem(new ChartTypeItem("all", 
        		Messages.getText("doc.FilterTargetAll")));
        targetCombo.addItem(new ChartTypeItem("shape", 
        		Messages.getText("doc.FilterTargetShape")));
        targetCombo.addItem(new ChartTypeItem("content", 
        		Messages.getText("doc.FilterTargetContent")));
        list.add(new FormField("filterTarget", Messages.getText("doc.FilterTarget"), targetCombo));
    }
    
    /**
     * Polygon form, index 21: point count 3 to 10, default 3.
     */
    private ArrayList pointsProperties() {
        ArrayList list = new ArrayList();
        
        String pointsCntValues = "3,4,5,6,7,8,9,10";
        list.add(new FormField("points", Messages.getText("doc.a.Points"),
                ChartTypeComboBox.createCombo(pointsCntValues.split(","), "3")));
		return finishProperties(list);
    }
    
    /**
     * Path form, index 22: shape, a subset of the image draw types and a repeat count 1 to 10
     * defaulting to 1.
     */
    private ArrayList patternProperties() {
        ArrayList list = new ArrayList();
        
        list.add(new FormField("shape", Messages.getText("doc.a.Shape"), new ShapeToolbar(builder)));
        
        ChartTypeComboBox drawTypeCombo = new ChartTypeComboBox();
        drawTypeCombo.addItem(new ChartTypeItem(ImageElement.DRAW_ZOOM, 
        		Messages.getText("doc.DrawTypeZoom")));
        drawTypeCombo.addItem(new ChartTypeItem(ImageElement.DRAW_FACT, 
        		Messages.getText("doc.DrawTypeFact")));
        drawTypeCombo.addItem(new ChartTypeItem(ImageElement.DRAW_ADJUST, 
                Messages.getText("doc.DrawTypeAdjust")));
        drawTypeCombo.addItem(new ChartTypeItem(ImageElement.DRAW_ADJUST + "left", 
                Messages.getText("doc.DrawTypeAdjustLeft")));
        drawTypeCombo.addItem(new ChartTypeItem(ImageElement.DRAW_ADJUST + "right", 
                Messages.getText("doc.DrawTypeAdjustRight")));
        drawTypeCombo.addItem(new ChartTypeItem(ImageElement.DRAW_ADJUST + "top", 
                Messages.getText("doc.DrawTypeAdjustTop")));
        drawTypeCombo.addItem(new ChartTypeItem(ImageElement.DRAW_ADJUST + "bottom", 
                Messages.getText("doc.DrawTypeAdjustBottom")));
        
		list.add(new FormField("drawType", Messages.getText("doc.DrawType"),
                drawTypeCombo));

        String repeatCntValues = "1,2,3,4,5,6,7,8,9,10";
        list.add(new FormField("repeat", Messages.getText("doc.a.Repeat"),
                ChartTypeComboBox.createCombo(repeatCntValues.split(","), "1")));
        
        return finishProperties(list);
    }
    
    /**
     * Group form, index 17: text edited in an XdocDialog and the same draw type subset as the Path
     * form.
     */
    private ArrayList groupProperties() {
        ArrayList list = new ArrayList();

        list.add(new FormField("text", Messages.getText("doc.CompGroup"), new XdocDialog(builder)));
        
        ChartTypeComboBox drawTypeCombo = new ChartTypeComboBox();
        drawTypeCombo.addItem(new ChartTypeItem(ImageElement.DRAW_ZOOM, 
        		Messages.getText("doc.DrawTypeZoom")));
        drawTypeCombo.addItem(new ChartTypeItem(ImageElement.DRAW_FACT, 
        		Messages.getText("doc.DrawTypeFact")));
        drawTypeCombo.addItem(new ChartTypeItem(ImageElement.DRAW_ADJUST, 
                Messages.getText("doc.DrawTypeAdjust")));
        drawTypeCombo.addItem(new ChartTypeItem(ImageElement.DRAW_ADJUST + "left", 
                Messages.getText("doc.DrawTypeAdjustLeft")));
        drawTypeCombo.addItem(new ChartTypeItem(ImageElement.DRAW_ADJUST + "right", 
                Messages.getText("doc.DrawTypeAdjustRight")));
        drawTypeCombo.addItem(new ChartTypeItem(ImageElement.DRAW_ADJUST + "top", 
                Messages.getText("doc.DrawTypeAdjustTop")));
        drawTypeCombo.addItem(new ChartTypeItem(ImageElement.DRAW_ADJUST + "bottom", 
                Messages.getText("doc.DrawTypeAdjustBottom")));
        
		list.add(new FormField("drawType", Messages.getText("doc.DrawType"),
                drawTypeCombo));
        
		return finishProperties(list);
    }

    /**
     * Table form, index 18: header and footer row counts, their repetition, data, row count,
     * merge, and an input section whose target type is table or a chart type.
     */
    private ArrayList tableProperties() {
        ArrayList list = new ArrayList();
        ChartTypeComboBox headerRowCountCombo = ChartTypeComboBox.createCombo("0,1,2,3,4,5".split(","), "0");
        list.add(new FormField("header", Messages.getText("doc.a.Header"), headerRowCountCombo));
        ChartTypeComboBox footerRowCountCombo = ChartTypeComboBox.createCombo("0,1,2,3,4,5".split(","), "0");
        list.add(new FormField("footer", Messages.getText("doc.a.Footer"), footerRowCountCombo));
        
        ChartTypeComboBox repeatCombo = new ChartTypeComboBox();
        // The empty entry means no repetition; header,footer repeats both.
        repeatCombo.addItem(new ChartTypeItem("", ""));
        repeatCombo.addItem(new ChartTypeItem("header", 
        		Messages.getText("doc.a.HFRepeatHeader")));
        repeatCombo.addItem(new ChartTypeItem("footer", 
        		Messages.getText("doc.a.HFRepeatFooter")));
        repeatCombo.addItem(new ChartTypeItem("header,footer", 
        		Messages.getText("doc.a.HFRepeatHeaderFooter")));
        list.add(new FormField("hfRepeat", Messages.getText("doc.a.HFRepeat"), repeatCombo));
        
        list.add(new FormField("data", Messages.getText("doc.a.Data"), 
                new DataSetEditField(builder)));
        
        ChartTypeComboBox rowCountComboBox = ChartTypeComboBox.createCombo(
                new String[]{"0", "5", "10", "15", "20", "30"}, "0");
        list.add(new FormField("rowCount", Messages.getText("doc.a.RowCount"), rowCountComboBox));
        list.add(new FormField("merge", Messages.getText("doc.a.Merge"), createCheckBox()));

        list.add(createSectionHeader(Messages.getText("doc.CompInput"), 
        		new String[]{"input", "tarType"}));
        list.add(new FormField("input", Messages.getText("doc.CompInput"), createCheckBox()));

        ChartTypeComboBox tarTypeCombo = new ChartTypeComboBox();
		tarTypeCombo.addItem(new ChartTypeItem("table", Messages.getText("doc.CompTable")));

		// Each chart type from ComponentFactory becomes chart: followed by its value.
		List comps = ComponentFactory.getChartTypes();
		for(int i = 0; i < comps.size(); i++) {
			ChartTypeItem item = (ChartTypeItem)comps.get(i);
			tarTypeCombo.addItem(new ChartTypeItem("chart:" + item.value, item.label));
		}
		
        list.add(new FormField("tarType", Messages.getText("doc.a.TarType"), tarTypeCombo));
		
		return finishProperties(list);
    }

   /**
    * Check box editor with a single space as text and the text-field border painted around it.
    */
   private JComponent createCheckBox() {
        JCheckBox checkBox = new JCheckBox(" ");
        checkBox.setBorder(SwingUtil.getTextFieldBorder());
        checkBox.setBorderPainted(true);
		return checkBox;
    }

   /**
    * Input form, index 24: input type, value and option expressions, display settings, target type
    * and a validation section. It has its own tooltip field, so buildProperties adds neither the
    * shared tooltip nor the shared visible field.
    */
   private ArrayList inputProperties() {
        ArrayList list = new ArrayList();
        
        ChartTypeComboBox typeCombo = new ChartTypeComboBox();
        typeCombo.addItem(new ChartTypeItem("text", Messages.getText("doc.input.text")));
        typeCombo.addItem(new ChartTypeItem("textarea", Messages.getText("doc.input.textarea")));
        typeCombo.addItem(new ChartTypeItem("label", Messages.getText("doc.input.label")));
        typeCombo.addItem(new ChartTypeItem("xlabel", Messages.getText("doc.input.xlabel")));
        typeCombo.addItem(new ChartTypeItem("html", Messages.getText("doc.input.html")));
        typeCombo.addItem(new ChartTypeItem("date", Messages.getText("doc.input.date")));
        typeCombo.addItem(new ChartTypeItem("time", Messages.getText("doc.input.time")));
        typeCombo.addItem(new ChartTypeItem("datetime", Messages.getText("doc.input.datetime")));
        typeCombo.addItem(new ChartTypeItem("password", Messages.getText("doc.input.password")));
        typeCombo.addItem(new ChartTypeItem("spinner", Messages.getText("doc.input.spinner")));
        typeCombo.addItem(new ChartTypeItem("slider", Messages.getText("doc.input.slider")));
        typeCombo.addItem(new ChartTypeItem("combo", Messages.getText("doc.input.combo")));
        typeCombo.addItem(new ChartTypeItem("select", Messages.getText("doc.input.select")));
        typeCombo.addItem(new ChartTypeItem("list", Messages.getText("doc.input.list")));
        typeCombo.addItem(new ChartTypeItem("radio", Messages.getText("doc.input.radio")));
        typeCombo.addItem(new ChartTypeItem("check", Messages.getText("doc.input.check")));
        typeCombo.addItem(new ChartTypeItem("pcheck", Messages.getText("doc.input.pcheck")));
        typeCombo.addItem(new ChartTypeItem("xselect", Messages.getText("doc.input.xselect")));
        typeCombo.addItem(new ChartTypeItem("image", Messages.getText("doc.input.image")));
        typeCombo.addItem(new ChartTypeItem("color", Messages.getText("doc.input.color")));
        typeCombo.addItem(new ChartTypeItem("audio", Messages.getText("doc.input.audio")));
        typeCombo.addItem(new ChartTypeItem("video", Messages.getText("doc.input.video")));
        typeCombo.addItem(new ChartTypeItem("file", Messages.getText("doc.input.file")));
        typeCombo.addItem(new ChartTypeItem("xdoc", Messages.getText("doc.input.xdoc")));
        typeCombo.addItem(new ChartTypeItem("sign", Messages.getText("doc.input.sign")));
        typeCombo.addItem(new ChartTypeItem("verify", Messages.getText("doc.input.verify")));
        typeCombo.addItem(new ChartTypeItem("barcode", Messages.getText("doc.input.barcode")));
        typeCombo.addItem(new ChartTypeItem("button", Messages.getText("doc.input.button")));
        typeCombo.addItem(new ChartTypeItem("stat", Messages.getText("doc.input.stat")));
        list.add(new FormField("type", Messages.getText("doc.a.Type"), typeCombo));
        
        // The value and option buttons open the expression dialog in input mode on the current
        // text and apply the confirmed choice.
        list.add(new FormField("value", Messages.getText("doc.a.Value"), new LabeledToolBar() {
            @Override
            protected void onButton() {
                SelectExpressionDialog dialog = new SelectExpressionDialog(builder);
                dialog.setLocationRelativeTo(this);
                dialog.showExpressionPanel(DocPropertyPanel.this.getValue("value"), "input");
                if(dialog.confirmed) {
                    setText2(dialog.getSelected());
                    applyProperty("value", dialog.getSelected());
                }
            }
        }));
        list.add(new FormField("option", Messages.getText("doc.a.Option"), new LabeledToolBar() {
            @Override
            protected void onButton() {
                SelectExpressionDialog dialog = new SelectExpressionDialog(builder);
                dialog.setLocationRelativeTo(this);
                dialog.showExpressionPanel(DocPropertyPanel.this.getValue("option"), "input");
                if(dialog.confirmed) {
                    setText2(dialog.getSelected());
                    applyProperty("option", dialog.getSelected());
                }
            }
        }));
        list.add(new FormField("tooltip", Messages.getText("doc.ToolTip"), new InputField()));
        list.add(new FormField("font", Messages.getText("doc.Font"), new InputField()));
        list.add(new FormField("format", Messages.getText("doc.a.Format"), createFormatCombo()));
        list.add(new FormField("enable", Messages.getText("doc.a.Enable"), createCheckBox()));
        list.add(new FormField("visible", Messages.getText("doc.a.Visible"), createCheckBox()));
        
        ChartTypeComboBox tarTypeCombo = new ChartTypeComboBox();
        tarTypeCombo.setEditable(true);
        // The empty value stands for content; the barcode entries carry the symbology after a
        // colon.
        tarTypeCombo.addItem(new ChartTypeItem("", Messages.getText("doc.a.TarTypeContent")));
        tarTypeCombo.addItem(new ChartTypeItem("rect", Messages.getText("doc.CompRect")));
        tarTypeCombo.addItem(new ChartTypeItem("input", Messages.getText("doc.CompInput")));
        tarTypeCombo.addItem(new ChartTypeItem("stext", Messages.getText("doc.CompSText")));
        tarTypeCombo.addItem(new ChartTypeItem("barcode:QRCode", 
                Messages.getText("doc.CompBarcode") + ":QRCode"));
        tarTypeCombo.addItem(new ChartTypeItem("barcode:PDF417", 
                Messages.getText("doc.CompBarcode") + ":PDF417"));
        tarTypeCombo.addItem(new ChartTypeItem("barcode:Code39", 
                Messages.getText("doc.CompBarcode") + ":Code39"));
        tarTypeCombo.addItem(new ChartTypeItem("barcode:Code128", 
                Messages.getText("doc.CompBarcode") + ":Code128"));
        tarTypeCombo.addItem(new ChartTypeItem("table", Messages.getText("doc.CompTable")));
        tarTypeCombo.addItem(new ChartTypeItem("path", Messages.getText("doc.CompPath")));
        List comps = ComponentFactory.getChartTypes();
        for(int i = 0; i < comps.size(); i++) {
            ChartTypeItem item = (ChartTypeItem)comps.get(i);
            tarTypeCombo.addItem(new ChartTypeItem("chart:" + item.value, item.label));
        }
        list.add(new FormField("tarType", Messages.getText("doc.a.TarType"), tarTypeCombo));
        
        list.add(createSectionHeader(Messages.getText("doc.a.Validate"), 
                new String[]{"dataType", "length", "notNull", "minValue", "maxValue", "maxLength", 
                "minLength", "regExp", "regTip"}));
        // An empty entry first, for no data type; the list is editable.
        ChartTypeComboBox dataTypeCombo = new ChartTypeComboBox();
        dataTypeCombo.addItem("");
        dataTypeCombo.setEditable(true);
        dataTypeCombo.addItem(new ChartTypeItem("str", Messages.getText("doc.DataTypeStr")));
        dataTypeCombo.addItem(new ChartTypeItem("int", Messages.getText("doc.DataTypeInt")));
        dataTypeCombo.addItem(new ChartTypeItem("number", Messages.getText("doc.DataTypeNumber")));
        dataTypeCombo.addItem(new ChartTypeItem("date", Messages.getText("doc.DataTypeDate")));
        dataTypeCombo.addItem(new ChartTypeItem("time", Messages.getText("doc.DataTypeTime")));
        dataTypeCombo.addItem(new ChartTypeItem("datetime", Messages.getText("doc.DataTypeDatetime")));
        dataTypeCombo.addItem(new ChartTypeItem("email", Messages.getText("doc.DataTypeEmail")));
        list.add(new FormField("dataType", Messages.getText("doc.a.DataType"), dataTypeCombo));
        list.add(new FormField("notNull", Messages.getText("doc.a.NotNull"), createCheckBox()));
        list.add(new FormField("minLength", Messages.getText("doc.a.MinLength"), new InputField()));
        list.add(new FormField("maxLength", Messages.getText("doc.a.MaxLength"), new InputField()));
        list.add(new FormField("minValue", Messages.getText("doc.a.MinValue"), new InputField()));
        list.add(new FormField("maxValue", Messages.getText("doc.a.MaxValue"), new InputField()));
        list.add(new FormField("regExp", Messages.getText("doc.a.RegExp"), new InputField()));
        list.add(new FormField("regTip", Messages.getText("doc.a.RegTip"), new InputField()));
        return finishProperties(list);
   }

   /**
    * Barcode form, index 25: type, value, text display, font and alignment, the latter stored as
    * barAlign.
    */
   private ArrayList barcodeProperties() {
        ArrayList list = new ArrayList();
        
        list.add(new FormField("type", Messages.getText("doc.a.Type"), 
                FeaturesBarcodeDialog.createTypeCombo()));
        FormField valueField = new FormField("value", Messages.getText("doc.a.Value"), 
	            new ShortcutPanel(builder));
	    valueField.kind = 50;
        list.add(valueField);
        list.add(new FormField("withText", Messages.getText("doc.a.WithText"), createCheckBox()));

        FontComboBox fontCombo = createFontNameCombo();
        fontCombo.setPreferredSize(new Dimension(0, fontCombo.getPreferredSize().height));
        list.add(new FormField("fontName", Messages.getText("doc.FontName"), fontCombo));
        list.add(new FormField("fontSize", Messages.getText("doc.FontSize"), 
                Features.createFontSizeCombo()));
        
        ChartTypeComboBox alignCombo = new ChartTypeComboBox();
        alignCombo.addItem(new ChartTypeItem("left", Messages.getText("doc.AlignLeft")));
        alignCombo.addItem(new ChartTypeItem("center", Messages.getText("doc.AlignCenter")));
        alignCombo.addItem(new ChartTypeItem("right", Messages.getText("doc.AlignRight")));
        list.add(new FormField("barAlign", Messages.getText("doc.Align"), alignCombo));
        
		return finishProperties(list);
    }

   private ArrayList dictProperties() {
        ArrayList list = new ArrayList();
        
        // A custom editor: an editable combo with an edit button. The wrapper matches none of the
        // kinds bindListeners handles, so the wrapper itself gets the focus listener and the name
        // item.
        list.add(new FormField("item", Messages.getText("doc.a.DicItem"), new JComponent() {
        	ChartTypeComboBox combo;
        	{
        		setLayout(new BorderLayout());
        		combo = new ChartTypeComboBox();
                combo.setEditable(true);
    			add(combo, BorderLayout.CENTER);
    			JButton button = new JButton(Resource.getIcon("edit"));
    			add(button, BorderLayout.EAST);
    			button.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent event) {
							SelectDictionaryDialog dlg = new SelectDictionaryDialog(builder);
							// The dialog starts from the model's item attribute;
							// unwrapModel(currentObject) must give a model here.
							dlg.setDictionary((String)unwrapModel(currentObject).getAttribute("item", ""));
							if(dlg.confirmed) {
								// The confirmed dictionary is shown in the combo and applied as
								// item.
								combo.setSelectedItem(dlg.getDictionary());
								applyProperty("item", dlg.getDictionary());
							}
						}
        			});
    		}
		}));

        ChartTypeComboBox tarTypeCombo = new ChartTypeComboBox();
		tarTypeCombo.addItem(new ChartTypeItem("rect", Messages.getText("doc.a.TarTypeRect")));
        tarTypeCombo.addItem(new ChartTypeItem("content", 
        		Messages.getText("doc.a.TarTypeContent")));

        list.add(new FormField("tarType", Messages.getText("doc.a.TarType"), tarTypeCombo));
		
		return finishProperties(list);
    }    

   /**
    * Switch form, index 27. The item combo starts empty; showObject fills it with the cases each
    * time a switch is shown.
    */
   private ArrayList switchProperties() {
        ArrayList list = new ArrayList();
        
        ChartTypeComboBox itemCombo = new ChartTypeComboBox();
        itemCombo.setEditable(true);
		list.add(new FormField("item", Messages.getText("doc.a.SwitchItem"), itemCombo));

        ChartTypeComboBox tarTypeCombo = new ChartTypeComboBox();
		tarTypeCombo.addItem(new ChartTypeItem("rect", Messages.getText("doc.a.TarTypeRect")));
        tarTypeCombo.addItem(new ChartTypeItem("content", 
        		Messages.getText("doc.a.TarTypeContent")));
        list.add(new FormField("tarType", Messages.getText("doc.a.TarType"), tarTypeCombo));
		
		return finishProperties(list);
    }

    /**
     * Get the names and labels of the variables available for the given component.
     * @param component The component whose properties are listed.
     * @return List of String arrays, which include field name and label.
     */
    public ArrayList getFieldDescriptions(Object component) {
        // typeIndex builds the list if needed; every field with a non-empty value string is
        // listed, so headers and the trailing blank field, whose value is empty, drop out.
        ArrayList propertyList = componentLists[typeIndex(unwrapModel(component))];
        ArrayList vars = new ArrayList();
        for(int i = 0; i < propertyList.size(); i++) {
            FormField formField = (FormField)propertyList.get(i);
            if(formField.value.length() > 0) {
                vars.add(new String[]{formField.name, formField.value});
            }
            
			// At i 1, the name field right after the name header, extra variables are inserted: i
			// and n for table, for, page set, group and cross table views, with pagerowset first
			// for page sets and no n for while tools; for a TextElement, the attributes of its Ext
			// type.
			if(i == 1) {
				if(component instanceof TableBlock 
						|| component instanceof WhileTool 
						|| component instanceof ForBlock
						|| component instanceof PageSetView
						|| component instanceof GroupElement
						|| component instanceof CrossTableView) {
					if(component instanceof PageSetView) {
						vars.add(new String[]{"pagerowset", Messages.getText("doc.a.PageRowSet")});
					}
					vars.add(new String[]{"i", Messages.getText("doc.a.i")});
					if(!(component instanceof WhileTool)) {
						vars.add(new String[]{"n", Messages.getText("doc.a.n")});
					}
				} else if(component instanceof TextElement) {
                    // The type is matched in typeCombo and its index used into
                    // ExtElement.getDefinitions(), which share one order; a failing lookup stops
                    // the search.
                    String type = (String)((ExtElement)((TextElement)component).element)
                            .getAttribute("type", "");
                    for(int j = 0; j < typeCombo.getItemCount(); j++) {
                        if(((ChartTypeItem)typeCombo.getItemAt(j)).value.equals(type)) {
			                try {
						        ArrayList atts = ((ListItem)ExtElement.getDefinitions().get(j))
						        	.children;
					        	for(int k = 0; k < atts.size(); k++) {
					        		vars.add(new String[]{((ExtAttribute)atts.get(k)).name, 
				        				((ExtAttribute)atts.get(k)).getLabel()});
		        				}
		        				break;
			                } catch(HgException e) {
			                	break;
			                }
                        }
                    }
				}
			}
        }
        
        // Table, while and for blocks also get totalWidth and totalHeight, and every list ends
        // with text.
        if(component instanceof TableBlock 
        		|| component instanceof WhileTool || component instanceof ForBlock) {
            vars.add(new String[]{"totalWidth", Messages.getText("doc.a.TotalWidth")});
            vars.add(new String[]{"totalHeight", Messages.getText("doc.a.TotalHeight")});
        }
        
        vars.add(new String[]{"text", Messages.getText("swing.Text")});
        return vars;
    }
    
    /**
     * Chart form, index 11: chart type, titles, axis labels, legend, palette, font, then a data
     * section.
     */
    private ArrayList crossTabProperties() {
        ArrayList list = new ArrayList();
        ChartTypeComboBox typeCombo = ComponentFactory.createChartTypeCombo();
        list.add(new FormField("type", Messages.getText("doc.a.Type"), typeCombo));
        list.add(new FormField("title", Messages.getText("doc.a.Title"), new InputField()));
        list.add(new FormField("subTitle", Messages.getText("doc.a.SubTitle"), new InputField()));
        
        ChartTypeComboBox row1Label = new ChartTypeComboBox();
        row1Label.setEditable(true);
        row1Label.addItem("");
        row1Label.addItem(new ChartTypeItem("hidden", Messages.getText("doc.a.Hidden")));
        list.add(new FormField("labelX", Messages.getText("doc.a.labelX"), row1Label));

        ChartTypeComboBox column1Label = new ChartTypeComboBox();
        column1Label.setEditable(true);
        column1Label.addItem("");
        column1Label.addItem(new ChartTypeItem("hidden", Messages.getText("doc.a.Hidden")));
        list.add(new FormField("labelY", Messages.getText("doc.a.labelY"), column1Label));

        ChartTypeComboBox legendCombo = new ChartTypeComboBox();
        legendCombo.addItem(new ChartTypeItem("auto", Messages.getText("doc.a.Auto")));
        legendCombo.addItem(new ChartTypeItem("top", Messages.getText("doc.a.Top")));
        legendCombo.addItem(new ChartTypeItem("bottom", Messages.getText("doc.a.Bottom")));
        legendCombo.addItem(new ChartTypeItem("left", Messages.getText("doc.a.Left")));
        legendCombo.addItem(new ChartTypeItem("right", Messages.getText("doc.a.Right")));
        legendCombo.addItem(new ChartTypeItem("hidden", Messages.getText("doc.a.Hidden")));
        list.add(new FormField("legend", Messages.getText("doc.a.Legend"), legendCombo));
        
        list.add(new FormField("palette", Messages.getText("doc.a.Palette"), 
                new AutoGenerateField()));
        
        FontComboBox fontCombo = createFontNameCombo();
        fontCombo.setPreferredSize(new Dimension(0, fontCombo.getPreferredSize().height));
        list.add(new FormField("fontName", Messages.getText("doc.FontName"), fontCombo));
        ChartTypeComboBox fontSizeCombo = Features.createFontSizeCombo();
        // hidden is inserted at position 1 of the font sizes, right after the first entry.
        fontSizeCombo.insertItemAt(new ChartTypeItem("hidden", Messages.getText("doc.a.Hidden")), 
        		1);
        list.add(new FormField("fontSize", Messages.getText("doc.FontSize"), 
                fontSizeCombo));
        list.add(new FormField("fontColor", Messages.getText("doc.FontColor"), 
                new ColorField(Color.BLACK, "cfont")));
        
        list.add(createSectionHeader(Messages.getText("doc.a.Data"), 
                new String[]{"data", "dataItem", "rowset", "conn", "sql", "maxRows"}));

        list.add(new FormField("data", Messages.getText("doc.a.Data"), 
                new DataSourceDialogField(builder)));

        list.add(new FormField("dataItem", Messages.getText("doc.a.DataItem"), 
                new DataSetField()));

        // The row set fields are reused without data and direction, since data is already covered
        // by DataSourceDialogField above.
        ArrayList rowSetProperties = rowSetProperties();
        removeProperty(rowSetProperties, "data");
        removeProperty(rowSetProperties, "direction");
        list.addAll(rowSetProperties);
        
        list.add(new FormField("maxRows", Messages.getText("doc.a.MaxRows"), 
        		ChartTypeComboBox.createCombo("0,100,200,500,1000".split(","), "0")));
        
        return finishProperties(list);
    }
    
    /**
     * Removes the first field of that name only; a missing name leaves the list unchanged.
     */
    private void removeProperty(ArrayList list, String name) {
        for(int i = 0; i < list.size(); i++) {
            if(((FormField)list.get(i)).name.equals(name)) {
                list.remove(i);
                break;
            }
        }
    }
    
    /**
     * Cell form, index 19: direction v or h, data, conn when the database feature is on, sql and
     * row count.
     */
    private ArrayList dataSourceProperties() {
        ArrayList list = new ArrayList();
        ChartTypeComboBox directionCombo = new ChartTypeComboBox();
        directionCombo.addItem(new ChartTypeItem("v", Messages.getText("doc.a.DirectionV")));
        directionCombo.addItem(new ChartTypeItem("h", Messages.getText("doc.a.DirectionH")));
        list.add(new FormField("direction", Messages.getText("doc.a.Direction"), directionCombo));
        list.add(new FormField("data", Messages.getText("doc.a.Data"), 
                new DataSetEditField(builder)));

        ChartTypeComboBox connCombo = new ChartTypeComboBox();
        connCombo.setEditable(true);
        if(Features.isDbEnabled()) {
        	list.add(new FormField("conn", Messages.getText("doc.Conn"), new ConnEditor(builder)));
        }

        LabeledToolBar sql = new QueryBuilderField(builder);
		list.add(new FormField("sql", Messages.getText("doc.a.Sql"), sql));        
        ChartTypeComboBox rowCountComboBox = ChartTypeComboBox.createCombo(
                new String[]{"0", "5", "10", "15", "20", "30"}, "0");
        list.add(new FormField("rowCount", Messages.getText("doc.a.RowCount"), rowCountComboBox));

        return finishProperties(list);
    }
    
    /**
     * If form, index 6: target type and its own condition, so buildProperties adds no shared
     * condition.
     */
    private ArrayList conditionProperties() {
        ArrayList list = new ArrayList();
        
	    ChartTypeComboBox tarTypeCombo = new ChartTypeComboBox();
	    tarTypeCombo.addItem(new ChartTypeItem("rect", Messages.getText("doc.a.TarTypeRect")));
	    tarTypeCombo.addItem(new ChartTypeItem("content", 
	    		Messages.getText("doc.a.TarTypeContent")));
	    
	    list.add(new FormField("tarType", Messages.getText("doc.a.TarType"), tarTypeCombo));
        list.add(new FormField("condition", Messages.getText("doc.a.Condition"), 
		        new ShortcutPanel(builder)));

        return finishProperties(list);
    }

    /**
     * Direction field with four choices as a bare list; callers add fields and complete it.
     */
    private ArrayList directionProperties() {
        ArrayList list = new ArrayList();
        ChartTypeComboBox directionCombo = new ChartTypeComboBox();
        directionCombo.addItem(new ChartTypeItem("v", Messages.getText("doc.a.DirectionV")));
        directionCombo.addItem(new ChartTypeItem("h", Messages.getText("doc.a.DirectionH")));
        directionCombo.addItem(new ChartTypeItem("c", Messages.getText("doc.a.DirectionC")));
        directionCombo.addItem(new ChartTypeItem("i", Messages.getText("doc.a.DirectionI")));
        list.add(new FormField("direction", Messages.getText("doc.a.Direction"), directionCombo));
        return list;
    }
    
    /**
     * While form, index 10: direction plus its own condition, which keeps the shared condition
     * out.
     */
    private ArrayList directionConditionProperties() {
        ArrayList list = directionProperties();
        list.add(new FormField("condition", Messages.getText("doc.a.Condition"), 
                new ShortcutPanel(builder)));
        return finishProperties(list);
    }
    
    /**
     * For form, index 7: direction, from with default 1 and to with default 10.
     */
    private ArrayList rangeProperties() {
        ArrayList list = directionProperties();

        list.add(new FormField("from", Messages.getText("doc.a.From"), new InputField("1")));
        list.add(new FormField("to", Messages.getText("doc.a.To"), 
                ChartTypeComboBox.createCombo("1,2,3,4,5,6,7,8,9,10".split(","), "10")));

        return finishProperties(list);
    }
    
    /**
     * A header field named by its text with an empty label, whose SectionHeader lists the names of
     * the fields in its section.
     */
    private FormField createSectionHeader(String text, String[] names) {
        return new FormField(text, "", new SectionHeader(text, names));
    }
    
    /**
     * Shared row set fields: direction, data, rowset keys, conn when the database feature is on,
     * and sql. Returned unfinished so callers can add or remove fields first.
     */
    private ArrayList rowSetProperties() {
        ArrayList list = directionProperties();
        list.add(new FormField("data", Messages.getText("doc.a.Data"), 
                new DataSetEditField(builder)));
        
        KeyListPanel keyListPanel = new KeyListPanel(builder);
        list.add(new FormField("rowset", Messages.getText("doc.RowSet"), keyListPanel));
        
        ChartTypeComboBox connCombo = new ChartTypeComboBox();
        connCombo.setEditable(true);
        if(Features.isDbEnabled()) {
        	list.add(new FormField("conn", Messages.getText("doc.Conn"), new ConnEditor(builder)));
        }
        
		LabeledToolBar sql = new QueryBuilderField(builder);
		
		list.add(new FormField("sql", Messages.getText("doc.a.Sql"), sql));
		return list;
    }

    /**
     * Cross form, index 14: row set fields without direction, plus left and top group items and
     * stat items.
     */
    private ArrayList groupStatProperties() {
        ArrayList list = rowSetProperties();
        for(int i = 0; i < list.size(); i++) {
            if(((FormField)list.get(i)).name.equals("direction")) {
                list.remove(i);
                break;
            }
        }
        list.add(new FormField("leftGroupItems", Messages.getText("doc.a.LeftGroupItems"), 
                new InputField()));
        list.add(new FormField("topGroupItems", Messages.getText("doc.a.TopGroupItems"), 
                new InputField()));
        list.add(new FormField("statItems", Messages.getText("doc.a.StatItems"), new InputField()));
        return finishProperties(list);
    }
    
    /**
     * GroupSet form, index 15: row set fields without direction, plus group items and stat items.
     */
    private ArrayList cdocGroupProperties() {
        ArrayList list = rowSetProperties();
        for(int i = 0; i < list.size(); i++) {
            if(((FormField)list.get(i)).name.equals("direction")) {
                list.remove(i);
                break;
            }
        }
        list.add(new FormField("groupItems", Messages.getText("doc.a.GroupItems"), 
                new InputField()));
        list.add(new FormField("statItems", Messages.getText("doc.a.StatItems"), new InputField()));
        return finishProperties(list);
    }
    
    /**
     * PageSet form, index 16: row set fields plus pageRows from 5 to 50 in steps of 5, the loop
     * adding i times 5 for i from 1 to 10.
     */
    private ArrayList pageProperties() {
        ArrayList list = rowSetProperties();
        
        ChartTypeComboBox rowCountComboBox = new ChartTypeComboBox();
        rowCountComboBox.setEditable(true);
        for(int i = 1; i < 11; i++) {
            rowCountComboBox.addItem(String.valueOf(i * 5));
        }
        list.add(new FormField("pageRows", Messages.getText("doc.a.PageRows"), rowCountComboBox));
        return finishProperties(list);
    }
    
    /**
     * Field form, index 9: the row set fields and the shared sections only.
     */
    private ArrayList blankRowSetProperties() {
        ArrayList list = rowSetProperties();
        return finishProperties(list);
    }
    
    /**
     * List form, index 8: row set fields plus a row count defaulting to 0.
     */
    private ArrayList extProperties() {
        ArrayList list = rowSetProperties();
        
        ChartTypeComboBox rowCountComboBox = ChartTypeComboBox.createCombo(
                new String[]{"0", "5", "10", "15", "20", "30"}, "0");
        list.add(new FormField("rowCount", Messages.getText("doc.a.RowCount"), rowCountComboBox));
        return finishProperties(list);
    }

	/**
	 * Holds the form of the current type or the document; showObject swaps its viewport view.
	 */
	private JScrollPane scrollPane = new JScrollPane();
	/**
	 * Document form, built once by getDocPanel.
	 */
	private JPanel docPanel = null;
	private ArrayList docItems;
	DocBuilder builder;
	public JToolBar propertyToolBar;
	/**
	 * Set while the form is filled by code; applyProperty and the dialog-opening listeners ignore
	 * events while it is true.
	 */
	private boolean updating = false;
	/**
	 * Selected object whose attributes are shown; null means the document.
	 */
	public Object currentObject;
	/**
	 * Nested Ext attribute panels by definition name, filled by getTypePanel.
	 */
	private Map componentCache = new HashMap();
	/**
	 * Query designer reused by refreshQuery.
	 */
	private QueryDesigner dbPanel = null;

    public JPanel contentPanel;

	/**
	 * Index of the form shown, into componentTypes; applyProperty and getField branch on it.
	 */
	int currentType = 0;
	/**
	 * Param editor shared by the CDoc and Http forms.
	 */
	private NestedPropertyPanel chartEditor;

	/**
	 * Holder in the Ext form into which showObject places the type's attribute panel.
	 */
	private ContentPanel extAttrEditor;

	/**
	 * Value of the last focused or action-changed field, recorded by focusGained and
	 * actionPerformed.
	 */
	protected String lastValue = "";

	/**
	 * Name of the field holding focus, whose edit may not be applied yet; showObject applies it
	 * before switching objects.
	 */
	private String focusedName = null;

    private ChartTypeComboBox defaultCombo = new ChartTypeComboBox();

    /**
     * Ext type combo, replaced each time extElementProperties runs.
     */
    private ChartTypeComboBox typeCombo;

	/**
	 * Height of the CDoc, Ext and Http panels without nested content, set by ensurePanel.
	 */
	private int[] basePanelHeights = new int[componentTypes.length];

    /**
     * Every font name combo created, so refreshFontNames can point them all at the active
     * document.
     */
    private List fontNameCombos = new ArrayList();

	/**
	 * Keeps the builder and lays out the panel; the forms are built later, on the first showObject
	 * of each type.
	 */
	public DocPropertyPanel(DocBuilder docBuilder) {
		super();
		builder = docBuilder;
		initLayout();
	}
	
    /**
     * Points every registered font combo at the active document; updating suppresses the events
     * the refill causes.
     */
    public void refreshFontNames() {
        updating = true;
        for(int i = 0; i < fontNameCombos.size(); i++) {
            ((FontComboBox)fontNameCombos.get(i)).setDocument(builder.getActiveDoc());
        }
        updating = false;
    }
	
	/**
	 * Builds the document form once and on every call points items at it, which showObject relies
	 * on before calling setValue. Each document tag gets an editor: desc a ShortcutPanel, view a
	 * combo of four view types, action an ActionEditDialog, printBack a combo of all or input
	 * only, id a read-only InputField, the rest plain InputFields; then come an embed font button,
	 * layout, stroke and fill sections and the thumbnail editor.
	 */
	private JPanel getDocPanel() {
		if(docPanel == null) {
	        docItems = new ArrayList();
	        
	        // The header lists a copy of all tag names.
	        String[] keys = new String[DocTags.names.length];
	        System.arraycopy(DocTags.names, 0, keys, 0, keys.length);
           	docItems.add(createSectionHeader(Messages.getText("doc.Doc"), keys));
	        
			for(int i = 0; i < DocTags.names.length; i++) {
				if(DocTags.names[i].equals("desc")) {
					docItems.add(new FormField(DocTags.names[i], 
				            Messages.getText("doc.m." + DocTags.labels[i]), 
				            new ShortcutPanel(builder)));
				} else if(DocTags.names[i].equals("view")) {
					ChartTypeComboBox viewTypeCombo = new ChartTypeComboBox();
					viewTypeCombo.addItem(
					        new ChartTypeItem("text", Messages.getText("doc.ViewTypeText")));
					viewTypeCombo.addItem(
					        new ChartTypeItem("table", Messages.getText("doc.ViewTypeTable")));
					viewTypeCombo.addItem(
					        new ChartTypeItem("page", Messages.getText("doc.ViewTypePage")));
					viewTypeCombo.addItem(
					        new ChartTypeItem("web", Messages.getText("doc.ViewTypeWeb")));
					docItems.add(new FormField(DocTags.names[i], 
					        Messages.getText("doc.m." + DocTags.labels[i]), viewTypeCombo));
				} else if(DocTags.names[i].equals("action")) {
					docItems.add(new FormField(DocTags.names[i], 
					        Messages.getText("doc.m." + DocTags.labels[i]), 
					        new ActionEditDialog(builder)));
				} else if(DocTags.names[i].equals("printBack")) {
                    ChartTypeComboBox printBackCombo = new ChartTypeComboBox();
                    printBackCombo.addItem(new ChartTypeItem("", Messages.getText("doc.PrintAll")));
                    printBackCombo.addItem(new ChartTypeItem("false", 
                            Messages.getText("doc.PrintInput")));
                    docItems.add(new FormField(DocTags.names[i], 
                            Messages.getText("doc.m." + DocTags.labels[i]), printBackCombo));
				} else if(DocTags.names[i].equals("id")) {
                    FormField idField = new FormField(DocTags.names[i], 
                            Messages.getText("doc.m." + DocTags.labels[i]), new InputField());
                    ((JTextField)idField.component).setEditable(false);
					docItems.add(idField);
				} else {
					docItems.add(new FormField(DocTags.names[i], 
                            Messages.getText("doc.m." + DocTags.labels[i]), new InputField()));
				}
			}            
			// the fonts embedded in the document
			JButton embedFontButton = new JButton(Messages.getText("doc.EmbedFont"), Resource.getIcon("font"));
			// Loads the document's fonts into the embed dialog.
			embedFontButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					new FontEmbedDialog(builder).loadFonts();
				}
			});
			docItems.add(new FormField("embedFont", "", embedFontButton));

	        docItems.add(createSectionHeader(Messages.getText("doc.Layout"), 
			        new String[]{"sizeType", "layoutFlow", "column", "padding", "margin"}));
			
	        ChartTypeComboBox sizeCombo = new ChartTypeComboBox();
	        sizeCombo.addItem(new ChartTypeItem("normal", Messages.getText("doc.SizeNormal")));
	        sizeCombo.addItem(new ChartTypeItem("autosize", Messages.getText("doc.SizeAuto")));
	        sizeCombo.addItem(new ChartTypeItem("autowidth", Messages.getText("doc.SizeAutoWidth")));
	        sizeCombo.addItem(new ChartTypeItem("autoheight", 
	                Messages.getText("doc.SizeAutoHeight")));
	        docItems.add(new FormField("sizeType", Messages.getText("doc.SizeType"), sizeCombo));
			
	        ChartTypeComboBox flowCombo = new ChartTypeComboBox();
	        flowCombo.addItem(new ChartTypeItem("h", Messages.getText("doc.LayoutFlowH")));
	        flowCombo.addItem(new ChartTypeItem("v", Messages.getText("doc.LayoutFlowV")));
	        flowCombo.setSelectedIndex(0);
	        docItems.add(new FormField("layoutFlow", 
	                Messages.getText("doc.LayoutFlow"), flowCombo));
	        
	        // Document padding defaults to 4, margin to 0.
	        docItems.add(new FormField("padding", Messages.getText("doc.a.Padding"), 
                    ChartTypeComboBox.createCombo(new String[]{"0", "4", "8", "10", "20", "40"}, "4")));
	        docItems.add(new FormField("margin", Messages.getText("doc.a.Margin"), 
                    ChartTypeComboBox.createCombo(new String[]{"0", "4", "8", "10", "20", "40"}, "0")));
	        
	        docItems.add(new FormField("column", Messages.getText("doc.a.Column"), 
                    ChartTypeComboBox.createCombo(new String[]{"1", "2", "3", "4", "5"}, "1")));

			addStrokeProperties(docItems);
			
	        docItems.add(createSectionHeader(Messages.getText("doc.Thumb"), 
					new String[]{"thumb"}));
	        docItems.add(new FormField("thumb", "", new ThumbnailEditor(builder)));

	        docItems.add(createBlankProperty());
		    
	    	// Listeners are bound before the panel is created; both read items.
	    	items = docItems;
	    	bindListeners();
			docPanel = createPanel();
		}
    	items = docItems;
		return docPanel;
	}

    /**
     * Makes a font name combo for the active document and registers it for refreshFontNames.
     */
    private FontComboBox createFontNameCombo() {
        FontComboBox fontNameCombo = new FontComboBox();
        fontNameCombo.setDocument(builder.getActiveDoc());
        fontNameCombos.add(fontNameCombo);
        return fontNameCombo;
    }
 
    /**
     * Unnamed JLabel field with kind 100 that ends every list; its empty value keeps it out of
     * getFieldDescriptions.
     */
    private FormField createBlankProperty() {
    	FormField field = new FormField("", "", new JLabel());
    	field.kind = 100;
    	return field;
    }
    
    /**
     * The source's name is the property name given by bindListeners, and its current value is
     * applied.
     */
    public void stateChanged(ChangeEvent e) {
        String name = ((JComponent)e.getSource()).getName();
        applyProperty(name, getValue(name));
    }

    /**
     * Same as stateChanged, and the applied value is kept as lastValue.
     */
    public void actionPerformed(ActionEvent e) {
        String name = ((JComponent)e.getSource()).getName();
        String value = getValue(name);
        applyProperty(name, value);
        lastValue = value;
    }

    /**
     * For the Ext form a name missing from the type list is looked up in the nested panel of the
     * selected type. getTypePanel may build that panel and switch items on its first call; the
     * second call then returns the cached panel.
     */
    @Override
    public FormField getField(String name) {
        FormField field = super.getField(name);
        if(currentType == 13 && field == null && typeCombo.getSelectedItem() != null 
                && getTypePanel() instanceof NestedPropertyPanel) {
            field = ((NestedPropertyPanel)getTypePanel()).getFieldPanel().getField(name);
        }
        return field;
    }
    
    /**
     * Remembers the field and its value on entry, so showObject can apply an edit left in it.
     */
    public void focusGained(FocusEvent e) {
        focusedName  = ((JComponent)e.getSource()).getName();
	    lastValue = getValue(focusedName);
	}
	
    /**
     * Applies the field on leaving it and clears focusedName, so showObject does not apply it
     * again.
     */
    public void focusLost(FocusEvent e) {
    	String name = ((Component)e.getSource()).getName();
	    applyProperty(name, getValue(name));
	    focusedName = null;
	}

    /**
     * Apply value to property with specified name.
     * @param name
     * @param value
     */
    public void applyProperty(String name, String value) {
        // Writes caused by filling the form from code are dropped.
        if(updating) return;
        
        // Document form: a tag name is stored in the document's properties, and a view change
        // rebuilds the page from the collected document; any other name is set on the body and the
        // page repainted.
        if(currentObject == null) {
			Document2 doc = builder.getCurrentPage().getDocumentData();

			for(int i = 0; i < DocTags.names.length; i++) {
				if(name.equals(DocTags.names[i])) {
					doc.properties.put(DocTags.names[i], value);
					if(name.equals("view")) {
                        builder.replacePage(builder.getCurrentPage().collectDocument());
					}
					return;
				}
			}

			doc.body.setAttribute(name, value);
			builder.getCurrentPage().repaint();
			return;
        }
        
        Element3 tar = unwrapModel(currentObject);

        // A new name is passed through Features.identity and the result shown in the field; if
        // that throws, nothing is applied at all.
        if(name.equals("name")) {
        	try {
                value = Features.identity(builder, value);
                setValue("name", value);
        	} catch(Exception e) {
        		return;
        	}
        }
    	// The old name is kept so references can be renamed after the attribute changes.
    	String oldName = tar.name;
        
        // For a text run the attribute goes to every run currently selected in the active
        // component, not just the one shown.
        if(tar instanceof TextRun2) {
	        ArrayList runs = builder.getActiveComponent().getCurrentRuns();
			for(int i = 0; i < runs.size(); i++) {
			    TextRun3 runr = (TextRun3)runs.get(i);
	            runr.run.setAttribute(name, value);
	        }
        } else {
            tar.setAttribute(name, value);
            
            if(currentObject instanceof ComponentBase) {
                ComponentBase obj = (ComponentBase)currentObject;
                // A change to any of these geometry names resyncs the component's bounds and lets
                // a PageEditor parent reposition it; a dock change instead lets that parent dock
                // it.
                String[] sizeAttributes = new String[] {"top", "left", "width", "height", "startX", 
                        "startY", "endX", "endY"};
                boolean isSizeChanged = false;
                for(int i = 0; i < sizeAttributes.length; i++) {
                    if(name.equals(sizeAttributes[i])) {
                        isSizeChanged = true;
                        break;
                    }
                }
                if(isSizeChanged) {
                    obj.syncBounds();
                    if(obj.getParent() instanceof PageEditor) {
                        ((PageEditor)obj.getParent()).positionItem(obj);
                    }
                } else if(name.equals("dock") && obj.getParent() instanceof PageEditor) {
                    ((PageEditor)obj.getParent()).dock(obj);
                }
                // "autofont" lays the text out at the size it fits the box at, "column" in columns
                if(name.equals("sizeType") || name.equals("column")) {
                    obj.rebuildParagraphs();
                }
                // Embed puts a float into the text it lies over, Top or Bottom an embedded one back
                // where it is
                if(name.equals("zPosition") && obj.getParent() instanceof DocumentEditor) {
                    DocumentEditor editor = (DocumentEditor)obj.getParent();
                    // Reflow only when the state changes: embed for a component still in floats,
                    // or top or bottom for one not in floats. embed on a float gives true == true;
                    // top on an embedded one gives false == false, while embed on an embedded one
                    // does nothing.
                    if(value.equals("embed") == editor.floats.contains(obj)) {
                        if(editor.floats.contains(obj)) {
                            // A float being embedded first moves the caret to where it lies.
                            editor.caret = editor.findCaretAt(obj.getLocation());
                        }
                        editor.reflow(obj);
                        editor.layoutLines();
                    }
                }
            }
	    }
        
        // Read after the change, so it holds the name as adjusted by Features.identity.
        String newName = tar.name;

        if(name.equals("name")) {
            // The rename goes to the page with code 4 for List, Field, Chart, Cross, GroupSet,
            // PageSet and Cell, and with 3 for every other type.
            if(currentType == 8 || currentType == 9 || currentType == 11 
            		|| currentType == 14 || currentType == 15 || currentType == 16
                    || currentType == 19) {
                builder.getCurrentPage().setItemAttribute(oldName, newName, 4);
            } else {
                builder.getCurrentPage().setItemAttribute(oldName, newName, 3);
            }
        }
	    // After the model change the current page is refreshed, then the affected view repainted:
	    // a document editor itself, the active component for paragraphs and runs, or the page's
	    // selected editor, page view or the page itself for other elements.
	    builder.refreshCurrentPage();
        if(currentObject instanceof DocumentEditor) {
            ((DocumentEditor)currentObject).repaint();
        } else if(tar instanceof Paragraph2 || tar instanceof TextRun2) {
			builder.getActiveComponent().syncCurrentParagraph();
    	    
	        // refresh attributes panel
            builder.getActiveComponent().repaint();
            // The selected run may be split or merged after a style change, so the form is
            // reloaded from the first selected run (else the current item). focusedName is cleared
            // first so showObject does not apply the focused field again.
            if(tar instanceof TextRun2) {
                focusedName = null;
	            builder.showSettings();
            }
        } else if(tar instanceof Element3) {
            PageEditor pageEditor = builder.getCurrentPage();
            if(pageEditor instanceof SheetEditorPanel) {
                SheetEditorPanel sheetEditor = (SheetEditorPanel)pageEditor;
                sheetEditor.getSelectedEditor().repaint();
            } else if(pageEditor instanceof DocumentPane) {
            	((DocumentPane)pageEditor).pageView.repaint();
            } else {
                pageEditor.repaint();
            }
        }
        
        // A new CDoc source or Ext type changes which parameter or attribute fields apply, so the
        // form is rebuilt.
        if(currentType == 12 && name.equals("src")) {
        	showObject(currentObject);
        } else if(currentType == 13 && name.equals("type")) {
        	showObject(currentObject);
        }
	}
    
    /**
     * Register this panel as listener of the editors in the current field list and name them
     * after their properties.
     */
    private void bindListeners() {
        // Buttons, labels and section headers get no listeners. Input fields send actions, combos
        // send actions and add completion to an editable text editor, action panels and labeled
        // toolbars report to this panel through their listener fields, and a ShortcutPanel only
        // through focus.
        for(int i = 0; i < items.size(); i++) {
            FormField formField = (FormField)items.get(i);
            Component component = formField.component;
            if(!(formField.component instanceof JButton) && !(formField.component instanceof JLabel) 
                    && !(formField.component instanceof SectionHeader)) {
                if(formField.component instanceof InputField) {
                    ((InputField)formField.component).addActionListener(this);
                    ((InputField)formField.component).addKeyListener(
                            CompletionKeyListener.getInstance(builder));
                } else if(formField.component instanceof ChartTypeComboBox) {
                    ChartTypeComboBox combo = (ChartTypeComboBox)formField.component;
                    combo.addActionListener(this);
                    if(combo.isEditable() && combo.getEditor().getEditorComponent() instanceof JTextComponent) {
                        ((JTextComponent)combo.getEditor().getEditorComponent()).addKeyListener(
                                CompletionKeyListener.getInstance(builder));
                    }
                    // Combos get neither a focus listener nor a name here.
                    component = null;
                } else if(formField.component instanceof ActionPanel) {
                    ((ActionPanel)formField.component).listener = this;
                    ((ActionPanel)formField.component).getTextField().addKeyListener(
                            CompletionKeyListener.getInstance(builder));
                    // For composite editors the inner text component gets the focus listener and
                    // the property name, so its focus events carry the right name.
                    component = ((ActionPanel)formField.component).getTextField();
                } else if(formField.component instanceof LabeledToolBar) {
                    ((LabeledToolBar)formField.component).changeListener = this;
                    ((LabeledToolBar)formField.component).getEditor().textArea.addKeyListener(
                            CompletionKeyListener.getInstance(builder));
                    component = ((LabeledToolBar)formField.component).getEditor().textArea;
                } else if(formField.component instanceof ShortcutPanel) {
                    component = ((ShortcutPanel)formField.component).textArea;
                }
            } else {
                component = null;
            }
            // Naming the component after the field is what lets the callbacks map an event back to
            // its property.
            if(component != null) {
                component.addFocusListener(this);
                component.setName(formField.name);
            }
        }
    }
}
