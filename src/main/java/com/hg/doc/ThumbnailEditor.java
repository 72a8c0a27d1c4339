/*
 * Edits a page's thumbnail, which is kept as an image-data string in a text field under a small
 * toolbar and shown in a preview. Generate renders the current page body to an image and encodes
 * it. Clear empties the string, and Edit opens the thumbnail as its own document in a window. Each
 * change through setSource or the field's change listener refreshes the preview. updatePreview
 * then stores the string as the page's thumb property and refreshes the page.
 */
package com.hg.doc;

import com.hg.swing.Resource;
import com.hg.swing.SwingUtil;
import com.hg.util.Messages;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * サムネイル設定画面。
 */
public class ThumbnailEditor extends JComponent implements ChangeListener
{
	private DocBuilder page;
	private ImageViewer preview;
	private ImageField sourceField;

	/**
	 * 新しいインスタンスを構築する。
	 * @param page ページ
	 */
	public ThumbnailEditor(DocBuilder page)
	{
		this.page = page;
		setLayout(new BorderLayout());
		preview = new ImageViewer();
		JPanel previewPanel = new JPanel(new BorderLayout());
		previewPanel.setBorder(SwingUtil.getTextFieldBorder());
		previewPanel.add(preview, BorderLayout.CENTER);
		add(previewPanel, BorderLayout.CENTER);
		
		JToolBar toolbar = new JToolBar();
		toolbar.setBorder(null);
		toolbar.setFloatable(false);
		toolbar.setRollover(true);
		// BorderLayout lets the source field in the centre take all the width left by the button
		// strip on the west.
		toolbar.setLayout(new BorderLayout());
		add(toolbar, BorderLayout.NORTH);
		
		JToolBar toolbar2 = new JToolBar();
		toolbar2.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		toolbar2.setRollover(true);
		toolbar2.setFloatable(false);
		toolbar2.setBorder(BorderFactory.createEmptyBorder());
		
		JButton generate = new JButton(Resource.getIcon("gen"));
		generate.setToolTipText(Messages.getText("doc.AutoGenerate"));
		generate.addActionListener(new ActionListener() 
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				autoGenerate();
			}
		});
		toolbar2.add(generate);
		
		JButton edit = new JButton(Resource.getIcon("edit"));
		edit.setToolTipText(Messages.getText("swing.Edit"));
		edit.addActionListener(new ActionListener() 
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				openEditor();
			}
		});
		toolbar2.add(edit);
		
		JButton clear = new JButton(Resource.getIcon("clear"));
		clear.setToolTipText(Messages.getText("swing.Clear"));
		clear.addActionListener(new ActionListener() 
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				setSource("");
				updatePreview();
			}
		});
		toolbar2.add(clear);
		
		toolbar.add(toolbar2, BorderLayout.WEST);
		sourceField = new ImageField(page);
		toolbar.add(sourceField, BorderLayout.CENTER);
		// Registering this as the listener makes edits in the field run stateChanged, which
		// reloads the preview and stores the value.
		sourceField.changeListener = this;
		// The preferred and minimum heights are both 200, while a minimum width of 0 lets the
		// editor shrink sideways.
		setPreferredSize(new Dimension(128, 200));
		setMinimumSize(new Dimension(0, 200));
	}
	
	/**
	 * エディタを開く。
	 */
	protected void openEditor()
	{
		CdocComponent comp = new CdocComponent(page.getCurrentPage().getDocumentData());
		comp.owner = new Document2();
		String src = sourceField.getText2();
		Cell2 cell = null;
		// Text starting with < is parsed as element markup; any other non-empty text is taken as
		// image data.
		if(src.startsWith("<"))
		{
			cell = BuildInfo.parseElement(comp.owner, src);
		}
		else if(src.length() > 0)
		{
			cell = new ImageElement(comp.owner);
			((ImageElement) cell).imageData = src;
			// The cell is laid out once in autosize mode to take the image's own size, then set
			// back to normal mode.
			cell.sizeMode = "autosize";
			cell.layout();
			cell.sizeMode = "normal";
		}
		// Empty text, or markup that parses to nothing, falls back to a 240x320 gray image holding
		// outlined title and author text cells.
		if(cell == null)
		{
			ImageElement image = new ImageElement(comp.owner);
			image.effects = "@t80";
			image.width = 240;
			image.height = 320;
			image.fillColor = Color.GRAY;
			Cell2 title = new Cell2(comp.owner);
			title.lineWidth = 0;
			title.x = 16;
			title.y = 48;
			title.width = 208;
			title.height = 120;
			title.fillColor = null;
			title.sizeMode = "autoheight";
			Paragraph2 p2 = new Paragraph2(comp.owner);
			p2.align = "center";
			TextRun2 t2 = p2.getTextRun();
			t2.text = "$[$m.title]";
			t2.fontName = XFont.titleFontName;
			t2.fontSize = 36;
			t2.color = Color.BLACK;
			t2.outlineColor = Color.WHITE;
			t2.outline = true;
			title.children.add(p2);
			title.layout();
			image.children.add(title);
			Cell2 author = new Cell2(comp.owner);
			author.lineWidth = 0;
			author.x = 16;
			author.y = 232;
			author.width = 208;
			author.height = 48;
			author.fillColor = null;
			author.sizeMode = "autoheight";
			Paragraph2 p3 = new Paragraph2(comp.owner);
			p3.align = "center";
			TextRun2 t3 = p3.getTextRun();
			t3.fontSize = 24;
			t3.color = Color.BLACK;
			t3.outlineColor = Color.WHITE;
			t3.outline = true;
			t3.text = "$[$m.author]";
			author.children.add(p3);
			author.layout();
			image.children.add(author);
			cell = image;
		}
		// The cell is pinned to the origin, so the thumbnail starts at the new document's top-left
		// corner.
		cell.x = 0;
		cell.y = 0;
		comp.owner.elements.add(cell);
		comp.owner.title = "[" + Messages.getText("doc.Thumb") + "]";
		// The document gets the fixed name $thumb$ and a bracketed localized title before it is
		// opened.
		comp.owner.name = "$thumb$";
		page.openInWindow(comp.owner, comp);
	}
	
	/**
	 * サムネイルを生成する。
	 */
	protected void autoGenerate()
	{
		// Renders the collected document body of the current page and encodes the image as the
		// source string.
		String source = ImageUtil.encode((Image) Cell2.toImage(page.getCurrentPage().collectDocument().body));
		setSource(source);
		updatePreview();
	}

	private void updatePreview()
	{
		// Every preview change writes the field text into the thumb property, so Clear stores an
		// empty string there.
		page.getCurrentPage().getDocumentData().properties.put("thumb", getSource());
		page.refreshCurrentPage();
	}
	
	/**
	 * サムネイルの画像データを設定する。
	 * @param source 画像データ
	 */
	public void setSource(String source)
	{
		// Unlike stateChanged, loading here passes the page's document data; a null image clears
		// the preview before the text is set.
		BufferedImage bmpImg = ImageUtil.loadImage(page.getCurrentPage().getDocumentData(), source, Color.BLACK, Color.WHITE, false);
		if (bmpImg != null)
		{
			preview.setImage(bmpImg);
		}
		else
		{
			preview.setImage((BufferedImage) null);
		}
		sourceField.setText2(source);
	}
	
	/**
	 * サムネイルの画像データを取得する。
	 * @return 画像データ
	 */
	public String getSource()
	{
		return sourceField.getText2();
	}

	@Override
	public void stateChanged(ChangeEvent e)
	{
		// A load failure only blanks the preview; updatePreview still runs, so the property
		// follows the typed text.
		try
		{
			BufferedImage bmpImg = ImageUtil.loadImage(null, sourceField.getText2(), Color.BLACK, Color.WHITE, false);
			if (bmpImg != null)
			{
				preview.setImage(bmpImg);
			}
			else
			{
				preview.setImage((BufferedImage) null);
			}
		}
		catch (Exception x)
		{
			preview.setImage((BufferedImage) null);
		}
		updatePreview();
	}
}
