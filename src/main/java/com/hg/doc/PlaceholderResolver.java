/*
 * Converts between "${name}" placeholders in text runs and InputElement fields across a document's
 * top-level paragraphs and cell trees, and back again. processDocument splits text runs into
 * literal runs and input elements. It also lifts a lone input element in a DataCell into that
 * cell's inner slot. resolveDocument reverses this with createVariableText. Both walks change the
 * document in place and return the same object.
 */
package com.hg.doc;

import com.hg.util.ColorUtil;

import java.util.ArrayList;
import java.util.List;

public class PlaceholderResolver
{
	//扫描并处理单元格中的占位符
	public static Document2 processDocument(Document2 doc)
	{
		for(int i=0;i<doc.paragraphs.size();i++)
		{
			expandRun((Paragraph2)doc.paragraphs.get(i));
		}
		
		for(int i=0;i<doc.elements.size();i++)
			processNode((Cell2)doc.elements.get(i));
		return doc;
	}

	private static Cell2 processNode(Cell2 node)
	{
		// For a DataCell the walk covers the children of its resolved inner cell rather than its
		// own.
		ArrayList arr=node.children;
		if(node instanceof DataCell)
			arr=((DataCell)node).resolveInner().children;
		
		for(int i=0;i<arr.size();i++)
		{
			if(arr.get(i) instanceof Paragraph2)
				expandRun((Paragraph2)arr.get(i));
			else//parse table cell
				processNode((Cell2)arr.get(i));
		}
		
		// Runs after the children are expanded. So a data cell whose only text is "${amount}" now
		// holds one paragraph with one InputElement, which becomes the cell's inner while the cell
		// value is cleared.
		if((node instanceof DataCell)&&arr.size()==1&&(arr.get(0) instanceof Paragraph2))
		{
			Paragraph2 pe=(Paragraph2)arr.get(0);
			if(pe.children.size()==1&&(pe.children.get(0) instanceof InputElement))
			{
				((DataCell)node).setInner((InputElement)pe.children.get(0));
				((DataCell)node).resolveInner().fillColor=ColorUtil.parseColor("#11110000", null);
				node.setValue("");
			}
		}
		return node;
	}

	private static void expandRun(Paragraph2 ppara)
	{
		// A fresh list is swapped in because one text run can expand into several children.
		ArrayList newlist=new ArrayList();
		for(int i=0;i<ppara.children.size();i++)
		{
			if(ppara.children.get(i) instanceof TextRun2)
				expandText((TextRun2)ppara.children.get(i),newlist);
			else if(ppara.children.get(i) instanceof Cell2)
				newlist.add(processNode((Cell2)ppara.children.get(i)));
			else
				newlist.add(ppara.children.get(i));
		}
		ppara.children=newlist;
	}

	//将文本中的${}占位符展开为输入元素
	private static void expandText(TextRun2 run,ArrayList list)
	{
		//1.search placeHolder
		String s=run.getText();
		if(s.indexOf("${")>=0)
		{
			//2.parse it
			List caseList=splitPlaceholders(s);
			for(int i=0;i<caseList.size();i++)
			{
				String text=(String)caseList.get(i);
				// A piece starting with "${\" stays literal text. "${}" passes this check and
				// gives an empty name.
				if(text.startsWith("${")&&(!text.startsWith("${\\"))&&text.endsWith("}"))
				{
					InputElement el=new InputElement(run.context);
					// The name is what lies between "${" and "}". For example, "${startDate}"
					// gives "startDate", which ends in "date" ignoring case and so becomes a date
					// input.
					el.name=text.substring(2,text.length()-1);
					el.setFontProperty("name",run.fontName);
					el.setFontProperty("size",String.valueOf(run.fontSize));
					// Height follows the font size, e.g. size 12 gives 22.
					el.height=run.fontSize+10;
					el.font="underline";
					el.tarType="rect";
					if(el.name.toLowerCase().endsWith("date")||el.name.endsWith("日期"))
						el.type="date";
					if(run.color!=null)
						el.setFontProperty("color",ColorUtil.toHexString(run.color));
					list.add(el);
				}
				else
					list.add(new TextRun2(run,text));
			}
		}
		else
			list.add(run);
	}

	private static List splitPlaceholders(String s)
	{
		ArrayList cases=new ArrayList();
		StringBuffer buffer=new StringBuffer();
		// Trace for "a${x}b${y": "a" is flushed when "${x}" closes, "b" then collects, and the
		// unclosed "${y" is copied as text, giving ["a", "${x}", "b${y"].
		for(int i=0;i<s.length();i++)
		{
			char ch=s.charAt(i);
			if(ch=='$'&&i+1<s.length()&&s.charAt(i+1)=='{')
			{
				int n=i+2;
				// Scanning stops at the first "}", so "${a${b}}" yields "${a${b}" followed by a
				// literal "}".
				for(;n<s.length();n++)
				{
					if(s.charAt(n)=='}')
					{
						if(buffer.length()>0)
						{
							cases.add(buffer.toString());
							buffer.setLength(0);
						}
						cases.add(s.substring(i,n+1));
						i=n;
						break;
					}
				}
				// With no closing brace only the "$" is taken here. The loop resumes at the next
				// character, so the rest is copied as text.
				if(n==s.length())//not found
				{
					buffer.append(ch);
				}
			}
			else
				buffer.append(ch);
		}
		if(buffer.length()>0)
			cases.add(buffer.toString());
		return cases;
	}

	//将输入元素还原为变量文本
	public static Document2 resolveDocument(Document2 doc)
	{
		for(int i=0;i<doc.paragraphs.size();i++)
			resolveRun((Paragraph2)doc.paragraphs.get(i));
		for(int i=0;i<doc.elements.size();i++)
			resolveNode((Cell2)doc.elements.get(i));
		return doc;
	}

	private static void resolveRun(Paragraph2 para)
	{
		ArrayList newlist=new ArrayList();
		for(int i=0;i<para.children.size();i++)
		{
			if(para.children.get(i) instanceof InputElement)
				newlist.add(((InputElement)para.children.get(i)).createVariableText());
			else if(para.children.get(i) instanceof Cell2)
				newlist.add(resolveNode((Cell2)para.children.get(i)));
			else
				newlist.add(para.children.get(i));
		}
		para.children=newlist;
	}

	private static Cell2 resolveNode(Cell2 node)
	{
		// Only paragraph children and data cells directly inside a TableElement are visited. Other
		// child cells are not recursed into.
		for(int i=0;i<node.children.size();i++)
		{
			if(node.children.get(i) instanceof Paragraph2)
				resolveRun((Paragraph2)node.children.get(i));
			else if((node instanceof TableElement)&&(node.children.get(i) instanceof DataCell)&&
				((DataCell)node.children.get(i)).resolveInner() instanceof InputElement)
			{
				DataCell cell=(DataCell)node.children.get(i);
				InputElement ie=(InputElement)cell.resolveInner();
				// Mirrors the lift in processNode. The inner becomes a new DataCell from this
				// cell's context and attributes, and the content becomes one paragraph holding the
				// variable text.
				cell.setInner(new DataCell(cell.context,cell.getAttributes()));
				Paragraph2 paraEl=new Paragraph2(cell.context);
				paraEl.children.add(ie.createVariableText());
				cell.children.clear();
				cell.children.add(paraEl);
			}
		}
		return node;
	}
}
