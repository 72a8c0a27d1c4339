/*
 * Builds the DocBuilder's component palette and turns the user's choice into a new figure. The
 * palette is a toolbar with one toggle button per component type, a row of input-subtype buttons,
 * and three expand/collapse groups. A click goes to actionPerformed, which maps the button's
 * tooltip, or an extension menu item's name, back to a type index and calls selectType. selectType
 * records selectedType and may pop up a grid, size or extension menu, and clicks in those menus
 * set lastGridSize, selectedSize or extType. createSelectedFigure passes the stored choice to
 * createFigure, finishes the figure for its type, then calls reset so the palette falls back to
 * Select.
 */
package com.hg.doc;

import com.hg.swing.ErrorReporter;
import com.hg.swing.Resource;
import com.hg.swing.SwingUtil;
import com.hg.util.Messages;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.border.Border;

/** Toolbar with buttons to choose a component when using the DocBuilder. */

public class ComponentPalette extends OverflowToolBar implements ActionListener {

  /* labelNames and iconNames are both indexed by component type. */

  private String[] labelNames = {
    "Select", "Line", "Arc", "Rect", "Polygon", "Path", "SText", "If", "For", "", "List", "", "PageSet",
    "Cross", "GroupSet", "Table", "Image", "Chart", "CDoc", "ML", "Input", "Ext", "Barcode", "Dict",
    "Switch", "Group", "Http" };

  /**
   * The empty entries at SPACER1 and SPACER2 keep both arrays aligned with the type constants.
   * Those two indexes are absent from buttonOrder, so no button is built for them.
   */
  private String[] iconNames = {
    "select", "line", "ellipse", "rectangle", "polygon", "path", "stext", "if", "for", "", "table", "",
    "pageset", "crosstable", "group", "xtable", "img", "chart", "xdoc", "html", "textfield", "extele",
    "barcode", "dic", "switch", "gshape", "http" };

  /**
   * Toolbar order of the buttons, given as type indexes; position k here is also position k in
   * toggleButtons. The 25 entries cover every type except SPACER1 and SPACER2. The group code in
   * the constructor relies on fixed positions: 2 to 6 hold LINE, ARC, POLYGON, PATH and GROUP, and
   * 16 to 24 hold HTTP through IF.
   */
  private static final int[] buttonOrder = {0, 3, 1, 2, 4, 5, 25, 15, 6, 16, 20, 17, 22, 19, 18, 21, 26, 23, 24, 8, 10, 12, 13, 14, 7};

  /**
   * Holds one button per buttonOrder entry. This includes the INPUT button, which is built and
   * grouped but never put on the toolbar, because the input-subtype buttons take its place.
   */
  private JToggleButton[] toggleButtons = new JToggleButton[buttonOrder.length];

  /**
   * Cells of the 10 by 10 table-size popup. Each cell's tooltip "aXb" holds its 1-based row and
   * column, and the listeners parse it back on hover and on click.
   */
  private JComponent[][] gridCells;
  /**
   * Cells of the one-row input-table size popup, with tooltips "1" to "10".
   */
  private JComponent[] sizeCells;
  /**
   * Subtype of the INPUT component, taken from an input button's name with its leading "i"
   * removed; reset sets it back to "text".
   */
  public String inputType = "text";
  /**
   * Name of the chosen extension definition, taken from a menu item's name with its leading "x"
   * removed; reset clears it.
   */
  public String extType = "";
  public ExpandCollapseButton pathGroup, advanceGroup, inputGroup;
  private JToggleButton[] inputButtons;
  private JPopupMenu gridPopup;
  private JPopupMenu sizePopup;
  private DocBuilder owner;
  /**
   * Table size picked in the grid popup. It is static, so every palette shares it, and
   * createFigure puts it back to 1 by 1 once a TABLE has used it.
   */
  public static int[] lastGridSize = {1, 1};
  private int selectedType = SELECT;
  /**
   * Rebuilt each time the extension type is chosen with popups enabled; kept as it was when no
   * definitions are found.
   */
  private JPopupMenu extMenu;
  /**
   * Column count for an input table, picked in the size popup. It starts at 1, and reset does not
   * change it.
   */
  private int selectedSize = 1;

  public static final int SELECT = 0;
  public static final int LINE = 1;
  public static final int ARC = 2;
  public static final int RECT = 3;
  public static final int POLYGON = 4;
  public static final int PATH = 5;
  public static final int STEXT = 6;
  public static final int IF = 7;
  public static final int FOR = 8;
  public static final int SPACER1 = 9;
  public static final int LIST = 10;
  public static final int SPACER2 = 11;
  public static final int PAGESET = 12;
  public static final int CROSS = 13;
  public static final int GROUPSET = 14;
  public static final int TABLE = 15;
  public static final int IMAGE = 16;
  public static final int CHART = 17;
  public static final int CDOC = 18;
  public static final int ML = 19;
  public static final int INPUT = 20;
  public static final int EXT = 21;
  public static final int BARCODE = 22;
  public static final int DICT = 23;
  public static final int SWITCH = 24;
  public static final int GROUP = 25;
  public static final int HTTP = 26;

  /**
   * Labels are localized first because the button tooltips, and every later lookup by label in
   * actionPerformed and selectType, compare against the localized text.
   */
  public ComponentPalette(DocBuilder creator) {
    super(Messages.getText("doc.Comp"));

    for (int i = 0; i < labelNames.length; i++) {
      if (labelNames[i].length() > 0) {
        labelNames[i] = Messages.getText(new StringBuffer().append("doc.Comp").append(labelNames[i]).toString());
      }
    }

    owner = creator;
    setRollover(true);

    gridPopup = new JPopupMenu();
    gridCells = new JComponent[10][10];
    // Hovering outlines every cell up to the one under the pointer, so the user sees the table's
    // shape. A click hides the popup (the cell's parent) and stores both numbers in lastGridSize.
    MouseListener gridMouseListener = new MouseListener() {
      public void mouseClicked(MouseEvent mouseEvent) {
        JComponent sourcec = (JComponent)mouseEvent.getSource();
        String[] sizes = sourcec.getToolTipText().split("X");
        sourcec.getParent().setVisible(false);
        lastGridSize[0] = Integer.parseInt(sizes[0]);
        lastGridSize[1] = Integer.parseInt(sizes[1]);
      }
      public void mousePressed(MouseEvent mouseEvent) {}
      public void mouseReleased(MouseEvent mouseEvent) {}
      public void mouseEntered(MouseEvent mouseEvent) {
        String[] sizes = ((JComponent)mouseEvent.getSource()).getToolTipText().split("X");
        int cols = Integer.parseInt(sizes[0]);
        int rows = Integer.parseInt(sizes[1]);
        Border bb = BorderFactory.createEtchedBorder();
        // The first tooltip number limits the row index i and the second limits the column index
        // j. For example, hovering "3X4" outlines the 12 cells with i < 3 and j < 4 and clears the
        // borders of all others.
        for (int i = 0; i < gridCells.length; i++) {
          for (int j = 0; j < gridCells[0].length; j++) {
            gridCells[i][j].setBorder((i < cols && j < rows)? bb : null);
          }
        }
      }
      public void mouseExited(MouseEvent mouseEvent) {}
    };
    // Cells are added row by row, so cell [i][j] lands at row i, column j of the layout.
    gridPopup.setLayout(new GridLayout(gridCells.length, gridCells[0].length));
    Dimension d2 = new Dimension(16, 16);
    for (int i = 0; i < gridCells.length; i++) {
      for (int j = 0; j < gridCells[0].length; j++) {
        gridCells[i][j] = new DocComponent();
        gridCells[i][j].setPreferredSize(d2);
        // The tooltip doubles as the cell's value. The listener splits it on "X", so changing this
        // format breaks the parsing.
        gridCells[i][j].setToolTipText(new StringBuffer().append(i + 1).append("X").append(j + 1).toString());
        gridCells[i][j].addMouseListener(gridMouseListener);
        gridPopup.add(gridCells[i][j]);
      }
    }

    sizePopup = new JPopupMenu();
    sizeCells = new JComponent[10];
    // Same scheme on a single row: hovering cell n outlines cells 1 to n, and a click stores n in
    // selectedSize, which createFigure uses as the column count of an input table.
    MouseListener sizeMouseListener = new MouseListener() {
      public void mouseClicked(MouseEvent mouseEvent) {
        JComponent sourcec = (JComponent)mouseEvent.getSource();
        sourcec.getParent().setVisible(false);
        selectedSize = Integer.parseInt(sourcec.getToolTipText());
      }
      public void mousePressed(MouseEvent mouseEvent) {}
      public void mouseReleased(MouseEvent mouseEvent) {}
      public void mouseEntered(MouseEvent mouseEvent) {
        int cols = Integer.parseInt(((JComponent)mouseEvent.getSource()).getToolTipText());
        Border bb = BorderFactory.createEtchedBorder();
        for (int i = 0; i < sizeCells.length; i++) {
          sizeCells[i].setBorder((i < cols)? bb : null);
        }
      }
      public void mouseExited(MouseEvent mouseEvent) {}
    };
    sizePopup.setLayout(new GridLayout(1, sizeCells.length));
    d2 = new Dimension(16, 48);
    for (int i = 0; i < sizeCells.length; i++) {
      sizeCells[i] = new DocComponent();
      sizeCells[i].setPreferredSize(d2);
      sizeCells[i].setToolTipText(String.valueOf(i + 1));
      sizeCells[i].addMouseListener(sizeMouseListener);
      sizePopup.add(sizeCells[i]);
    }

    // Every toggle button, input-subtype buttons included, shares this one ButtonGroup, so
    // selecting any of them deselects the rest.
    ButtonGroup group = new ButtonGroup();
    for (int i = 0; i < buttonOrder.length; i++) {
      JToggleButton b = new JToggleButton(Resource.getIcon(iconNames[buttonOrder[i]]));
      b.setToolTipText(labelNames[buttonOrder[i]]);
      group.add(b);
      toggleButtons[i] = b;
      // The name holds the type index as text; input-subtype buttons are named "i" plus their
      // subtype instead.
      b.setName(String.valueOf(buttonOrder[i]));
      // The INPUT entry is replaced by 13 subtype buttons added in its place. Its own button b
      // stays in toggleButtons but gets no listener and is never added to the toolbar.
      if (labelNames[buttonOrder[i]].equals(Messages.getText("doc.CompInput"))) {
        String[] items = "text,textarea,date,password,select,list,radio,check,image,file,table,button,sign".split(",");
        inputButtons = new JToggleButton[items.length];
        for (int j = 0; j < items.length; j++) {
          JToggleButton tb = new JToggleButton();
          inputButtons[j] = tb;
          // actionPerformed recognizes an input-subtype button by this "Input label:" tooltip
          // prefix.
          tb.setToolTipText(new StringBuffer().append(Messages.getText("doc.CompInput")).append(":").append(Messages.getText(new StringBuffer().append("doc.input.").append(items[j]).toString())).toString());
          group.add(tb);
          tb.setName(new StringBuffer().append("i").append(items[j]).toString());
          tb.setIcon(Resource.getIcon(FormField.normalizeType(items[j])));
          tb.addActionListener(this);
          add(tb);
        }
        // Every subtype button except the first ("text") goes into the collapsible group, so
        // "text" stays visible at all times.
        JToggleButton[] gbs = new JToggleButton[items.length - 1];
        for (int i1 = 1; i1 < items.length; i1++) {
          gbs[i1 - 1] = inputButtons[i1];
        }
        inputGroup = new ExpandCollapseButton(Messages.getText("doc.CompInput"), gbs, true);
        // Ten buttons come before the subtype buttons, so "text" sits at toolbar index 10 and the
        // group is inserted right after it, at 11.
        add(inputGroup, 11);
      } else {
        b.addActionListener(this);
        add(b);
      }
    }

    // Positions 2 to 6 of toggleButtons (LINE, ARC, POLYGON, PATH, GROUP) form the shape group. It
    // is inserted at index 2, after Select and Rect.
    int at = 2;
    pathGroup = new ExpandCollapseButton(Messages.getText("doc.CompPath"),
      new JToggleButton[] {toggleButtons[at++], toggleButtons[at++], toggleButtons[at++], toggleButtons[at++], toggleButtons[at++]}, true);
    add(pathGroup, 2);
    // Positions 16 to 24 (HTTP, DICT, SWITCH, FOR, LIST, PAGESET, CROSS, GROUPSET, IF) form this
    // group. At this point ten buttons, the 13 subtype buttons, the input group, the path group
    // and five more buttons come first, so index 30 is just before HTTP.
    at = 16;
    advanceGroup = new ExpandCollapseButton(Messages.getText("doc.CompAdvance"),
      new JToggleButton[] {toggleButtons[at++], toggleButtons[at++], toggleButtons[at++], toggleButtons[at++], toggleButtons[at++],
        toggleButtons[at++], toggleButtons[at++], toggleButtons[at++], toggleButtons[at++]}, true);
    add(advanceGroup, 30);
    // Each group's starting state comes from a settings key, with false as the default.
    pathGroup.setSelected(AppSettings.getBoolean("moreShape", false));
    inputGroup.setSelected(AppSettings.getBoolean("moreInput", false));
    advanceGroup.setSelected(AppSettings.getBoolean("moreComp", false));
    // Select starts out chosen, which matches the initial value of selectedType.
    toggleButtons[0].setSelected(true);
  }

  public int getSelectedType() {
    return selectedType;
  }

  /**
   * Updates the selection without popping up the table grid or the extension menu. The input-table
   * size popup can still appear, because it does not depend on the flag.
   */
  protected void selectTypeQuietly(int type) {
    selectType(type, false);
  }

  /**
   * Looks for the buttonOrder position holding type; a type with no position (SPACER1, SPACER2)
   * only sets selectedType. For INPUT, the matching subtype button is selected in place of the
   * hidden INPUT button. When triggerWaitButtons is true, EXT rebuilds and shows the extension
   * menu and TABLE shows the grid popup.
   */
  protected void selectType(int type, boolean triggerWaitButtons) {
    selectedType = type;
    for (int i = 0; i < buttonOrder.length; i++) {
      if (buttonOrder[i] == type) {
        if (labelNames[buttonOrder[i]].equals(Messages.getText("doc.CompInput"))) {
          // The subtype is matched against each button's name minus its leading "i"; an inputType
          // with no matching button selects nothing.
          for (int j = 0; j < inputButtons.length; j++) if (inputButtons[j].getName().substring(1).equals(inputType)) {
            inputButtons[j].setSelected(true);
            if (inputType.equals("table") && sizePopup != null) {
              SwingUtil.showPopup(inputButtons[j], sizePopup, 4);
            }
            break;
          }
        } else {
          toggleButtons[i].setSelected(true);
        }
        if (triggerWaitButtons) {
          if (labelNames[buttonOrder[i]].equals(Messages.getText("doc.CompExt"))) {
            try {
              // Each menu item is named "x" plus the definition name, which actionPerformed strips
              // back off to set extType.
              ArrayList ds = ExtElement.getDefinitions();
              if (ds.size() > 0) {
                extMenu = new JPopupMenu();
                for (int j = 0; j < ds.size(); j++) {
                  ListItem item = (ListItem)ds.get(j);
                  JMenuItem mi = new JMenuItem(item.label, Resource.getIcon(item.hint));
                  mi.setName(new StringBuffer().append("x").append(item.name).toString());
                  mi.addActionListener(this);
                  extMenu.add(mi);
                }
              }
            } catch (Exception e) {
              // If loading the definitions fails, the error is reported and any earlier menu is
              // still shown below.
              ErrorReporter.report(e);
            }
          }
          if (labelNames[buttonOrder[i]].equals(Messages.getText("doc.CompExt"))) {
            if (extMenu != null) SwingUtil.showPopup(toggleButtons[i], extMenu, 4);
          } else if (labelNames[buttonOrder[i]].equals(Messages.getText("doc.CompTable")) && gridPopup != null) {
            SwingUtil.showPopup(toggleButtons[i], gridPopup, 4);
          }
        }
        break;
      }
    }
  }

  /**
   * Returns to Select without popups and clears the input and extension subtypes; lastGridSize and
   * selectedSize are left unchanged.
   */
  public void reset() {
    selectTypeQuietly(SELECT);
    inputType = "text";
    extType = "";
  }

  /**
   * Turns the event source into a localized label and finds its type index in labelNames, so the
   * first matching label wins. A subtype button maps to the INPUT label and sets inputType. An
   * extension menu item maps to EXT, sets extType and passes false, so its menu is not shown
   * again. Other toggle buttons pass true, which pops up the grid or extension menu. A source of
   * neither kind leaves name empty, which matches SPACER1's empty label.
   */
  public void actionPerformed(ActionEvent e) {
    String name = "";
    boolean chooseOnly = true;
    if (e.getSource() instanceof JToggleButton) {
      JToggleButton b = (JToggleButton)e.getSource();
      name = b.getToolTipText();
      if (name.startsWith(new StringBuffer().append(Messages.getText("doc.CompInput")).append(":").toString())) {
        name = Messages.getText("doc.CompInput");
        inputType = b.getName().substring(1);
      }
    } else if (e.getSource() instanceof JMenuItem) {
      extType = ((JMenuItem)e.getSource()).getName().substring(1);
      name = Messages.getText("doc.CompExt");
      chooseOnly = false;
    }

    for (int i = 0; i < labelNames.length; i++) {
      if (labelNames[i].equals(name)) {
        selectType(i, chooseOnly);
        return;
      }
    }
  }

  /**
   * Builds the figure for the chosen type, then finishes it per type. applyDefaults runs for the
   * listed types, and for INPUT except the table subtype, which createFigure fully sets up. IMAGE,
   * CDOC and HTTP ask the user for a source and leave it unset if the dialog returns null. For
   * SELECT or SPACER2 no branch touches the null figure. The final reset makes each palette choice
   * yield one figure.
   */
  public ComponentBase createSelectedFigure() {
    int t = getSelectedType();
    ComponentBase p = createFigure(t);
    if (t == PATH || t == CHART || t == BARCODE || t == STEXT || t == FOR || t == GROUP || t == POLYGON) {
      p.applyDefaults();
    } else if (t == INPUT) {
      if (!inputType.equals("table")) {
        p.applyDefaults();
      }
    } else if (t == IMAGE) {
      String srcFile = owner.getImageLib().openChooser();
      if (srcFile != null) {
        p.applyProperty("src", srcFile);
        // Autosize is on just long enough for autoSize to take the image's own width and height.
        // Those sizes plus one grid size on each side become the figure's size; for example, a 100
        // by 50 element with grid 8 gives toPixels(100)+16 by toPixels(50)+16.
        p.element.sizeMode = "autosize";
        p.element.autoSize();
        p.setSize(owner.toPixels((double) p.element.width) + owner.getGridSize() * 2, owner.toPixels((double) p.element.height) + owner.getGridSize() * 2);
        p.element.sizeMode = "normal";
      }
    } else if (t == CDOC) {
      String srcFile = Features.chooseFile(owner, BuildInfo.getFileExtensions(), "");
      if (srcFile != null) {
        p.applyProperty("src", srcFile);
        // The format is detected from the chosen file's name and stored next to its path.
        p.applyProperty("format", ZipPageWriter.detectFormat(srcFile));
      }
    } else if (t == HTTP) {
      String url = ErrorReporter.promptText(owner, Messages.getText("doc.a.url"));
      if (url != null) p.applyProperty("url", url);
    } else if (t == EXT && (extType.equals("timg") || extType.equals("simg") || extType.equals("flower") ||
        extType.equals("bias") || extType.equals("swing"))) {
      p.applyDefaults();
    }
    reset();
    return p;
  }

  /**
   * Maps a type index to its figure class on the current page's document and sets its starting
   * properties. It then gives the figure a starting size and makes it the active editor. It
   * returns null for SELECT and SPACER2, which have no branch.
   */
  public ComponentBase createFigure(int t) {
    ComponentBase p = null;
    Document2 doc = owner.getCurrentPage().getDocumentData();
    if (t == RECT) {
      p = new ComponentBase(owner, doc);
    } else if (t == POLYGON) {
      p = new PolygonShape(owner, doc);
    } else if (t == LINE) {
      p = new OrientedShape(owner, doc);
    } else if (t == ARC) {
      p = new SimplePage(owner, doc);
    } else if (t == IF) {
      p = new IfBlock(owner, doc);
    } else if (t == FOR) {
      p = new ForBlock(owner, doc);
      p.applyProperty("to", "4");
    } else if (t == SPACER1) {
      p = new WhileTool(owner, doc);
    } else if (t == GROUPSET) {
      p = new GroupElement(owner, doc);
    } else if (t == CROSS) {
      p = new CrossTableView(owner, doc);
    } else if (t == PAGESET) {
      p = new PageSetView(owner, doc);
    } else if (t == LIST) {
      p = new TableBlock(owner, doc);
    } else if (t == TABLE) {
      TableElement table = new TableElement(doc);
      table.headerRows = 1;
      // Uses the size picked in the grid popup, then puts lastGridSize back to 1 by 1 so the next
      // table starts small unless a new size is picked.
      table.setGridBounds(lastGridSize[0], lastGridSize[1], 96, 24);
      lastGridSize[0] = 1;
      lastGridSize[1] = 1;
      p = new GridPanel(owner, table);
    } else if (t == IMAGE) {
      p = new ImageTag(owner, doc);
    } else if (t == STEXT) {
      p = new TextShape2(owner, doc);
      p.element.lineColor = Color.BLACK;
      p.applyProperty("fontName", owner.navBar.fontCombo.getSelectedItem());
      p.applyProperty("text", "XDOC");
    } else if (t == PATH) {
      p = new PathTool(owner, doc);
    } else if (t == CHART) {
      p = new ChartView(owner, doc);
      p.applyProperty("data", ChartSamplePanel.getPieSampleText("pie"));
      p.applyProperty("type", "pie");
    } else if (t == CDOC) {
      p = new DocView(owner, doc);
      ((CdocComponent)p.element).tarType = "content";
    } else if (t == HTTP) {
      p = new HttpComponent(owner, doc);
    } else if (t == ML) {
      p = new HtmlComponent(owner, doc);
      ((GroupCell)p.element).tarType = "content";
      ((GroupCell)p.element).language = "txt";
    } else if (t == INPUT) {
      // An input table has two rows (24 + 144 = 168 high) and selectedSize columns of 96, with one
      // InputElement per column. For example, selectedSize 3 gives width 288 and input cells in
      // columns 0, 1 and 2.
      if (inputType.equals("table")) {
        TableElement table = new TableElement(doc);
        table.headerRows = 1;
        // With hasTextFrame set, the sizing step below keeps the table's own bounds instead of
        // computing them from the default cell size.
        table.hasTextFrame = true;
        table.setGridBounds(2, selectedSize, 96, 24);
        table.height = 168;
        table.width = 96 * selectedSize;
        table.rowHeights = "24,144";
        for (int i = 0; i < selectedSize; i++) {
          InputElement item = new InputElement(table.context);
          item.colSpan = 1;
          item.col = i;
          table.children.add(new DataCell(item));
        }
        p = new GridPanel(owner, table);
      } else {
        p = new FormField(owner, doc);
        // Attributes are collected in one map and applied together; later branches overwrite keys
        // set by earlier ones, such as tarType for a button.
        HashMap<Object, Object> map = new HashMap<Object, Object>();
        map.put("type", inputType);
        map.put("tarType", "rect");
        if (inputType.equals("check") || inputType.equals("radio")) p.applyProperty("option", inputType);
        if (inputType.equals("check") || inputType.equals("radio") || inputType.equals("label") ||
            inputType.equals("image") || inputType.equals("sign")) {
          map.put("color", "");
        }
        if (inputType.equals("button")) {
          map.put("color", "#c0c0c0");
          map.put("fillColor", "#f0f0f0");
          map.put("tarType", "");
        }
        if (inputType.equals("text") || inputType.equals("password") || inputType.equals("date")) {
          map.put("line", "00010000");
        }
        p.element.setAttributes(map);
      }
    } else if (t == EXT) {
      // An extension becomes a TextElement whose type attribute is the current extType, which may
      // be empty.
      p = new TextElement(owner, doc);
      HashMap<Object, Object> map = new HashMap<Object, Object>();
      map.put("type", extType);
      p.element.setAttributes(map);
    } else if (t == BARCODE) {
      p = new BarcodeItemView(owner, doc);
      p.element.setAttribute("type", "QRCode");
      p.element.setAttribute("barAlign", "center");
      p.applyProperty("value", "XDOC");
    } else if (t == DICT) {
      p = new DictionaryField(owner, doc);
      p.setText("1");
      p.applyProperty("item", "1=\u662f\n2=\u5426");
    } else if (t == SWITCH) {
      p = new SwitchComponent(owner, doc);
    } else if (t == GROUP) {
      p = new ShapeElement(owner, doc);
    }

    // shapes drawn from the palette get a black outline, as the static text does, so they show
    if (t == RECT || t == LINE || t == ARC || t == POLYGON || t == PATH) {
      p.element.lineColor = Color.BLACK;
    }
    // Picks a starting size in pixels by figure kind; each size is then widened by two grid sizes
    // in both directions and placed at the origin. A line spans the page width with zero height,
    // so with grid 8 it becomes the page width in pixels + 16 by 16.
    if (p != null) {
      Rectangle r = new Rectangle();
      if (p instanceof GridPanel) {
        // A table without a text frame is the default size times its column and row counts; for
        // example, 3 columns and 2 rows with default w by h give 3w by 2h.
        if (!((TableElement)p.element).hasTextFrame) {
          r.setSize(owner.getDefaultSize().width * ((GridPanel)p).colWidths.length,
            owner.getDefaultSize().height * ((GridPanel)p).rowHeights.length);
        } else {
          r = p.getBounds();
        }
      } else if (p instanceof OrientedShape) {
        r.setSize(owner.toPixels((double) p.element.context.getPageSetup().width), 0);
      } else if (p instanceof ChartView || p instanceof TableBlock || p instanceof PageSetView ||
                 p instanceof CrossTableView || p instanceof GroupElement || p instanceof WhileTool ||
                 p instanceof ForBlock || p instanceof IfBlock) {
        r.setSize(owner.toPixels(300.0), owner.toPixels(200.0));
      } else if (p instanceof SimplePage || p instanceof PolygonShape || p instanceof HtmlComponent ||
                 p instanceof TextElement || p instanceof ShapeElement || p instanceof BarcodeItemView ||
                 p instanceof PathTool) {
        r.setSize(owner.toPixels(120.0), owner.toPixels(120.0));
      } else if (p instanceof TextShape2) {
        r.setSize(owner.toPixels(200.0), owner.toPixels(100.0));
      } else if (p instanceof ImageTag) {
        r.setSize(owner.toPixels(120.0), owner.toPixels(120.0));
      } else if (p instanceof DocView || p instanceof HttpComponent) {
        r.setSize(owner.toPixels(120.0), owner.toPixels(160.0));
      } else if (p instanceof FormField) {
        // An input field starts at the default size of its subtype, converted to pixels.
        Dimension d = FormField.defaultSize(((InputElement)p.element).type);
        r.setSize(owner.toPixels((double) d.width), owner.toPixels((double) d.height));
      } else {
        r.setSize(owner.getDefaultSize());
      }
      p.setBounds(0, 0, (int)(r.getWidth() + owner.getGridSize() * 2), (int)(r.getHeight() + owner.getGridSize() * 2));
      if (p instanceof GridPanel || p instanceof OrientedShape) p.applyProperty("fillColor", "");
      // Every figure class built above must be a DocumentEditor, or this cast throws
      // ClassCastException.
      owner.setActiveComponent((DocumentEditor)p);
      p.requestFocus();
    }
    return p;
  }

}
