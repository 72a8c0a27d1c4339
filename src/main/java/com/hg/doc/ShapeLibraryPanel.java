/*
 * A shape-library list panel built on DataListPanel: it swaps the replace button for an edit
 * button and adds a button that imports the glyphs of a TrueType font as shapes. Shapes live in
 * items, and each change (font import, edit, insert) writes the library with saveDoc before
 * refreshList redraws the list. For editing, the selected item becomes encoded path text, taken
 * from a PatternShape directly or from a Cell2 outline after unwrapping. Thumbnails come from
 * renderImage, which unwraps wrapped shapes the same way.
 */
package com.hg.doc;

import com.hg.swing.ErrorReporter;
import com.hg.swing.ExtensionFileFilter;
import com.hg.swing.Resource;
import com.hg.util.FileHandle;
import com.hg.util.HgException;
import com.hg.util.Messages;

import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.swing.JButton;
import javax.swing.JFileChooser;

public class ShapeLibraryPanel extends DataListPanel
{
	public static String DEFAULT_FILENAME=Features.getDataDir()+"/shape/shape.xdoc";
	private String fontPath="";

	@Override
	protected String getDefaultLibPath() 
	{
		return DEFAULT_FILENAME;
	}
	public ShapeLibraryPanel(DocBuilder b,String id)
	{
		super(b,id);
		itemList.tooltipsEnabled=false;
		itemList.setRendererFlag(false);//no captions for shape library
		
		actionToolBar.remove(replaceButton);
		//insert an edit button in its place.
		JButton editButton= new JButton(Resource.getIcon("edit"));
		editButton.addActionListener(new ActionListener() 
		{
			public void actionPerformed(ActionEvent e) 
			{
				editSelectedShape();
			}
		});
		// Added at toolbar index 2 rather than appended, so it takes a place among the leading
		// buttons.
		actionToolBar.add(editButton,2);
		
		JButton fontButton= new JButton(Resource.getIcon("font&undo"));
		fontButton.setToolTipText(Messages.getText("doc.LocalFont"));
		fontButton.addActionListener(new ActionListener() 
		{
			public void actionPerformed(ActionEvent arg0) 
			{
				loadLocalFont();
			}
		});
		actionToolBar.add(fontButton);

	}
	protected void loadLocalFont()
	{
		TextFieldPanel chooser=new TextFieldPanel();
		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		chooser.setFileFilter(new ExtensionFileFilter(new String[]{"ttf"}));
		chooser.setPath(fontPath);
		if (chooser.showOpenDialog(this)==JFileChooser.APPROVE_OPTION)
		{
			fontPath=chooser.getSelectedPath();
			InputStream is=null;
			try 
			{
				FileHandle fh = new FileHandle(fontPath);
				is = fh.openStream();
				Font font=Font.createFont(Font.TRUETYPE_FONT, is);
				// Glyph outlines are traced at size 1000, so the encoded paths use that scale,
				// while each shape itself is given 200 by 200.
				font=font.deriveFont(1000f);//points
				int dest=getSelectedIndex(false);
				// A negative index means nothing is selected, so new shapes go to the end.
				if (dest<0)dest=items.size();
				PatternShape last=null;
				// Only char codes 0 to 254 are tried. Glyphs the font cannot show, or whose
				// encoded path is blank, are skipped. Every shape is inserted at the same dest, so
				// later glyphs land before earlier ones: with dest 3, 'A' goes to 3, then 'B' goes
				// to 3 and pushes 'A' to 4.
				for (int i=0;i<255;i++)
				{
					if (font.canDisplay((char)i))
					{
						String path =PathDataEncoder.encode( DocGraphics.getTextOutline(String.valueOf((char)i), font));
						if (path.trim().length()>0)
						{
							PatternShape shape=new PatternShape(this.currentDoc);
							shape.path=path;
							shape.width=200;shape.height=200;
							shape.drawType=PatternShape.DRAW_ADJUST;
							items.add(dest,shape);
							last=shape;
						}
					}
				}
				is.close();
				// Saving and refreshing happen only when at least one glyph produced a shape.
				if (last!=null)
				{
					saveDoc();
					refreshList();
					onItemInserted(last);
				}
			} 
			catch (Exception e) 
			{
				ErrorReporter.report(this, e);	
			}
			finally
			{
				if (is!=null)
				{
					try { is.close(); } catch (IOException ex) { }
				}
			}
		}
		else
		{
			// On cancel, the chooser's current folder is kept so the next open starts there.
			fontPath=chooser.getCurrentDirectory().getPath();
		}
	}
	@Override
	protected void placeOnPage() 
	{
		//do nothing.
	}
	public String getSelectedText() 
	{
		int destIdx= getSelectedIndex(true);
		if (destIdx>=0)
		{
			Object outer=items.get(destIdx);
			String path="";
			if (outer instanceof PatternShape)
			{
				path=((PatternShape)outer).path;
			}
			else if (outer instanceof Cell2)
			{
				Cell2 cell=(Cell2)outer;
				cell=unwrapShape(cell);
				// The outline is taken at 400 by 400 and shifted by 100 on both axes. The size is
				// set on the stored cell itself.
				cell.width=400;cell.height=400;
				AffineTransform atx= new AffineTransform();
				atx.translate(100,100);
				path=PathDataEncoder.encode(atx.createTransformedShape(cell.getOutlineShape()));
			} 
			// Returns an empty string for a selected item that is neither kind, and null only when
			// nothing is selected.
			return path;
		}
		return null;
	}

	protected void editSelectedShape()
	{
		String path= getSelectedText();
		if (path!=null)
		{
			EditShapeDialog dlg=new EditShapeDialog(this.document);
			dlg.setContent(path);
			if (dlg.confirmed)
			{
				// On confirm, the selected item is replaced by a new PatternShape holding the
				// edited path, whatever type it had before.
				PatternShape shape= new PatternShape(this.currentDoc);
				shape.path=dlg.getContent();
				items.set(getSelectedIndex(true),shape);
				saveDoc();
				refreshList();
			}
		}
	}

	@Override
	public void insertNew() throws HgException
	{
		EditShapeDialog dlg=new EditShapeDialog(this.document);
		dlg.setContent("");
		if (dlg.confirmed)
		{
			int dest=getSelectedIndex(false);
			if (dest<0)dest=items.size();
			PatternShape shape= new PatternShape(this.currentDoc);
			shape.path=dlg.getContent();
			shape.width=200;shape.height=200;
			items.add(dest,shape);
			saveDoc();
			refreshList();
			onItemInserted(shape);
		}
	}

	protected void initComponents() 
	{
		super.initComponents();
	}
	@Override
	protected String getLibFolder() 
	{
		return "shape";
	}
	@Override
	protected String getShareName() 
	{
		return Messages.getText("doc.ShapeLibrary");
	}
	public BufferedImage renderImage(int idx) 
	{
		Object o =items.get(idx);
		if (o instanceof Cell2)
		{
			Cell2 cell=(Cell2)o;
			cell=unwrapShape(cell);
			// fitted to the thumbnail cell, so the whole shape shows
			return ImageUtil.scale(cell.getOutlineShape(), cellWidth);
		}
		// Items that are not cells render as the image of an empty rectangle.
		return ImageUtil.toImage(new Rectangle());//blank image
	}
	
	/** shapes come directly from drawing,or from buildin shapes.
	 * @param cell shape item that's possibly inside a wrapper
	 * @return the wrapped shape, or the cell itself
	 */
	private Cell2 unwrapShape(Cell2 cell)
	{
		// Only a wrapper with exactly one Paragraph2 child whose first child is a Cell2 is
		// unwrapped. Any other cell is returned as it is.
		if (BuildInfo.isWrapper(cell))
		{
			if (cell.children.size()==1 && (cell.children.get(0) instanceof Paragraph2))
			{
				Object o=((Paragraph2)cell.children.get(0)).children.get(0);
				if (o instanceof Cell2)
				{
					return (Cell2)o;
				}
			}
		}
		return cell;
	}
}
