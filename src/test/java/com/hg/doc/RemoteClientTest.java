package com.hg.doc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.hg.data.RowSet;
import com.hg.util.MapUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * RemoteClient against a small stand-in of the document server on 127.0.0.1 (protocol of designer.md).
 */
public class RemoteClientTest {
	private HttpServer server;
	private RemoteClient client;
	private Map lastQuery;
	private Map files = new HashMap();

	@Before
	public void start() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/xdoc", new HttpHandler() {
			public void handle(HttpExchange ex) {
				try {
					reply(ex);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		server.start();
		client = new RemoteClient();
		client.login("http://127.0.0.1:" + server.getAddress().getPort() + "/", "k1");
	}

	@After
	public void stop() {
		server.stop(0);
	}

	private void reply(HttpExchange ex) throws Exception {
		Map q = MapUtil.parseQuery(ex.getRequestURI().getRawQuery());
		lastQuery = q;
		String func = (String) q.get("_func");
		String dir = (String) q.get("_dir");
		String body;
		if (func.equals("acc")) {
			body = "<result dataType=\"map\"><value mail=\"a@b.c\"/></result>";
		} else if (func.equals("dirlist")) {
			body = "<result dataType=\"rowset\" fields=\"N\" formerFields=\"NAME\"><r N=\"img\"/><r N=\"rpt\"/></result>";
		} else if (func.equals("up")) {
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			InputStream in = ex.getRequestBody();
			for (int c = in.read(); c >= 0; c = in.read()) {
				data.write(c);
			}
			files.put(dir, data.toByteArray());
			body = "<result dataType=\"text\"/>";
		} else if (func.equals("query") && ((String) q.get("_sql")).indexOf("INFORMATION_SCHEMA") > 0) {
			body = "<result dataType=\"rowset\" fields=\"C,S,N,T\" formerFields=\"TABLE_CATALOG,TABLE_SCHEMA,TABLE_NAME,TABLE_TYPE\">"
				+ "<r C=\"DB\" S=\"PUBLIC\" N=\"ORDERS\" T=\"BASE TABLE\"/><r C=\"DB\" S=\"PUBLIC\" N=\"ITEMS\" T=\"BASE TABLE\"/>"
				+ "<r C=\"DB\" S=\"PUBLIC\" N=\"OPEN_ORDERS\" T=\"VIEW\"/><r C=\"DB\" S=\"INFORMATION_SCHEMA\" N=\"TABLES\" T=\"SYSTEM TABLE\"/></result>";
		} else if (func.equals("query")) {
			body = "<result dataType=\"rowset\" fields=\"A,B\" formerFields=\"ID,NAME\"><r A=\"1\" B=\"one\"/><r A=\"2\" B=\"two\"/></result>";
		} else if (func.equals("down") && files.containsKey(dir)) {
			send(ex, "application/octet-stream", (byte[]) files.get(dir));
			return;
		} else {
			send(ex, "text/xml", "<response success=\"false\"><error>no such file</error><cause>missing</cause></response>".getBytes("UTF-8"));
			return;
		}
		send(ex, "text/xml", ("<response success=\"true\">" + body + "</response>").getBytes("UTF-8"));
	}

	private void send(HttpExchange ex, String type, byte[] data) throws Exception {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, data.length);
		OutputStream out = ex.getResponseBody();
		out.write(data);
		out.close();
	}

	@Test
	public void listsSubfoldersOfAFolderWithTheLoginKey() throws Exception {
		assertTrue(client.getBaseUrl().endsWith("/xdoc"));
		assertEquals("a@b.c", client.getSessionMap().get("mail"));
		List rows = client.listDirectory("reports/");
		assertEquals("reports/", lastQuery.get("_dir"));
		assertEquals("k1", lastQuery.get("_key"));
		assertEquals(2, rows.size());
		assertEquals("img", ((Map) rows.get(0)).get("NAME"));
		assertEquals("rpt", ((Map) rows.get(1)).get("NAME"));
	}

	@Test
	public void uploadedFileDownloadsBack() throws Exception {
		client.upload(new ByteArrayInputStream(new byte[] {1, 2, 3}), "rpt/a.xdoc");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		client.download(out, "rpt/a.xdoc");
		assertEquals(3, out.toByteArray().length);
		assertEquals(3, out.toByteArray()[2]);
	}

	/** Job 4: a report query on a server-side connection, through the runner the template cache keeps for it. */
	@Test
	public void runnerOfTheTemplateCacheQueriesTheServerConnection() throws Exception {
		BuildInfo.client = client;
		TemplateCache.getCache().clear();
		QueryRunner runner = TemplateCache.load("pool1");
		RowSet rows = runner.executeQuery("select ID, NAME from T");
		assertEquals("pool1", lastQuery.get("_conn"));
		assertEquals("select ID, NAME from T", lastQuery.get("_sql"));
		assertEquals(2, rows.size());
		assertEquals("NAME", rows.fieldAt(1).name);
		assertEquals("two", rows.getCellValue(1, 1));
		assertSame(runner, TemplateCache.load("pool1"));
	}

	/** The query designer's table list of a server-side connection: tables and views only, a name pattern narrows it. */
	@Test
	public void metaDataListsTablesAndViewsOfTheServerConnection() throws Exception {
		Connection conn = new QueryConnection(client, "pool1");
		ResultSet rs = conn.getMetaData().getTables(conn.getCatalog(), conn.getSchema(), "%", new String[] { "TABLE", "VIEW" });
		List names = new ArrayList();
		while (rs.next()) {
			names.add(rs.getString("TABLE_NAME") + "/" + rs.getString("TABLE_TYPE"));
		}
		assertEquals(Arrays.asList(new String[] { "ORDERS/TABLE", "ITEMS/TABLE", "OPEN_ORDERS/VIEW" }), names);
		rs = conn.getMetaData().getTables(null, "PUB%", "_TEMS", null);
		assertTrue(rs.next());
		assertEquals("ITEMS", rs.getString("TABLE_NAME"));
		assertFalse(rs.next());
	}

	@Test
	public void serverFailureBecomesAnExceptionWithItsCause() throws Exception {
		try {
			client.removeFile("rpt/missing.xdoc");
			fail();
		} catch (Exception e) {
			assertEquals("no such file", e.getMessage());
			assertEquals("missing", e.getCause().getMessage());
		}
		client.logout();
		try {
			client.listDirectory("");
			fail();
		} catch (Exception e) {
			// not connected: no request is made
			assertEquals("rpt/missing.xdoc", lastQuery.get("_dir"));
		}
	}
}
