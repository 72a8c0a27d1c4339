/*
 * Runs the SQL engine directly, without a server. A script run through ScriptExecutor attaches,
 * alters and re-attaches a database in a DatabaseManager. A ForeignKey created with true deletes
 * child rows along with their parent, and a ROLLBACK Transaction on the same connection restores
 * both tables.
 */
package com.hg.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.hg.data.Field;
import com.hg.data.RowSet;
import com.hg.util.HgException;

import java.util.ArrayList;

import org.junit.Test;

public class EngineTest {

	@Test
	public void scriptAttachesAndAltersDatabases() throws HgException {
		DatabaseManager mgr = new DatabaseManager();
		ScriptExecutor ex = new ScriptExecutor(mgr);
		// The later statements win: ALTER changes db1's config, then ATTACH REPLACE sets it to
		// mem:c, and EXIT marks the executor finished.
		ex.executeScript("ATTACH DATABASE db1 'mem:a'; ALTER DATABASE db1 'mem:b;x'; ATTACH REPLACE DATABASE db1 'mem:c'; EXIT");
		// The script wrote db1, but the database is looked up as DB1.
		assertEquals("mem:c", ((Database) mgr.databases.get("DB1")).config);
		assertTrue(ex.finished);
	}

	/**
	 * Builds a Table from string cells. Cell 0 of each data row appends a new row and the later
	 * cells fill that row, so every data row needs one cell per column.
	 */
	private static Table table(String name, String[] cols, String[][] data) {
		ArrayList fields = new ArrayList();
		for (int i = 0; i < cols.length; i++) fields.add(new Field(cols[i]));
		RowSet rs = new RowSet(fields);
		for (int i = 0; i < data.length; i++)
			for (int j = 0; j < cols.length; j++) (j == 0 ? rs.add() : rs.get(i)).set(j, data[i][j]);
		return new Table(name, rs);
	}

	/** Deleting a parent row cascades to the child table; ROLLBACK restores both. */
	@Test
	public void foreignKeyCascadeDeleteAndRollback() throws HgException {
		Table dept = table("DEPT", new String[] {"ID"}, new String[][] { {"1"}, {"2"} });
		Table emp = table("EMP", new String[] {"NAME", "DEPT"}, new String[][] { {"a", "1"}, {"b", "2"}, {"c", "1"} });
		ForeignKey fk = new ForeignKey("FK_EMP", true);
		fk.parentTable = dept;
		fk.childTable = emp;
		// ID in DEPT is paired with DEPT in EMP, so employees a and c belong to department 1 and b
		// to department 2.
		fk.localColumns = new String[] {"ID"};
		fk.refColumns = new String[] {"DEPT"};
		dept.constraints.add(fk);
		emp.constraints.add(fk);
		DbConnection conn = new DbConnection();
		// The connection's database holds both tables under schema PUBLIC.
		conn.database = new Database();
		Schema schema = new Schema("PUBLIC");
		schema.tables.put("DEPT", dept);
		schema.tables.put("EMP", emp);
		conn.database.schemas.put("PUBLIC", schema);

		// Deleting department 1 also removes employees a and c, which reference it, leaving one
		// row in each table.
		dept.deleteRows(conn, new Condition(null, "ID = '1'"));
		assertEquals(1, dept.select(conn, "", null).size());
		assertEquals(1, emp.select(conn, "NAME", new Condition(null, "NAME <> 'x'")).size());

		// ROLLBACK undoes both the parent delete and the cascaded child deletes, bringing back 2
		// departments and 3 employees.
		new Transaction(null, "ROLLBACK").execute(conn);
		assertEquals(3, emp.rows.size());
		assertEquals(2, dept.rows.size());
	}
}
