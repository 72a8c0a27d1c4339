/*
 * Drop-down button that adds named parameters to the current document's parameter list. On the
 * first popup it builds the menu once: one item for each built-in parameter read from
 * conf/innerParam.xdoc, plus two generators that collect parameters either from input fields and
 * parameter tables or from ${name} placeholders in text runs. Names already present are not added
 * again, and after changes the document's parameters are updated and the optional changeListener
 * is called with a null event.
 */
package com.hg.doc;

import com.hg.swing.ErrorReporter;
import com.hg.swing.PopupButton;
import com.hg.swing.Resource;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

import com.hg.util.Messages;

/**
 * 内置参数下拉按钮。
 */
public class InnerParamMenu extends PopupButton {

	private DocBuilder document;

	/**
	 * Null until the first showPopup; once it is non-null the menu is not rebuilt on later popups.
	 */
	private ArrayList items = null; // 内置参数

	public ActionListener changeListener = null;

	public InnerParamMenu(DocBuilder document) {
		super(Messages.getText("doc.ImportInnerParam"));
		this.document = document;
	}

	public void showPopup() {
		if (items == null) {
			items = new ArrayList();
			try {
				items = (ArrayList) AttributeUtil.readDocument(Res
						.getResStream("conf/innerParam.xdoc")).params.clone();

				// 创建扩展参数的菜单项。
				ActionListener itemListener = new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						addInnerParam(Integer.valueOf(((JMenuItem) e.getSource())
								.getName()));
					}
				};
				// For non-Chinese locales each caption is cleared and localize is run before
				// p.toString() builds the menu text.
				boolean zh = Messages.isChinese();
				for (int i = 0; i < items.size(); i++) {
					ExtAttribute p = (ExtAttribute) items.get(i);
					if (!zh) {
						p.caption = "";
						p.localize();
					}
					JMenuItem item = new JMenuItem(p.toString(), Resource
							.getIcon("xparam"));
					// The item's name holds its list index, which the shared listener parses back
					// to find the parameter.
					item.setName(String.valueOf(i));
					item.addActionListener(itemListener);
					popupMenu.add(item);
				}
			} catch (Exception ex) {
				ErrorReporter.report(this, ex);
			}
			popupMenu.addSeparator();
			JMenuItem item = new JMenuItem(Messages.getText("doc.GenerateByInput"),
					Resource.getIcon("textfield&gen"));
			item.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					generateByInput();
				}
			});
			popupMenu.add(item);

			JMenuItem item2 = new JMenuItem(Messages.getText("doc.GenerateByExpression"),
					Resource.getIcon("xparam&gen"));
			item2.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					generateByExpression();
				}
			});
			popupMenu.add(item2);
		}
		super.showPopup();
	}

	/**
	 * 通过表达式生成参数列表
	 */
	public void generateByExpression() {
		// Placeholders are collected from the active document, while addParams writes to the
		// current page's document data.
		ArrayList list = collectExpressionParams(document.getActiveDoc());
		addParams(list);
	}

	// 收集表达式中的参数。
	private ArrayList collectExpressionParams(Document2 doc) {
		ArrayList list = new ArrayList();
		for (int i = 0; i < doc.paragraphs.size(); i++)
			collectExpressionParam((Element3) doc.paragraphs.get(i), list);
		for (int i = 0; i < doc.elements.size(); i++) {
			collectExpressionParam((Element3) doc.elements.get(i), list);
		}
		return list;
	}

	/**
	 * Other elements are walked recursively, with a DataCell first replaced by its resolved inner
	 * element; only TextRun2 text is scanned.
	 */
	private void collectExpressionParam(Element3 e, ArrayList list) {
		if (!(e instanceof TextRun2)) {
			if (e instanceof DataCell)
				e = ((DataCell) e).resolveInner();
			for (int k = 0; k < e.children.size(); k++)
				collectExpressionParam((Element3) e.children.get(k), list);
			return;
		}
		String text = ((TextRun2) e).getText();
		if (text.indexOf("${") < 0)
			return;
		// Scans for ${...}; e.g. "Due ${endDate} by ${\x}" yields one parameter, endDate, of type
		// date, because a name starting with a backslash is skipped, as is an empty ${}, and an
		// unclosed ${ is ignored.
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) == '$' && i + 1 < text.length()) {
				if (text.charAt(i + 1) == '{') {
					for (int j = i + 2; j < text.length(); j++) {
						if (text.charAt(j) == '}') {
							if (text.charAt(i + 2) != '\\' && j > i + 2) {
								InputElement el = new InputElement(e.context);
								el.name = text.substring(i + 2, j);
								if (el.name.toLowerCase().endsWith("date")
										|| el.name.endsWith("日期")) {
									el.type = "date";
								}
								list.add(el);
							}
							// Jumping to the closing brace means text inside one placeholder is
							// never scanned again for another.
							i = j;
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * 根据用户输入域创建参数列表。
	 */
	protected void generateByInput() {
		ArrayList list = collectInputParams(document.getActiveDoc());
		addParams(list);
	}

	// 将参数列表写入文档的扩展参数列表。
	private void addParams(ArrayList list) {
		if (list.size() == 0)
			return;
		Document2 doc = document.getCurrentPage().getDocumentData();
		int n = 0; // 实际增加的个数
		// A name already in the document is skipped; since each addition goes into doc.params at
		// once, repeated names within the list are also added only once, and n counts only real
		// additions.
		EACH: for (int i = 0; i < list.size(); i++) {
			Cell2 e = (Cell2) list.get(i);
			for (int j = 0; j < doc.params.size(); j++) {
				ExtAttribute attr = (ExtAttribute) doc.params.get(j);
				if (attr.name.equals(e.name))
					continue EACH;
			}
			ExtAttribute attr = new ExtAttribute();
			attr.name = e.name;
			if (e instanceof InputElement) {
				InputElement el = (InputElement) e;
				attr.type = el.type;
				attr.value = el.value;
				attr.option = el.option;
			} else if (e instanceof TableElement) {
				attr.type = "data";
			}
			doc.params.add(attr);
			n++;
		}
		if (n > 0) {
			doc.updateParams();
			if (changeListener != null)
				changeListener.actionPerformed(null);
		}

	}

	// 收集输入域。
	private ArrayList collectInputParams(Document2 doc) {
		ArrayList list = new ArrayList();
		for (int i = 0; i < doc.paragraphs.size(); i++)
			collectInputParam((Element3) doc.paragraphs.get(i), list);
		for (int i = 0; i < doc.elements.size(); i++)
			collectInputParam((Element3) doc.elements.get(i), list);
		return list;
	}

	/**
	 * Input fields and parameter-flagged tables are taken whole without visiting their children; a
	 * DataCell is taken only when it resolves to an input field, otherwise recursion continues
	 * into the element's children.
	 */
	private void collectInputParam(Element3 e, ArrayList list) {
		if (e instanceof InputElement || e instanceof TableElement
				&& ((TableElement) e).param) {
			list.add(e);
		} else if (e instanceof DataCell
				&& ((DataCell) e).resolveInner() instanceof InputElement) {
			list.add(((DataCell) e).resolveInner());
		} else {
			for (int i = 0; i < e.children.size(); i++)
				collectInputParam((Element3) e.children.get(i), list);
		}
	}

	/**
	 * 将扩展参数放到当前文档里去
	 * 
	 * @param index
	 *            序号
	 */
	protected void addInnerParam(int index) {
		Document2 doc = document.getCurrentPage().getDocumentData();
		ExtAttribute attr = (ExtAttribute) items.get(index);
		// A duplicate here is reported to the user, and updateParams, the listener and a page
		// refresh still run even when nothing was added.
		boolean exists = false;
		for (int i = 0; i < doc.params.size(); i++) {
			ExtAttribute attr2 = (ExtAttribute) doc.params.get(i);
			if (attr2.name.equals(attr.name)) {
				JOptionPane.showMessageDialog(this,
						Messages.getText("doc.ParamExists", attr.name));
				exists = true;
				break;
			}
		}
		if (!exists)
			doc.params.add(((ExtAttribute) items.get(index)).copy());
		doc.updateParams();
		if (changeListener != null)
			changeListener.actionPerformed(null);
		document.refreshCurrentPage();
	}
}
