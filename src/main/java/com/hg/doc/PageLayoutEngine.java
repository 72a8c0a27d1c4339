package com.hg.doc;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

/**
 * Turns each page into a grid whose lines are the cell edges. Per page the hooks get onRowStart,
 * onGridSize, the column and row gaps, then fillCell, onMergeRange, onCellPlaced and onCellLayout
 * per item, then onRowDone. onDone runs once after all pages. The "row" passed to these hooks is
 * the page index.
 */
public  class PageLayoutEngine extends PageRenderer 
{
	public  PageLayoutEngine(Document2 doc)
	{
		super(doc,false,false);
	}
	/** run the layout routine. Callback functions are called to get the layout
	 * information based on the grid lines of the pages.
	 * @throws Exception if a callback fails
	 */
	public void runLayout() throws Exception
	{
		// itemRects holds pairs, a cell followed by its Rectangle. In that Rectangle, width and
		// height carry the right and bottom edges in pixels, not sizes.
		HashSet xPoses= new HashSet(),yPoses= new HashSet();
		ArrayList xSets= new ArrayList(),ySets=new ArrayList();
		ArrayList itemRects =new ArrayList();
		for (int index=0;index<doc.pageCount;index++)
		{
			// currentPage counts from 1 while index counts from 0.
			doc.currentPage=index+1;
			onRowStart(index);
			xPoses.clear();
			yPoses.clear();
			xSets.clear();
			ySets.clear();
			itemRects.clear();
			Cell2 page= (Cell2)pages.get(index);
			ArrayList lines=page.getLines();//get from stored items.
			int xPos=0;

			for (int ln=0;ln<lines.size();ln++)
			{
				TextLine line= (TextLine)lines.get(ln);
				// Runs on a line sit side by side from line.start; each one moves xPos on by its
				// own width.
				xPos=(int) (line.start/doc.scale);
				ArrayList groups=flattenTexts(line.items);
				//non-formfields.
				for (int k=0;k<groups.size();k++)
				{
					if (groups.get(k) instanceof TextRun2)
					{
						// Each text run becomes a temporary one-paragraph Cell2, so it is measured
						// like any other cell.
						Rectangle2D rect= ((TextRun2)groups.get(k)).getBounds();
						Cell2 cell= new Cell2(doc);
						cell.x=xPos;
						cell.y=(int)(line.top/doc.scale);
						cell.width=(int)rect.getWidth();
						cell.height=(int)rect.getHeight();
						cell.linkTarget=null;
						cell.fillColor=((TextRun2)groups.get(k)).background;
						Paragraph2 para= new Paragraph2(doc);
						para.children.add(groups.get(k));
						cell.children.add(para);
						xPos+=rect.getWidth();
						collectCell(itemRects,xPoses, yPoses, cell);
					}
					else if (groups.get(k) instanceof Cell2)
					{
						Cell2 field= (Cell2)groups.get(k);
						// This overwrites the inline cell's own x and y with its place on the
						// line.
						field.x=xPos;
						field.y=(int)(line.top/doc.scale);
						xPos+=field.width;
						collectCell(itemRects,xPoses, yPoses, field);
					}
				}
			}
			for (int i=0;i<page.children.size();i++)
			{
				if (page.children.get(i) instanceof TableElement)
				{
					Cell2 elem= (Cell2)page.children.get(i);
					int pageHeight=page.height;
					// top is minus the table's pixel y and bottom is the page height, so a row is
					// kept only if it lies wholly on the page. E.g. a table at 700 on a 1000 page
					// with 100-high rows keeps the rows ending at 800, 900 and 1000, not the one
					// ending at 1100.
					collectTableRange(itemRects,xPoses,yPoses, elem, 0 , 0, -doc.toPixels(elem.y), pageHeight);
				}
				else if (page.children.get(i) instanceof Cell2)
				{
					Cell2 elem= (Cell2)page.children.get(i);
					collectCells(itemRects,xPoses,yPoses, elem, 0, 0);
				}
			}
			// The sets have already dropped duplicate edges; sorting gives ascending grid lines.
			xSets.addAll(xPoses);
			ySets.addAll(yPoses);
			Collections.sort(xSets);
			Collections.sort(ySets);//sorts from lowest to highest
			// These counts are taken before the leading 0 below is added.
			onGridSize(ySets.size(),xSets.size());
			int prevIndex=0;
			// A line at 0 is added so the first gap starts at the page edge. E.g. edges 10, 30, 50
			// become 0, 10, 30, 50, giving gaps 10, 20, 20 for columns 0 to 2.
			if (xSets.size()>0)
			{
				if (!xSets.get(0).equals(new Integer(0)))
				{
					xSets.add(0, new Integer(0));
				}
			}
			for (int i=0;i<xSets.size();i++)
			{
				if (i>0)
				{
					int size= ((Integer)xSets.get(i)).intValue()-prevIndex;
					onColumnGap(i-1,size);
				}

				prevIndex= ((Integer)xSets.get(i));
			}
			prevIndex=0;
			if (ySets.size()>0)
			{
				if (!ySets.get(0).equals(new Integer(0)))
				{
					ySets.add(0,new Integer(0));
				}
			}
			for (int i=0;i<ySets.size();i++)
			{
				if (i>0)
				{
					int size=((Integer)ySets.get(i)).intValue()-prevIndex;
					onRowGap(i-1,size);
				}
				prevIndex= ((Integer)ySets.get(i)).intValue();
			}
			Rectangle pos= new Rectangle();


			// Steps by 2 over the cell/rectangle pairs.
			for (int i=0;i<itemRects.size();i+=2)
			{
				Cell2 field= (Cell2)itemRects.get(i);
				Rectangle rect= (Rectangle)itemRects.get(i+1);

				// Every edge went into the sets, so both lookups match. pos.width and pos.height
				// become the indices of the right and bottom grid lines, one past the last column
				// and row covered.
				for (int j=0;j<xSets.size();j++)
				{
					if (rect.x==((Integer)xSets.get(j)).intValue())
					{
						pos.x=j;
					}
					if (rect.width==((Integer)xSets.get(j)).intValue())
					{
						pos.width=j;
						break;
					}
				}

				for (int j=0;j<ySets.size();j++)
				{
					if (rect.y==((Integer)ySets.get(j)).intValue())
					{
						pos.y=j;
					}
					if (rect.height==((Integer)ySets.get(j)).intValue())
					{
						pos.height=j;
						break;
					}
				}
				//do the filling with continued sets in the postion
				boolean mergeOK=true;
				// Merging applies only when the cell spans more than one column or row and holds
				// nothing but text paragraphs.
				if ((pos.width-pos.x>1 || pos.height-pos.y>1))
				{
					//merge is done only for simple form cells,so have to determine
					for (int ci=0;ci<field.children.size();ci++)
					{
						if (field.children.get(ci) instanceof Cell2)
						{
							mergeOK=false;
							break;
						}
					}
				}
				else
				{
					mergeOK=false;
				}
				if (mergeOK && !isParagraphOnly(field))mergeOK=false;
				if (mergeOK)
				{
					for (int y=pos.y;y<pos.height;y++)
					{
						for (int x=pos.x;x<pos.width;x++)
						{
							fillCell(field,y,x);
						}
					}
					// The range passed on is inclusive, with left and right cast to short. E.g.
					// pos.x 1 and pos.width 3 give columns 1 to 2.
					onMergeRange(pos.y,(short)pos.x,pos.height-1,(short)(pos.width-1));
				}
				else
				{
					// Single-slot and non-text cells are filled at their top-left slot only.
					fillCell(field,pos.y,pos.x);
				}
				if (isParagraphOnly(field))
				{
					onCellPlaced(field,pos.y,pos.x);
				}
				// The type checks below look at a DataCell's inner cell.
				if (field instanceof DataCell)
				{
					field=((DataCell)field).resolveInner();
				}
				// Only graphic elements, or cells with a label, a gradient other than "0", a
				// caption, a text direction or a rotation above 0, reach onCellLayout.
				if ((field instanceof ImageElement)
						|| (field instanceof ChartItem)
						|| (field instanceof ArcConstants)
						|| (field instanceof ExtElement)
						|| (field instanceof CheckboxCell)
						|| (field instanceof PolygonElement)
						|| (field instanceof PatternShape)
						|| (field instanceof BarcodeElement)
						|| (field.label!=null && field.label.length()>0)
						|| (field.fillColor!=null && field.gradual.length()>0 && !field.gradual.equals("0"))
						|| (field.caption!=null && field.caption.length()>0) 
						|| (field.textDirection!=null && field.textDirection.length()>0)
						|| field.rotation > 0)
				{
					onCellLayout(field,pos);

				}
			}
			onRowDone(index);
		}
		onDone();

	}
	/** flatten abutting(contiguous) TextRun2s together. Optimization and simplification.
	 * @param group items of a line
	 * @return the flattened items, or the group itself when it has at most one item
	 */
	private ArrayList flattenTexts(ArrayList group)
	{
		// A group of zero or one item comes back as the same list, so a lone TabItem stays in it.
		if (group.size()>1)
		{
			ArrayList results= new ArrayList();
			for (int i=0;i<group.size();i++)
			{
				if (group.get(i) instanceof TextRun2)
				{
					TextRun2 item= (TextRun2)group.get(i);
					// TabItems are never added to the result, so they drop out of longer groups.
					if (item instanceof TabItem)continue;
					results.add(item);
					for (int j=i+1;j<group.size();j++)
					{
						if (group.get(j) instanceof TextRun2)
						{
							TextRun2 next= (TextRun2)group.get(j);
							if (next instanceof TabItem)continue;//don't flatten with tab items.
							// Merging appends to the first run's text in place, changing the
							// line's own run object.
							if (next.canMerge(item))
							{
								item.text=item.text+next.text;
								// i=j skips the merged runs; i=j-1 makes the outer loop resume at
								// the run that stopped the merge. E.g. A, B, C with only B
								// mergeable gives A (now holding B's text too) and C.
								i=j;
							}
							else
							{
								i=j-1;
								break;
							}
						}
						else
						{
							i=j-1;
							break;
						}
					}

				}
				else
				{
					results.add(group.get(i));
				}
			}
			return results;
		}
		else
		{
			return group;
		}
	}
	protected void onGridSize(int rows,int columns)
	{
	}
	protected void onDone()
	{
	}
	protected void onRowDone(int row)
	{

	}
	protected void onRowGap(int row,int gap)
	{
	}
	protected void onColumnGap(int col,int gap)
	{
	}
	protected void onMergeRange(int top,int left,int bottom,int right)
	{
	}
	/** call to indicate the start of the row
	 * @param row the page index
	 */
	protected void onRowStart(int row)
	{
	}
	/** call when the cell needing layout occurs.
	 * @param field the cell
	 * @param pos the grid range of the cell
	 * @throws Exception if the layout fails
	 */
	protected void onCellLayout(Cell2 field,Rectangle pos) throws Exception
	{

	}
	protected void onCellPlaced(Cell2 field,int y,int x)
	{
	}
	/** fill the cell related to the field.
	 * @param field the cell being filled
	 * @param row the row number of the cell
	 * @param col the column number of the cell.
	 */
	protected void fillCell(Cell2 field,int row,int col)
	{
	}
	private void collectCell(ArrayList itemRects,HashSet xPoses,HashSet yPoses, Cell2 cell)
	{
		collectCells(itemRects,xPoses,yPoses,cell,0,0);
	}
	/**
	 * Works in the table spec's units. The origin sums the rows and columns before the cell, and
	 * the size sums its span, cut off at the table edge. E.g. ylines 20, 30, 40 with row 1 and
	 * rowSpan 3 give y 20 and height 70.
	 */
	private Rectangle cellBounds(int[] ylines,int[] xlines,DataCell[][] matrix,int row,int col)
	{
		Rectangle rect= new Rectangle();
		//figure out the row and column where the element begins,
		// from the y,x coordinates.
		int x=0,y=0;
		int width=0,height=0;
		//calculate position based on the sizes of the cell.
		for (int i=0;i<row;i++)
		{
			y+=ylines[i];
		}
		for (int i=0;i<col;i++)
		{
			x+=xlines[i];
		}
		//calculate size based on row&colspan,and the sizes of the cells
		for (int i=0;i<matrix[row][col].rowSpan;i++)
		{
			if ((row+i)<ylines.length)height+=ylines[row+i];
		}
		for (int i=0;i<matrix[row][col].colSpan;i++)
		{
			if ((col+i)<xlines.length)width+=xlines[col+i];
		}
		rect.setFrame(x, y, width, height);
		return rect;
	}
	private void collectTableRange(ArrayList itemRects,HashSet xPoses,HashSet yPoses, Cell2 cell,int xOffset,int yOffset,int top,int bottom)
	{
		TableElement elem= (TableElement)cell;
		xOffset+=doc.toPixels(elem.x);
		yOffset+=doc.toPixels(elem.y);
		//collect xlines,ylines
		String[] rows= elem.rowHeights.split(",");
		// Every spec entry must be a plain integer. parseInt throws otherwise, and the exception
		// leaves runLayout.
		String[] cols= elem.colWidths.split(",");
		int[] ylines=new int[rows.length],xlines=new int[cols.length];
		for (int i=0;i<ylines.length;i++)
		{
			ylines[i]=Integer.parseInt(rows[i]);
		}
		for (int i=0;i<xlines.length;i++)
		{
			xlines[i]=Integer.parseInt(cols[i]);
		}
		//now see if any ylines are between y and y+height,also collect their sizes
		//by checking for the start of elements on the rows, and column.
		DataCell[][] matrix= new DataCell[ylines.length][xlines.length];//pre-create structure
		for (int i=0;i<elem.children.size();i++)
		{
			DataCell field= (DataCell)elem.children.get(i);
			// Every child must be a DataCell. Children outside the spec's rows or columns are
			// dropped, and a later child at the same slot replaces an earlier one.
			if (field.row<ylines.length && field.col<xlines.length)
			{
				matrix[field.row][field.col]=field;
			}
		}
		//in the matrix are cells or merged areas
		//now go through the cells,accumulating their boundaries.
		int ypos=0;

		for (int i=0;i<ylines.length;i++)
		{
			// ypos is the row's top in pixels, measured from the table's top.
			if (ypos>=top && (ypos+doc.toPixels(ylines[i])<=(top+bottom)))
			{
				for(int j=0;j<xlines.length;j++)
				{
					if (matrix[i][j]!=null)
					{
						Rectangle pos=cellBounds(ylines,xlines,matrix,i,j);
						Rectangle rect=new Rectangle(doc.toPixels(pos.x)+xOffset,doc.toPixels(pos.y)+yOffset,
								doc.toPixels(pos.x+pos.width)+xOffset,doc.toPixels(pos.y+pos.height)+yOffset);
						xPoses.add(new Integer(rect.x));
						xPoses.add(new Integer(rect.width));
						yPoses.add(new Integer(rect.y));
						yPoses.add(new Integer(rect.height));
						// The DataCell itself is stored here, whereas collectCells stores its
						// inner cell.
						itemRects.add(matrix[i][j]);
						itemRects.add(rect);
					}
				}
			}
			ypos+=doc.toPixels(ylines[i]);
		}
	}
	/**
	 * Collects edges for a cell and everything inside it, offsetting positions by xOffset and
	 * yOffset.
	 */
	private void collectCells(ArrayList itemRects,HashSet xPoses,HashSet yPoses, Cell2 cell,int xOffset,int yOffset)
	{
		if (cell instanceof TableElement)
		{
			TableElement elem= (TableElement)cell;
			xOffset+=doc.toPixels(elem.x);
			yOffset+=doc.toPixels(elem.y);
			//collect xlines,ylines
			String[] rows= elem.rowHeights.split(",");
			String[] cols= elem.colWidths.split(",");
			int[] ylines=new int[rows.length],xlines=new int[cols.length];
			for (int i=0;i<ylines.length;i++)
			{
				ylines[i]=Integer.parseInt(rows[i]);
			}
			for (int i=0;i<xlines.length;i++)
			{
				xlines[i]=Integer.parseInt(cols[i]);
			}
			//now see if any ylines are between y and y+height,also collect their sizes
			//by checking for the start of elements on the rows, and column.
			DataCell[][] matrix= new DataCell[ylines.length][xlines.length];//pre-create structure
			for (int i=0;i<elem.children.size();i++)
			{
				DataCell field= (DataCell)elem.children.get(i);
				if (field.row<ylines.length && field.col<xlines.length)
				{
					matrix[field.row][field.col]=field;
				}
			}
			//in the matrix are cells or merged areas
			//now go through the cells,accumulating their boundaries.

			for (int i=0;i<ylines.length;i++)
			{
				for(int j=0;j<xlines.length;j++)
				{
					if (matrix[i][j]!=null)
					{
						Rectangle pos=cellBounds(ylines,xlines,matrix,i,j);
						Rectangle rect=new Rectangle(doc.toPixels(pos.x)+xOffset,doc.toPixels(pos.y)+yOffset,
								doc.toPixels(pos.x+pos.width)+xOffset,doc.toPixels(pos.y+pos.height)+yOffset);
						xPoses.add(new Integer(rect.x));
						xPoses.add(new Integer(rect.width));
						yPoses.add(new Integer(rect.y));
						yPoses.add(new Integer(rect.height));
						itemRects.add(matrix[i][j].resolveInner());
						itemRects.add(rect);
					}
				}
			}
		}
		else
		{
			int wid=cell.width;
			int ht=cell.height;
			// A cell without positive width and height is skipped together with all its contents.
			if (wid>0 && ht>0)
			{
				Rectangle rect= new Rectangle(doc.toPixels(cell.x)+xOffset,doc.toPixels(cell.y)+yOffset,doc.toPixels(cell.x+cell.width)+xOffset,doc.toPixels(cell.y+cell.height)+yOffset);
				xPoses.add(new Integer(rect.x));
				xPoses.add(new Integer(rect.width));
				yPoses.add(new Integer(rect.y));
				yPoses.add(new Integer(rect.height));
				int xPos=rect.x;
				int yPos=rect.y;
				itemRects.add(cell);
				itemRects.add(rect);
				// A cell holding more than text paragraphs has its lines laid out like a page,
				// relative to its own top-left corner.
				if (!isParagraphOnly(cell))
				{
					ArrayList lines=cell.getLines();//get from stored items.
					int lineX=0;

					for (int ln=0;ln<lines.size();ln++)
					{
						TextLine line= (TextLine)lines.get(ln);
						lineX=(int) (line.start/doc.scale);
						ArrayList groups=flattenTexts(line.items);
						//non-formfields.
						for (int k=0;k<groups.size();k++)
						{
							if (groups.get(k) instanceof TextRun2)
							{
								Rectangle2D rect2= ((TextRun2)groups.get(k)).getBounds();
								Cell2 tcell= new Cell2(doc);
								tcell.x=lineX;
								tcell.y=(int)(line.top/doc.scale);
								tcell.width=(int)rect2.getWidth();
								tcell.height=(int)rect2.getHeight();
								tcell.linkTarget=null;
								tcell.fillColor=((TextRun2)groups.get(k)).background;
								Paragraph2 para= new Paragraph2(doc);
								para.children.add(groups.get(k));
								tcell.children.add(para);
								lineX+=rect2.getWidth();
								collectCells(itemRects,xPoses, yPoses, tcell,xPos,yPos);
							}
							else if (groups.get(k) instanceof Cell2)
							{
								Cell2 field= (Cell2)groups.get(k);
								field.x=lineX;
								field.y=(int)(line.top/doc.scale);
								lineX+=field.width;
								collectCells(itemRects,xPoses, yPoses, field,xPos,yPos);
							}
						}
					}
				}

				for (int i=0;i<cell.children.size();i++)
				{
					if (cell.children.get(i) instanceof Cell2)
					{
						Cell2 elem= (Cell2)cell.children.get(i);
						collectCells(itemRects,xPoses,yPoses, elem, xPos, yPos);
					}
				}
			}
		}
	}
	/**
	 * True only when there is at least one child and every child is a Paragraph2 holding only
	 * TextRun2 items. A DataCell is judged by its inner cell, and an empty paragraph still counts.
	 */
	protected boolean isParagraphOnly(Cell2 cell)
	{
		if (cell instanceof DataCell)
		{
			cell=((DataCell)cell).resolveInner();
		}
		for (int i=0;i<cell.children.size();i++)
		{
			if (!(cell.children.get(i) instanceof Paragraph2))return false;
			Paragraph2 par= (Paragraph2)cell.children.get(i);
			for (int j=0;j<par.children.size();j++)
			{
				if (!(par.children.get(j) instanceof TextRun2))return false;
			}
		}
		if (cell.children.size()==0)return false;
		return true;
	}
}
