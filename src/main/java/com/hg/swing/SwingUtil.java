package com.hg.swing;

import com.hg.util.FileHandle;
import com.hg.util.FileUtil;
import com.hg.util.StringUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.accessibility.Accessible;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.filechooser.FileSystemView;
import javax.swing.plaf.basic.ComboPopup;

/**
 * Toolkit of swing app assistants.
 */
public class SwingUtil {

  /**
   * The menu popups above the anchor.
   */
  public static final int POPUP_ABOVE = 1;
  /**
   * The menu popups to the left of the anchor. The top-right corner is
   * matching anchor's top-left corner.
   */
  public static final int POPUP_LEFT = 2;
  /**
   * The menu popups under the anchor.
   */
  public static final int POPUP_BELOW = 3;
  /**
   * The menu popups to the right of the anchor. The top-left is matching
   * anchor's top-right corner.
   */
  public static final int POPUP_RIGHT = 4;

  //-------------------------------- toolbar sizes -------------------------------

  private static int cachedButtonHeight = -1;
  /**
   * Owner used by getOwnerFrame. It starts as the shared JOptionPane root frame and is replaced by
   * setAppIcon.
   */
  private static Component rootComponent;
  private static Image appIcon;

  static {
    // Gives getOwnerFrame a frame to return before any application component has been registered.
    rootComponent = JOptionPane.getRootFrame();
  }

  /**
   * Returns the window holding keyboard focus, or null when no window of this application is
   * active.
   */
  public static Window getActiveWindow2() {
    return (KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow());
  }

  /**
   * Standard height of toolbar button.
   */

  public static int getButtonHeight() {
    // Measured once and cached for the rest of the run. A later look-and-feel change does not
    // recompute it.
    if (cachedButtonHeight < 0) {
      // Taken from a real button with the "save" icon, so the height follows the current look and
      // feel's insets.
      cachedButtonHeight = (new JButton(Resource.getIcon("save"))).getPreferredSize().height;

      // Capped at 26 pixels. The look-and-feel adjustment below can still raise it to 28.
      if (cachedButtonHeight > 26) {
        cachedButtonHeight = 26;
      }

      // NimROD L&F needs extra height.
      if (UIManager.getLookAndFeel().getClass().getName().indexOf("NimROD") > 0) {
        // indexOf > 0 only matches text after the first character, which a package-qualified class
        // name satisfies.
        cachedButtonHeight += 2;
      }
    }

    return cachedButtonHeight;
  }

  /**
   * Get the standard size of toolbar buttons.
   */
  public static Dimension getToolbarItemSize(ToolbarCombo combo) {
    // Adds 5 pixels to the combo's preferred width. An 80-pixel combo gives an 85 x button-height
    // slot.
    return new Dimension(combo.getPreferredSize().width + 5, getButtonHeight());
  }

  //---------------------------------------------------------------------------------

  private static Dimension emptySize;

  /**
   * Make the component empty in size, no matter of the internal state of the model.
   * E.g. the size of the table is related to the number of rows and columns.
   */
  public static void setEmptySize(JComponent comp) {
    // The same zero Dimension instance is handed to every component passed in.
    if (emptySize == null) {
      emptySize = new Dimension(0, 0);
    }

    // Minimum and preferred are both zero, so a layout honoring either can shrink the component
    // away. The maximum size is left unchanged.
    comp.setMinimumSize(emptySize);
    comp.setPreferredSize(emptySize);
  }

  /**
   * Set the exact size of the component.
   *
   * @param comp    the component to set.
   * @param width   the width of the component.
   * @param height  the height of the component.
   */
  public static void setFixedSize(JComponent comp, int width, int height) {
    // The size is set first because the three size hints below read it back through getSize.
    comp.setSize(new Dimension(width, height));
    comp.setMinimumSize(comp.getSize());
    comp.setMaximumSize(comp.getSize());
    comp.setPreferredSize(comp.getSize());
  }

  //---------------------------------------------------------------------------------

  /**
   * Acquire label background color.
   *
   * @return  Color instance
   */
  public static Color getLabelBackground() {
    // Falls back to light gray when the look and feel defines no such key.
    Color c = UIManager.getColor("Label.background");

    if (c == null) {
      c = Color.LIGHT_GRAY;
    }

    return c;
  }

  /**
   * Get the selection background color.
   *
   * @return Color instance
   */
  public static Color getSelectionBackground() {
    Color c = UIManager.getColor("List.selectionBackground");

    if (c == null) {
      c = Color.LIGHT_GRAY;
    }

    return c;
  }

  /**
   * Get the selection foreground color.
   *
   * @return Color instance
   */
  public static Color getSelectionForeground() {
    Color c = UIManager.getColor("List.selectionForeground");

    if (c == null) {
      c = Color.BLACK;
    }

    return c;
  }

  /**
   * Get the translucent selection background color.
   *
   * @return Color instance.
   */
  public static Color getTranslucentSelection() {
    Color c = getSelectionBackground();

    // Alpha 100 of 255 is about 39% opaque, so content under the selection stays visible.
    return new Color(c.getRed(), c.getGreen(), c.getBlue(), 100);
  }

  //---------------------------------------------------------------

  private static Border textFieldBorder;

  /**
   * Get the default border of text field.
   *
   * @return the standard border.
   */
  public static Border getTextFieldBorder() {
    if (textFieldBorder == null) {
      // Read once from a throwaway text field and cached. Call resetTextFieldBorder after
      // switching look and feel.
      textFieldBorder = new JTextField().getBorder();
    }

    return textFieldBorder;
  }

  /**
   * Clear the cached text field border, so it is read again on next use.
   */
  public static void resetTextFieldBorder() {
    textFieldBorder = null;
  }
  //----------------------------------------------------------

  /**
   * Set an icon beside the editor. So the content can have a screen of unified
   * border and align.
   */
  public static void setFlatComboIcon(JComboBox combo, Icon icon) {
    // The editor border is cleared only for editable combos whose editor component is a
    // JComponent. The combo itself then takes the shared text field border.
    IconComboBoxUI ui = new IconComboBoxUI(icon);
    combo.setUI(ui);

    // Remove the border of the editor component.
    if (combo.isEditable() && (combo.getEditor() != null) && (combo.getEditor().getEditorComponent() != null)
        && (combo.getEditor().getEditorComponent() instanceof JComponent)) {
      ((JComponent) combo.getEditor().getEditorComponent()).setBorder(BorderFactory.createEmptyBorder());
    }
    // Use the text field border for the combo itself.
    combo.setBorder(SwingUtil.getTextFieldBorder());
  }

  /**
   * Insert a separator into the toolbar.
   *
   * @param bar   the toolbar.
   * @param pos   the index to insert.
   * @return  the separator
   */
  public static JSeparator addToolBarSeparator(JToolBar bar, int pos) {
    // The line runs across the toolbar direction: vertical in a horizontal bar, horizontal in a
    // vertical one.
    JSeparator seperator = new JSeparator(bar.getOrientation() == JToolBar.HORIZONTAL ? JSeparator.VERTICAL : JSeparator.HORIZONTAL);

    if (bar.getOrientation() == JToolBar.HORIZONTAL) {
      // The maximum size keeps the toolbar layout from stretching the separator beyond a 2 x 20
      // line.
      seperator.setMaximumSize(new Dimension(2, 20));
    } else {
      seperator.setMaximumSize(new Dimension(20, 2));
    }

    // Gives the separator that size before the first layout pass.
    seperator.setSize(seperator.getMaximumSize());

    // pos is a container index. The one-argument overload passes the component count, which
    // appends at the end.
    return (JSeparator) bar.add(seperator, pos);
  }

  /**
   * Insert a separator into the toolbar.
   *
   * @param bar   the toolbar.
   * @return  the separator
   */
  public static JSeparator addToolBarSeparator(JToolBar bar) {
    return addToolBarSeparator(bar, bar.getComponentCount());
  }

  /**
   * Get the frame owner of the application.
   */
  public static Frame getOwnerFrame() {
    // Walks up from rootComponent to its frame. With no frame ancestor, the shared JOptionPane
    // root frame is returned.
    return JOptionPane.getFrameForComponent(rootComponent);
  }

  private static JApplet applet = null;

  /**
   * The app icon will be applied to all frames in the app.
   */
  public static void setAppIcon(Component comp, Image icon) {
    // This also makes comp the owner for every later getOwnerFrame call, so dialogs created
    // afterwards are parented to its frame.
    SwingUtil.rootComponent = comp;
    SwingUtil.appIcon = icon;

    // The applet is remembered so openUrl can route links through its applet context.
    if (comp instanceof JApplet) {
      SwingUtil.applet = (JApplet)comp;
    }

    Frame frame = getOwnerFrame();

    if (frame != null) {
      frame.setIconImage(SwingUtil.appIcon);
    }
  }

  /**
   * Get the icon of the app.
   */
  public static Image getAppIcon() {
    return appIcon;
  }

  /**
   * Apply the app icon to any object that has a <code>setIconImage(Image)</code> method.
   */
  public static void applyAppIcon(Object obj) {
    // Does nothing while no app icon is set. Reflection accepts any window type; a target without
    // a public setIconImage(Image) is skipped silently.
    if (getAppIcon() != null) {
      try {
        obj.getClass().getMethod(
              "setIconImage", new Class[] {
                Image.class
              }).invoke(obj, new Object[] { getAppIcon()});
      } catch (Throwable t) {
      }
    }
  }

  /**
   * Adjust the anchor to popup menu.
   *
   * @param popupAt   the position of the popup menu. see POPUP_*.
   */
  public static void addPopupListener(JComboBox combo, int popupAt) {
    combo.addPopupMenuListener(new PopupAnchorListener(popupAt));
  }

  //---------------------------------------------------------------

  /**
   * Set the combo box list to wrap its items horizontally.
   *
   * @param combo   the combo box to set.
   * @param wrapListItems <code>true</code> for multiline combo item layout.
   */
  public static void setComboListWrap(JComboBox combo, boolean wrapListItems) {
    // Accessible child 0 of the combo UI is taken as its popup. Any other kind of child leaves the
    // list untouched.
    Accessible popm = combo.getUI().getAccessibleChild(combo, 0);

    // With HORIZONTAL_WRAP, a visible row count of -1 fits as many items per row as the width
    // allows. Vertical layout shows 8 rows.
    if ((popm != null) && (popm instanceof ComboPopup)) {
      ((ComboPopup) popm).getList().setLayoutOrientation(wrapListItems
            ? JList.HORIZONTAL_WRAP
            : JList.VERTICAL);
      ((ComboPopup) popm).getList().setVisibleRowCount(wrapListItems
            ? -1
            : 8);
    }
  }

  /**
   * Show the popup menu below the invoker.
   *
   * @param invoker   the component that has popup menus.
   * @param popup   the popup menu component.
   */
  public static void showPopup(Component invoker, JPopupMenu popup) {
    showPopup(invoker, popup, POPUP_BELOW);
  }

  /**
   * Show the popup menu at the given side of the invoker.
   *
   * @param invoker   the component that has popup menus.
   * @param popup   the popup menu component.
   * @param popupAt   the position of the popup menu.
   */
  public static void showPopup(Component invoker, JPopupMenu popup, int popupAt) {
    // For an invoker inside a submenu, the loop climbs through invokers until the anchor is
    // outside every popup menu. The new menu is then placed relative to that component.
    Component topAnchor = invoker;

    // There are maybe dropdown menus on the popl-up menu.
    while ((topAnchor.getParent() != null) && (topAnchor.getParent() instanceof JPopupMenu)) {
      topAnchor = ((JPopupMenu) topAnchor.getParent()).getInvoker();
    }

    // Offsets are relative to the anchor's top-left corner. An unknown popupAt value shows the
    // menu at that corner.
    int offsetHorizontal = 0;
    int offsetVertical = 0;

    if (popupAt == POPUP_LEFT) {
      // LEFT and ABOVE use the popup's preferred size so its far edge meets the anchor. A
      // 120-pixel-wide menu starts at x = -120.
      offsetHorizontal = -popup.getPreferredSize().width;
    } else if (popupAt == POPUP_RIGHT) {
      offsetHorizontal = topAnchor.getWidth();
    } else if (popupAt == POPUP_ABOVE) {
      offsetVertical = -popup.getPreferredSize().height;
    } else if (popupAt == POPUP_BELOW) {
      offsetVertical = topAnchor.getHeight();
    }

    popup.show(topAnchor, offsetHorizontal, offsetVertical);
  }

  //---------------------------------------------------------------

  /**
   * Create empty border on the surrounding of the component.
   *
   * @param comp    the component to be wrapped.
   * @param size   number of pixels to pad on each side.
   * @return the padded panel.
   */
  public static Component wrapWithPadding(Component comp, int size) {
    JPanel wrap = new JPanel(new BorderLayout());
    wrap.setBorder(BorderFactory.createEmptyBorder(size, size, size, size));
    wrap.add(comp, BorderLayout.CENTER);

    return wrap;
  }

  //---------------------------------------------------------------

  /**
   * Cache of icon for file extension.
   */
  public static Map fileIconCache = null;

  /**
   * Acquire system file icon for a file name.
   *
   * @param fileName  file with name only is okay.
   * @return the icon for the file's extension.
   */
  public static Icon getFileIcon(String fileName) {
    // Created lazily and never cleared. Keys are extensions including the leading dot.
    if (fileIconCache == null) {
      fileIconCache = new HashMap();
    }

    // The dot is prefixed here so the key matches the suffix passed to createTempFile.
    String ext = new StringBuffer(".").append(FileUtil.getFileExtension(fileName)).toString();

    // These document extensions use bundled icons and bypass the cache.
    if (ext.equals(".xdoc") || ext.equals(".fpd") || ext.equals(".jpd") || ext.equals(".jdoc")) {
      return Resource.getIcon("xdoc");
    }

    if (ext.equals(".json")) {
      return Resource.getIcon("json");
    }

    // .xdat files are shown with the system icon for .xml.
    if (ext.equals(".xdat")) {
      ext = ".xml";
    }

    if (!fileIconCache.containsKey(ext)) {
      try {
        // The system icon lookup needs an existing file, so a temporary one with this extension is
        // created. It is deleted once the icon is read.
        File f = File.createTempFile(StringUtil.uniqueId(), ext);
        fileIconCache.put(ext, FileSystemView.getFileSystemView().getSystemIcon(f));
        f.delete();
      } catch (IOException ioex) {
        // If the temporary file cannot be created, the "txt" icon is cached for this extension for
        // the rest of the run.
        fileIconCache.put(ext, Resource.getIcon("txt"));
      }
    }

    return (Icon) fileIconCache.get(ext);
  }

  /**
   * Set file chooser to show the file icon
   *
   * @param fc  the file chooser
   */
  public static void setFileChooserView( JFileChooser fc )
  {
    fc.setFileView(new FileIconView());
  }
  
  
  /**
   * Hide the tab area and the top content border of the tabbed pane.
   *
   * @param pane  the tabbed pane.
   */
  public static void hideTabContentBorder(JTabbedPane pane) {
    // Any earlier tabbed pane UI is dropped. A later updateUI installs the look-and-feel default
    // again and the tabs reappear.
    pane.setUI(new javax.swing.plaf.basic.BasicTabbedPaneUI() {

      // A zero tab area height gives the whole pane to the selected content. Tabs still exist and
      // can be selected in code.
      protected int calculateTabAreaHeight(int arg0, int arg1, int arg2) {
        return 0;
      }

      // Left empty so no line is drawn where the tab area would meet the content.
      protected void paintContentBorderTopEdge(java.awt.Graphics g, int tabPlacement,
          int selectedIndex, int x, int y, int w, int h) {
      }

    });
  }
  /**
   * Make an html pane read like a label of the dialog it is shown in: label font and background.
   */
  public static void fitPane(JEditorPane pane) {
    pane.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
    pane.setFont(UIManager.getFont("Label.font"));
    pane.setBackground(getLabelBackground());
  }

  /**
   * Prepare a panel of the property forms: border layout and an empty border.
   */
  public static void initPanel(JPanel panel) {
    panel.setLayout(new BorderLayout());
    panel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
  }
  //------------------------------------------------------------------

  /**
   * Center window in current screen.
   */
  public static void centerWindow(Window window) {
    // Uses the full screen size of the default toolkit, without taskbars or multiple monitors. A
    // window larger than the screen gets a negative position.
    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

    window.setLocation((screenSize.width - window.getWidth()) / 2,
          (screenSize.height - window.getHeight()) / 2);
  }

  //--------------------------------------------------------------------

  /**
   * Open the html page in the browser.
   *
   * @param url  String notation of URL, can be <code>file://</code> or alike.
   */
  public static void openUrl(String url) {
    // An empty string opens nothing.
    if (url.length() > 0) {
      // The applet context is used only for an applet whose document base is local. Every other
      // case, and any failure there, goes to the system browser.
      if ((applet != null) && FileHandle.isLocal(applet.getDocumentBase())) {
        try {
          applet.getAppletContext().showDocument(new URL(url), "_blank");
        } catch (Exception ex) {
          FileUtil.openInBrowser(url);
        }
      } else {
        FileUtil.openInBrowser(url);
      }
    }
  }

  //--------------------------------------------------------------------

  /**
   * Action handler that moves the focus to the next component.
   */
  public static ActionListener focusNextListener = new ActionListener() {

    public void actionPerformed(ActionEvent e) {
      // Stateless shared instance. It can be attached to several fields, for example so Enter
      // moves focus onward.
      KeyboardFocusManager.getCurrentKeyboardFocusManager().focusNextComponent();
    }
  };

}
