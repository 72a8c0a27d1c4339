/*
 * Runs RemoteClient and the client's Swing windows against a document server launched as a
 * separate Java process on a loopback port, serving a fresh temporary folder. The class setup
 * starts the server once and waits for its "DocServer on" line; before each test a new client logs
 * in with key "k1", and after all tests the process is destroyed. Tests cover folder listing,
 * upload and download, queries through the server connection "demo", error messages, running
 * templates into reports, shares, the designer's server login and map tiles. The server, its
 * folder, TemplateCache and global settings are shared across tests, so some tests clear or reset
 * them first.
 */
package com.hg.doc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.hg.data.RowSet;
import com.hg.swing.TileMapPanel;
import com.hg.util.Messages;
import com.hg.util.StreamUtils;
import com.hg.util.SysMgr;

/**
 * RemoteClient against the document server's stand-in stubs/DocServer.java, started on a free port of 127.0.0.1
 * on a new folder, with the H2 connection "demo" of its settings.
 */
public class RemoteClientTest {
	/**
	 * One server process for every test of the class, ended in stopServer.
	 */
	private static Process server;
	private static String url;
	/**
	 * Root folder the server serves; tests may create subfolders in it directly on disk.
	 */
	private static File folder;
	/**
	 * Replaced before each test, so a logout in one test leaves the others logged in.
	 */
	private RemoteClient client;

	@BeforeClass
	public static void startServer() throws Exception {
		folder = Files.createTempDirectory("docserver").toFile();
		// Port 0 lets the system pick a free loopback port; the socket is closed before launch so
		// the server process can bind that same port.
		ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		url = "http://127.0.0.1:" + socket.getLocalPort();
		socket.close();
		// Starts a new JVM on the server's source file with the test class path (Surefire's
		// property when set, else java.class.path), passing the folder and the port number.
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")), "stubs/DocServer.java",
				folder.getPath(), url.substring(url.lastIndexOf(':') + 1)).redirectErrorStream(true).start();
		// Reads the merged output until the ready line shows or the stream ends; the collected
		// text becomes the failure message if the server stopped first.
		BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
		String text = "", line;
		while (text.indexOf("DocServer on") < 0 && (line = out.readLine()) != null)
			text += line + "\n";
		assertTrue(text, text.indexOf("DocServer on") >= 0);
	}

	@AfterClass
	public static void stopServer() {
		server.destroy();
	}

	@Before
	public void login() throws Exception {
		client = new RemoteClient();
		// Every test starts from this keyed login; the URL is given with a trailing slash.
		client.login(url + "/", "k1");
	}

	@Test
	public void listsSubfoldersOfAFolderWithTheLoginKey() throws Exception {
		// One subfolder is made on disk and one through the client, so the listing must show both.
		new File(folder, "list/img").mkdirs();
		client.makeDirectory("list/rpt");
		assertTrue(client.getBaseUrl().endsWith("/xdoc"));
		assertEquals("demo@localhost", client.getSessionMap().get("mail"));
		List rows = client.listDirectory("list/");
		// Exactly two rows, img before rpt, the order the assertions below depend on.
		assertEquals(2, rows.size());
		assertEquals("img", ((Map) rows.get(0)).get("NAME"));
		assertEquals("rpt", ((Map) rows.get(1)).get("NAME"));
	}

	@Test
	public void uploadedFileDownloadsBack() throws Exception {
		client.upload(new ByteArrayInputStream(new byte[] {1, 2, 3}), "up/a.xdoc");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		client.download(out, "up/a.xdoc");
		assertEquals(3, out.toByteArray().length);
		// The last byte read back is 3, so the content and not just the length came through.
		assertEquals(3, out.toByteArray()[2]);
		// The listing reports SIZE as text, "3" for the three uploaded bytes.
		assertEquals("3", ((Map) client.listFiles("up/", 0, 15, "").get(0)).get("SIZE"));
	}

	/** A report query on a server-side connection, through the runner the template cache keeps for it. */
	@Test
	public void runnerOfTheTemplateCacheQueriesTheServerConnection() throws Exception {
		// TemplateCache reaches the server through the static BuildInfo.client, so it is set
		// first; clearing the cache makes "demo" load anew.
		BuildInfo.client = client;
		TemplateCache.getCache().clear();
		QueryRunner runner = TemplateCache.load("demo");
		RowSet rows = runner.executeQuery("select ID, NAME from ORDERS order by ID");
		assertEquals(3, rows.size());
		// Fields are counted from zero: fieldAt(1) is NAME in "select ID, NAME".
		assertEquals("NAME", rows.fieldAt(1).name);
		assertEquals("Ink", rows.getCellValue(1, 1));
		// A second load hands back the same runner object from the cache.
		assertSame(runner, TemplateCache.load("demo"));
	}

	/** The query designer's table list of a server-side connection: tables and views only, a name pattern narrows it. */
	@Test
	public void metaDataListsTablesAndViewsOfTheServerConnection() throws Exception {
		// Wraps the client as a JDBC Connection on the server-side connection "demo".
		Connection conn = new QueryConnection(client, "demo");
		// Pattern "%" asks for every table in PUBLIC, limited to the types TABLE and VIEW.
		ResultSet rs = conn.getMetaData().getTables(null, "PUBLIC", "%", new String[] { "TABLE", "VIEW" });
		List names = new ArrayList();
		while (rs.next()) {
			names.add(rs.getString("TABLE_NAME") + "/" + rs.getString("TABLE_TYPE"));
		}
		assertEquals(Arrays.asList(new String[] { "ORDERS/TABLE", "BIG_ORDERS/VIEW" }), names);
		// LIKE patterns: "PUB%" matches PUBLIC and "_RDERS" matches ORDERS through one leading
		// character, so BIG_ORDERS does not match; a null type array means any type.
		rs = conn.getMetaData().getTables(null, "PUB%", "_RDERS", null);
		assertTrue(rs.next());
		assertEquals("ORDERS", rs.getString("TABLE_NAME"));
		assertFalse(rs.next());
	}

	@Test
	public void serverFailureBecomesAnExceptionWithItsCause() throws Exception {
		try {
			// Removing a missing file must throw; the message names the path and the server's
			// reason is kept as the cause.
			client.removeFile("rpt/missing.xdoc");
			fail();
		} catch (Exception e) {
			assertEquals("Can not remove rpt/missing.xdoc", e.getMessage());
			assertEquals("not found", e.getCause().getMessage());
		}
		client.logout();
		try {
			client.listDirectory("");
			fail();
		} catch (Exception e) {
			// After logout any call fails with the localized not-connected message.
			assertEquals(Messages.getText("doc.NotConnect"), e.getMessage());
		}
	}

	/** A template with one parameter is run on the server into a report holding the value (as text: a PDF draws it as outlines). */
	@Test
	public void reportRunOnTheServerHoldsTheParameterValue() throws Exception {
		Document2 template = new Document2();
		// Parameter "name" with default "nobody"; the second run is bound to it through "P.name".
		template.params.add(new ExtAttribute("name", "nobody"));
		Paragraph2 p = new Paragraph2(template);
		template.paragraphs.add(p);
		p.createRun().text = "Hello ";
		p.createRun().fieldName = "P.name";
		ByteArrayOutputStream xdoc = new ByteArrayOutputStream();
		// Written as a zipped xdoc and uploaded, so the server runs the stored template.
		ZipPageWriter.write(template, xdoc, "xdoc");
		client.upload(new ByteArrayInputStream(xdoc.toByteArray()), "rpt/hello.xdoc");
		Map params = new HashMap();
		params.put("name", "Zoe Quartz");
		// _format=txt makes the server return text in which the value can be searched.
		params.put("_format", "txt");
		String text = StreamUtils.readString(client.runScript("rpt/hello.xdoc", params));
		assertTrue(text, text.indexOf("Hello Zoe Quartz") >= 0);
	}

	/** The query window of the client's toolbar lists the rows of a statement run on the server. */
	@Test(timeout = 30000)
	public void queryWindowOfTheClientListsTheRows() throws Exception {
		DocClient dc = new DocClient();
		// DocClient has its own server client, logged in apart from the test's client.
		dc.server.login(url + "/", "k1");
		// Queued with invokeLater so the test thread can go on to poll for the dialog the click
		// opens; the button is found by its tooltip key.
		SwingUtilities.invokeLater(((AbstractButton) find(dc, c -> c instanceof AbstractButton
				&& "QueryFormData".equals(((AbstractButton) c).getToolTipText())))::doClick);
		QueryFormDialog[] d = new QueryFormDialog[1];
		// Polls every 50 ms for a showing QueryFormDialog; the 30 s timeout ends the test if none
		// appears.
		while (d[0] == null) {
			Thread.sleep(50);
			for (Window w : Window.getWindows())
				if (w instanceof QueryFormDialog && w.isShowing())
					d[0] = (QueryFormDialog) w;
		}
		JTable[] t = new JTable[1];
		// Dialog work runs on the event thread; the one-element arrays carry the dialog and table
		// out of the lambdas, which need effectively final variables.
		SwingUtilities.invokeAndWait(() -> {
			d[0].setQueryText("select * from ORDERS");
			((AbstractButton) find(d[0], c -> c instanceof AbstractButton && Messages.getText("doc.Query").equals(((AbstractButton) c).getText()))).doClick();
			t[0] = (JTable) find(d[0], c -> c instanceof JTable);
			d[0].dispose();
		});
		assertEquals(3, t[0].getRowCount());
		assertEquals("AMOUNT", t[0].getColumnName(2));
		assertEquals("Ink", t[0].getValueAt(1, 1));
	}

	private static Component find(Container c, Predicate<Component> p) {
		for (Component k : c.getComponents()) {
			// Depth-first: a matching component is returned without searching inside it; otherwise
			// its children are searched, and the first match in child order wins.
			Component f = p.test(k) ? k : k instanceof Container ? find((Container) k, p) : null;
			if (f != null)
				return f;
		}
		return null;
	}

	/** A session without a key (LoginDialog allows it) lists the files, each with its icon */
	@Test
	public void sessionWithoutKeyListsFilesWithTheirIcons() throws Exception {
		// Uploaded under the keyed login, then the same client logs in again with an empty key.
		client.upload(new ByteArrayInputStream(new byte[] {1}), "icons/a.png");
		client.login(url + "/", "");
		// The keyless session still lists the file and marks the PNG with the icon "img".
		assertEquals("img", ((Map) client.listFiles("icons/", 0, 15, "").get(0)).get("ICON"));
	}

	/** A share keeps its name and runs only as the run tip offers; its form page runs with the inputs it posts */
	@Test
	public void shareRunsAsItsRunTipOffersAndItsFormPostRuns() throws Exception {
		Document2 doc = new Document2();
		Paragraph2 p = new Paragraph2(doc);
		doc.paragraphs.add(p);
		p.createRun().fieldName = "P.who";
		doc.params.add(new ExtAttribute("who", ""));
		ByteArrayOutputStream xdoc = new ByteArrayOutputStream();
		ZipPageWriter.write(doc, xdoc, "xdoc");
		// Shared under the name "Shared63" with the run tip "form", which is what the next lines
		// check.
		client.uploadWithLog(new ByteArrayInputStream(xdoc.toByteArray()), "_s63.xdoc", "k1", "Shared63", "form");
		// The pdoc address answers HTTP 500, since only the form run is offered for this share.
		assertEquals(500, ((java.net.HttpURLConnection) new java.net.URL(url + "/_s63.pdoc").openConnection()).getResponseCode());
		String form = StreamUtils.readString(new java.net.URL(url + "/_s63.form").openStream());
		// The form page carries the share's name as its title.
		assertTrue(form.indexOf("<title>Shared63</title>") >= 0);
		java.net.HttpURLConnection post = (java.net.HttpURLConnection) new java.net.URL(url + "/xdoc").openConnection();
		post.setDoOutput(true);
		// Posts the form's inputs: the parameter who, the _runinput flag, the template path and
		// text format; the reply must contain the posted value.
		post.getOutputStream().write("who=Zoe&_runinput=true&_xdoc=./_s63.xdoc&_format=txt".getBytes());
		assertTrue(StreamUtils.readString(post.getInputStream()).indexOf("Zoe") >= 0);
	}

	/** A document saved on the server as .jdoc runs as the designer's Save then asks (name.pdoc?_format=) */
	@Test
	public void documentSavedAsJdocRunsAfterTheSave() throws Exception {
		Document2 doc = new Document2();
		Paragraph2 p = new Paragraph2(doc);
		doc.paragraphs.add(p);
		p.createRun().text = "Saved as jdoc";
		ByteArrayOutputStream jdoc = new ByteArrayOutputStream();
		// Written under the name "a.jdoc", then uploaded as rpt/a.jdoc.
		ZipPageWriter.write(doc, jdoc, "a.jdoc");
		client.upload(new ByteArrayInputStream(jdoc.toByteArray()), "rpt/a.jdoc");
		// Fetching the .pdoc of the same base name with _format=txt runs the saved document.
		assertTrue(StreamUtils.readString(new java.net.URL(url + "/rpt/a.pdoc?_format=txt").openStream()).indexOf("Saved as jdoc") >= 0);
	}

	/** The designer's login with the saved settings shows in its Server tab, which loads the server's connections */
	@Test(timeout = 30000)
	public void designerLoginShowsInTheServerTabAndLoadsTheConnections() throws Exception {
		// The designer reads these settings when it connects; docClient.url is emptied at the end
		// so later code finds no saved server.
		AppSettings.setProperty("docClient.url", url + "/");
		AppSettings.setProperty("docClient.key", "k1");
		TemplateCache.getCache().clear();
		DocBuilder[] app = new DocBuilder[1];
		// The designer is built on the event thread.
		SwingUtilities.invokeAndWait(() -> app[0] = new DocBuilder());
		app[0].connectServer();
		// The connections arrive after connectServer returns, so the test waits for "demo" in the
		// cache, bounded by the 30 s timeout.
		while (!TemplateCache.getCache().containsKey("demo"))
			Thread.sleep(100);
		// A CancelLogin button in the Server tab shows the login took effect.
		SwingUtilities.invokeAndWait(() -> assertTrue(find(app[0].serverPanel, c -> c instanceof AbstractButton
				&& "CancelLogin".equals(((AbstractButton) c).getToolTipText())) != null));
		AppSettings.setProperty("docClient.url", "");
	}

	/** The map fetches its tiles from the address of the setting doc.tileUrl. */
	@Test
	public void mapTilesComeFromTheTileSetting() throws Exception {
		// Points the map's tile requests at the test server.
		SysMgr.setProperty("doc.tileUrl", url + "/tile?");
		File tile = new File(SysMgr.getTmpPath() + "map/0_0_0.png");
		// Deleting the cached tile first means a file found afterwards came from the server.
		tile.delete();
		TileMapPanel map = new TileMapPanel();
		map.setSize(100, 100);
		map.setView(new java.awt.geom.Point2D.Double(0, 0), 0);
		// Painting once starts the tile requests for zoom 0 around the point (0, 0).
		map.paint(new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB).getGraphics());
		// Waits at most about 10 s, 100 rounds of 100 ms, for the pending requests to finish.
		for (int i = 0; i < 100 && !map.pending.isEmpty(); i++)
			Thread.sleep(100);
		// The saved tile is a 256-pixel-wide image.
		assertEquals(256, ImageIO.read(tile).getWidth());
	}
}
