/*
 * Picks completion entries for an expression from the text before the caret and shows them through
 * CompletionPopup. complete looks at the part after the last '$', at a lone '[', at the FUNC_LIST
 * marker, or else at the identifier before the caret. It builds the list from page parameters,
 * macro tags, constants, inspector field descriptions, or the columns a data component returns
 * when it is queried. Many entries are a value plus SEPARATOR plus a caption, and the inherited
 * commit inserts only the value. Completions started by "${" or "$b" also move the caret one step
 * right in afterSelect.
 */
package com.hg.doc;

import com.hg.data.Field;
import com.hg.data.RowSet;
import com.hg.doc.tree.ConstantsNode;
import com.hg.sql.DbConnection;
import com.hg.swing.ChartTypeItem;
import com.hg.swing.ErrorReporter;
import com.hg.util.Messages;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.text.JTextComponent;

/**
 * 公式编辑弹出窗口
 *
 */
public class ExpressionCompletionPopup extends CompletionPopup {
	private static final String SEPARATOR = "\n    ";
	/**
	 * 表示选择函数的预定义字符串
	 */
	public static final String FUNC_LIST = "__FUNC_LIST__";

	private DocBuilder document;

	/**
	 * Reset on each complete call and read by afterSelect, so it reflects only the latest
	 * completion.
	 */
	private boolean autoInsert = false;
	private Component target;

	public ExpressionCompletionPopup(DocBuilder document) {
		this.document = document;
	}

	public void complete(Component target, String text, int x, int y) {
		autoInsert = false;
		this.target = target;
		if (text.lastIndexOf("$") >= 0) {
			// the part after the last '$' selects which list is offered
			String key = text.substring(text.lastIndexOf("$") + 1).toLowerCase();
			ArrayList items = null;
			if (key.startsWith("a.")) {
				String fieldName = key.substring(2);
				ComponentBase comp = document.findComponent(fieldName);
				if (comp != null) {
					items = listFieldItems(comp);
				}
			} else if (key.equals("p")) {
				items = listPages();
			} else if (key.equals("{") || key.equals("b")) {
				// Reached for keys "{" and "b", for example text ending in "${"; parameter names
				// starting with "_" are left out.
				autoInsert = true;
				items = new ArrayList();
				ArrayList other = listPages();
				for (int j = 0; j < other.size(); j++) {
					if (other.get(j).toString().startsWith("_")) {
						other.remove(j);
						// Stepping j back after a removal keeps the element that shifted into slot
						// j from being skipped.
						j--;
					}
				}
				items.addAll(other);
			} else if (key.equals("s")) {
				items = new ArrayList();
				items.addAll(document.getCurrentPage().getDocumentData().paramMap.keySet());
				Collections.sort(items);
			} else if (key.equals("m")) {
				items = new ArrayList();
				for (int j = 0; j < DocTags.names.length; j++) {
					items.add(new StringBuffer(String.valueOf(DocTags.names[j])).append(SEPARATOR).append(Messages.getText(new StringBuffer(
					        "doc.m.").append(DocTags.labels[j]).toString())).toString());
				}
				Collections.sort(items);
			} else if (key.equals("[")) {
				items = listDocMacros();
			} else {
				// Any other key is taken as a component name, and the names of the columns it
				// returns are offered; for example, "$orders".
				ComponentBase comp = document.findComponent(key);
				if (comp != null) {
					ArrayList other = loadFieldNames(comp);
					if (other != null && other.size() > 0) {
						items = new ArrayList();
						for (int j = 0; j < other.size(); j++) {
							items.add(((Field) other.get(j)).name);
						}
					}
				}
			}
			// Nothing is shown when no entries were found.
			if (items != null && items.size() > 0) {
				showAt(target, items, x, y);
			}
		} else if (text.equals("[")) {
			showAt(target, listDocMacros(), x, y);
		} else if (text.equals(FUNC_LIST)) {
			showAt(target, listChoices(), x, y);
		} else {
			// take the identifier directly before the caret
			String key = "";
			// Collects letters, digits and underscores backwards from the end; for example, "a +
			// emp_1" gives "emp_1", while "x.12" gives "12", which the digit test rejects.
			for (int j = text.length() - 1; j >= 0; j--) {
				char c = text.charAt(j);
				if (Character.isLetterOrDigit(c) || c == '_') {
					key = new StringBuffer(String.valueOf(c)).append(key).toString();
				} else {
					break;
				}
			}
			if (key.length() > 0 && !Character.isDigit(key.charAt(0))) {
				ComponentBase comp = document.findComponent(key);
				if (comp != null) {
					ArrayList items = loadFieldNames(comp);
					if (items != null && items.size() > 0) {
						ArrayList names = new ArrayList();
						for (int j = 0; j < items.size(); j++) {
							names.add(((Field) items.get(j)).name);
						}
						showAt(target, names, x, y);
					}
				}
			}
		}
	}

	@Override
	protected void afterSelect() {
		// Only insert mode moves the caret, and only after a "${" or "$b" completion; it moves one
		// position past the inserted text.
		if (autoInsert && mode == MODE_SET) {
			if (target instanceof DocumentEditor) {
				((DocumentEditor) target).moveCaretRight();
			} else if (target instanceof JTextComponent) {
				JTextComponent text = ((JTextComponent) target);
				text.setCaretPosition(text.getCaretPosition() + 1);
			}
		}
	}

	/**
	 * An entry is the bare name when its caption is empty or equal to the name. The list is
	 * sorted.
	 */
	private ArrayList listPages() {
		ArrayList items = new ArrayList();
		// Each parameter of the current page's document data becomes one entry; for example, name
		// "dept" with caption "Dept." gives "dept" + SEPARATOR + "Dept.".
		ArrayList extAttributes = document.getCurrentPage().getDocumentData().params;
		for (int i = 0; i < extAttributes.size(); i++) {
			ExtAttribute ext = (ExtAttribute) extAttributes.get(i);
			if (ext.caption.length() == 0 || ext.name.equals(ext.caption)) {
				items.add(ext.name);
			} else {
				items.add(new StringBuffer(String.valueOf(ext.name)).append(SEPARATOR).append(ext.caption).toString());
			}
		}
		Collections.sort(items);
		return items;
	}

	private ArrayList listFieldItems(ComponentBase comp) {
		ArrayList<String[]> pairs;
		ArrayList items = new ArrayList();
		pairs = document.inspector.getFieldDescriptions(comp);
		for (int i = 0; i < pairs.size(); i++) {
			String[] pair = pairs.get(i);
			// The first element of each pair becomes the entry value and the second its caption.
			items.add(new StringBuffer(String.valueOf(pair[0])).append(SEPARATOR).append(pair[1]).toString());
		}
		return items;
	}

	private static ArrayList listDocMacros() {
		ArrayList items = null;
		items = new ArrayList();
		for (int i = 0; i < DocTags.names.length; i++) {
			items.add(new StringBuffer("$m.").append(DocTags.names[i]).append(SEPARATOR).append(Messages.getText(new StringBuffer("doc.m.").append(DocTags.labels[i]).toString())).toString());
		}
		Collections.sort(items);
		// The three fixed entries are inserted at index 0 after sorting, in reverse, so the list
		// starts with page, pages, heading and is followed by the sorted "$m." tags.
		items.add(0, new StringBuffer("heading").append(SEPARATOR).append(Messages.chooseByLocale("\u6807\u9898", "heading")).toString());
		items.add(0, new StringBuffer("pages").append(SEPARATOR).append(Messages.chooseByLocale("\u9875\u7801", "pages")).toString());
		items.add(0, new StringBuffer("page").append(SEPARATOR).append(Messages.chooseByLocale("\u9875\u6570", "page")).toString());
		return items;
	}

	private static ArrayList listChoices() {
		// Unlike the other lists, these entries keep the order returned by getConstants and are
		// not sorted.
		List<ChartTypeItem> choices = ConstantsNode.getConstants();
		ArrayList items = new ArrayList();
		for (int i = 0; i < choices.size(); i++) {
			ChartTypeItem item = choices.get(i);
			items.add(new StringBuffer(String.valueOf(item.value)).append(SEPARATOR).append(item.label).toString());
		}
		return items;
	}

	private ArrayList loadFieldNames(ComponentBase comp) {
		// The component is queried only to learn its columns; the finally block closes the
		// connection and calls applyRowLimit after success, an early null return or an error.
		DbConnection conn = Iterators.openConnection(comp.getDocumentData());
		DocContext2.setDepth(1);
		try {
			XDataPanel.updateDocument(document.dataPanel, conn);
			RowSet rows;
			if (comp.element instanceof DataCell) {
				rows = ((DataCell) comp.element).getRowSet(conn);
			} else if (comp.element instanceof DataSetComponent) {
				rows = ((DataSetComponent) comp.element).queryAll(conn);
			} else {
				// Elements that are neither DataCell nor DataSetComponent give null.
				return null;
			}
			ArrayList<Field> columns;
			// a single $XPATH column holds an XPath whose columns are listed instead
			if (rows.size() > 0 && rows.fieldSize() == 1 && rows.fieldAt(0).name.equals("$XPATH")) {
				String xpath = (String) rows.getCellValue(0, 0);
				columns = document.dataPanel.getXPathColumns(xpath);
			} else {
				columns = rows.cloneFields();
			}
			// "i" and "n" are appended after the real columns, so any non-null result has at least
			// two entries.
			columns.add(new Field("i"));
			columns.add(new Field("n"));
			return columns;
		} catch (Exception ex) {
			// A failing query is reported and gives null, so complete shows nothing.
			ErrorReporter.report(ex);
		} finally {
			try {
				conn.close();
			} catch (Exception ignored) {
			}
			document.applyRowLimit();
		}
		return null;
	}
}
