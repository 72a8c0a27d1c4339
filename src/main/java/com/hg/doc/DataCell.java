/*
 * DataCell is a table cell template that expands into a grid of rendered cell instances.
 * buildCells fills cells[row][col] with one rendered DataCell for a plain cell, or, for a query
 * cell, with an ArrayList holding one rendered instance per result row, keeping each RowSet in the
 * parallel rowSets grid. layoutRows and layoutColumns then give every instance its grid position
 * and span, and query cells grow along their direction. selectRow and selectColumn map a flat
 * table index back to rowIndex, colIndex and itemIndex, which getProperty, evaluate and getRowSet
 * read. When an inner element is wrapped, layout, painting, attributes and values go to it, and
 * the count and layout methods need buildCells to have run first because they read cells.
 */
package com.hg.doc;

import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.sql.DbConnection;
import com.hg.util.HgException;
import com.hg.util.MapUtil;
import com.hg.util.NumberUtil;

import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * This document element represents a data cell inside a data table. A data cell either runs a query and
 * produces one cell instance per result row, or is instantiated once per table position. A data cell can
 * also wrap an existing document element as its inner element.
 * <p /> 
 * Cdoc usage is <code>&lt;cell conn='conn name' data='variable name' direction='h | v' /&gt;</code> with
 * properties <ul> 
 * <li><code>conn:</code> name of the connection used for the query</li>
 * <li><code>data:</code> name of a data variable; a non-empty value makes the cell a query cell</li>
 * <li><code>sql:</code> SQL statement of the query</li>
 * <li><code>direction:</code>Direction in which the data cells are added with h=horizontal, v=vertical</li>
 * <li><code>rowCount:</code> when positive, the maximum number of rows taken from the query result</li>
 * </ul> 
 */
public class DataCell extends Cell2 {

	/**
	 * Map key under which getAttributes stores the inner element itself, so the map-taking
	 * constructor can rebuild the wrap; render removes it before building a plain fallback cell.
	 */
	private static final String INNER_RECT_KEY = "$innerRect$";

	/**
	 * When non-null, the wrapped element that takes over layout, painting, attributes and values
	 * for this cell.
	 */
	private Cell2 inner=null;
	/**
	 * Maximum number of rows taken from the query result, when positive
	 */
	public int rowCount;
  /**
   * Name of a data variable; a non-empty value makes isQuery true even when sql is empty.
   */
  public String data;
  /**
   * The database connection name
   */
  public String conn;
  /**
   * The database query
   */
  public String sql;
  /**
   * Orientation of the data in the table.
   * <ul>
   * 	<li>1: Horizontal expands</li>
   *  <li>0: Vertical expands</li>
   * </ul>
   */
  public int direction;
  /**
   * Instances of this cell
   */
  public Object[][] cells;
  /**
   * The index the {@link #getProperty(String)} method will use to access the cell at a certain index 
   */
  public int itemIndex=0;
  /**
   * Query results per grid position, parallel to cells; buildCells allocates it only for query
   * cells.
   */
  public RowSet[][] rowSets;
  /**
   * The index the {@link #getProperty(String)} method will use to access the cell at a certain row index 
   */
  public int rowIndex=0;
  /**
   * The index the {@link #getProperty(String)} method will use to access the cell at a certain column index 
   */
  public int colIndex=0;
  
  public boolean resolved;
  
  /**
   * Only a cell whose parent is null adds its instances to the table in collectChildren.
   */
  public DataCell parent;
  

  /**
   * Creates a new instance of DataCell
   * 
   */
  public DataCell(Document2 doc, HashMap map) {
    super(doc,map);
    // A failed copy of the stored inner element is swallowed, leaving inner null so the cell acts
    // as a plain cell.
    if (map.containsKey(INNER_RECT_KEY)) {
    	try {
			setInner((Cell2)Element3.copyTree(doc,(Cell2)map.get(INNER_RECT_KEY)));
		} catch (Exception e) {
			//  ignore
		}
    }
  }
  
  /**
   * With an inner element, that element is laid out and its size becomes this cell's size.
   */
  public void layout() {
  	if (inner==null) {
  		super.layout();
  	} else {
  		inner.layout();
  		width=inner.width;
  		height=inner.height;
  	}
  }
  
  /**
   * Creates a new instance of DataCell
   * 
   */
  public DataCell(Document2 doc) {
    super(doc);
  }
  

	/**
	 * A DataCell argument is not wrapped: its attributes are copied and its child objects added
	 * here. Any other element is wrapped, and its grid position, spans and size are copied so this
	 * cell takes its place.
	 */
	public DataCell(Cell2 inner) {
		super(inner.context);
		if (inner instanceof DataCell) {
			setAttributes(inner.getAttributes());
			children.addAll(inner.children);
		} else {
			this.inner=inner;
			kind=inner.kind;
			// the cell takes the inner element's place on the grid
			row=inner.row;
			col=inner.col;
			rowSpan=inner.rowSpan;
			colSpan=inner.colSpan;
			rowY=inner.rowY;
			rowHeight=inner.rowHeight;
			columnX=inner.columnX;
			columnWidth=inner.columnWidth;
			width=inner.width;
			height=inner.height;
		}
	}
	
	/**
	 * Passing this cell is ignored. A DataCell argument is flattened into this one by copying
	 * attributes and children. Any other element is wrapped at 0,0 with this cell's size and grid
	 * geometry.
	 */
	public void setInner(Cell2 inner) {
		if (inner!=this) {
			if (inner instanceof DataCell) {
				kind="cell";
				this.inner=null;
				setAttributes(inner.getAttributes());
				children.clear();
				children.addAll(inner.children);
			} else {
				kind=inner.kind;	
				this.inner=inner;
				children.clear();
				inner.x=0;
				inner.y=0;
				inner.width=width;
				inner.height=height;
				inner.columnX=columnX;
				inner.columnWidth=columnWidth;
				inner.rowY=rowY;
				inner.rowHeight=rowHeight;
			}
		}
	}
	
	/**
	 * Returns the element that actually renders, first pushing the outer cell's current column and
	 * row geometry to the inner one, since these may have changed since setInner.
	 */
	public Cell2 resolveInner() {
		if (inner==null) {
			return this;
		} else {
			inner.columnX=columnX;
			inner.columnWidth=columnWidth;
			inner.rowY=rowY;
			inner.rowHeight=rowHeight;
			return inner;
		}
	}

  /**
   * Bounds are mirrored to the inner element so both report the same rectangle.
   */
  public void setBounds(int x,int y,int width,int height) {
    this.x=x;
    this.y=y;
    this.width=width;
    this.height=height;
    if (inner!=null) {
    	inner.x=x;
    	inner.y=y;
    	inner.width=width;
    	inner.height=height;
    }
  }
  
  /**
   * Empty sql and data make a new cell a non-query cell; grid spans start at one unit.
   */
  protected void initDefaults() {
    super.initDefaults();
    kind="cell";
    rowHeight=1;
    columnWidth=1;
    sql="";
    conn="";
    data="";
    rowCount=0;
  }

  /**
   * With an inner element the whole map goes to it, and conn, sql, data, rowCount and direction
   * are not read. Direction changes only when the key is present, and any value other than h gives
   * 0 (vertical).
   */
  public void setAttributes(HashMap map) {
  	if (inner==null) {
	    super.setAttributes(map);
	    conn=MapUtil.getString(map,"conn",conn);
	    sql=MapUtil.getString(map,"sql",sql);
	    data=MapUtil.getString(map,"data",data);
	    rowCount=MapUtil.getInt(map,"rowCount",rowCount);
	    if (map.containsKey("direction")) {
	      if (MapUtil.getString(map,"direction","h").equals("h"))
	        direction=1;
	      else
	        direction=0;
	    }
  	} else {
  		inner.setAttributes(map);
  	}
  }
  
  /**
   * A direction other than 1 or 0 is written as an empty string.
   */
  public HashMap getAttributes() {
  	HashMap result;
  	if (inner==null) {
  		result=super.getAttributes();
	    result.put("conn",conn);
	    result.put("sql",sql);
	    result.put("data",data);
	    result.put("rowCount",String.valueOf(rowCount));
	    String dir="";
	    if (direction==1)
	      dir="h";
	    else if (direction==0)
	      dir="v";
	    result.put("direction",dir);
  	} else {
  		// The outer cell's grid position is pushed to the inner element so the returned map
  		// describes where this cell sits, and the inner object is added under INNER_RECT_KEY for
  		// rebuilding.
  		inner.rowY=rowY;
  		inner.rowHeight=rowHeight;
  		inner.columnX=columnX;
  		inner.columnWidth=columnWidth;
  		inner.row=row;
  		inner.col=col;
  		inner.rowSpan=rowSpan;
  		inner.colSpan=colSpan;
  		result=inner.getAttributes();
			result.put(INNER_RECT_KEY,inner);
  	}
    return result;
  }

  /**
   * A wrapping cell copies its inner element through copyTree and falls back to inner.clone on
   * HgException; a plain cell is recreated from its attributes.
   */
  public Object clone() {
  	if (inner!=null) {
  		inner.rowY=rowY;
  		inner.columnX=columnX;
  		try {
  			return new DataCell((Cell2)Element3.copyTree(inner.context,inner));
  		} catch (HgException e) {
  			return new DataCell((Cell2)inner.clone());
  		}
  	} else {
    	return new DataCell(context,getAttributes());
  	}
  }
  
  
  /**
   * For a horizontal query cell, each template column is as wide as its longest instance list.
   * Example: list sizes 3 and 1 in row 0, 2 and 4 in row 1 give column maxima 3 and 4, a total of
   * 7. Otherwise the grid width, or 1 for an empty grid.
   */
  public int getColumnCount() {
    int result=0;
    if (isQuery() && direction==1) {
      for (int i=0; i<cells[0].length; i++) {
        int mx=0;
        for (int j=0; j<cells.length; j++)
          if (((ArrayList)cells[j][i]).size()>mx)
            mx=((ArrayList)cells[j][i]).size();
        
      result+=mx; 
      }
    } else {
      if (cells.length>0)
        result=cells[0].length;
      else
        result=1;
    }
    return result;
  }
  
  /**
   * Mirror of getColumnCount for vertical query cells; otherwise the template row count, which is
   * 0 for an empty grid.
   */
  public int getRowCount() {
    int result=0;
    if (isQuery() && direction==0) {
      for (int i=0; i<cells.length; i++) {
        int mx=0;
        for (int j=0; j<cells[i].length; j++)
          if (((ArrayList)cells[i][j]).size()>mx)
            mx=((ArrayList)cells[i][j]).size();
        
        result+=mx; 
        
      }
    } else {
      result=cells.length;
    }
    return result;
  }
  
  /**
   * For a vertical query cell, the column with the longest list (the first one on ties) is chosen
   * and its instances' rowHeights are summed; otherwise the first cell of the row gives the
   * height.
   */
  public int getRowHeight(int row) {
    int result=0;
    if (isQuery() && direction==0) {
      int mx=0;
      int p=0;
      for (int i=0; i<cells[row].length; i++)
        if (((ArrayList)cells[row][i]).size()>mx) {
          mx=((ArrayList)cells[row][i]).size();
          p=i;
        }
      
      ArrayList suite=((ArrayList)cells[row][p]);
      for (int i=0; i<suite.size(); i++) {
        result+=((DataCell)suite.get(i)).rowHeight;
      }
    } else {
      if (cells[row][0] instanceof Cell2)
        result=((DataCell)cells[row][0]).rowHeight;
      else 
        result=((DataCell)((ArrayList)cells[row][0]).get(0)).rowHeight;
    }
    return result;
  }
  
  /**
   * Reads rowY from the first cell of the row, or from the first instance of its list; an empty
   * list gives 0.
   */
  public int getRowTop(int row) {
    int result=0;
    if (cells[row][0] instanceof DataCell)
      result=((DataCell)cells[row][0]).rowY;
    else {
      ArrayList array=(ArrayList)cells[row][0];
      if (array.size()>0)
        result=((DataCell)array.get(0)).rowY;
    }
    return result;
  }
  
  /**
   * Mirror of getRowHeight: a horizontal query cell sums the columnWidths of the longest list in
   * the column.
   */
  public int getColumnWidth(int col) {
    int result=0;
    if (isQuery() && direction==1) {
      int mx=0;
      int p=0;
      for (int i=0; i<cells.length; i++)
        if (((ArrayList)cells[i][col]).size()>mx) {
          mx=((ArrayList)cells[i][col]).size();
          p=i;
        }
      
      ArrayList suite=((ArrayList)cells[p][col]);
      for (int i=0; i<suite.size(); i++) {
        result+=((DataCell)suite.get(i)).columnWidth;
      }
    } else {
      if (cells[0][col] instanceof Cell2)
        result=((DataCell)cells[0][col]).columnWidth;
      else
        result=((DataCell)((ArrayList)cells[0][col]).get(0)).columnWidth;
    }
    return result;
  }
  
  /**
   * Unlike getRowTop, assumes the list in row 0 is non-empty.
   */
  public int getColumnX(int col) {
    int result=0;
    if (cells[0][col] instanceof DataCell)
      result=((DataCell)cells[0][col]).columnX;
    else
      result=((DataCell)((ArrayList)cells[0][col]).get(0)).columnX;
    
    return result;
  }
  
  /**
   * rowIndex, colIndex and itemIndex are set before each render, so getProperty and evaluate
   * see the row being built. The parent row is selected once per table row, and the parent column
   * once per cell.
   */
  public void buildCells(DbConnection conn, int rowCount, int columnCount, DataCell[][] parentCells, TableElement table) throws HgException {
    cells=new Object[rowCount][columnCount];
    if (isQuery()) {
      rowSets=new RowSet[rowCount][columnCount];
    }
    for (int i=0; i<rowCount; i++) {
      // The parent row is chosen from the cell to the left (col-1) and the parent column from the
      // cell above (row-1).
      table.selectParentRow(parentCells,row,col-1,i);
      rowIndex=i;
      for (int j=0; j<columnCount; j++) {
        colIndex=j;
        table.selectParentColumn(parentCells,row-1,col,j);
        if (isQuery()) {
          // Each grid position runs its own query, and every result row is rendered with itemIndex
          // pointing at it.
          rowSets[i][j]=queryRows(conn);
          ArrayList instances=new ArrayList();
          
          for (int k=0; k<rowSets[i][j].size(); k++) {
            itemIndex=k;

            instances.add((DataCell)render(conn));
          }
          cells[i][j]=instances;
        } else {
        	cells[i][j]=render(conn);
        }
      }
    }
  }
  
  public Element3 render(DbConnection conn) throws HgException {
  	if (inner==null) {
	    // The result is cleared of its query so a rendered instance reports isQuery false.
	    Element3 result=super.render(conn);
	    ((DataCell)result).clearQuery();
	    return result;
  	} else {
  		// A SwitchField is rendered twice: the first render yields the chosen branch, the second
  		// yields the cell; a non-Cell2 result becomes null and falls back to a plain cell.
  		Cell2 cdocResult=(Cell2)inner.render(conn);
  		if (inner instanceof SwitchField && cdocResult!=null) {
  			Element3 switchResult=cdocResult.render(conn);
  			if (switchResult!=null && switchResult instanceof Cell2) {
  				cdocResult=(Cell2)switchResult;
  			} else {
  				cdocResult=null;
  			}
  		}
  		
  		if (cdocResult!=null) {
  			if (context.expandInputs && cdocResult instanceof InputElement) {
  				cdocResult=(Cell2)InputElement.toElement(context,(InputElement)cdocResult,true);
  			} else if (
  					(inner instanceof CdocComponent && (((CdocComponent)inner).tarType.equals("group") || ((CdocComponent)inner).tarType.equals("gshape"))) || 
  					(inner instanceof GroupCell && (((GroupCell)inner).tarType.equals("group") || ((GroupCell)inner).tarType.equals("gshape")))
  			) {
  				// Components and group cells of type group or gshape are turned into a box.
  				cdocResult=toBox(cdocResult);
  			} else if (cdocResult instanceof DictionaryElement) {
  				((DictionaryElement)cdocResult).mapCellValues();
  			} else if (cdocResult instanceof SwitchField) {
  				// super.parent is the inherited parent field, not the DataCell parent declared
  				// here; its first Cell2 child replaces the switch result.
  				SwitchField parentSwitch=(SwitchField)super.parent;
  				if (parentSwitch.children.size()>0 && parentSwitch.children.get(0) instanceof Cell2) {
  					cdocResult=(Cell2)parentSwitch.children.get(0);
  				}
  			}
  			return new DataCell(cdocResult);
  		} else {
  			// Without a result, a plain cell is built in the outer document from this cell's
  			// attributes; the inner key is removed so the constructor does not restore the wrapped
  			// element.
  			HashMap attributes=getAttributes();
  			attributes.remove(INNER_RECT_KEY);
  			return new DataCell(DocContext2.getOuterDoc(conn),attributes);
  		}
  	}
  }
  
  /**
   * With both strings empty, isQuery returns false.
   */
  public void clearQuery() {
    sql="";
    data="";
  }

  public void resetCache() {
		resolveInner().layoutCache=null;
  }
  
  
  protected Element3 createCopy(Document2 newContext) {
    return new DataCell(newContext,getAttributes());
  }
  
  /**
   * Returns the layout rows taken by each template row; rowBreaks holds heights for expanded rows,
   * used in order through k. Example: a vertical query row whose longest list has 3 items,
   * rowBreaks starting 2,1,1 and firstRow 5 gives instances rowY 5, 7, 8, result 4, then curRow 9
   * and k 3.
   */
  public int[] layoutRows(int[] rowBreaks, int firstRow) {
    int curRow=firstRow;
    int[] result=new int[cells.length]; 
    int k=0;
    if (isQuery() && direction==0) {
      for (int j=0; j<cells.length; j++) {
        result[j]=0;
        for (int i=0; i<cells[j].length; i++) {
          if (((ArrayList)cells[j][i]).size()>result[j]) // uses the height of the highest query data cell
            result[j]=((ArrayList)cells[j][i]).size();
          
        }
        if (rowBreaks!=null) {
          for (int i=0; i<cells[j].length; i++) {
            ArrayList instances=(ArrayList)cells[j][i];
            for (int m=0; m<instances.size(); m++) {
              // When rowBreaks runs out, an instance keeps its earlier rowHeight but is still
              // stacked below the previous one.
              if (k+m<rowBreaks.length)
                ((DataCell)instances.get(m)).rowHeight=rowBreaks[k+m];
              if (m==0)
                ((DataCell)instances.get(m)).rowY=curRow;
              else 
                ((DataCell)instances.get(m)).rowY=((DataCell)instances.get(m-1)).rowY+((DataCell)instances.get(m-1)).rowHeight;
                
            }
          }
          int mx=result[j];
          result[j]=0;
          for (int c=0; c<mx && k+c<rowBreaks.length; c++) {
            result[j]+=rowBreaks[k+c];
          }
          k+=mx;
        } else {
          // Without breaks each instance takes one row, stacked from curRow, and result stays the
          // list length.
          for (int i=0; i<cells[j].length; i++) {
            ArrayList instances=(ArrayList)cells[j][i];
            for (int m=0; m<instances.size(); m++) {
              ((DataCell)instances.get(m)).rowHeight=1;
              ((DataCell)instances.get(m)).rowY=curRow+m;
            }
          }
        }
        curRow+=result[j];
      }
    } else {
      // Here each template row is one layout row, high rowBreaks[j] or 1; every instance of a list
      // shares that row.
      for (int j=0; j<cells.length; j++) {
        for (int i=0; i<cells[j].length; i++) {
          if (rowBreaks!=null)
            result[j]=rowBreaks[j];
          else
            result[j]=1;
          if (!(cells[j][i] instanceof DataCell)) {
            ArrayList instances=(ArrayList)cells[j][i];
            for (int m=0; m<instances.size(); m++) {
              ((DataCell)instances.get(m)).rowHeight=result[j];
              ((DataCell)instances.get(m)).rowY=curRow;
            }
          } else {
            ((DataCell)cells[j][i]).rowHeight=result[j];
            ((DataCell)cells[j][i]).rowY=curRow;
          }
        }
        curRow+=result[j];
      }
    }
    return result;
  }
  
  /**
   * Mirror of layoutRows for columns; an empty grid returns an empty array.
   */
  public int[] layoutColumns(int[] columnBreaks, int firstColumn) {
    if (cells.length==0)
      return new int[0];
    int curColumn=firstColumn;
    int[] result=new int[cells[0].length]; 
    int k=0;
    if (isQuery() && direction==1) {
      for (int i=0; i<cells[0].length; i++) {
        result[i]=0;
        for (int j=0; j<cells.length; j++) {
          if (((ArrayList)cells[j][i]).size()>result[i])
            result[i]=((ArrayList)cells[j][i]).size();
          
        }
        if (columnBreaks!=null) {
          for (int j=0; j<cells.length; j++) {
            ArrayList instances=(ArrayList)cells[j][i];
            for (int m=0; m<instances.size(); m++) {
              if (k+m<columnBreaks.length)
                ((DataCell)instances.get(m)).columnWidth=columnBreaks[k+m];
              if (m==0)
                ((DataCell)instances.get(m)).columnX=curColumn;
              else
                ((DataCell)instances.get(m)).columnX=((DataCell)instances.get(m-1)).columnX+((DataCell)instances.get(m-1)).columnWidth;
            }
          }
          int mx=result[i];
          result[i]=0;
          for (int c=0; c<mx && k+c<columnBreaks.length; c++) {
            result[i]+=columnBreaks[k+c];
          }
          k+=mx;
        } else {
          for (int j=0; j<cells.length; j++) {
            ArrayList instances=(ArrayList)cells[j][i];
            for (int m=0; m<instances.size(); m++) {
              ((DataCell)instances.get(m)).columnWidth=1;
              ((DataCell)instances.get(m)).columnX=curColumn+m;
            }
          }
        }
        curColumn+=result[i];
      }
    } else {
      for (int i=0; i<cells[0].length; i++) {
        for (int j=0; j<cells.length; j++) {
          // Unlike layoutRows, a short columnBreaks array falls back to width 1.
          if (columnBreaks!=null && i<columnBreaks.length)
            result[i]=columnBreaks[i];
          else
            result[i]=1;
          if (!(cells[j][i] instanceof DataCell)) {
            ArrayList instances=(ArrayList)cells[j][i];
            for (int m=0; m<instances.size(); m++) {
              ((DataCell)instances.get(m)).columnWidth=result[i];
              ((DataCell)instances.get(m)).columnX=curColumn;
            }
          } else {
            ((DataCell)cells[j][i]).columnWidth=result[i];
            ((DataCell)cells[j][i]).columnX=curColumn;
          }
        }
        curColumn+=result[i];
      }
    }
    return result;
  }
  
  /**
   * Reads the result row at rowIndex, colIndex and itemIndex. A row whose only field is $XPATH
   * evaluates the expression as XPath; a leading dot is dropped and the rest appended to the
   * stored $XPATH for a lookup; otherwise the field is read by name. Any exception, such as a
   * missing rowSets grid, gives an empty string.
   */
  public Object evaluate(DbConnection conn, String expression) {
    try {
      if (expression!=null && expression.length()>0) {
        Row row=rowSets[rowIndex][colIndex].get(itemIndex);
        
        Object result;
        if (row.fieldSize()==1 && row.fieldAt(0).name.equals("$XPATH")) {
          result=context.evaluateXPath(row.getString("$XPATH"),expression);
        } else if (expression.startsWith(".")) {
          expression=row.getString("$XPATH","")+expression.substring(1);
          result=context.lookup(expression,null);
        } else {
        	result=row.get(expression);
        }
        if (result!=null)
        	return result;
        // Reached only when the lookup gave null, so a field named i or n wins over the 1-based
        // item number and row count.
        if (expression.equalsIgnoreCase("i"))
          return new Long(itemIndex+1);
        if (expression.equalsIgnoreCase("n"))
          return new Long(rowSets[rowIndex][colIndex].size());
        return "";
      }  else {
        String text=(String)getProperty("text");
        // An empty expression formats the cell's text property as a number.
        return NumberUtil.format(text);
      }
    } catch (Exception x) {
      return "";
    }
  }

  /**
   * Collect all table children and add them to the table so it
   * has them as direct children
   */
  public void collectChildren(TableElement table) {
    // Single cells are added directly and instance lists flattened, row by row.
    if (parent==null) {
      for (int i=0; i<cells.length; i++) {
        for (int j=0; j<cells[i].length; j++) {
          if (cells!=null) {
            if (cells[i][j] instanceof Cell2) {
              table.children.add(cells[i][j]);
            } else {
              table.children.addAll((ArrayList)cells[i][j]);
            }
          }
        }
      }
    }
  }
  
  private RowSet queryRows(DbConnection conn) throws HgException {
    // A positive rowCount trims rows from the end; with 10 rows and rowCount 3, index 3 is removed
    // until three remain. Zero or negative keeps all rows.
    RowSet newRowSet=context.queryRowSet(conn,"",this.conn,this.sql,this.data,true);
    if (rowCount>0) {
      if (newRowSet.size()>rowCount) {
        while (newRowSet.size()>rowCount)
          newRowSet.remove(rowCount);
        return newRowSet;
      } // smaller results are left unchanged
    }
    return newRowSet;
  }
  
  /**
   * Any exception while reading the stored set, such as a missing grid or out-of-range index, runs
   * a fresh query instead.
   */
  public RowSet getRowSet(DbConnection conn) throws HgException {
    try {
      return rowSets[rowIndex][colIndex];
    } catch (Exception x) {
      return queryRows(conn);
    }
  }
  
  /**
   * Maps a flat table row to a template row and item. Example: longest lists of 3 and 2 with
   * newRowIndex 4 skip row 0 (rows 0 to 2) and give rowIndex 1, itemIndex 1. Other cells, or an
   * index past the end, keep newRowIndex with itemIndex 0.
   */
  public int selectRow(DataCell[][] parentCells,int newRowIndex) {
    int rowStart=0;
    rowIndex=newRowIndex;
    itemIndex=0;
    if (isQuery() && direction==0) {
      for (int i=0; i<cells.length; i++) {
        int mx=0;
        for (int j=0; j<cells[i].length; j++)
          if (((ArrayList)cells[i][j]).size()>mx)
            mx=((ArrayList)cells[i][j]).size();
        
        if (rowStart+mx>newRowIndex) {
          rowIndex=i;
          itemIndex=newRowIndex-rowStart;
          break;
        } 
        rowStart+=mx;
      }
    }
    return rowIndex;
  }
  
  /**
   * Mirror of selectRow across columns for horizontal query cells.
   */
  public int selectColumn(DataCell[][] parentCells,int colIndex) {
    int colStart=0;
    this.colIndex=colIndex;
    itemIndex=0;
    if (isQuery() && direction==1) {
      for (int i=0; i<cells[0].length; i++) {
        int mx=0;
        for (int j=0; j<cells.length; j++)
          if (((ArrayList)cells[j][i]).size()>mx)
            mx=((ArrayList)cells[j][i]).size();
        if (colStart+mx>colIndex) {
          this.colIndex=i;
          itemIndex=colIndex-colStart;
          break;
        } 
        colStart+=mx;
      }
    }
    return this.colIndex;
  }
  
  /**
   * Instances are copied through createCopy, so later layout changes to cells do not reach
   * the snapshot. An empty grid gives a 0x0 array.
   */
  public Object[][] snapshotCells() {
    if (cells.length>0) {
      // Width is taken from row 0, so the grid is assumed rectangular.
      Object[][] result=new Object[cells.length][cells[0].length];
      for (int i=0; i<cells.length; i++) {
        for (int j=0; j<cells[i].length; j++) {
          if (!(cells[i][j] instanceof DataCell)) {
            ArrayList array=(ArrayList)cells[i][j];
            ArrayList instances=new ArrayList();
            for (int k=0; k<array.size(); k++) {
              DataCell original=(DataCell)array.get(k);
              instances.add(original.createCopy(original.context));
            }
            result[i][j]=instances;
          } else {
            DataCell original=(DataCell)cells[i][j];
            result[i][j]=(DataCell)original.createCopy(original.context);
          }
        }
      }
      return result;
    } else {
      return new Object[0][0];
    }
  }
  
  /**
   * n returns a String, 0 when no result set exists, while i, ri and ci return 1-based Long
   * values.
   */
  protected Object getProperty(String prop) {
    if (prop.equals("n")) {
      try {
        return String.valueOf(rowSets[rowIndex][colIndex].size());
      } catch (Exception x) {
        return "0";
      }
    } else if (prop.equals("i")) {
      return new Long(itemIndex+1);
    } else if (prop.equals("ri")) {
    	return new Long(rowIndex+1);
    } else if (prop.equals("ci")) {
    	return new Long(colIndex+1);
    } else if (prop.equals("text")) {
    	// text comes from the current instance; without a built grid the cell's own toString is
    	// used.
    	if (isQuery()) {
    		if (cells!=null)
    			return TextExtractor.extractText((DataCell)((ArrayList)cells[rowIndex][colIndex]).get(itemIndex));
    	} else {
    		if (cells!=null)
    			return TextExtractor.extractText((DataCell)cells[rowIndex][colIndex]); 
    	}
      return toString();
    }
    // Other properties read this cell's attributes overlaid by the current instance's, so instance
    // values win.
    HashMap map=getAttributes(); 
    if (isQuery()) {
      if (cells!=null)
        map.putAll(((DataCell)((ArrayList)cells[rowIndex][colIndex]).get(itemIndex)).getAttributes());
    } else {
      if (cells!=null)
        map.putAll(((DataCell)cells[rowIndex][colIndex]).getAttributes());
    }
    return map.get(prop);
  }
  
  /**
   * The inner element is resized to this cell just before painting.
   */
  public void paint(Graphics2D g) {
  	if (inner==null) {
  		super.paint(g);
  	} else {
  		inner.width=width;
  		inner.height=height;
  		inner.paint(g);
  	}
  }
  
  public String toString() {
    return inner==null ? super.toString() : inner.toString();
  }
  
  protected void setValue(String value) {
    if (inner==null) {
      super.setValue(value);
    } else {
    	inner.setValue(value);
    }
  }
  
  /**
   * A connection name alone does not make a query cell.
   */
  public boolean isQuery() {
    return sql.length()>0 || data.length()>0;
  }

  
}
