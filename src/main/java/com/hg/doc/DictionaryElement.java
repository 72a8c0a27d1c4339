/*
 * A table cell whose `items` holds "code=value" lines, one per line. `mapCellValues` rewrites each
 * word in the cell's text runs through that table. It then empties `items`. `toRowSet` returns the
 * same lines as a two-column CODE/VALUE row set, after `ListTextLookup.resolveQuery` has processed
 * them. Both fields travel through the attribute map under the keys "tarType" and "item".
 */
package com.hg.doc;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.sql.DbConnection;
import com.hg.util.HgException;
import com.hg.util.MapUtil;
import com.hg.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class DictionaryElement extends Cell2 {
	public String tarType;
	public String items;

	/**
	 * Only `toRowSet` reads this constant; `lookupItem` splits on the literal '=' character.
	 */
	private static final String separator = "=";
	
	protected Element3 createCopy(Document2 parent) {
		return new DictionaryElement(parent, getAttributes());
	}
	
	public DictionaryElement(Document2 context, HashMap map) {
		super(context, map);
	}
	
	protected void initDefaults() {
		super.initDefaults();
		kind = "dict";
		tarType = "rect";
		items = "";
	}
	
	public DictionaryElement( Document2 context ) {
		super(context);
	}	
	
	public void setAttributes( HashMap map ) {
		super.setAttributes(map);

		tarType = MapUtil.getString(map, "tarType", tarType);
		// The key is "item" (singular). `getAttributes` writes the same key, so a copy or clone
		// keeps the table.
		items = MapUtil.getString(map, "item", items);
	}
	
	public HashMap getAttributes() {
		HashMap map = super.getAttributes();
		map.put("tarType", tarType);
		map.put("item", items);
		// `putAll` runs after the two puts. Any "tarType" or "item" entry already in `attributes`
		// overrides the field values just written.
		map.putAll(attributes);
		return map;
	}
	
	public Object clone() {
		// Keeps this element's own context, whereas `createCopy` attaches the copy to the given
		// parent.
		return new DictionaryElement(this.context,getAttributes());
	}
	
	/**
	 * The first line whose code equals the token wins: numerically when the token is numeric,
	 * otherwise by StringUtil.equalsText. A last line starting with "=" is the default for any token;
	 * split drops trailing empty lines, so a final newline does not hide it. Without a match, the
	 * token comes back unchanged.
	 */
	private String lookupItem(String text) {
		boolean bNumeric = StringUtil.isNumber(text);
		double dText = 0;
		// `dText` is only read when `bNumeric` is true, so its default of 0 never takes part in a
		// match.
		if ( bNumeric ) dText = Double.parseDouble(text);
		
		// get from the table
		String table = items;
		String[] rows = table.split("\n");
		for ( int i=0; i<rows.length; i++ ) {
			if ( rows[i].length() > 0 ) {
				int pos = rows[i].indexOf('=');
				if ( pos >= 0 ) {
					String m0 = rows[i].substring(0, pos);
					// `&&` binds tighter than `||`, so only the numeric test depends on
					// `bNumeric`. Example with table "1=Yes\n0=No\n=Other": token "0" matches the
					// second line and gives "No". Token "7" matches no code, and reaches the last
					// line, whose '=' sits at position 0, so it gives "Other".
					if ( bNumeric && StringUtil.equalsNumber(dText, m0) 
					|| StringUtil.equalsText(text, m0)
					|| ( i == rows.length - 1 && pos == 0 )
					) {//last item the default value
						return rows[i].substring(pos + 1);
					}
				}
			}
		}

		return text;
	}
	
	public RowSet toRowSet(DbConnection conn) throws HgException {
		ArrayList fields = new ArrayList();
		fields.add(new Field("CODE"));
		fields.add(new Field("VALUE"));
		
		RowSet set = new RowSet(fields);
		int pos;
		Row row;
		// Lines without '=' give no row. A line "=x" gives an empty CODE and the VALUE "x", and
		// every row is kept, including a default line.
		String table = ListTextLookup.resolveQuery(conn, items);
		String[] rows = table.split("\n");
		for ( int i=0; i<rows.length; i++ ) {
			pos = rows[i].indexOf(separator);
			if ( pos >= 0 ) {
				row = set.add();
				row.set(0, rows[i].substring(0, pos));
				row.set(1, rows[i].substring(pos+1));
			}
		}//for i
		return set;
	}
	
	public void mapCellValues() {
		// With no table there is nothing to map, and the text runs stay as they are.
		if ( items.length() == 0 ) return;
		Paragraph2 paragraph;
		TextRun2 textRun;
		for ( int i=0; i<children.size(); i++ ) {
			if ( !(children.get(i) instanceof Paragraph2) ) continue;
			paragraph = (Paragraph2)children.get(i);
			for ( int j=0; j<paragraph.children.size(); j++ ) {
				if ( !(paragraph.children.get(j) instanceof TextRun2) ) continue;
				textRun = (TextRun2)paragraph.children.get(j);
				String txt = textRun.text;
				StringBuffer newTxt = new StringBuffer();
				StringBuffer sb = new StringBuffer();
				for ( int k=0; k<txt.length(); k++ ) {
					char c = txt.charAt(k);
					// Space, comma and tab close the current word and are copied unchanged.
					// Example: "1,0 7" with the table above becomes "Yes,No Other".
					if ( c == ' ' || c == ',' || c == '\t' ) {
						if ( sb.length() > 0 ) {
							newTxt.append(lookupItem(sb.toString()));
							sb.setLength(0);
						}
						newTxt.append(c);
					} else {
						sb.append(c);
					}
				}
				// Flushes the last word, which has no delimiter after it.
				if ( sb.length() > 0 ) {
					newTxt.append(lookupItem(sb.toString()));
				}
				textRun.text =newTxt.toString();		
			}
		}
		// Clearing the table makes a second call return at once, so values already mapped are not
		// looked up again.
		items = "";
	}
}
