/*
 * A modal wizard that leads the user from a data source choice (XML, a database connection or an
 * existing row set) through a query and a component type to a layout page, and then inserts the
 * built component into the active editor. The current page is kept in step, and the same string
 * keys the CardLayout card and the captions title. goNext and goBack change step, call
 * updateStepUi and show the matching card. At the compType step goNext builds the designer
 * component and fills the layout card, and confirm inserts it or pastes it into the target editor.
 * Callers open the dialog through openForDocument or openForComponent, which set docModel before
 * refreshRowSets reads it.
 */
package com.hg.doc;

import com.hg.data.Field;
import com.hg.swing.Resource;
import com.hg.util.MapUtil;
import com.hg.util.Messages;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;

public class GuideDialog extends DialogBase {

  /**
   * Holds one card per wizard step, registered under the same keys that step and captions use.
   */
  private JPanel cardPanel;

  private JPanel dataSourcePanel;
  private JPanel xmlPanel;
  private JPanel connPanel;
  private JPanel sqlPanel;
  private JPanel compTypePanel;
  private JPanel layoutPanel;
  /**
   * Chart attribute form shown on the layout card when the chart type is chosen; confirm copies
   * its values to the chart element.
   */
  private com.hg.swing.AttributeForm propertiesEditor;

  private JRadioButton dbRadio;
  private JRadioButton xmlRadio;
  private JRadioButton rowSetRadio;
  private JRadioButton listRadio;
  private JRadioButton groupSetRadio;
  private JRadioButton crossRadio;
  private JRadioButton chartRadio;
  private JRadioButton pageSetRadio;
  private JRadioButton tableListRadio;
  private JRadioButton tableGroupRadio;
  private JRadioButton tableCrossRadio;
  private CardLayout cardLayout;
  /**
   * Editable list of connection names whose first item is always an empty entry, added both here
   * and by refreshConnections.
   */
  private com.hg.swing.ChartTypeComboBox connCombo;
  /**
   * Query text that applyConnSettings writes as the sql property and that new row set definitions
   * and table cells receive.
   */
  private ShortcutPanel queryPanel;
  private JComboBox rowSetCombo;

  private JButton nextButton;
  private JButton prevButton;

  /**
   * Maps each step key to the header title that updateStepUi shows.
   */
  private HashMap captions = new HashMap();
  /**
   * Current step key: one of dsType, xmlUrl, conn, sql, compType or layout.
   */
  private String step = "dsType";
  private Document2 docModel;
  private DocBuilder session;
  /**
   * Component under construction; created when leaving the compType step and inserted or pasted by
   * confirm.
   */
  private ComponentBase designer;
  /**
   * Top-left point for the new component; applyConnSettings places the designer there.
   */
  private Point origin = new Point(0, 0);
  private JLabel titleLabel;
  /**
   * Field list passed to openForComponent, or null after openForDocument; confirm uses it to build
   * a chart select list.
   */
  private ArrayList fields;

  /**
   * Builds every card and registers it under its step key; it calls updateStepUi, so titleLabel
   * and both step buttons must already exist.
   */
  private void buildPages() {
    cardPanel.setBorder(BorderFactory.createEtchedBorder());

    dataSourcePanel = new JPanel(new GridLayout(2, 2));

    ButtonGroup group = new ButtonGroup();
    dbRadio = new JRadioButton(Messages.getText("doc.DSDB"));
    xmlRadio = new JRadioButton(Messages.getText("doc.DSXML"));
    rowSetRadio = new JRadioButton(Messages.getText("doc.DSRowSet"));
    group.add(dbRadio);
    group.add(xmlRadio);
    group.add(rowSetRadio);
    // XML is the preselected data source.
    xmlRadio.setSelected(true);
    dataSourcePanel.add(xmlRadio);

    rowSetCombo = new JComboBox();
    JToolBar rowSetBar = new JToolBar();
    rowSetBar.setFloatable(false);
    rowSetBar.add(rowSetRadio);
    rowSetBar.add(rowSetCombo);
    rowSetCombo.setMaximumSize(new Dimension(200, 24));
    // Giving focus to the row set list selects its radio, so choosing a set also picks that
    // source.
    rowSetCombo.addFocusListener(new FocusListener() {
      public void focusGained(FocusEvent e) {
        rowSetRadio.setSelected(true);
      }
      public void focusLost(FocusEvent e) {
      }
    });
    dataSourcePanel.add(rowSetBar);

    // The database radio stays in the group but is only shown when database support is enabled, so
    // otherwise it cannot be chosen.
    if (Features.isDbEnabled()) {
      dataSourcePanel.add(dbRadio);
    }
    cardPanel.add(dataSourcePanel, "dsType");

    xmlPanel = new JPanel(new BorderLayout());
    cardPanel.add(xmlPanel, "xmlUrl");

    connPanel = new JPanel(new BorderLayout());
    JToolBar toolBar = new JToolBar();
    toolBar.setLayout(new BorderLayout());
    toolBar.setFloatable(false);
    connCombo = new com.hg.swing.ChartTypeComboBox();
    connCombo.setEditable(true);
    connCombo.addItem("");
    // Restores the connection name that goNext saved under guideConn, with an empty default.
    connCombo.setSelectedItem(AppSettings.getProperty("guideConn", ""));
    JButton addConnButton = new JButton(Resource.getIcon("add"));
    addConnButton.setToolTipText(Messages.getText("swing.Add"));
    // Adds the new connection to the document only when its name is unused; a duplicate name just
    // shows a message and changes nothing.
    addConnButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        ConnectionDialog dialog = new ConnectionDialog(session);
        dialog.showNew();
        if (dialog.confirmed) {
          if (docModel.connections.get(dialog.connInfo.name) != null) {
            JOptionPane.showMessageDialog(null, 
              Messages.getText("doc.ConnExists", dialog.connInfo.name));
          }
          else {
            docModel.connections.put(dialog.connInfo.name, dialog.connInfo);
            // refreshConnections reselects index 1, so the new connection is selected again right
            // after it.
            refreshConnections();
            connCombo.setSelectedItem(dialog.connInfo.name);
            session.paramPanel.select("conn");
          }
        }
      }
    });
    toolBar.add(connCombo, BorderLayout.CENTER);
    toolBar.add(addConnButton, BorderLayout.EAST);
    connPanel.add(toolBar, BorderLayout.NORTH);
    cardPanel.add(connPanel, "conn");

    sqlPanel = new JPanel(new BorderLayout());
    queryPanel = new ShortcutPanel(session);
    JButton qryBuildButton = new JButton(Messages.getText("doc.QueryDesigner"), Resource.getIcon("qrybld"));
    qryBuildButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        openQueryDesigner();
      }
    });
    sqlPanel.add(queryPanel, BorderLayout.CENTER);
    sqlPanel.add(qryBuildButton, BorderLayout.SOUTH);
    cardPanel.add(sqlPanel, "sql");

    // The 4 by 2 grid fills row by row, pairing list with table list, group set with table group,
    // cross with table cross, and page set with chart.
    compTypePanel = new JPanel(new GridLayout(4, 2));
    ButtonGroup compTypeGroup = new ButtonGroup();
    listRadio = new JRadioButton(Messages.getText("doc.CompTypeList"));
    pageSetRadio = new JRadioButton(Messages.getText("doc.CompTypePageSet"));
    groupSetRadio = new JRadioButton(Messages.getText("doc.CompTypeGroupSet"));
    crossRadio = new JRadioButton(Messages.getText("doc.CompTypeCross"));
    tableListRadio = new JRadioButton(Messages.getText("doc.CompTypeTableList"));
    tableGroupRadio = new JRadioButton(Messages.getText("doc.CompTypeTableGroup"));
    tableCrossRadio = new JRadioButton(Messages.getText("doc.CompTypeTableCross"));
    chartRadio = new JRadioButton(Messages.getText("doc.CompTypeChart"));
    listRadio.setSelected(true);
    compTypeGroup.add(listRadio);
    compTypeGroup.add(groupSetRadio);
    compTypeGroup.add(crossRadio);
    compTypeGroup.add(chartRadio);
    compTypeGroup.add(tableListRadio);
    compTypeGroup.add(tableGroupRadio);
    compTypeGroup.add(tableCrossRadio);
    compTypeGroup.add(pageSetRadio);
    compTypePanel.add(listRadio);
    compTypePanel.add(tableListRadio);
    compTypePanel.add(groupSetRadio);
    compTypePanel.add(tableGroupRadio);
    compTypePanel.add(crossRadio);
    compTypePanel.add(tableCrossRadio);
    compTypePanel.add(pageSetRadio);
    compTypePanel.add(chartRadio);
    cardPanel.add(compTypePanel, "compType");

    layoutPanel = new JPanel(new BorderLayout());
    cardPanel.add(layoutPanel, "layout");

    com.hg.swing.ChartTypeComboBox legendCombo = new com.hg.swing.ChartTypeComboBox();
    // Each item pairs the stored legend value with its localized label.
    legendCombo.addItem(new com.hg.swing.ChartTypeItem("auto", Messages.getText("doc.a.Auto")));
    legendCombo.addItem(new com.hg.swing.ChartTypeItem("top", Messages.getText("doc.a.Top")));
    legendCombo.addItem(new com.hg.swing.ChartTypeItem("bottom", Messages.getText("doc.a.Bottom")));
    legendCombo.addItem(new com.hg.swing.ChartTypeItem("left", Messages.getText("doc.a.Left")));
    legendCombo.addItem(new com.hg.swing.ChartTypeItem("right", Messages.getText("doc.a.Right")));
    legendCombo.addItem(new com.hg.swing.ChartTypeItem("hidden", Messages.getText("doc.a.Hidden")));

    propertiesEditor = new com.hg.swing.AttributeForm();
    // Each field key becomes an attribute name in the map that confirm passes to the chart
    // element.
    propertiesEditor.addField(new com.hg.swing.FormField("type", Messages.getText("doc.a.Type"), com.hg.swing.ComponentFactory.createChartTypeCombo()));
    propertiesEditor.addField(new com.hg.swing.FormField("title", Messages.getText("doc.a.Title"), new com.hg.swing.InputField()));
    propertiesEditor.addField(new com.hg.swing.FormField("subTitle", Messages.getText("doc.a.SubTitle"), new com.hg.swing.InputField()));
    propertiesEditor.addField(new com.hg.swing.FormField("labelX", Messages.getText("doc.a.labelX"), new com.hg.swing.InputField()));
    propertiesEditor.addField(new com.hg.swing.FormField("labelY", Messages.getText("doc.a.labelY"), new com.hg.swing.InputField()));
    propertiesEditor.addField(new com.hg.swing.FormField("legend", Messages.getText("doc.a.Legend"), legendCombo));
    propertiesEditor.build();

    captions.put("dsType", Messages.getText("doc.DataSource"));
    captions.put("xmlUrl", Messages.getText("doc.DSXML"));
    captions.put("conn", Messages.getText("doc.DSDB"));
    captions.put("sql", Messages.getText("doc.a.Sql"));
    captions.put("compType", Messages.getText("doc.CompType"));
    captions.put("layout", Messages.getText("doc.LayoutGuide"));
    // Every run starts on the data source card.
    cardLayout.show(cardPanel, "dsType");
    updateStepUi();
  }

  /** Enables or disables the non-table component types */
  public void setCompTypesEnabled(boolean enabled) {
    listRadio.setEnabled(enabled);
    pageSetRadio.setEnabled(enabled);
    groupSetRadio.setEnabled(enabled);
    crossRadio.setEnabled(enabled);
    // A selected type that has just been disabled is replaced by table list, so the group never
    // keeps a disabled choice.
    if (!enabled && (listRadio.isSelected() ||
      pageSetRadio.isSelected() ||
      groupSetRadio.isSelected() ||
      crossRadio.isSelected())) {
      tableListRadio.setSelected(true);
    }
  }

  /**
   * Prepares a full run for a document: clears fields, reloads row sets, takes the origin from the
   * active editor's caret and starts at dsType.
   */
  public void openForDocument(Document2 docModel) {
    this.docModel = docModel;
    fields = null;
    refreshRowSets();
    try {
      // If reading the caret throws for any reason, the fixed point 116,116 is used.
      origin = session.getActiveComponent().getCaretPoint();
    }
    catch (Exception e) {
      origin = new Point(116, 116);
    }
    // The data panel's compact toolbar is put on the XML card on every open.
    xmlPanel.add(session.dataPanel.getCompactToolBar(), BorderLayout.CENTER);
    step = "dsType";
    cardLayout.show(cardPanel, step);
    updateStepUi();

    // Only table types stay enabled when the active editor is a GridPanel or SheetPanel.
    setCompTypesEnabled(!(session.getActiveComponent() instanceof GridPanel) &&
      !(session.getActiveComponent() instanceof SheetPanel));
    setVisible(true);
  }

  /**
   * Opens directly at the compType step with a given query, origin and field list, skipping the
   * data source pages.
   */
  public void openForComponent(Document2 docModel, String query,
    Point origin, DocumentEditor editor, ArrayList fields) {
    this.docModel = docModel;
    refreshRowSets();
    this.origin = origin;
    queryPanel.setText(query);
    this.fields = fields;

    // Forcing XML makes goBack from compType lead to sql and then to xmlUrl.
    xmlRadio.setSelected(true);
    xmlPanel.add(session.dataPanel.getCompactToolBar(), BorderLayout.CENTER);
    selectCompType();
    cardLayout.show(cardPanel, step);
    updateStepUi();

    // Since && binds tighter than ||, all types are enabled when editor is null or is neither a
    // GridPanel nor a SheetPanel.
    setCompTypesEnabled(editor == null || !(editor instanceof GridPanel) &&
      !(editor instanceof SheetPanel));
    setVisible(true);
  }

  /**
   * Merges the current page's document connections with the TemplateCache entries, sorts the names
   * and rebuilds the list behind an empty first item. On a duplicate key the cache entry's value
   * wins because it is put last. For keys b and a the items become "", a, b and a is selected.
   */
  private void refreshConnections() {
    HashMap map = new HashMap();
    map.putAll(session.getCurrentPage().getDocumentData().connections);
    map.putAll(TemplateCache.getCache());
    Iterator it = map.keySet().iterator();
    ArrayList keys = new ArrayList();
    while (it.hasNext()) {
      keys.add(it.next());
    }
    // Collections.sort needs keys that are mutually comparable.
    Collections.sort(keys);
    connCombo.removeAllItems();
    connCombo.addItem("");
    for (int i = 0; i < keys.size(); i++) {
      connCombo.addItem(keys.get(i));
    }
    if (connCombo.getItemCount() > 1) {
      connCombo.setSelectedIndex(1);
    }
    // A selected row set radio that has become disabled falls back to XML.
    if (rowSetRadio.isSelected() && !rowSetRadio.isEnabled()) {
      xmlRadio.setSelected(true);
    }
  }

  /**
   * Rebuilds the row set list from the sorted names in docModel.rowSets and keeps the earlier
   * selection when that name is still present.
   */
  private void refreshRowSets() {
    Object value = rowSetCombo.getSelectedItem();
    rowSetCombo.removeAllItems();
    String[] sets = MapUtil.sortedKeys(docModel.rowSets);
    for (int i = 0; i < sets.length; i++) {
      rowSetCombo.addItem(sets[i]);
    }
    if (value != null) {
      rowSetCombo.setSelectedItem(value);
    }
    // With no row sets the list and its radio are both disabled.
    rowSetCombo.setEnabled(rowSetCombo.getItemCount() > 0);
    rowSetRadio.setEnabled(rowSetCombo.isEnabled());
  }

  public GuideDialog(DocBuilder session) {
    super(session);
    this.session = session;
    // Closing the window counts as cancel.
    addWindowListener(new WindowListener() {
      public void windowOpened(WindowEvent event) {
      }
      public void windowClosing(WindowEvent event) {
        cancel();
      }
      public void windowClosed(WindowEvent event) {
      }
      public void windowIconified(WindowEvent event) {
      }
      public void windowDeiconified(WindowEvent event) {
      }
      public void windowActivated(WindowEvent event) {
      }
      public void windowDeactivated(WindowEvent event) {
      }
    });
    Container pane = getContentPane();
    pane.setLayout(new BorderLayout());
    // Header and button panel are built before buildPages, which calls updateStepUi and needs
    // titleLabel and both step buttons.
    pane.add(createHeader(), BorderLayout.NORTH);
    pane.add(createButtonPanel(), BorderLayout.SOUTH);
    cardPanel = new JPanel();
    cardLayout = new CardLayout(24, 24);
    cardPanel.setLayout(cardLayout);
    pane.add(cardPanel, BorderLayout.CENTER);
    buildPages();
    // The size is set before centerOnScreen because centering uses the dialog's width and height.
    setSize(640, 480);
    setTitle(Messages.getText("doc.Guide"));
    centerOnScreen();
    // Modal, so setVisible(true) in the open methods returns only after confirm or cancel hides
    // the dialog.
    setModal(true);
  }
  public void updateStepUi() {
    // Back is disabled only on the first step; on layout, Next reads Complete because goNext
    // confirms from there.
    prevButton.setEnabled(!step.equals("dsType"));
    if (step.equals("layout")) {
      nextButton.setText(Messages.getText("doc.GuideComplete"));
      nextButton.setIcon(Resource.getIcon("ok"));
    }
    else {
      nextButton.setText(Messages.getText("doc.GuideNext"));
      nextButton.setIcon(Resource.getIcon("redo"));
    }
    titleLabel.setText((String)captions.get(step));
  }
  private Component createHeader() {
    JPanel headerPanel = new JPanel();
    headerPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 10, 10));
    headerPanel.setBackground(Color.WHITE);
    titleLabel = new JLabel(Messages.getText("doc.Guide"));
    titleLabel.setIcon(Resource.getIcon("wiz"));
    titleLabel.setFont(titleLabel.getFont().deriveFont(26f));
    headerPanel.add(titleLabel);
    return headerPanel;
  }
  public void showMessage(String msg) {
    JOptionPane.showMessageDialog(this, msg);
  }
  public void showError(Exception ex) {
    com.hg.swing.ErrorReporter.report(this, ex);
  }
  public void centerOnScreen() {
    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    // For a 1920 by 1080 screen and a 640 by 480 dialog the location is 640, 300.
    this.setLocation((screenSize.width - this.getWidth()) / 2, (screenSize.height - this.getHeight()) / 2);
  }
  protected JPanel createButtonPanel() {
    JPanel buttonPanel = new JPanel();
    buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 5, 5));
    prevButton = new JButton(Messages.getText("doc.GuidePre"), Resource.getIcon("undo"));
    prevButton.addActionListener(new PreviousStepListener(this, this));
    buttonPanel.add(prevButton);
    nextButton = new JButton(Messages.getText("doc.GuideNext"), Resource.getIcon("redo"));
    nextButton.addActionListener(new NextStepListener(this, this));
    buttonPanel.add(nextButton);
    buttonPanel.add(createCancelButton());
    // Blank label that keeps a gap to the right of the buttons.
    buttonPanel.add(new JLabel("     "));
    return buttonPanel;
  }

  /**
   * Reverses goNext: xmlUrl and conn go to dsType, sql goes to conn or xmlUrl by source, compType
   * goes to dsType for a row set (which skipped sql) or else to sql, and layout goes to compType.
   * On dsType nothing changes.
   */
  protected void goBack() {
    if (step.equals("conn") || step.equals("xmlUrl")) {
      step = "dsType";
    }
    else if (step.equals("sql")) {
      if (dbRadio.isSelected()) {
        step = "conn";
      }
      else {
        step = "xmlUrl";
      }
    }
    else if (step.equals("compType")) {
      if (rowSetRadio.isSelected()) {
        step = "dsType";
      }
      else {
        step = "sql";
      }
    }
    else if (step.equals("layout")) {
      selectCompType();
    }

    updateStepUi();
    cardLayout.show(cardPanel, step);
  }

  /**
   * Writes the connection and the data reference to the designer, then places it at origin with a
   * 400 by 300 size. A selected row set radio means the list has at least one item, because
   * refreshRowSets disables the radio otherwise.
   */
  private void applyConnSettings() {
    if (dbRadio.isSelected()) {
      designer.applyProperty("conn", connCombo.getSelectedItem());
    }
    else {
      designer.applyProperty("conn", "");
    }
    if (rowSetRadio.isSelected()) {
      // A FrameView gets an sql of the form from s(<escaped set name>) instead of a rowset
      // property.
      if (designer instanceof FrameView) {
        designer.applyProperty("sql",
			 new StringBuffer("from s(")
			 .append(com.hg.sql.SqlEscaper.escape(rowSetCombo.getSelectedItem().toString()))
			 .append(")").toString()
		    );
      }
      else {
        designer.applyProperty("rowset", rowSetCombo.getSelectedItem().toString());
      }
    }
    else {
      designer.applyProperty("sql", queryPanel.getText());
    }

    // confirm later resizes grid designers from the session's default cell size.
    designer.setBounds(origin.x, origin.y, 400, 300);
  }

  /**
   * Moves to the next step or, on layout, confirms. At compType it creates the designer for the
   * chosen type and fills the layout card. Page views used: 0 list, 1 group set, 2 cross, 3 page
   * set, 4 table list, 5 table group, 6 table cross.
   */
  protected void goNext() {
    if (step.equals("dsType")) {
      // Database goes to the connection card and reloads its names; a row set skips the
      // connection, XML and sql pages entirely.
      if (dbRadio.isSelected()) {
        step = "conn";
        refreshConnections();
      }
      else if (rowSetRadio.isSelected()) {
        selectCompType();
      }
      else {
        step = "xmlUrl";
      }
    }
    else if (step.equals("conn") || step.equals("xmlUrl")) {
      // On the XML card with neither a data URL nor a document path, the data source dialog opens
      // and the step does not change.
      if (step.equals("xmlUrl") && session.dataPanel.getUrl().length() == 0 &&
          docModel.path.length() == 0) {
        session.dataPanel.showDataSourceDialog();
        return;
      }
      if (step.equals("conn")) {
        // The chosen connection is saved so the next run preselects it.
        AppSettings.setProperty("guideConn", connCombo.getSelectedItem().toString());
      }
      step = "sql";
    }
    else if (step.equals("sql")) {
      // An empty query keeps the user on sql, shows a prompt and opens the query designer.
      if (queryPanel.getText().length() == 0) {
        JOptionPane.showMessageDialog(this, Messages.getText("swing.PleaseInput",
            Messages.getText("doc.a.Sql")));
        openQueryDesigner();
        return;
      }
      selectCompType();
    }
    else if (step.equals("compType")) {
      step = "layout";
      // Clears any layout left from an earlier pass, for example after going back and forward
      // again.
      layoutPanel.removeAll();
      if (listRadio.isSelected()) {
        designer = new TableBlock(session, docModel);
        applyConnSettings();
        session.getPageView(0).setTarget(designer);
        layoutPanel.add(session.getPageView(0).getPanel(), BorderLayout.CENTER);
      }
      else if (pageSetRadio.isSelected()) {
        designer = new PageSetView(session, docModel);
        applyConnSettings();
        session.getPageView(3).setTarget(designer);
        layoutPanel.add(session.getPageView(3).getPanel(), BorderLayout.CENTER);
      }
      else if (groupSetRadio.isSelected()) {
        designer = new GroupElement(session, docModel);
        applyConnSettings();
        session.getPageView(1).setTarget(designer);
        layoutPanel.add(session.getPageView(1).getPanel(), BorderLayout.CENTER);
      }
      else if (crossRadio.isSelected()) {
        designer = new CrossTableView(session, docModel);
        applyConnSettings();
        session.getPageView(2).setTarget(designer);
        layoutPanel.add(session.getPageView(2).getPanel(), BorderLayout.CENTER);
      }
      else if (tableListRadio.isSelected()) {
        createTableLayoutStep();
      }
      else if (tableCrossRadio.isSelected()) {
        createTableCompType(6);
      }
      else if (tableGroupRadio.isSelected()) {
        createTableCompType(5);
      }
      else if (chartRadio.isSelected()) {
        // The chart gets sample pie data for its chart type and uses the attribute form instead of
        // a page view.
        designer = new ChartView(session, docModel);
        ((ChartItem)designer.element).data =
            ChartSamplePanel.getPieSampleText(((ChartItem)designer.element).chartType);
        applyConnSettings();
        layoutPanel.add(propertiesEditor, BorderLayout.CENTER);
      }
    }
    else if (step.equals("layout")) {
      confirm();
      return;
    }

    updateStepUi();
    cardLayout.show(cardPanel, step);
    // auto open query designer if sql command is empty
    if (step.equals("sql") && queryPanel.getText().length() == 0) {
      openQueryDesigner();
    }
    // Arriving on the XML card with no URL and no path tries reloadXml; if that yields a URL,
    // goNext runs again and moves on to sql.
    if (step.equals("xmlUrl") && session.dataPanel.getUrl().length() == 0 &&
        docModel.path.length() == 0) {
      session.dataPanel.reloadXml();
      if (session.dataPanel.getUrl().length() > 0) {
        goNext();
      }
    }
  }

  /**
   * Builds an autosized table grid as the designer, gives its cell [1][0] the connection and
   * query, and shows it wrapped in a FrameView on page view 4.
   */
  private void createTableLayoutStep() {
    TableElement table = new TableElement(docModel);
    table.sizeMode = "autosize";
    table.setGridBounds(2, 2, 96, 24);
    GridPanel tableComp = new GridPanel(session, table);
    designer = tableComp;

    // The selection start and the cell that receives the data settings are the same position.
    tableComp.selStart = new Point(1, 0);
    DataCell cellComp = tableComp.cells[1][0];
    // The cell's conn is set only for a database source.
    if (dbRadio.isSelected()) {
      cellComp.conn = (String)connCombo.getSelectedItem();
    }
    cellComp.sql = queryPanel.getText();
    applyConnSettings();

    FrameView frame = new FrameView(session, cellComp);
    frame.content = tableComp;
    session.getPageView(4).setTarget(frame);
    layoutPanel.add(session.getPageView(4).getPanel(), BorderLayout.CENTER);
  }

  /**
   * The one place that moves the wizard to the compType step; goBack uses it from layout too.
   */
  private void selectCompType() {
    step = "compType";
  }

  private String rowSetName(int no) {
    // Localized row set label followed by the number; if the label were Set, 2 would give Set2.
    return new StringBuffer(String.valueOf(Messages.getText("doc.RowSet"))).append(no).toString();
  }
  /**
   * Builds a grid designer and feeds it to page view viewId, using a chosen existing row set or a
   * new one defined from the query.
   */
  private void createTableCompType(int viewId) {
    TableElement table = new TableElement(docModel);
    table.sizeMode = "autosize";
    table.setGridBounds(1, 1, 96, 24);
    designer = new GridPanel(session, table);
    applyConnSettings();
    String rowSetName = "";
    // Proposes the first unused name, trying numbers 0, 1, 2 and so on.
    if (!rowSetRadio.isSelected()) {
      int rowSetNo = 0;
      while (docModel.rowSets.containsKey(rowSetName(rowSetNo))) {
        rowSetNo++;
      }
      com.hg.swing.InputField target = new com.hg.swing.InputField(rowSetName(rowSetNo));
      JOptionPane.showMessageDialog(session, target, Messages.getText("swing.Name"),
          JOptionPane.INFORMATION_MESSAGE);
      // The name dialog repeats until its text is unused; it has no cancel path, so the loop ends
      // only when a new row set is added.
      while (true) {
        if (!docModel.rowSets.containsKey(target.getText())) {
          // The new row set keeps the connection name only for a database source, else an empty
          // one.
          docModel.rowSets.put(target.getText(),
            new RowSetDef(docModel, target.getText(), dbRadio.isSelected() ? 
              (String)connCombo.getSelectedItem() : "", 
            queryPanel.getText(), ""));
          session.paramPanel.select("rowset");
          rowSetName = target.getText();
          break;
        }
        JOptionPane.showMessageDialog(session, target, Messages.getText("doc.RowSetExists"),
            JOptionPane.INFORMATION_MESSAGE);
      }
    }
    else {
      rowSetName = rowSetCombo.getSelectedItem().toString();
    }
    session.getPageView(viewId).loadData(designer, rowSetName);
    layoutPanel.add(session.getPageView(viewId).getPanel(), BorderLayout.CENTER);
  }

  /**
   * With a database connection name, the designer works on that live connection; otherwise it
   * opens without one, and non-database sources get XML data loaded. A confirmed result replaces
   * the query text, and any exception is shown through showError.
   */
  private void openQueryDesigner() {
    com.hg.swing.QueryModel holder = null;
    com.hg.swing.QueryDesigner designer = null;
    try {
      if (dbRadio.isSelected()) {
        String connName = (String)connCombo.getSelectedItem();
        if (connName != null && connName.length() > 0) {
          Connection conn = session.getConnection(connName);
          holder = new com.hg.swing.QueryModel(conn);
          designer = new com.hg.swing.QueryDesigner(holder);
        }
        else {
          designer = new com.hg.swing.QueryDesigner(null);
        }
      }
      else {
        designer = new com.hg.swing.QueryDesigner(null);
        Features.loadXdata(session, designer);
      }
      designer.setVisible(true);
      if (designer.confirmed) {
        queryPanel.setText(designer.getSql());
      }
    }
    catch (Exception e) {
      showError(e);
    }
  }
  protected JButton createCancelButton() {
    JButton cancelButton = new JButton(Messages.getText("swing.Cancel"), Resource.getIcon("cancel"));
    cancelButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        cancel();
      }
    });

    // Escape is bound with WHEN_IN_FOCUSED_WINDOW, so it cancels from any focused control in the
    // dialog.
    AbstractAction escapeAction = new CancelAction(this);

    KeyStroke escape = KeyStroke.getKeyStroke('\u001b');
    String key = "cancel";
    InputMap inputMap = cancelButton.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
    ActionMap actionMap = cancelButton.getActionMap();

    if (inputMap != null && actionMap != null) {
      inputMap.put(escape, key);
      actionMap.put(key, escapeAction);
    }

    return cancelButton;
  }

  /** Adds new component to the form and closes the dialog */
  protected void confirm() {
    DocumentEditor target = session.getActiveComponent();
    if (designer instanceof GridPanel) {
      GridPanel grid = (GridPanel)designer;
      Dimension defaultSize = session.getDefaultSize();
      // Grids are reset to zero, then sized to default cell size times column and row counts plus
      // two grid steps; for 80 by 20 cells, 3 columns, 4 rows and grid 8 that is 256 by 96.
      designer.setSize(new Dimension(0, 0));
      designer.setSize(new Dimension(
          defaultSize.width * grid.colWidths.length + session.getGridSize() * 2,
          defaultSize.height * grid.rowHeights.length + session.getGridSize() * 2));
    }
    // Non-grid designers are always inserted; a grid is inserted only when the target is neither a
    // GridPanel nor a SheetPanel, and is otherwise merged below.
    if (!(designer instanceof GridPanel) || 
        !(target instanceof GridPanel) &&
        !(target instanceof SheetPanel)) {
      target.insertElement(designer);
    }
    // The page view used for the chosen type applies its edits, with the same indices goNext used.
    if (listRadio.isSelected()) {
      session.getPageView(0).applyToCells();
    }
    else if (pageSetRadio.isSelected()) {
      session.getPageView(3).applyToCells();
    }
    else if (groupSetRadio.isSelected()) {
      session.getPageView(1).applyToCells();
    }
    else if (crossRadio.isSelected()) {
      session.getPageView(2).applyToCells();
    }
    else if (tableCrossRadio.isSelected()) {
      session.getPageView(6).applyToCells();
    }
    else if (tableGroupRadio.isSelected()) {
      session.getPageView(5).applyToCells();
    }
    else if (tableListRadio.isSelected()) {
      session.getPageView(4).applyToCells();
    }
    else if (chartRadio.isSelected()) {
      designer.element.setAttributes(propertiesEditor.getValues());
      // For an xs query with a field list, the stored sql gets a select list of field names joined
      // by a comma and newline, each followed by its ALISE attribute when non-empty; fields a and
      // b with alias x give select a,\nb x\n followed by the query.
      if (queryPanel.getText().startsWith("from xs(") && fields != null) {
        StringBuffer sql = new StringBuffer("select ");
        for (int i = 0; i < fields.size(); i++) {
          if (i > 0) {
            sql.append(",\n");
          }
          Field field = (Field)fields.get(i);
          sql.append(field.name);
          if (field instanceof com.hg.sql.AttributedField) {
            String alias = ((com.hg.sql.AttributedField)field).getAttribute("ALISE");
            if (alias.length() > 0) {
              sql.append(" ").append(alias);
            }
          }
        }
        sql.append("\n").append(queryPanel.getText());
        designer.element.setAttribute("sql", sql.toString());
      }
    }
    // Grid designers aimed at a grid or sheet are pasted into it instead of being inserted.
    if (designer instanceof GridPanel && target instanceof GridPanel) {
      ((GridPanel)target).pasteGrid((GridPanel)designer);
    }
    else if (designer instanceof GridPanel && target instanceof SheetPanel) {
      ((SheetPanel)target).pasteTemplate((GridPanel)designer);
    }
    confirmed = true;
    session.dataPanel.showUrlBar();
    this.setVisible(false);
  }

  /** Discards all inputs of the component dialog */
  protected void cancel() {
    // Nothing is inserted, but connections and row sets already added to the document during the
    // run stay there.
    confirmed = false;
    session.dataPanel.showUrlBar();
    this.setVisible(false);
  }

}
