package com.hg.data;

/**
 * Column of a RowSet: name and java.sql.Types type.
 */
public class Field {
	public String name;
	public int type = java.sql.Types.VARCHAR;

	public Field() {
	}

	public Field(String name) {
		this.name = name;
	}

	public Field(String name, int type) {
		this.name = name;
		this.type = type;
	}
}
