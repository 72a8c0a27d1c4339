/*
 * Runs a modal Swing dialog that lists the fields of a component's data, lets the user choose
 * which to lay out, group or total, and pick a style template, then generates layout for that
 * component. The constructor builds the widgets through checkInputs, with table columns that
 * depend on the layout type. show and loadData query the target's fields into the table's RowSet.
 * confirm calls applyToCells, which dispatches on type to a builder that creates styled components
 * or grid cells with field bindings, stat expressions or generated query text. Style templates are
 * read once into static collections shared by every dialog instance.
 */
package com.hg.doc;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.sql.AttributedField;
import com.hg.sql.DbConnection;
import com.hg.sql.SqlEscaper;
import com.hg.swing.ChartTypeComboBox;
import com.hg.swing.ChartTypeItem;
import com.hg.swing.CheckBoxCellRenderer;
import com.hg.swing.ComboCellRenderer;
import com.hg.swing.ErrorReporter;
import com.hg.swing.FormField;
import com.hg.swing.HeaderRenderer;
import com.hg.swing.RowSetTableModel;
import com.hg.util.HgLogger;
import com.hg.util.Messages;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.TableColumnModel;

/**
*   Layout guide.
*/  
public class LayoutGuideDialog extends DialogBase implements ImageRenderer {
    /** Card Layout */
    public final static int TYPE_CARD = 0;

    /** Group Layout */    
    public final static int TYPE_GROUP = 1;
    
    /** Cross-Table Layout */
    public final static int TYPE_CROSS = 2;
    
    /** Table Layout */
    public final static int TYPE_PAGE = 3;
    
    /** Card List Layout */
    public final static int TYPE_CARD_LIST = 4;
    
    /** Group Report Layout */
    public final static int TYPE_GROUP_REPORT = 5;
    
    /** Pivot-Table Layout */
    public final static int TYPE_PIVOT = 6;

    /** Component Layout */
    public final static int TYPE_COMPONENT = 7;
    
    /** Layout type */
    public int type;

    /**
     * Supplies the default cell size, grid size, side palette and data panel, and receives
     * selectComponent and applyRowLimit calls; every builder depends on it.
     */
    private DocBuilder owner;
    
    /**
     * Editing table whose RowSetTableModel holds one row per field; loadData fills its rows and
     * each builder reads the user's choices back from the same RowSet.
     */
    private JTable table;

    /**
     * Created only for TYPE_CARD and null for every other type; buildCardLayout compares its
     * selected text with the localized variant names, so the texts added in checkInputs and the
     * ones tested there must match.
     */
    private ChartTypeComboBox typeCombo;
    
    private JPanel panel;
    
    /**
     * Thumbnail list of template names; its selected value is the key into templateCache for
     * getStyleComponent and applyStyleTemplate, and this dialog draws its thumbnails through
     * render.
     */
    private ThumbnailList templateList;
    
    /**
     * Component being laid out, set by loadData or fillRowsFromFields; each builder casts it to
     * the class its type expects, such as GridPanel, CrossTableView, GroupElement, PageSetView or
     * FrameView.
     */
    private ComponentBase target;
    
    /**
     * When true, fillRows takes labels from the ALISE attribute and strips a leading "@"; loadData
     * sets it for table elements, xpath sources and list or toc kinds.
     */
    private boolean useAlias = false;
    
    public String caption;
    
    /**
     * Row set name that buildGroupSql and buildPivotSql insert into their query text; a later
     * loadData call keeps the previous value when no name is given or chosen.
     */
    private String sourceName = null;
    
    /**
     * Created only for group report and pivot types and never added to the form; loadData fills it
     * with sorted row set names and shows it in a message dialog so the user can choose one.
     */
    private ChartTypeComboBox rowSetCombo; 
    
    /** Style templates cache. */
    private static HashMap templateCache;
    
    /**
     * Static, like templateCache, so all dialogs share both. loadLayoutTemplates fills them in
     * registration order. templateCache maps each template name to a map whose keys are "" for the
     * whole container plus "label", "data" and "stat" for the styled child cells; templateNames
     * keeps the display order for the list.
     */
    private static ArrayList templateNames;

  	/**
  	 * Width unit for every generated placement: columns are offset by multiples of it, and cells
  	 * default to it when no WIDTH is chosen.
  	 */
  	private int getCharWidth() {
	    return owner.getDefaultSize().width;
	}
	 
	/**
	 * Height unit for rows and bands; builders stack components at multiples of it.
	 */
	private int getCharHeight() {
	    return owner.getDefaultSize().height;
	}

    /**
     * checkInputs builds all widgets right away, so type must be assigned before it runs. Because
     * the dialog is modal, setVisible in show blocks until the user closes it.
     */
    public LayoutGuideDialog( DocBuilder owner, int type ) {
        super( owner );
        this.owner = owner;
        this.type = type;
        checkInputs();
        setModal( true );
    }
    
    /**
     * Replaces every table row with one row per field, ticked and sized to getCharWidth. For card
     * and component types it first adds an unticked row named "i" with width 96 and a localized
     * label, so that extra column is opt-in.
     */
    private void fillRows(ArrayList fields) {
        RowSet rs = ((RowSetTableModel)table.getModel()).rowSet;
        rs.clear();
        if( type == TYPE_CARD || type == TYPE_COMPONENT ) {
            Row row = rs.add();
            row.set( "layout", "false" );
            row.set( "NAME", "i" );
            row.set( "LABEL", Messages.getText("layout.N") );
            row.set( "WIDTH", String.valueOf( 96 ) );
        }
        for( int i=0; i<fields.size(); i++ ) {
            Row row = rs.add();
            row.set( "layout", "true" );
            Field field = (Field)fields.get( i );
            // Without alias, NAME and LABEL are both the field name. With alias, NAME keeps the
            // raw name used for bindings and LABEL comes from a non-empty ALISE attribute. For
            // example, "__xpath__price" with ALISE "price" is labelled "price", and "@id" is
            // labelled "id".
            if( !useAlias ) {
                row.set( "NAME", field.name );
                row.set( "LABEL", field.name );
            }
            else {
                String label = field.name;
                row.set( "NAME", label );
                if( field instanceof AttributedField ) {
                	if( ((AttributedField)field).getAttribute("ALISE").length() > 0 ) {
                		label = ((AttributedField)field).getAttribute("ALISE");
                	}
                }
                if( label.startsWith("@") ) {
                    row.set( "LABEL", label.substring(1) );
                }
                else {
                    row.set( "LABEL", label );
                }
            }
            row.set( "WIDTH", String.valueOf( getCharWidth() ) );
        }
        // The rows were changed on the RowSet directly, and updateUI rebuilds the table view so it
        // shows them.
        table.updateUI();
    }
    
    public JPanel getPanel() {
        return panel;
    }

    /**
     * Re-adds the form panel in the center before show makes the dialog visible; since it is the
     * same panel added in checkInputs, Swing moves it rather than adding a second copy.
     */
    public void showPanel() {
        this.getContentPane().add( panel, BorderLayout.CENTER );
    }
    
    /**
    * Build and initialize inputs.
    */  
    @Override
    public void checkInputs() {
        // Only card layouts get a variant selector; the five localized texts added here are the
        // exact strings buildCardLayout tests against.
        if( type == TYPE_CARD ) {
            typeCombo = new ChartTypeComboBox();
            typeCombo.addItem( Messages.getText("layout.Card") );
            typeCombo.addItem( Messages.getText("layout.CardWithoutLabel") );
            typeCombo.addItem( Messages.getText("layout.CardText") );
            typeCombo.addItem( Messages.getText("layout.List") );
            typeCombo.addItem( Messages.getText("layout.ListWithLabel") );
            items.add( new FormField( "type", Messages.getText("layout.Type"), typeCombo ) );
        }
        // The table must exist before the FormField so the scroll pane wraps the finished table
        // with its editors.
        buildTable();
        FormField ff = new FormField(
            "fields", Messages.getText("layout.Field"), new JScrollPane(table) );
        ff.kind = 100;
        items.add( ff );
        // This combo is kept off the form; loadData shows it on its own in a message dialog.
        if( type == TYPE_GROUP_REPORT || type == TYPE_PIVOT ) {
            rowSetCombo = new ChartTypeComboBox();
        }
        
        // This dialog serves as the list's ImageRenderer, so render draws each template entry as a
        // thumbnail.
        templateList = new ThumbnailList(this);
        templateList.setRendererFlag(false);
        // Also makes sure templateCache is loaded before any builder calls getStyleComponent or
        // applyStyleTemplate.
        fillTemplateList();
        JScrollPane sc = new JScrollPane(templateList);
        sc.setMinimumSize( new Dimension(0, 80) );
        items.add( new FormField( "template", Messages.getText("layout.StyleTemplate"), sc ) );
        
        panel = this.buildFormPanel();
        this.getContentPane().add( panel, BorderLayout.CENTER );
        this.getContentPane().add( createButtonPanel(), BorderLayout.SOUTH );
        // Size is set before centerOnScreen so the centering uses the final dimensions.
        setSize( 520, 380 );
        setTitle( Messages.getText("doc.LayoutGuide") );
        this.centerOnScreen();
    }
    
    /**
     * Loads the shared templates on first use, then lists a locale-chosen placeholder ahead of
     * every template name. A selected value with no entry in templateCache makes the style methods
     * fall back to plain cells.
     */
    private void fillTemplateList() {
        if( templateCache == null ) {
            loadLayoutTemplates();
        }
        ArrayList templates = new ArrayList();
        templates.add( Messages.chooseByLocale( "\u65e0", "" ) );
        templates.addAll( templateNames );
        templateList.setListData( templates.toArray() );
    }
    
    /**
    * Build layout table.
    */  
    private void buildTable() {
        // Columns depend on type. Cross tables get no layout or LABEL column, WIDTH exists only
        // for card, group and page, LGRP for group, cross, group report and pivot, TGRP for cross
        // and pivot, STAT for all but page and card, and comp for card and component. For example,
        // TYPE_PIVOT yields layout, LABEL, NAME, LGRP, TGRP, STAT.
        ArrayList fields = new ArrayList();
        if( type != TYPE_CROSS  ) {
            fields.add( new Field("layout") );
        }
        if( type != TYPE_CROSS  ) {
            fields.add( new Field("LABEL") );
        }
        fields.add( new Field("NAME") );
        if( type == TYPE_CARD || type == TYPE_GROUP || type == TYPE_PAGE  ) {
            fields.add( new Field("WIDTH") );
        }
        if( type == TYPE_GROUP || type == TYPE_CROSS || type == TYPE_GROUP_REPORT || type == TYPE_PIVOT  ) {
            fields.add( new Field("LGRP") );
        }
        if( type == TYPE_CROSS || type == TYPE_PIVOT  ) {
            fields.add( new Field("TGRP") );
        }
        if( type != TYPE_PAGE && type != TYPE_CARD ) {
            fields.add( new Field("STAT") );
        }
        if( type == TYPE_CARD || type == TYPE_COMPONENT ) {
            fields.add( new Field("comp") );
        }
        HashMap displayNames = new HashMap();
        displayNames.put( "layout", Messages.getText("layout.Layout") );
        displayNames.put( "LABEL", Messages.getText("layout.Label") );
        displayNames.put( "NAME", Messages.getText("layout.Field") );
        displayNames.put( "WIDTH", Messages.getText("layout.Width") );
        displayNames.put( "TGRP", Messages.getText("layout.TopGroup") );
        // The LGRP header reads as a left group wherever a TGRP column also exists, and as a plain
        // group elsewhere.
        displayNames.put( "LGRP", ( type == TYPE_CROSS  || type == TYPE_PIVOT ) ? 
            Messages.getText("layout.LeftGroup") : Messages.getText("layout.Group") );
        displayNames.put( "STAT", Messages.getText("layout.Stat") );
        displayNames.put( "comp", Messages.getText("layout.Component") );
        // Column i of the JTable matches index i of fields, which the loop below relies on when it
        // fetches columns by index.
        RowSet rs = new RowSet( fields );
        RowSetTableModel model = new RowSetTableModel( rs );
        model.displayNames = displayNames;
        
        table = new JTable( model );
        TableColumnModel tm;
        for( int i=0; i<fields.size(); i++ ) {
            String name = ((Field)fields.get(i)).name;
            tm = table.getColumnModel();
            if( name.equals( "STAT" ) ) {
                ChartTypeComboBox tc = new ChartTypeComboBox();
                tc.addItem("");
                tc.addItem( new ChartTypeItem("count", Messages.getText("doc.count")) );
                tc.addItem( new ChartTypeItem("sum", Messages.getText("doc.sum")) );
                tc.addItem( new ChartTypeItem("avg", Messages.getText("doc.avg")) );
                tc.addItem( new ChartTypeItem("max", Messages.getText("doc.max")) );
                tc.addItem( new ChartTypeItem("min", Messages.getText("doc.min")) );
                tm.getColumn(i).setCellEditor( new DefaultCellEditor( tc ) );
                tm.getColumn(i).setCellRenderer( new ComboCellRenderer(tc) );
                tm.getColumn(i).setMaxWidth( 80 );
            }
            // NAME is hidden by squeezing column 2 to zero width. Index 2 is NAME only because
            // layout and LABEL come before it whenever the type is not cross; in a cross table
            // NAME is column 0 and stays visible.
            if( name.equals( "NAME" ) && type != TYPE_CROSS  ) {
                tm.getColumn(2).setMaxWidth(0);
                tm.getColumn(2).setMinWidth(0);
                tm.getColumn(2).setPreferredWidth(0);
            }
            // Editable combo suggesting widths from 80 to 360 in steps of 20 (15 values, 80 + 14 ×
            // 20); users may also type any other number.
            if( name.equals( "WIDTH" ) ) {
                ChartTypeComboBox tc = new ChartTypeComboBox();
                tc.setEditable(true);
                for( int j=0; j<15; j++ ) {
                    tc.addItem( String.valueOf( 80 + j * 20 ) );
                }
                tm.getColumn(i).setCellEditor( new DefaultCellEditor( tc ) );
                tm.getColumn(i).setMaxWidth( 60 );
            }
            // Checkbox columns; the builders test them with getString(...).equals("true"), and
            // fillRows writes "true" or "false" strings.
            if( name.equals( "LGRP" ) || name.equals( "TGRP" )|| name.equals( "layout" ) ) {
                tm.getColumn(i).setCellEditor( new DefaultCellEditor( new JCheckBox() ) );
                tm.getColumn(i).setCellRenderer( new CheckBoxCellRenderer() );
                tm.getColumn(i).setMaxWidth( 60 );
            }
            if( name.equals( "layout" ) ) {
                table.getTableHeader().setDefaultRenderer( new HeaderRenderer(table, true) );
            }
            // Offers a fixed list of figure codes that applyComponentLayout and buildCardLayout
            // pass to owner.sidePalette.createFigure, reading them with getInt("comp", 3) so 3
            // serves as the fallback.
            if( name.equals( "comp" ) ) {
                ChartTypeComboBox tc = new ChartTypeComboBox();
                tc.addItem( String.valueOf( 3 ) );
                tc.addItem( String.valueOf( 6 ) );
                tc.addItem( String.valueOf( 16 ) );
                tc.addItem( String.valueOf( 19 ) );
                tc.addItem( String.valueOf( 22 ) );
                tc.addItem( String.valueOf( 23 ) );
                tc.addItem( String.valueOf( 24 ) );
                tc.addItem( String.valueOf( 17 ) );
                tc.addItem( String.valueOf( 21 ) );
                tc.setRenderer( new DocListCellRenderer() );
                tm.getColumn(i).setCellEditor( new DefaultCellEditor( tc ) );
                tm.getColumn(i).setCellRenderer( new TableLabelRenderer() );
                tm.getColumn(i).setMaxWidth( 60 );
            }
        }
        table.setRowHeight( 24 );
    }
    
    /**
    * Apply the layout to the target, then confirm.
    */  
    public void confirm() {
        // The layout is built first; if applyToCells throws, super.confirm is never reached and
        // the dialog stays open.
        applyToCells();
        super.confirm();
    }
    
    /**
    * Build the chosen layout into the target component.
    */  
    public void applyToCells() {
        // Dispatches on type. Group and cross types first write the chosen group and stat lists
        // onto the target, then build from them; the other types build straight from the table
        // rows.
        RowSet rs = ((RowSetTableModel)table.getModel()).rowSet;
        if( type == TYPE_CARD ) {
            buildCardLayout();
        }
        else if( type == TYPE_GROUP ) {
            // Builds groupItems as a comma list of NAMEs with LGRP ticked, and statItems as
            // entries of the form "stat(NAME) NAME" plus a localized suffix. For example, region
            // grouped and amount summed give groups "region" and stats "sum(amount) amount"
            // followed by the localized sum text.
            Row row = null;
            StringBuffer groups = new StringBuffer();
            StringBuffer stats = new StringBuffer();
            for( int i=0; i<rs.size(); i++ ) {
                row = rs.get( i );
                if( row.getString( "LGRP" ).equals("true") ) {
                    if( groups.length() > 0 ) {
                        groups.append(",");
                    }
                    groups.append( row.getString( "NAME" ) );
                }
                String stat = row.getString( "STAT" );
                if( stat.length() > 0 ) {
                    if( stats.length() > 0 ) {
                        stats.append(",");
                    }
                    stats.append( stat ).append( "(").append( row.getString( "NAME" ) ).append( ")" );
                    stats.append( " " ).append( row.getString( "NAME" ) );
                    // Only the five values the STAT editor offers get the localized suffix, and it
                    // is appended with no separator, so it joins the alias.
                    if( stat.equals( "count" ) || stat.equals( "sum" ) || stat.equals( "max" ) ||
                        stat.equals( "min" ) || stat.equals( "avg" ) ) {
                        stats.append( Messages.getText("doc."+stat) );
                    }
                }
            }
            ((GroupElement)target).applyProperty( "groupItems", groups.toString() );
            // With no stat chosen, the statItems string falls back to a single count entry so the
            // group footers still have something to show.
            if( stats.length() == 0 ) {
                stats.append( "COUNT() ").append( Messages.getText("doc.count") );
            }
            ((GroupElement)target).applyProperty( "statItems", stats.toString() );
            // buildGroupReport then reads groupItems and statItems back from the element's
            // attributes, so applyProperty must run before it.
            owner.selectComponent( target, true );
            buildGroupReport();
        }
        else if( type == TYPE_CROSS ) {
            Row row = null;
            StringBuffer groups = new StringBuffer();
            StringBuffer topGroups = new StringBuffer();
            StringBuffer stats = new StringBuffer();
            for( int i=0; i<rs.size(); i++ ) {
                row = rs.get( i );
                if( row.getString( "LGRP" ).equals("true") ) {
                    if( groups.length() > 0 ) {
                        groups.append(",");
                    }
                    groups.append( row.getString( "NAME" ) );
                }
                if( row.getString( "TGRP" ).equals("true") ) {
                    if( topGroups.length() > 0 ) {
                        topGroups.append(",");
                    }
                    topGroups.append( row.getString( "NAME" ) );
                }
                if( row.getString( "STAT" ).length() > 0 ) {
                    if( stats.length() > 0 ) {
                        stats.append(",");
                    }
                    stats.append( row.getString( "STAT" ) ).append( "(").append( row.getString( "NAME" ) ).append( ")" );
                    stats.append( " " ).append( row.getString( "NAME" ) );
                }
            }
            CrossTab ct = (CrossTab)(((CrossTableView)target).element);
            ct.leftGroupItems = groups.toString();
            ct.topGroupItems = topGroups.toString();
            ct.statItems = stats.toString();
            owner.selectComponent( target, true );
            buildCrossTable();
        }
        else if( type == TYPE_CARD_LIST ) {
            buildItemLayout();
        }
        else if( type == TYPE_COMPONENT ) {
            applyComponentLayout();
        }
        else if( type == TYPE_GROUP_REPORT ) {
            buildGroupSql();
        }
        else if( type == TYPE_PIVOT ) {
            buildPivotSql();
        }
        else if( type == TYPE_PAGE ) {
            buildPageLayout();
        }
    }
    
    /**
     * Lays out a grid with labels in row 0, one data row at rowCount, and stats in the last row.
     * colCount starts at -1, so after the loop it is the index of the last ticked row; for
     * example, three ticked rows give colCount 2 and ensureColumns(3).
     */
    private void applyComponentLayout() {
        GridPanel grid = (GridPanel)target;
        if( grid == null ) {
            return;
        }
        RowSet rs = ((RowSetTableModel)table.getModel()).rowSet;
        Row row = null;
        boolean hasStat = false;
        int colCount = -1;
        for( int i=0; i<rs.size(); i++ ) {
            // An exception on one row is swallowed so the counting pass goes on with the next row.
            try {
                row = rs.get( i );
                if( row.getString( "layout" ).equals("true") ) {
                    colCount++;
                    if( row.getString( "STAT" ).length() > 0 ) {
                        ((TableElement)grid.element).statRows = 1;
                        hasStat = true;
                    }
                }
            }
            catch( Exception e ) {
            }
        }
        // Data goes below all header rows, at least row 1. Example: headerRows 0 with one stat
        // gives rowCount 1 and statRows 1, so ensureRows(3) holds labels in row 0, data in row 1
        // and stats in row 2. If the grid already has more rows, stats go to the last row, since
        // they are placed at cells.length - statRows.
        int rowCount = Math.max( 1, ((TableElement)grid.element).headerRows );
        int statRows = Math.max( hasStat ? 1 : 0, ((TableElement)grid.element).statRows );
        grid.ensureRows( rowCount + statRows + 1 );
        grid.ensureColumns( colCount + 1 );
        int col = -1;
        for( int i=0; i<rs.size(); i++ ) {
            try {
                row = rs.get( i );
                if( row.getString( "layout" ).equals("true") ) {
                    col++;
                    setCellStyle( grid, 0, col, "label" );
                    if( hasStat ) {
                        setCellStyle( grid, grid.cells.length - statRows, col, "stat" );
                    }
                    // A label is written only into an empty header cell, so header text the user
                    // already typed is kept.
                    if( grid.cellTextAt( 0, col ).length() == 0 ) {
                        grid.setTextAt( 0, col, row.getString( "LABEL" ) );
                    }
                    // Creates the figure for the chosen code and styles it as data. Codes 22, 16
                    // and 6 then override its line color, and code 16's element is also cast to
                    // ImageElement and set to zoom scaling.
                    int comp = row.getInt( "comp", 3 );
                    Cell2 comp1 = owner.sidePalette.createFigure( comp ).element;
                    applyStyleTemplate( comp1, "data" );
                    if( comp == 22 ) {
                        comp1.lineColor = null;
                    }
                    if( comp == 16 ) {
                        comp1.lineColor = Color.WHITE;
                        ((ImageElement)comp1).scaleMode = ImageElement.DRAW_ZOOM;
                    }
                    if( comp == 6 ) {
                        comp1.lineColor = Color.BLACK;
                    }
                    comp1.borderMask = "11110000";
                    // Binds the figure to the field through the var tag built from the grid's
                    // element name and the row's NAME.
                    BindingHelper.applyBinding( owner, comp1, 
                        Features.varTag( owner, grid.element.name, row.getString( "NAME" ) ) );
                    grid.cells[rowCount][col].setInner( comp1 );
                    String stat = row.getString( "STAT" );
                    if( stat.length() > 0 ) {
                        String field = row.getString("NAME");
                        // Strips the 9-character prefix that toXpathFields adds, so
                        // "__xpath__price" becomes "price" in the stat expression.
                        if( field.startsWith( "__xpath__" ) ) {
                            field = field.substring( 9 );
                        }
                        // For a sum over price this writes "{%sum(<state expr>,price)%}"; count
                        // omits the field and yields "{%count(<state expr>)%}".
                        grid.setTextAt( 
                            grid.cells.length - statRows, col, "{%"+stat+
                            "("+Features.buildStateExpr( owner, grid.element.name, false, false )+
                            ( stat.equals( "count" ) ? "" : ","+field )+")%}" );
                    }
                }
            }
            catch( Exception e ) {
                // Each failing row is reported on its own and the loop moves on, so the other
                // columns are still laid out.
                ErrorReporter.report( e );
            }
        }
        grid.repaint();
    }
    
    public void setTarget( ComponentBase comp ) {
        // Passing a null row set name makes group report and pivot layouts resolve one, by
        // creation or by prompt, inside loadData.
        loadData( comp, (String)null );
    }
    
    /**
     * Fills the table from fields the caller supplies, with no query. Unlike fillRows, it adds no
     * leading "i" row, and in alias mode it only strips a leading "@" and does not consult ALISE.
     */
    public void fillRowsFromFields( ComponentBase comp, ArrayList fields ) {
        target = comp;
        RowSet rs = ((RowSetTableModel)table.getModel()).rowSet;
        rs.clear();
        for( int i=0; i<fields.size(); i++ ) {
            Row row = rs.add();
            row.set( "layout", "true" );
            if( !useAlias ) {
                row.set( "NAME", ((Field)fields.get(i)).name );
                row.set( "LABEL", ((Field)fields.get(i)).name );
            }
            else {
                String label = ((Field)fields.get(i)).name;
                row.set( "NAME", label );
                if( label.startsWith("@") ) {
                    row.set( "LABEL", label.substring(1) );
                }
                else {
                    row.set( "LABEL", label );
                }
            }
            row.set( "WIDTH", String.valueOf( getCharWidth() ) );
        }
        table.updateUI();
    }
    
    /**
     * Resolves the data source, queries its fields and fills the table. An explicit rowSetName is
     * stored in sourceName, and group report and pivot layouts without one get a name by the steps
     * below.
     */
    public void loadData( ComponentBase comp, String rowSetName ) {
        if( rowSetName != null ) {
            sourceName = rowSetName;
        }
        target = comp;
        if( ( type == TYPE_GROUP_REPORT || type == TYPE_PIVOT ) && rowSetName == null ) {
            // With no row sets, the user creates one in RowSetDialog; cancelling leaves rowSet
            // null and returns before any query, with the table unchanged. A new set is stored, so
            // the count becomes 1 and the next test takes the single-name branch.
            if( comp.getDocumentData().rowSets.size() == 0 ) {
                RowSetDialog dialog = new RowSetDialog( owner );
                dialog.showNew( target.getDocumentData() );
                if( dialog.rowSet == null ) {
                    return;
                }
                String s = dialog.rowSet.name;
                comp.getDocumentData().rowSets.put( dialog.rowSet.name, dialog.rowSet );
            }
            // With several row sets the user picks one from sorted names in a blocking message
            // dialog. The combo preselects the first name added, so closing the dialog unchanged
            // picks the alphabetically first set.
            if( comp.getDocumentData().rowSets.size() != 1 ) {
                rowSetCombo.removeAllItems();
                Iterator it = target.getDocumentData().rowSets.keySet().iterator();
                ArrayList names = new ArrayList();
                while( it.hasNext() ) {
                    names.add( it.next() );
                }
                Collections.sort( names );
                for( int i=0; i<names.size(); i++ ) {
                    rowSetCombo.addItem( names.get(i) );
                }
                JOptionPane.showMessageDialog( owner, rowSetCombo, 
                    Messages.getText("swing.PleaseSelect", Messages.getText("doc.RowSet")), 
                    JOptionPane.INFORMATION_MESSAGE );
                rowSetName = (String)rowSetCombo.getSelectedItem();
            }
            else {
                rowSetName = (String)comp.getDocumentData().rowSets.keySet().iterator().next();
            }
        }
        if( rowSetName != null ) {
            sourceName = rowSetName;
        }
        // The connection is closed in the finally block whether the query succeeds or fails, and
        // applyRowLimit runs in both cases.
        DbConnection con = Iterators.openConnection( comp.getDocumentData() );
        DocContext2.setDepth( 1 );
        try {
            XDataPanel.updateDocument( owner.dataPanel, con );
            // Table elements use either the named row set's fields, or their own rows with alias
            // labels. A single $XPATH column is a special case: its first value is an xpath whose
            // columns come from dataPanel.getXPathColumns.
            if( target.element instanceof TableElement ) {
                if( rowSetName != null ) {
                    RowSet rs = target.getDocumentData().queryRowSet( con, rowSetName, "", "", "", false );
                    fillRows( rs.cloneFields() );
                }
                else if( target.element instanceof TableElement ) {
                    RowSet rs = ((TableElement)target.element).queryRows( con );
                    useAlias = true;
                    if( rs.size() > 0 && rs.fieldSize() == 1 &&
                        rs.fieldAt(0).name.equals("$XPATH") ) {
                        String xpath = (String)rs.getCellValue( 0, 0 );
                        fillRows( owner.dataPanel.getXPathColumns( xpath ) );
                    }
                    else {
                        fillRows( toXpathFields( rs.cloneFields() ) );
                    }
                }
                else {
                    fillRows(new ArrayList());
                }
            }
            else {
                RowSet rs;
                // Other elements must be DataCell or DataSetComponent. Any other class fails the
                // cast and lands in the catch below, which reports it and leaves an empty table.
                if( target.element instanceof DataCell ) {
                    ((DataCell)target.element).rowSets = null;
                    rs = ((DataCell)target.element).getRowSet( con );
                }
                else {
                    rs = ((DataSetComponent)target.element).queryAll( con );
                }
                if( rs.size() > 0 && rs.fieldSize() == 1 &&
                    rs.fieldAt(0).name.equals("$XPATH") ) {
                    String xpath = (String)rs.getCellValue( 0, 0 );
                    useAlias = true;
                    fillRows( owner.dataPanel.getXPathColumns( xpath ) );
                }
                else if( target.element.kind.equals( "list" ) ||
                    target.element.kind.equals( "toc" ) ) {
                    useAlias = true;
                    fillRows( toXpathFields( rs.cloneFields() ) );
                }
                else {
                    useAlias = false;
                    fillRows( rs.cloneFields() );
                }
            }
        }
        catch( Exception e ) {
            // On any failure the error is reported and the table is emptied, so no stale rows from
            // an earlier target remain.
            ErrorReporter.report( e );
            fillRows( new ArrayList() );
        }
        finally {
            try{ con.close(); } catch( Exception e ) {}
            owner.applyRowLimit();
        }
    }
    
    /**
     * Rewrites the list in place and returns that same list. Each field becomes an AttributedField
     * named "__xpath__" plus the name, with ALISE holding the original, so "price" ends up with
     * NAME "__xpath__price" and LABEL "price" in fillRows.
     */
    private ArrayList toXpathFields( ArrayList aliseFields ) {
        for( int i=0; i<aliseFields.size(); i++ ) {
            Field f = (Field)aliseFields.get( i );
            AttributedField af = new AttributedField();
            af.name = "__xpath__"+f.name;
            af.attributes.put( "ALISE", f.name );
            aliseFields.set( i, af );
        }
        return aliseFields;
    }
    
    /**
     * A grid whose element is exactly 24 high with one child is made 2 pixels taller before its
     * fields are loaded. The call then shows the modal dialog and blocks until it closes.
     */
    public void show( ComponentBase comp ) {
        if( comp instanceof GridPanel ) {
            TableElement ge = (TableElement)comp.element;
            if( ge.height == 24 && ge.children.size() == 1 ) {
                comp.setSize( comp.getWidth(), comp.getHeight() + 2 );
            }
        }
        setTarget( comp );
        showPanel();
        super.setVisible( true );
    }

    /**
    * Build card layout.
    */  
    protected void buildCardLayout() {
        // The local type holds the selected variant text and shadows the type field. Card stacks
        // label and value per row with values at x = charWidth, CardWithoutLabel stacks values at
        // x 0, List places values side by side at the accumulated WIDTH, and ListWithLabel puts
        // centered labels above values.
        ComponentBase comp = target;
        String type = typeCombo.getSelectedItem().toString();
        RowSet rs = ((RowSetTableModel)table.getModel()).rowSet;
        Row row;
        int x = 0;
        ComponentBase comp2 = null;
        int y = 0;
        for( int i=0; i<rs.size(); i++ ) {
            row = rs.get( i );
            if( row.getString( "layout" ).equals("true") ) {
                int w = row.getInt( "WIDTH" );
                // CardText writes "LABEL:<var tag>" paragraphs into the target's own text instead
                // of adding floating components. A target holding only one empty text run is
                // cleared first, so the new lines replace it.
                if( type.equals( Messages.getText("layout.CardText") ) ) {
                    if( comp.paragraphs.size() == 1 &&
                        ((DocContext)(comp.paragraphs.get(0))).items.size() == 1 ) {
                        if( ((DocContext)(comp.paragraphs.get(0))).items.get(0) instanceof TextRun3 &&
                            ((TextRun3)((DocContext)(comp.paragraphs.get(0))).items.get(0)).run.text.length() == 0 ) {
                            comp.paragraphs.clear();
                        }
                    }
                    DocContext p = new DocContext( owner, target.element.context );
                    TextRun3 run = new TextRun3( p );
                    run.setText( row.getString( "LABEL" ) + ":" +
                        Features.varTag( owner, comp.element.name, row.getString( "NAME" ) ) );
                    p.items.add( run );
                    comp.paragraphs.add( p );
                    comp.rebuildParagraphs();
                    comp.rebuildParagraphs();
                    comp.repaint();
                    // Skips figure creation, stats and the x/y advance, so in CardText mode x and
                    // y stay 0.
                    continue;
                }
                if( !type.equals( Messages.getText("layout.List") ) && !type.equals( Messages.getText("layout.CardWithoutLabel") ) ) {
	                ComponentBase ce = new ComponentBase(owner, getStyleComponent( "label" ));
	                ce.setText( row.getString( "LABEL" ) );
	                if( type.equals( Messages.getText("layout.Card") ) ) {
	                    ce.setBounds( 0, y*getCharHeight(), getCharWidth() + owner.getGridSize() * 2,
	                        getCharHeight() + owner.getGridSize() * 2 );
	                    comp.addFloating( ce );
	                }
	                else if( type.equals( Messages.getText("layout.ListWithLabel") ) ) {
	                    ce.setBounds( x, 0, w + owner.getGridSize() * 2,
	                        getCharHeight() + owner.getGridSize() * 2 );
	                    ((DocContext)ce.paragraphs.get(0)).setAlignment( "center" );
	                    comp.addFloating( ce );
	                }
                }
                // Codes 22, 16 and 6 override the figure's line color, and code 16's element is
                // cast to ImageElement for zoom scaling, matching applyComponentLayout.
                int comp1 = row.getInt( "comp", 3 );
                ComponentBase ce2 = owner.sidePalette.createFigure( row.getInt( "comp", 3 ) );
                applyStyleTemplate( ce2.element, "data" );
                if( comp1 == 22 ) {
                    ce2.element.lineColor = null;
                }
                if( comp1 == 16 ) {
                    ce2.element.lineColor = Color.WHITE;
                    ((ImageElement)ce2.element).scaleMode = ImageElement.DRAW_ZOOM;
                }
                if( comp1 == 6 ) {
                    ce2.element.lineColor = Color.BLACK;
                }
                ce2.element.borderMask = "11110000";
                
                BindingHelper.applyFrameBinding( owner, ce2,
                    Features.varTag( owner, comp.element.name, row.getString( "NAME" ) ) );
                
                // Every box is padded by twice the grid size. For example, with widths 100 and 120
                // in List mode, the values sit at x 0 and x 100.
                if( type.equals( Messages.getText("layout.Card") ) ) {
                    ce2.setBounds( getCharWidth(), y * getCharHeight(), w + owner.getGridSize() * 2,
                        getCharHeight() + owner.getGridSize() * 2 );
                }
                else if( type.equals( Messages.getText("layout.CardWithoutLabel") ) ) {
                    ce2.setBounds( 0, y * getCharHeight(), w + owner.getGridSize() * 2,
                        getCharHeight() + owner.getGridSize() * 2 );
                }
                else if( type.equals( Messages.getText("layout.List") ) ) {
                    ce2.setBounds( x, 0, w + owner.getGridSize() * 2,
                        getCharHeight() + owner.getGridSize() * 2 );
                }
                else if( type.equals( Messages.getText("layout.ListWithLabel") ) ) {
                    ce2.setBounds( x, getCharHeight(), w + owner.getGridSize() * 2,
                        getCharHeight() + owner.getGridSize() * 2 );
                }
                comp.addFloating( ce2 );
                // The stat strip is created once, on the first row with a stat, below the target
                // and as wide as it. Its top is an expression adding the target's top and
                // totalHeight attributes, so it sits below the target's full height.
                if( row.getString( "STAT", "" ).length() > 0 ) {
                    if( comp2 == null ) {
                        comp2 = new ComponentBase(owner, getStyleComponent( "stat" ));
                        comp2.setBounds( comp.getX(), comp.getY() + comp.getHeight(), 
                            comp.getWidth(), getCharHeight() * 2 );
                        comp2.setProperty( "sizeType", "autosize" );
                        comp2.setProperty( "top", "{%to_int("+Features.buildAttrExpr( owner, comp.element.name, "top", false )
                            + ") + " + Features.buildAttrExpr( owner, comp.element.name, "totalHeight", false )+ "%}");
                    }
                    ComponentBase ce1 = new ComponentBase(owner, getStyleComponent( "stat" ));
                    // The stat cell text is like "{%sum(<state expr>, amount)%}" and sits at the
                    // column's x offset inside the strip.
                    ce1.setText( "{%"+row.getString( "STAT", "" )+"("+
                        Features.buildStateExpr( owner, comp.element.name, false, false )+", "+
                        row.getString( "NAME" )+")%}" );
                    ce1.setBounds( x, 0, w + owner.getGridSize() * 2,
                        getCharHeight() + owner.getGridSize() * 2 );
                    comp2.addFloating( ce1 );
                }
                x += w;
                y++;
            }
        }
        // The strip is added to the target's parent, cast to DocumentEditor; without a parent it
        // is dropped.
        if( comp2 != null && comp.getParent() != null ) {
            ((DocumentEditor)comp.getParent()).addFloating( comp2 );
        }
    }
    
    /**
    * Build Cross-Table layout.
    */  
    protected void buildCrossTable() {
        // The local table shadows the field and is the target cross view. Group lists are read
        // back from the attributes applyToCells just wrote, split on commas, and an empty stat
        // list falls back to COUNT().
        try {
            CrossTableView table = (CrossTableView)target;
            ComponentBase ce = null;
            String s = null;
            
            String name = Features.varTag( owner, table.element.name, "" );
            
            String[] groups = SqlEscaper.split( (String)table.element.getAttribute( "leftGroupItems" ), ',' );
            String[] topGroups = SqlEscaper.split( (String)table.element.getAttribute( "topGroupItems" ), ',' );
            String[] stats = SqlEscaper.split( (String)table.element.getAttribute( "statItems" ), ',' );
            if( stats.length == 0 ) {
                stats = new String[]{ "COUNT()" };
            }
            ExtElement te = new ExtElement( target.getDocumentData(), getStyleComponent("data").getAttributes() );
            te.setAttribute( "type", "bias" );
            // The corner's num is twice the deeper group count minus one; for example, 2 left
            // groups and 1 top group give 3.
            te.setAttribute( "num", String.valueOf( Math.max(groups.length, topGroups.length) * 2 - 1 ) );
            ComponentBase corner = new ComponentBase(owner, te);
            // The corner spans one char width per left group and one char height per top group,
            // plus padding. Cells below and to its right start at its size minus the padding, so
            // they overlap its edge by that padding.
            corner.setBounds( 0, 0, getCharWidth() * groups.length + owner.getGridSize() * 2,
                getCharHeight() * topGroups.length + owner.getGridSize() * 2 );
            corner.element.name = "lt";
            table.addFloating( corner );
            // Each left group i gets a data cell "lg" + (i+1) at column i just below the corner,
            // and a stat cell "ls" + (i+1) one row lower. The stat cell reads Total for the first
            // group and Subtotal for the rest.
            for( int i=0; i<groups.length; i++ ) {
                ce = new ComponentBase(owner, getStyleComponent("data"));
                s = "lg"+(i+1);
                ce.element.name = s;
                table.addFloating( ce );
                ce.setBounds( i * getCharWidth(), 
                    corner.getHeight() - owner.getGridSize() * 2,
                    getCharWidth() + owner.getGridSize() * 2,
                    getCharHeight() + owner.getGridSize() * 2 );
                ce.setText( name );
                ((DocContext)(ce.paragraphs.get(0))).setAlignment( "center" );
                ce.setAlign( "center" );
                ce.rebuildParagraphs();
                
                ce = new ComponentBase(owner, getStyleComponent("stat"));
                s = "ls"+(i+1);
                ce.element.name = s;
                table.addFloating( ce );
                ce.setBounds( i * getCharWidth(), 
                	corner.getHeight() - owner.getGridSize() * 2 + getCharHeight(), 
                    getCharWidth() + owner.getGridSize() * 2, 
                    getCharHeight() + owner.getGridSize() * 2 );
                if( i == 0 ) {
                    ce.setText( Messages.getText("layout.Total") );
                }
                else {
                    ce.setText( Messages.getText("layout.Subtotal") );
                }
                ((DocContext)(ce.paragraphs.get(0))).setAlignment( "center" );
                ce.setAlign( "center" );
                ce.rebuildParagraphs();
            }
            // Each top group i gets "tg" + (i+1) at the corner's right edge in row i, with its
            // stat cell "ts" + (i+1) one char width further right.
            for( int i=0; i<topGroups.length; i++ ) {
                ce = new ComponentBase(owner, getStyleComponent("data"));
                s = "tg"+(i+1);
                ce.element.name = s;
                table.addFloating( ce );
                ce.setBounds( 
                    corner.getWidth() - owner.getGridSize() * 2, 
                    i * getCharHeight(), 
                    getCharWidth() + owner.getGridSize() * 2, 
                    getCharHeight() + owner.getGridSize() * 2 );
                ce.setText( name );
                ((DocContext)(ce.paragraphs.get(0))).setAlignment( "center" );
                ce.setAlign( "center" );
                ce.rebuildParagraphs();
                
                ce = new ComponentBase(owner, getStyleComponent("stat"));
                s = "ts"+(i+1);
                ce.element.name = s;
                table.addFloating( ce );
                ce.setBounds( 
                    corner.getWidth() - owner.getGridSize() * 2 + getCharWidth(), 
                    i * getCharHeight(), 
                    getCharWidth() + owner.getGridSize() * 2, 
                    getCharHeight() + owner.getGridSize() * 2 );
                if( i == 0 ) {
                    ce.setText( Messages.getText("layout.Total") );
                }
                else {
                    ce.setText( Messages.getText("layout.Subtotal") );
                }
                ((DocContext)(ce.paragraphs.get(0))).setAlignment( "center" );
                ce.setAlign( "center" );
                ce.rebuildParagraphs();
            }
            // Stat cells "d" + (i+1) run rightwards from the corner's bottom-right. Like the group
            // cells, they are first given the target's var tag with an empty field name.
            for( int i=0; i<stats.length; i++ ) {
                ce = new ComponentBase(owner, getStyleComponent("data"));
                s = "d"+(i+1);
                ce.element.name = s;
                table.addFloating( ce );
                ce.setBounds( 
                    corner.getWidth() - owner.getGridSize() * 2 + i * getCharWidth(), 
                    corner.getHeight() - owner.getGridSize() * 2, 
                    getCharWidth() + owner.getGridSize() * 2, 
                    getCharHeight() + owner.getGridSize() * 2 );
                ce.setText( name );
                ((DocContext)(ce.paragraphs.get(0))).setAlignment( "center" );
                ce.setAlign( "center" );
                ce.rebuildParagraphs();
            }
        }
        catch( Exception e ) {
            ErrorReporter.report(e);
        }
    }
    
    /**
    * Build group report.
    */  
    private void buildGroupReport() {
        // Builds stacked bands inside the group element. A header band "gh" comes first, then one
        // band "gh" + (i+1) per group with label and value pairs, then detail band "d" for the
        // other fields, then footer bands from the innermost "gf" + (i+1) out to "gf". Each band
        // starts three char heights below the previous one.
        try {
            GroupElement ge = (GroupElement)target;
            ComponentBase panel0 = null;
            ComponentBase panel1 = null;
            ComponentBase ce = null;
            int y = 0;
            String[] groups = SqlEscaper.split( (String)ge.element.getAttribute( "groupItems" ), ',' );
            // An empty stat list falls back to COUNT so the footers are never empty.
            String[] stats = SqlEscaper.splitNames( (String)ge.element.getAttribute( "statItems" ) );
            if( stats.length == 0 ) {
                stats = new String[]{ "COUNT" };
            }
            // Bands are half a char narrower than the group element.
            int w = ge.getWidth() - getCharWidth() / 2;
            panel0 = new ComponentBase(owner, new Cell2( target.getDocumentData() ) );
            panel0.setBounds( 0, 0, w, getCharHeight() * 2 + owner.getGridSize() * 2 );
            panel0.element.name = "gh";
            panel0.element.sizeMode = "autoheight";
            panel0.element.linkTarget = null;
            panel0.setText( Messages.getText("layout.GroupHeader") );
            ge.addFloating( panel0 );
            y += getCharHeight() * 3;
            int maxWidth = 0;
            for( int i=0; i<groups.length; i++ ) {
                panel0 = new ComponentBase(owner, new Cell2( target.getDocumentData() ) );
                panel0.setBounds( 0, y, w, getCharHeight() * 2 + owner.getGridSize() * 2 );
                panel0.element.sizeMode = "autoheight";
                panel0.element.linkTarget = null;
                panel0.element.name = "gh"+(i+1);
                ge.addFloating( panel0 );
                // Each group nests one char width further right, with its label and its value var
                // tag side by side.
                int x = i * getCharWidth();
                ce = new ComponentBase(owner, getStyleComponent("label"));
                ce.setBounds( x, 0, getCharWidth() + owner.getGridSize() * 2, 
                    getCharHeight() + owner.getGridSize() * 2 );
                ce.setText( groups[i] );
                panel0.addFloating( ce );
                ce = new ComponentBase(owner, getStyleComponent("data"));
                ce.setBounds( x + getCharWidth(), 0, 
                    getCharWidth() + owner.getGridSize() * 2, 
                    getCharHeight() + owner.getGridSize() * 2 );
                ce.setText( Features.varTag( owner, ge.element.name, groups[i] ) );
                panel0.addFloating( ce );
                y += getCharHeight() * 3;
            }
            // The last band created, which is the header when there are no groups, grows by one
            // char height. It receives the column labels placed at y = charHeight in the loop
            // below.
            panel0.setSize( panel0.getWidth(), panel0.getHeight() + getCharHeight() );
            y += getCharHeight();
            
            panel1 = new ComponentBase(owner, ge.getDocumentData() );
            panel1.setBounds( 0, y, w, getCharHeight() * 2 + owner.getGridSize() * 2 );
            panel1.element.name = "d";
            panel1.element.sizeMode = "autoheight";
            panel1.element.linkTarget = null;
            RowSet rs = ((RowSetTableModel)table.getModel()).rowSet;
            int col = 0;
            for( int i=0; i<rs.size(); i++ ) {
                Row row = rs.get( i );
                if( row.getString( "layout" ).equals("true") ) {
                    boolean isGroup = false;
                    // Fields used as groups are left out of the detail band, since their values
                    // already show in the group bands.
                    for( int j=0; j<groups.length; j++ ) {
                        if( groups[j].equals( row.getString( "NAME" ) ) ) {
                            isGroup = true;
                            break;
                        }
                    }
                    if( !isGroup ) {
                        ce = new ComponentBase(owner, getStyleComponent("data"));
                        ce.element.name = "";
                        int x = groups.length * getCharWidth();
                        ce.setBounds( x + col * getCharWidth(), 0, 
                            getCharWidth() + owner.getGridSize() * 2, 
                            getCharHeight() + owner.getGridSize() * 2 );
                        panel1.addFloating( ce );
                        ce.setText( Features.varTag( owner, ge.element.name, row.getString( "NAME" ) ) );
                        
                        ce = new ComponentBase(owner, getStyleComponent("label"));
                        ce.element.name = "";
                        ce.setBounds( x + col * getCharWidth(), getCharHeight(),
                            getCharWidth() + owner.getGridSize() * 2,
                            getCharHeight() + owner.getGridSize() * 2 );
                        panel0.addFloating( ce );
                        ce.setText( row.getString( "LABEL" ) );
                        col++;
                    }
                }
            }
            ge.addFloating( panel1 );
            y += getCharHeight() * 3;
            // Runs from the innermost group down to -1, and -1 is the overall footer "gf". With 2
            // groups, gf2 starts at x = charWidth, while gf1 and gf both start at x 0.
            for( int i=groups.length-1; i>=-1; i-- ) {
                panel0 = new ComponentBase(owner, new Cell2( target.getDocumentData() ) );
                panel0.setBounds( 0, y, w, getCharHeight() * 2 + owner.getGridSize() * 2 );
                panel0.element.sizeMode = "autoheight";
                panel0.element.linkTarget = null;
                if( i >= 0 ) {
                    panel0.element.name = "gf"+(i+1);
                }
                else {
                    panel0.element.name = "gf";
                }
                ge.addFloating( panel0 );
                for( int j=0; j<stats.length; j++ ) {
                    ce = new ComponentBase(owner, getStyleComponent("label"));
                    int x = 0;
                    if( i >= 0 ) {
                        x = i * getCharWidth();
                    }
                    else {
                        x = (i+1) * getCharWidth();
                    }
                    if( i >= 0 ) {
                        // Each stat j takes two columns, its label at 2j and its value at 2j+1,
                        // both shifted by the footer's x.
                        ce.setBounds( 2 * j * getCharWidth() + x, 0, 
                            getCharWidth() + owner.getGridSize() * 2,
                            getCharHeight() + owner.getGridSize() * 2 );
                    }
                    else {
                        ce.setBounds( 2 * j * getCharWidth() + x, 0,
                            getCharWidth() + owner.getGridSize() * 2,
                            getCharHeight() + owner.getGridSize() * 2 );
                    }
                    ce.setText( stats[j] );
                    panel0.addFloating( ce );
                    ce = new ComponentBase(owner, getStyleComponent("data"));
                    if( i >= 0 ) {
                        ce.setBounds( x + ( 2 * j + 1 ) * getCharWidth(), 0,
                            getCharWidth() + owner.getGridSize() * 2,
                            getCharHeight() + owner.getGridSize() * 2 );
                    }
                    else {
                        ce.setBounds( x + ( 2 * j + 1 ) * getCharWidth(), 0,
                            getCharWidth() + owner.getGridSize() * 2,
                            getCharHeight() + owner.getGridSize() * 2 );
                    }
                    ce.setText( Features.varTag( owner, ge.element.name, stats[j] ) );
                    panel0.addFloating( ce );
                }
                y += getCharHeight() * 3;
            }
        }
        catch( Exception e ) {
            ErrorReporter.report(e);
        }
    }

    /**
    * Build page layout.
    */  
    protected void buildPageLayout() {
        // Lays out a row of labels at the accumulated WIDTH offsets, then a TableBlock below it
        // with data cells at the same offsets. For example, widths 100 and 80 put labels at x 0
        // and 100; the table is then 180 + charWidth + padding wide.
        PageSetView block = (PageSetView)target;
        ComponentBase ce = null;
        int y = 0;
        RowSet rs = ((RowSetTableModel)table.getModel()).rowSet;
        try {
            int x = 0;
            for( int i = 0; i < rs.size(); i++ ) {
                Row row = rs.get( i );
                if( row.getString( "layout" ).equals("true") ) {
                    ce = new ComponentBase(owner, getStyleComponent("label"));
                    ce.setBounds( x, y, row.getInt( "WIDTH" ) + owner.getGridSize() * 2,
                        getCharHeight() + owner.getGridSize() * 2 );
                    block.addFloating( ce );
                    ce.setText( row.getString( "LABEL" ) );
                    ce.rebuildParagraphs();
                    x += row.getInt( "WIDTH" );
                }
            }
            y += getCharHeight();
            TableBlock table = new TableBlock( owner, target.getDocumentData() );
            table.setName( block.element.name+"_page" );
            // The "" key holds the whole template container, so the table block takes the
            // container's own style.
            applyStyleTemplate( table.element, "" );
            table.element.sizeMode = "autosize";
            // Feeds the table block from the page set's pageRowSet attribute through an attribute
            // expression.
            table.element.setAttribute( "sql", 
                "from "+Features.buildAttrExpr( owner, block.element.name, "pageRowSet", false ) );
            block.addFloating( table );

            x = 0;
            for( int i = 0; i < rs.size(); i++ ) {
                Row row = rs.get( i );
                if( row.getString( "layout" ).equals("true") ) {
                    ce = new ComponentBase(owner, getStyleComponent("data"));
                    ce.setBounds( x, 0, 
                        row.getInt( "WIDTH" ) + owner.getGridSize() * 2, getCharHeight() + owner.getGridSize() * 2 );
                    ce.setText( Features.varTag( owner, table.element.name, row.getString( "NAME" ) ) );
                    table.addFloating( ce );
                    x += row.getInt( "WIDTH" );
                }
            }
            table.setBounds( 0, y, x + getCharWidth() + owner.getGridSize() * 2,
                getCharHeight() * 2 + owner.getGridSize() * 2 );
        }
        catch( Exception e ) {
            ErrorReporter.report( e );
        }
    }
    
    /**
    * Build item layout.
    */  
    protected void buildItemLayout() {
        // Fills the grid that holds the frame, its parent GridPanel if there is one and otherwise
        // its content. With direction 1, fields run down from the frame with labels to the left
        // and stats to the right; otherwise they run across with labels above and stats below.
        FrameView frame = (FrameView)target;
        GridPanel gp = null;
        if( frame.getParent() != null && frame.getParent() instanceof GridPanel ) {
            gp = (GridPanel)frame.getParent();
        }
        if( gp == null ) {
            gp = frame.content;
        }
        if( gp != null ) {
            RowSet rs = ((RowSetTableModel)table.getModel()).rowSet;
            DataCell dc = (DataCell)frame.element;
            Row row = null;
            boolean hasStat = false;
            for( int i=0; i<rs.size(); i++ ) {
                try {
                row = rs.get( i );
                } catch (Exception e) {}
                if( row.getString( "layout" ).equals("true") && row.getString( "STAT" ).length() > 0 ) {
                    hasStat = true;
                    break;
                }
            }
            int colCount = 0;
            for( int i=0; i<rs.size(); i++ ) {
                try {
                    row = rs.get( i );
                    if( row.getString( "layout" ).equals("true") ) {
                        colCount++;
                    }
                } catch (Exception e) {}
            }
            // Grows the grid to fit. For example, direction not 1, the frame at row 2 column 1,
            // three fields and a stat need columns up to 1 + 3 and rows up to 2 + 2.
            if( dc.direction == 1 ) {
                gp.ensureRows( dc.row + colCount );
                gp.ensureColumns( dc.col + ( hasStat ? 2 : 1 ) );
            }
            else {
                gp.ensureColumns( dc.col + colCount );
                gp.ensureRows( dc.row + ( hasStat ? 2 : 1 ) );
            }
            int col = 0;
            for( int i=0; i<rs.size(); i++ ) {
                try {
                row = rs.get( i );
                } catch (Exception e) {}
                if( row.getString( "layout" ).equals("true") ) {
                    String field = Features.varTag( owner, frame.element.name, row.getString( "NAME" ) );
                    // The first field goes into the frame itself and the rest into the following
                    // grid cells. With the frame at (2,1) across, values land at (2,1), (2,2) and
                    // (2,3), with labels in row 1.
                    if( col == 0 ) {
                        frame.setText( field );
                        Cell2.setText( frame.element, field );
                        applyStyleTemplate( frame.element, "data" );
                    }
                    else {
                        if( dc.direction == 1 ) {
                            setCellStyle( gp, dc.row + col, dc.col, "data" );
                            gp.setTextAt( dc.row + col, dc.col, field );
                        }
                        else {
                            setCellStyle( gp, dc.row, dc.col + col, "data" );
                            gp.setTextAt( dc.row, dc.col + col, field );
                        }
                    }

                    if( dc.direction == 1 ) {
                        // Labels need a column to the left or a row above. When dc.row is 0,
                        // setCellStyle is still called, it swallows the out-of-range error, and
                        // the text is written only when dc.row > 0.
                        if( dc.col > 0 ) {
                            setCellStyle( gp, dc.row + col, dc.col-1, "label" );
                            gp.setTextAt( dc.row + col, dc.col-1, row.getString( "LABEL" ) );
                        }
                    }
                    else {
                        setCellStyle( gp, dc.row-1, dc.col + col, "label" );
                        if( dc.row > 0 ) {
                            gp.setTextAt( dc.row-1, dc.col+col, row.getString( "LABEL" ) );
                        }
                    }
                    // Stat cells hold "{%stat(<state expr>, NAME)%}" next to or below the value
                    // they total.
                    if( row.getString( "STAT" ).length() > 0 ) {
                        field = "{%"+row.getString( "STAT" )+"("+
                            Features.buildStateExpr( owner, frame.element.name, false, false )+
                            ", "+row.getString( "NAME" )+")%}";
                        if( dc.direction == 1 ) {
                            setCellStyle( gp, dc.row + col, dc.col+1, "stat" );
                            gp.setTextAt( dc.row + col, dc.col+1, field );
                        }
                        else {
                            setCellStyle( gp, dc.row + 1, dc.col+col, "stat" );
                            gp.setTextAt( dc.row + 1, dc.col + col, field );
                        }
                    }

                    col++;
                }
            }
            gp.repaint();
        }
    }
    
    /**
    * Set style for cell.
    * @param gp GridPanel
    * @param row Row
    * @param col Column
    * @param kind Style kind
    */
   private void setCellStyle( GridPanel gp, int row, int col, String kind ) {
        // Swallows any exception from the lookup or styling, such as an out-of-range index or a
        // missing cell, so callers may style cells that do not exist.
        try {
        	applyStyleTemplate( 
            	gp.cells[row][col], kind );
        }
        catch( Exception e ) {
        }
   }
    
    /**
    * Build group SQL.
    */  
    protected void buildGroupSql() {
        // Fills the grid from the selection start. Each LGRP field gets a cell in the first row
        // holding its own grouped query, the next cell holds the detail query for the other
        // fields, and stat bindings fill the rows below.
        GridPanel grid = (GridPanel)target;
        ArrayList groups = new ArrayList();
        ArrayList stats = new ArrayList();
        ArrayList fields = new ArrayList();
        RowSet rs = ((RowSetTableModel)table.getModel()).rowSet;
        Row row = null;
        StringBuffer sb = new StringBuffer();
        // sb collects stat columns as ",stat(NAME) NAME", each aliased by the field name, and
        // every group query appends the whole sb.
        for( int i=0; i<rs.size(); i++ ) {
            row = rs.get( i );
            if( row.getString( "LGRP" ).equals("true") ) {
                groups.add( new Field( row.getString( "NAME" ) ) );
            }
            else {
                fields.add( new Field( row.getString( "NAME" ) ) );
            }
            if( row.getString( "STAT" ).length() > 0 ) {
                sb.append(",");
                stats.add( new Field( row.getString( "NAME" ) ) );
                sb.append( row.getString( "STAT" ) ).append( "(").append( row.getString( "NAME" ) ).append( ") " );
                sb.append( row.getString( "NAME" ) );
            }
        }
        DataCell dc;
        Point startPos = grid.selStart;
        grid.ensureRows( startPos.y + groups.size() + 3 );
        grid.ensureColumns( startPos.x + rs.size() + 2 );
        // sourceName is the row set name given to or chosen in loadData. The name is inserted into
        // the query text as is.
        String from = " from s('" + sourceName + "')";
        StringBuffer group = new StringBuffer();
        for( int i=0; i<groups.size(); i++ ) {
            Field fe = (Field)groups.get(i);
            group.setLength(0);
            // With groups region then city, a sum on amount and source sales, the region cell gets
            // "select region,sum(amount) amount from s('sales') group by region". The city cell
            // adds " where region=v('<region cell>','region')" before its group by.
            group.append( "select ").append( fe.name ).append( sb.toString() ).append( from );
            if( i > 0 ) {
                group.append( " where " );
                for( int j=0; j<i; j++ ) {
                    if( j > 0 ) {
                        group.append( " and " );
                    }
                    Field fe1 = (Field)groups.get(j);
                    group.append( fe1.name ).append( "=" );
                    group.append( "v('")
                        .append( grid.cells[startPos.y][startPos.x+j].name )
                        .append( "','" ).append( fe1.name ).append("')");
                }
            }
            group.append(" group by ").append( fe.name );
            dc = grid.cells[startPos.y][startPos.x+i];
            // Group i's selected span runs down groups.size() - i rows from the start row; with 2
            // groups, the first spans 3 rows and the second 2.
            grid.selectArea( startPos.y, startPos.x+i, startPos.y+groups.size()-i, startPos.x+i);
            applyStyleTemplate( dc, "stat" );
            dc.sql = group.toString();
            Cell2.setText( dc, Features.varTag( owner, dc.name, fe.name ) );
        }
        group.setLength(0);
        group.append( "select " );
        for( int i=0; i<fields.size(); i++ ) {
            Field fe = (Field)fields.get(i);
            if( i > 0 ) {
                group.append(",");
            }
            group.append( fe.name );
        }
        // The detail query filters on every group cell's current value, and with no groups it has
        // no where clause at all.
        group.append(from).append( groups.size() > 0 ? " where " : "" );
        for( int i=0; i<groups.size(); i++ ) {
            if( i > 0 ) {
                group.append( " and ");
            }
            Field fe = (Field)groups.get(i);
            group.append( fe.name ).append( "=" );
            group.append( "v('")
                .append( grid.cells[startPos.y][startPos.x+i].name )
                .append( "','" ).append( fe.name ).append("')");
        }
        grid.cells[startPos.y][startPos.x+groups.size()].sql = group.toString();
        // This local shadows the sourceName field and holds the detail cell's name, which the
        // field bindings below use.
        String sourceName = grid.cells[startPos.y][startPos.x+groups.size()].name;
        for( int i=0; i<fields.size(); i++ ) {
            Field fe = (Field)fields.get(i);
            dc = grid.cells[startPos.y][startPos.x+groups.size()+i];
            applyStyleTemplate( dc, "data" );
            Cell2.setText( dc, Features.varTag( owner, sourceName, fe.name ) );
        }
        // Row offset i+1 binds stats to group cell groups.size()-i-1, innermost first. With 2
        // groups, row +1 uses the city cell and row +2 the region cell, reading each stat by its
        // alias.
        for( int i=0; i<groups.size(); i++ ) {
            for( int j=0; j<stats.size(); j++ ) {
                Field fe = (Field)stats.get(j);
                dc = grid.cells[startPos.y+i+1][startPos.x+groups.size()+j];
                applyStyleTemplate( dc, "data" );
                Cell2.setText( dc, 
                    Features.varTag( owner, 
                        grid.cells[startPos.y][startPos.x+groups.size()-i-1].name, fe.name ) );
            }
        }
    }
    
    /**
    * Build pivot SQL.
    */  
    protected void buildPivotSql() {
        // Places left group cells in a column below the top groups, and top group cells in a row
        // right of the left groups (direction 1). Stat cells then fill a block for every pair of
        // left and top depths, including totals. Each stat Field name holds its expression with a
        // trailing space, such as "sum(amount) ".
        GridPanel grid = (GridPanel)target;
        ArrayList groups = new ArrayList();
        ArrayList topGroups = new ArrayList();
        ArrayList stats = new ArrayList();
        RowSet rs = ((RowSetTableModel)table.getModel()).rowSet;
        Row row = null;
        for( int i=0; i<rs.size(); i++ ) {
            row = rs.get( i );
            if( row.getString( "LGRP" ).equals("true") ) {
                groups.add( new Field( row.getString( "NAME" ) ) );
            }
            if( row.getString( "TGRP" ).equals("true") ) {
                topGroups.add( new Field( row.getString( "NAME" ) ) );
            }
            if( row.getString( "STAT" ).length() > 0 ) {
                stats.add( new Field( row.getString( "STAT" ) + "(" 
                    + row.getString( "NAME" ) + ") " ) );
            }
        }
        DataCell dc;
        Point startPos = grid.selStart;
        grid.ensureRows( startPos.y + topGroups.size() + groups.size() + 1 );
        // Reserves a column block per top depth plus one for totals, at least one column. Example:
        // 1 left group, 1 top group and 1 stat need rows up to y+3 and columns up to x+3.
        grid.ensureColumns( startPos.x + groups.size() + Math.max( 1, ( topGroups.size() + 1 ) * stats.size() ) );
        String from = " from s('" + sourceName + "')";
        StringBuffer group = new StringBuffer();
        for( int i=0; i<groups.size(); i++ ) {
            Field fe = (Field)groups.get(i);
            group.setLength(0);
            // Each group query filters on the earlier groups' cell values, then groups and orders
            // by its own field, so values appear sorted.
            group.append( "select ").append( fe.name ).append( from );
            if( i > 0 ) {
                group.append( " where " );
                for( int j=0; j<i; j++ ) {
                    if( j > 0 ) {
                        group.append( " and " );
                    }
                    Field fe1 = (Field)groups.get(j);
                    group.append( fe1.name ).append( "=" );
                    group.append( "v('")
                        .append( grid.cells[startPos.y+topGroups.size()][startPos.x+j].name)
                        .append( "','" ).append( fe1.name ).append("')");
                }
            }
            group.append(" group by ").append( fe.name );
            group.append(" order by ").append( fe.name );
            dc = grid.cells[startPos.y+topGroups.size()][startPos.x+i];
            dc.sql = group.toString();
            applyStyleTemplate( dc, "label" );
            Cell2.setText( dc, Features.varTag( owner, dc.name, fe.name ) );
        }
        for( int i=0; i<topGroups.size(); i++ ) {
            Field fe = (Field)topGroups.get(i);
            group.setLength(0);
            group.append( "select ").append( fe.name ).append( from );
            if( i > 0 ) {
                group.append( " where " );
                for( int j=0; j<i; j++ ) {
                    if( j > 0 ) {
                        group.append( " and " );
                    }
                    Field fe1 = (Field)topGroups.get(j);
                    group.append( fe1.name ).append( "=" );
                    group.append( "v('")
                        .append( grid.cells[startPos.y+j][startPos.x+groups.size()].name )
                        .append( "','" ).append( fe1.name ).append("')");
                }
            }
            group.append(" group by ").append( fe.name );
            group.append(" order by ").append( fe.name );
            dc = grid.cells[startPos.y+i][startPos.x+groups.size()];
            dc.sql = group.toString();
            dc.direction = 1;
            applyStyleTemplate( dc, "label" );
            Cell2.setText( dc, Features.varTag( owner, dc.name, fe.name ) );
        }
        group.setLength(0);
        StringBuffer groupWhere = new StringBuffer();
        StringBuffer topWhere = new StringBuffer();
        StringBuffer totalWhere = new StringBuffer();
        // Depth -1 means no condition from that axis, which yields the totals. With 1 left and 1
        // top group, i=0,j=0 fills (y+1,x+1) filtered by both; (y+1,x+2) totals across top;
        // (y+2,x+1) totals across left; (y+2,x+2) has no where clause.
        for( int i=groups.size()-1; i>=-1; i-- ) {
            groupWhere.setLength(0);
            for( int j=0; j<=i; j++ ) {
                if( j > 0 ) {
                    groupWhere.append( " and " );
                }
                Field fe = (Field)groups.get(j);
                groupWhere.append( fe.name ).append( "=" );
                groupWhere.append( "v('")
                    .append( grid.cells[startPos.y+topGroups.size()][startPos.x+j].name)
                    .append( "','" ).append( fe.name ).append("')");
            }
            for( int j=topGroups.size()-1; j>=-1; j-- ) {
                topWhere.setLength(0);
                for( int k=0; k<=j; k++ ) {
                    if( k > 0 ) {
                        topWhere.append( " and " );
                    }
                    Field fe = (Field)topGroups.get(k);
                    topWhere.append( fe.name ).append( "=" );
                    topWhere.append( "v('")
                        .append( grid.cells[startPos.y+k][startPos.x+groups.size()].name )
                        .append( "','" ).append( fe.name ).append("')");
                }
                totalWhere.setLength(0);
                if( groupWhere.length() > 0 || topWhere.length() > 0 ) {
                    totalWhere.append(" where ");
                    if( groupWhere.length() > 0 ) {
                        totalWhere.append( groupWhere );
                    }
                    if( topWhere.length() > 0 ) {
                        if( groupWhere.length() > 0 ) {
                            totalWhere.append(" and ");
                        }
                        totalWhere.append( topWhere );
                    }
                }
                for( int k=0; k<stats.size(); k++ ) {
                    // The row grows as the left depth shrinks and the column block grows as the
                    // top depth shrinks, with k choosing the stat inside the block.
                    dc = grid.cells[startPos.y+topGroups.size()+(groups.size()-1-i)]
                        [startPos.x+groups.size()+(topGroups.size()-1-j)*stats.size()+k];
                    applyStyleTemplate( dc, "data" );
                    // Each cell holds an inline query such as "{%select sum(amount)  from
                    // s('sales') where ...%}".
                    Cell2.setText( dc, "{%select "+
                        ((Field)stats.get(k)).name + from + totalWhere.toString() + "%}" );
                }
            }
        }
    }
    
    /**
    * Return a new cell styled after the selected template.
    * @param name Style kind, such as label, data or stat.
    * @return Style template cell.
    */
    public Cell2 getStyleComponent( String name ) {
        // Builds a fresh cell from the selected template's cell of that kind, minus
        // ConvertOptions.ignoredKeys. Only its first paragraph is copied, with just that
        // paragraph's first text run, and TEXT is blanked. Needs templateCache loaded and target
        // set, and returns a plain Cell2 when the template or kind is missing.
        HashMap tab = (HashMap)templateCache.get( templateList.getSelectedValue() );
        if( tab != null && tab.containsKey( name ) ) {
            Cell2 comp = (Cell2)tab.get( name );
            HashMap attributes = comp.getAttributes();
            for( int i=0; i<ConvertOptions.ignoredKeys.length; i++ ) {
                attributes.remove( ConvertOptions.ignoredKeys[i] );
            }
            Cell2 newComp = new Cell2( target.getDocumentData(), attributes );
            for( int i=0; i<comp.children.size(); i++ ) {
                if( comp.children.get(i) instanceof Paragraph2 ) {
                    Paragraph2 para = (Paragraph2)comp.children.get(i);
                    Paragraph2 newPara = new Paragraph2( target.getDocumentData(), para.getAttributes() );
                    newComp.children.add( newPara );
                    for( int j=0; j<para.children.size(); j++ ) {
                        if( para.children.get(j) instanceof TextRun2 ) {
                            TextRun2 run = (TextRun2)para.children.get(j);
                            attributes = run.getAttributes();
                            attributes.put( "TEXT", "" );
                            newPara.children.add( new TextRun2( target.getDocumentData(), attributes ) );
                            break;
                        }
                    }
                    break;
                }
            }
            return newComp;
        }
        else {
            return new Cell2( target.getDocumentData() );
        }
    }
    
    /**
     * Restyles an existing cell in place from the selected template's cell of that kind. It copies
     * the cell attributes first, then the first template paragraph's attributes onto the cell's
     * first paragraph and the first run's attributes onto its first run, creating either when
     * absent. A template without a paragraph or run returns after the cell attributes only.
     */
    private void applyStyleTemplate( Cell2 comp, String name ) {
        HashMap tab = (HashMap)templateCache.get( templateList.getSelectedValue() );
        if( tab != null && tab.containsKey( name ) ) {
            Cell2 template = (Cell2)tab.get( name );
            HashMap attributes = template.getAttributes();
            for( int i=0; i<ConvertOptions.ignoredKeys.length; i++ ) {
                attributes.remove( ConvertOptions.ignoredKeys[i] );
            }
            comp.setAttributes( attributes );
            Paragraph2 templatePara = null;
            TextRun2 templateRun = null;
            for( int i=0; i<template.children.size(); i++ ) {
                if( template.children.get(i) instanceof Paragraph2 ) {
                    templatePara = (Paragraph2)template.children.get(i);
                    for( int j=0; j<templatePara.children.size(); j++ ) {
                        if( templatePara.children.get(j) instanceof TextRun2 ) {
                            templateRun = (TextRun2)templatePara.children.get(j);
                            break;
                        }
                    }
                    break;
                }
            }
            if( templatePara == null || templateRun == null ) {
                return;
            }
            Paragraph2 para = null;
            TextRun2 run = null;
            for( int i=0; i<comp.children.size(); i++ ) {
                Object obj = comp.children.get(i);
                if( !( obj instanceof Paragraph2 ) ) {
                    continue;
                }
                para = (Paragraph2)obj;
                obj = para.children.get(0);
                if( obj instanceof TextRun2 ) {
                    run = (TextRun2)obj;
                }
                else {
                    run = new TextRun2( comp.context );
                    para.children.add( run );
                }
                break;
            }
            // name is removed so the cell's paragraph keeps its own name, and TEXT is removed
            // below so the cell keeps its text.
            attributes = templatePara.getAttributes();
            attributes.remove( "name" );
            if( para != null ) {
                para.setAttributes( attributes );
            }
            else {
                para = new Paragraph2( comp.context, attributes );
                comp.children.add( para );
            }
            attributes = templateRun.getAttributes();
            attributes.remove( "TEXT" );
            if( run != null ) {
                run.setAttributes( attributes );
            }
            else {
                run = new TextRun2( comp.context, attributes );
                para.children.add( run );
            }
        }
    }
    
    /**
     * Resets both static collections, then registers templates from conf/layout.xdoc. Templates
     * are the top-level Cell2 elements and any Cell2 that opens a paragraph. A read failure is
     * logged and leaves whatever was registered before it.
     */
    public static void loadLayoutTemplates() {
        templateCache = new HashMap();
        templateNames = new ArrayList();
        try {
            Document2 doc = AttributeUtil.readDocument(
                Res.getResStream("conf/layout.xdoc" ) );
            for( int i=0; i<doc.elements.size(); i++ ) {
                if( doc.elements.get(i) instanceof Cell2 ) {
                    registerTemplate( (Cell2)(doc.elements.get(i)) );
                }
            }
            for( int i=0; i<doc.paragraphs.size(); i++ ) {
                Paragraph2 para = (Paragraph2)doc.paragraphs.get(i);
                if( para.children.size() > 0 && ( para.children.get(0) instanceof Cell2 ) ) {
                    registerTemplate( (Cell2)para.children.get(0) );
                }
            }
        }
        catch( Exception e ) {
            HgLogger.error(e);
        }
    }
    
    /**
    * Register a layout template.
    */  
    private static void registerTemplate( Cell2 container ) {
        // Stores the container under "" together with children named label, data and stat, each
        // given a localized label; other children are ignored. A repeated container name replaces
        // the cache entry but is listed twice in templateNames.
        Cell2 comp;
        HashMap memoryGroup = new HashMap();
        memoryGroup.put( "", container );
        for( int i=0; i<container.children.size(); i++ ) {
            if( container.children.get(i) instanceof Cell2 ) {
                comp = (Cell2)container.children.get(i);
                if( comp.name.equals( "label" ) ) {
                    comp.label = Messages.getText("doc.Title");
                    memoryGroup.put( comp.name, comp );
                }
                else if( comp.name.equals( "data" ) ) {
                    comp.label = Messages.getText("doc.Data");
                    memoryGroup.put( comp.name, comp );
                }
                else if( comp.name.equals( "stat" ) ) {
                    comp.label = Messages.getText("doc.Stat");
                    memoryGroup.put( comp.name, comp );
                }
            }
        }
        templateNames.add( container.name );
        templateCache.put( container.name, memoryGroup );
    }
    
    /**
     * Reloads the shared templates once, then refreshes the list of every non-null dialog, since
     * all of them read the same static cache.
     */
    protected static void refreshAll( LayoutGuideDialog[] dialogs ) {
        loadLayoutTemplates();
        for( int i=0; i<dialogs.length; i++ ) {
            if( dialogs[i] != null ) {
                dialogs[i].fillTemplateList();
            }
        }
    }
    
    /**
     * Draws a thumbnail by rendering the cached container itself at half scale in a 96 by 96 box;
     * that scale and size stay set on the cached cell afterwards. Values not in the cache, such as
     * the placeholder entry, get a blank transparent 10 by 10 image.
     */
    public BufferedImage render(Object value) {
        if( templateCache.containsKey(value) ) {
            HashMap tab = (HashMap)templateCache.get(value);
            Cell2 comp = (Cell2)tab.get("");
            comp.context.scale = 0.5;
            comp.width = 96;
            comp.height = 96;
            return Cell2.toImage(comp);
        }
        else {
            return new BufferedImage(10, 10, BufferedImage.TYPE_INT_ARGB);
        }
    }
}
