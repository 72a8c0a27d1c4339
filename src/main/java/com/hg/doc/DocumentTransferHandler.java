/*
 * Connects a DataListPanel to Swing drag and drop and clipboard transfers. Exporting packs the
 * selected items' export strings under BindingHelper's multi-rectangle XML flavor, plus their
 * concatenation as plain text. It also remembers the items in droppedItems so exportDone can
 * delete them after a move. Importing scans the offered flavors in four passes of falling
 * priority: the application's own flavors and file lists, then a URL, then HTML or RTF, then plain
 * text or an image. Files and URLs are routed by extension, and in a read-only panel a document
 * triggers choosePasteOption, whose last answer is kept in a static field shared by all handlers.
 */
package com.hg.doc;

import com.hg.util.FileHandle;
import com.hg.util.FileUtil;
import com.hg.util.Messages;
import com.hg.util.SysProps;

import java.awt.Image;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.TransferHandler;

public class DocumentTransferHandler extends TransferHandler
{
	private DataListPanel sheet;
	/**
	 * Items captured by the latest createTransferable; exportDone removes them on a move and then
	 * resets this to null.
	 */
	private List droppedItems = null;

	public DocumentTransferHandler(DataListPanel sheet)
	{
		this.sheet = sheet;
	}

	/**
	 * Always returns the panel given to the constructor; the component argument is not consulted,
	 * so every handler call acts on that one panel.
	 */
	private DataListPanel getSheet(JComponent c)
	{
		return sheet;
	}

	protected Transferable createTransferable(JComponent src)
	{
		DataListPanel mypanel = getSheet(src);
		int[] indices = mypanel.getSelectedIndices(false);
		Transferable t = null;
		// With no selection the method returns null, which Swing treats as nothing to transfer.
		if (indices.length > 0)
		{
			String[] strs = new String[indices.length];
			StringBuffer visualRep = new StringBuffer();
			droppedItems = new ArrayList();
			for (int i = 0; i < indices.length; i++)
			{
				// The item objects are kept, not their strings, so exportDone can remove these
				// exact entries later.
				droppedItems.add(mypanel.items.get(indices[i]));
				strs[i] = (String) mypanel.getExportItem(indices[i]);
				visualRep.append(strs[i]);
			}
			// Both representations come from the same loop: the array for this application's
			// flavor, the joined text for other targets.
			t = new com.hg.swing.MultiTransferable(new Object[] { strs, visualRep.toString() },
					new DataFlavor[] { BindingHelper.mRectXmlFlavor, DataFlavor.stringFlavor });
		}
		return t;
	}

	public int getSourceActions(JComponent c)
	{
		// The result includes MOVE, so a drag can end in exportDone's removal branch.
		return TransferHandler.COPY_OR_MOVE | TransferHandler.COPY;
	}

	public boolean canImport(JComponent c, DataFlavor[] flavorArray)
	{
		for (int i = 0; i < flavorArray.length; i++)
		{
			// Application flavors are compared by reference, so only the BindingHelper instances
			// themselves match; external data is matched by MIME type.
			if (flavorArray[i] == BindingHelper.mRectXmlFlavor ||
					flavorArray[i] == BindingHelper.xdataFlavor ||
					flavorArray[i] == BindingHelper.slideFlavor ||
					flavorArray[i] == BindingHelper.sRectXmlFlavor ||
					flavorArray[i] == BindingHelper.sRectXmlTxtFlavor ||
					flavorArray[i] == BindingHelper.docTreeFlavor ||
					flavorArray[i] == BindingHelper.docTreeParamFlavor ||
					flavorArray[i].getMimeType().equals("application/x-java-url; class=java.net.URL") ||
					flavorArray[i].getMimeType().startsWith("text/html") ||
					flavorArray[i].getMimeType().startsWith("text/rtf") ||
					flavorArray[i].isMimeTypeEqual(DataFlavor.imageFlavor) ||
					flavorArray[i].isMimeTypeEqual(DataFlavor.javaFileListFlavor) ||
					flavorArray[i].isMimeTypeEqual(DataFlavor.stringFlavor))
			{
				return true;
			}
		}
		return false;
	}

	protected void exportDone(JComponent c, Transferable t, int action)
	{
		// Only a move deletes the source items; for any action the captured list is dropped at the
		// end.
		if (action == TransferHandler.MOVE)
		{
			DataListPanel mypanel = getSheet(c);
			if (droppedItems != null)
			{
				for (int i = 0; i < droppedItems.size(); i++)
				{
					// List.remove(Object) deletes the first equal entry, so index shifts from
					// earlier removals do not matter.
					mypanel.items.remove(droppedItems.get(i));
				}
				mypanel.saveDoc();
				mypanel.refreshList();
			}
		}
		droppedItems = null;
	}

	/**
	 * Index preselected in the next paste dialog; being static, it carries across panels and
	 * handlers.
	 */
	private static int lastPasteChoice = 0;

	/**
	 * Returns the chosen option's index in the array below, 0 to 6, or -1; importPath maps the
	 * index to an action, and -1 leaves the remembered choice unchanged.
	 */
	public static int choosePasteOption(DataListPanel sheet, String url)
	{
		int choice = com.hg.swing.ErrorReporter.chooseOption(sheet,
				Messages.getText("swing.Paste") + ":" + FileUtil.getFileName(url),
				new String[] {
						Messages.getText("doc.POOpenLib"),
						Messages.getText("doc.POImport"),
						Messages.getText("doc.POLinkCDoc"),
						Messages.getText("doc.POEmbedCDoc"),
						Messages.getText("doc.POLinkApp"),
						Messages.getText("doc.POEmbedApp"),
						Messages.getText("doc.POTemp")
				}, lastPasteChoice);
		if (choice != -1)
			lastPasteChoice = choice;
		return choice;
	}

	public boolean importData(JComponent c, Transferable t)
	{
		boolean ok = false;
		DataListPanel mypanel = getSheet(c);
		DataFlavor[] xx = t.getTransferDataFlavors();
		// New content goes at the selected index, or at the top when nothing is selected.
		int offset = mypanel.getSelectedIndex(false);
		if (offset < 0)	offset = 0;
		for (int i = 0; i < xx.length; i++)
		{
			// First pass: the first offered flavor that matches one of these branches decides the
			// import.
			if (xx[i] == BindingHelper.mRectXmlFlavor ||
					xx[i] == BindingHelper.xdataFlavor ||
					xx[i] == BindingHelper.slideFlavor)
			{
				try
				{
					String[] data = (String[]) t.getTransferData(xx[i]);
					// Each string becomes its own element, placed at offset, offset+1 and so on,
					// keeping the dragged order.
					for (int j = 0; j < data.length; j++)
					{
						mypanel.insertElement(offset + j, BuildInfo.parseElement(mypanel.currentDoc, data[j]));
					}
				}
				catch (Exception ex)
				{
				}
				// ok is set even when reading or parsing throws, so a failed read here still skips
				// the later passes.
				ok = true;
				break;
			}
			else if (xx[i] == BindingHelper.sRectXmlFlavor)
			{
				try
				{
					String data = (String) t.getTransferData(xx[i]);
					Cell2 par = BuildInfo.parseElement(mypanel.currentDoc, data);
					if (par != null)
					{
						// A parsed root with exactly one Cell2 child is replaced by that child, so
						// a lone cell is inserted without its wrapper.
						if (par.children.size() == 1 &&
								par.children.get(0) instanceof Cell2)
						{
							par = (Cell2) par.children.get(0);
						}
						mypanel.insertElement(offset, par);
					}
				}
				catch (Exception ex)
				{
				}
				ok = true;
				break;
			}
			else if (xx[i] == BindingHelper.sRectXmlTxtFlavor)
			{
				try
				{
					String data = (String) t.getTransferData(xx[i]);
					Cell2 par = BuildInfo.parseElement(mypanel.currentDoc, data);
					if (par != null)
					{
						// Laid out before insertion, unlike the sRectXmlFlavor branch.
						par.layout();
						mypanel.insertElement(offset, par);
					}
				}
				catch (Exception ex)
				{
				}
				ok = true;
				break;
			}
			else if (xx[i] == BindingHelper.docTreeFlavor || xx[i] == BindingHelper.docTreeParamFlavor)
			{
				try
				{
					String data =(String) t.getTransferData(xx[i]);
					Document2 doc = AttributeUtil.parseDocument(data);
					// The parsed document becomes the owner of a new component of kind "__param",
					// named after its title attribute.
					CdocComponent cd = new CdocComponent(mypanel.currentDoc);
					cd.owner = doc;
					cd.width = 100;
					cd.height = 120;
					cd.kind = "__param";
					cd.name = doc.getAttribute("title");
					mypanel.insertElement(offset, cd);
				}
				catch (Exception ex)
				{
				}
				ok = true;
				break;
			}
			else if (xx[i].isMimeTypeEqual(DataFlavor.javaFileListFlavor))
			{
				try
				{
					importFiles((List) t.getTransferData(xx[i]), mypanel, offset);
				}
				catch (Exception ex)
				{
				}
				ok = true;
				break;
			}
		}
		// Second pass, only reached when the first found nothing: a java.net.URL flavor.
		if (!ok)
		{
			for (int i = 0; i < xx.length; i++)
			{
				if (xx[i].getMimeType().equals("application/x-java-url; class=java.net.URL"))
				{
					try
					{
						URL url = (URL) t.getTransferData(xx[i]);
						// A file URL is turned into a path and imported as a one-item file list.
						if (url.getProtocol().equals("file"))
						{
							List list = new ArrayList();
							list.add(new File(Features.urlToPath(url)));
							importFiles(list, mypanel, offset);
						}
						else
						{
							FileHandle fh = new FileHandle(url.toString());
							InputStream in = fh.openStream();
							String type = fh.getExtension();
							// The URL's extension picks the handling: a format ImageIO can read
							// becomes an image frame, a document type is loaded or offered as a
							// paste, and anything else inserts the URL text as a borderless
							// autosized text cell.
							if (ImageIO.getImageReadersByFormatName(type).hasNext()) 
							{
								try
								{
									mypanel.insertElement(offset, imageToFrame(mypanel.currentDoc, ImageIO.read(in), ""));
								}
								finally
								{
									in.close();
								}
							}
							else if (BuildInfo.isDocumentType(type))
							{
								// The stream is only read for images; it is closed here before the
								// path is reused.
								in.close();
								if (sheet.isReadOnly())
									importPath(fh.path, offset);
								else
									mypanel.loadUrl(fh.path);
							}
							else
							{
								in.close();
								Cell2 cc = new Cell2(mypanel.currentDoc);
								cc.name = "__blank";
								cc.lineColor = null;
								Cell2.setText(cc, fh.path);
								cc.sizeMode = "autosize";
								cc.layout();
								mypanel.insertElement(offset, cc);
							}
						}
						ok = true;
						break;
					}
					catch (Throwable ex)
					{
						// Any failure ends this pass with ok still false, so the HTML, RTF and
						// text passes still run.
						break;
					}
				}
			}
		}
		// Third pass: HTML read through a Reader or RTF read from an InputStream, both wrapped by
		// importSection; other representation classes of these types are passed over.
		if (!ok)
		{
			for (int i = 0; i < xx.length; i++)
			{
				if (xx[i].getMimeType().startsWith("text/html"))
				{
					if (xx[i].getRepresentationClass().equals(Reader.class))
					{
						try
						{
							Document2 pdoc = DocLoader.readHtml(
									(Reader) t.getTransferData(xx[i]));
							importSection(pdoc, mypanel, offset);
							ok = true;
							break;
						}
						catch (Throwable ex)
						{
							break;
						}
					}
				}
				if (xx[i].getMimeType().startsWith("text/rtf"))
				{
					if (xx[i].getRepresentationClass().equals(InputStream.class))
					{
						try
						{
							Document2 pdoc = RtfReader.fromStream(
									(InputStream) t.getTransferData(xx[i]));
							importSection(pdoc, mypanel, offset);
							ok = true;
							break;
						}
						catch (Throwable ex)
						{
							break;
						}
					}
				}
			}
		}
		if (!ok)
		{
			for (int i = 0; i < xx.length; i++)
			{
				if (xx[i].isMimeTypeEqual(DataFlavor.stringFlavor))
				{
					try
					{
						String s = t.getTransferData(xx[i]).toString().trim();
						// On Linux the text is first offered to Features.toFileList; a non-null
						// list is imported as files instead of as text.
						if (SysProps.getProperty("os.name").toLowerCase().indexOf("linux") != -1)
						{
							List lst = Features.toFileList(s);
							if (lst != null)
							{
								importFiles(lst, mypanel, offset);
								ok = true;
								break;
							}
						}
						if (s.startsWith("<html") || s.startsWith("<!DOCTYPE html"))
						{
							Document2 pdoc = DocLoader.readHtml(new StringReader(s));
							importSection(pdoc, mypanel, offset);
						}
						else if (s.startsWith("<") && s.endsWith(">"))
						{
							ArrayList cc = BuildInfo.parseElement(mypanel.currentDoc,
									"<rect>" + s + "</rect>").getChildCells();
							for (int j = 0; j < cc.size(); j++)
							{
								Cell2 par = (Cell2) cc.get(j);
								// Wrapper cells holding a single Cell2 are unwrapped, as in the
								// sRectXmlFlavor branch.
								if (BuildInfo.isWrapper(par) && par.children.size() == 1 &&
										par.children.get(0) instanceof Cell2)
								{
									par = (Cell2) par.children.get(0);
								}
								mypanel.insertElement(offset + j, par);
							}
						}
						else
						{
							Cell2 cc = new Cell2(mypanel.currentDoc);
							cc.name = "__blank";
							cc.lineColor = null;
							Cell2.setText(cc, s);
							cc.sizeMode = "autosize";
							cc.layout();
							mypanel.insertElement(offset, cc);
						}
					}
					catch (Exception ex)
					{
						// A failure moves on to the next flavor instead of ending the pass, so an
						// image flavor later in the array can still be used.
						continue;
					}
					ok = true;
					break;
				}
				else if (xx[i].isMimeTypeEqual(DataFlavor.imageFlavor))
				{
					try
					{
						// The clipboard image is converted to a BufferedImage before being encoded
						// into a frame.
						BufferedImage im = ImageUtil.toBufferedImage((Image) t.getTransferData(xx[i]));
						mypanel.insertElement(offset, imageToFrame(mypanel.currentDoc, im, ""));
					}
					catch (Exception ex)
					{
						continue;
					}
					ok = true;
					break;
				}
			}
		}
		// Refresh and save happen once, for whichever pass succeeded.
		if (ok)
		{
			mypanel.refreshList();
			mypanel.saveDoc();
		}
		return ok;
	}

	/**
	 * Gives each file the next list slot: offset grows after every file, including ones matching
	 * neither type, which are skipped without insertion. Document files do not insert directly;
	 * they load into the panel or go through importPath.
	 */
	private void importFiles(List lst, DataListPanel mypanel, int offset)
	throws Exception
	{
		for (int i = 0; i < lst.size(); i++)
		{
			File f = (File) lst.get(i);
			String extension = FileUtil.getFileExtension(f.getName());
			if (ImageIO.getImageReadersByFormatName(extension).hasNext()) 
			{
			    Cell2 cc = imageToFrame(mypanel.currentDoc, ImageIO.read(f), 
			    		f.getName().substring(0, f.getName().lastIndexOf(".")));
			    mypanel.insertElement(offset, cc);
			}
			else if (BuildInfo.isDocumentType(extension))
			{
				if (sheet.isReadOnly())
					importPath(f.getPath(), offset);
				else
					mypanel.loadUrl(f.getPath());				
			}
			offset++;
		}
	}

	/**
	 * Imports one path at offset and then refreshes and saves the panel, whatever the extension
	 * turned out to be.
	 */
	public void importFile(String file, int offset)
	throws Exception
	{
		String extension = FileUtil.getFileExtension(file);
		if (ImageIO.getImageReadersByFormatName(extension).hasNext()) 
		{
			// The stream is closed in finally even if ImageIO fails.
			InputStream in = new FileHandle(file).openStream();
			Cell2 cc;
			try
			{
				cc = imageToFrame(sheet.currentDoc, ImageIO.read(in), baseName(file));
			}
			finally
			{
				in.close();
			}
			sheet.insertElement(offset, cc);
		}
		else if (BuildInfo.isDocumentType(extension))
		{
			if (sheet.isReadOnly())
				importPath(file, offset);
			else
				sheet.loadUrl(file);
		}
		sheet.refreshList();
		sheet.saveDoc();
	}

	/**
	 * Acts on the option index: 2, 4 and 6 add a link component pointing at path, 3 and 5 embed
	 * the loaded document, 1 loads the path, 0 calls selectOrInsertItem, and any other value,
	 * including -1, does nothing.
	 */
	private void importPath(String path, int offset)
	throws Exception
	{
		int res = choosePasteOption(sheet, path);
		if (res == 2 || res == 4 || res == 6)
		{
			// link
			CdocComponent cc = new CdocComponent(sheet.currentDoc);
			cc.width = 120;
			cc.height = 160;
			cc.tarType = "content";
			cc.name = baseName(path);
			cc.src = path;
			// Option 4 marks the link as "__app" and 6 as "__template"; option 2 keeps the
			// component's default kind.
			if (res == 4)
			{
				cc.kind = "__app";
			}
			else if (res == 6)
			{
				cc.kind = "__template";
			}
			sheet.insertElement(offset, cc);
		}
		else if (res == 3 || res == 5)
		{
			// embed
			CdocComponent cc = new CdocComponent(sheet.currentDoc);
			cc.width = 120;
			cc.height = 160;
			cc.tarType = "content";
			if (res == 5)
			{
				cc.kind = "__app";
			}
			cc.name = baseName(path);
			// Embedding loads the document now and stores it as owner, instead of storing src.
			cc.owner = ZipPageWriter.loadDocument(path, "");
			sheet.insertElement(offset, cc);
		}
		else if (res == 1)
		{
			sheet.loadUrl(path);
		}
		else if (res == 0)
		{
			sheet.selectOrInsertItem(path);
		}
	}

	/**
	 * Strips a query, any directory part with either separator, and the last extension; for
	 * example "dir/sub\report.v2.xml?x=1" goes to "report.v2.xml" and returns "report.v2".
	 */
	private static String baseName(String s)
	{
		String ss = s;
		if (ss.indexOf('?') >= 0)
	        ss = ss.substring(0, ss.indexOf('?'));
		if (ss.indexOf('/') >= 0)
			ss = ss.substring(ss.lastIndexOf('/') + 1);
		if (ss.indexOf('\\') >= 0)
			ss = ss.substring(ss.lastIndexOf('\\') + 1);
		if (ss.indexOf('.') >= 0)
			ss = ss.substring(0, ss.lastIndexOf("."));
		return ss;
	}

	/**
	 * Moves the parsed document's paragraphs and then its elements into one borderless, autosized
	 * cell, so an HTML or RTF paste is inserted as a single item.
	 */
	private void importSection(Document2 pdoc, DataListPanel mypanel, int offset)
	{
		Cell2 cc = new Cell2(mypanel.currentDoc);
		cc.name = "__blank";
		cc.lineColor = null;
		cc.children.addAll(pdoc.paragraphs);
		cc.children.addAll(pdoc.elements);
		cc.sizeMode = "autosize";
		cc.layout();
		mypanel.insertElement(offset, cc);
	}

	/**
	 * Encodes the image into an ImageElement sized to the image's pixel width and height; an empty
	 * title leaves the element's name unset.
	 */
	public static Cell2 imageToFrame(Document2 doc, BufferedImage im, String title)
	{
		ImageElement iel = new ImageElement(doc);
		iel.imageData = ImageUtil.encode((Image) im);
		if (title.length() > 0)
			iel.name = title;
		iel.width = im.getWidth();
		iel.height = im.getHeight();
		return iel;
	}
}
