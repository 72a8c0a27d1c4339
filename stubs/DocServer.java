/**
 * Stand-in for the maker's document server, the peer of com.hg.doc.RemoteClient (protocol in the design notes,
 * "HTTP protocol of the document server"), and for a map tile renderer. Start from the project root:
 *   java -cp target/classes:<dependencies> stubs/DocServer.java <folder> <port>
 * It serves the files of folder on 127.0.0.1:port: "/xdoc?_func=..." answers the client's functions, any other
 * path is a file of the folder, or the document name.xdoc beside it run (.pdoc, .form) or converted (.jpd, ...);
 * "/tile?&x=&y=&z=" draws the map tile x, y at zoom z (point the setting doc.tileUrl at "http://localhost:port/tile?").
 * DocServer.properties beside this file names the user every key signs in as (no key: anonymous) and the JDBC
 * connections of "env" and "query" (doc.dbConns=a,b with db.a.driver, db.a.url, db.a.user, db.a.password). No licence passes.
 */
import com.hg.data.RowSet;
import com.hg.doc.AttributeUtil;
import com.hg.doc.ConvertOptions;
import com.hg.doc.Document2;
import com.hg.doc.ExtAttribute;
import com.hg.doc.HtmlExporter;
import com.hg.doc.Iterators;
import com.hg.doc.MapXml;
import com.hg.doc.PdfViewerWriter;
import com.hg.doc.QueryRunner;
import com.hg.doc.SvgImageLoader;
import com.hg.doc.WorkbookExporter;
import com.hg.doc.ZipPageWriter;
import com.hg.util.ConnectionFactory;
import com.hg.util.ConnectionInfo;
import com.hg.util.MapUtil;
import com.hg.util.StringUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class DocServer implements HttpHandler {
	// the two function ids of the client, kept as it spells them
	private static final String SAVE_ID = "l5ult5dw6jc6raltg5y4y7hlxm", SVG_ID = "qtgra2oku5e65kjlioy5hmiebe";
	private static final List RAW = Arrays.asList(new String[] {"down", "sdown", "run", "to", SAVE_ID, SVG_ID});
	private File root;
	private Properties conf = new Properties();
	private Map conns = new HashMap();

	public static void main(String[] args) throws Exception {
		DocServer s = new DocServer();
		s.root = new File(args[0]).getCanonicalFile();
		File home = new File(System.getProperty("jdk.launcher.sourcefile", "stubs/DocServer.java")).getAbsoluteFile().getParentFile();
		InputStream in = new FileInputStream(new File(home, "DocServer.properties"));
		s.conf.load(in);
		in.close();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[1])), 0);
		server.createContext("/", s);
		server.setExecutor(Executors.newFixedThreadPool(8));
		server.start();
		System.out.println("DocServer on http://localhost:" + args[1] + "/ serving " + s.root);
	}

	public void handle(HttpExchange ex) {
		String path = ex.getRequestURI().getPath(), func = null;
		try {
			String query = ex.getRequestURI().getRawQuery();
			Map q = MapUtil.parseQuery(query == null ? "" : query);
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			copy(ex.getRequestBody(), body);
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			if (type == null || type.indexOf("octet-stream") < 0)
				q.putAll(MapUtil.parseQuery(body.toString("UTF-8")));
			func = (String) q.get("_func");
			// a form page posts to "xdoc" beside it
			if (path.endsWith("/xdoc"))
				func(ex, func, q, body.toByteArray());
			else if (path.equals("/tile"))
				send(ex, "image/png", tile(MapUtil.getInt(q, "x", 0), MapUtil.getInt(q, "y", 0), MapUtil.getInt(q, "z", 0)));
			else
				page(ex, path.substring(1), q);
		} catch (Throwable e) {
			Element res = DocumentHelper.createElement("response").addAttribute("success", "false");
			res.addElement("error").setText(text(e));
			res.addElement("cause").setText(e.getCause() == null ? e.getClass().getName() : text(e.getCause()));
			try {
				// a client that reads raw bytes gets an error status, so the failure is not taken for the file
				send(ex, !path.endsWith("/xdoc") || RAW.contains(func) ? 500 : 200, "text/xml; charset=UTF-8", res.asXML().getBytes("UTF-8"));
			} catch (Exception e2) {
				ex.close();
			}
		}
	}

	private void func(HttpExchange ex, String func, Map q, byte[] body) throws Exception {
		String key = MapUtil.getString(q, "_key", ""), dir = MapUtil.getString(q, "_dir", "");
		// an anonymous share upload is signed by its author's key
		if (key.length() == 0 && "sup".equals(func))
			key = MapUtil.getString(q, "_akey", "");
		if ("acc".equals(func)) {
			// a key signs in as the settings' user; no key (the designer's share) is an anonymous session
			reply(ex, "map", null, Arrays.asList(new Object[] {new String[] {"mail"}, new String[] {key.length() == 0 ? "" : conf.getProperty("user", "")}}));
		} else if ("reg".equals(func)) {
			String mail = MapUtil.getString(q, "_mail", "");
			if (mail.indexOf('@') <= 0)
				throw new Exception("Not a mail address: " + mail, new Exception("no @"));
			reply(ex, "text", StringUtil.uniqueId() + "," + mail, null);
		} else if ("version".equals(func)) {
			reply(ex, "text", MapUtil.getString(q, "_version", ""), null);
		} else if ("about".equals(func)) {
			if (q.containsKey("_license"))
				throw new Exception("Licence refused", new Exception("this stand-in takes no licence"));
			reply(ex, "text", "DocServer (stand-in of the document server)\nfolder: " + root, null);
		} else if (SVG_ID.equals(func)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(SvgImageLoader.renderSvgImage(MapUtil.getString(q, "_svg", "")), "png", out);
			send(ex, "image/png", out.toByteArray());
		} else if (SAVE_ID.equals(func)) {
			throw new Exception("Not supported by this stand-in", new Exception("the request names no format to return"));
		} else if (func == null && q.containsKey("_runinput")) {
			// the form page's submit (HtmlExporter): its document _xdoc run with the inputs, in _format
			String name = MapUtil.getString(q, "_xdoc", "");
			export(ex, q, run(load(name), q), name);
		} else if (key.length() == 0 && Arrays.asList(new String[] {"mkdir", "remove", "up", "query"}).contains(func)) {
			// an anonymous session (no key) lists, reads and runs; it changes no file and queries nothing
			throw new Exception("Not signed in", new Exception("no key"));
		} else if ("dirlist".equals(func) || "filelist".equals(func)) {
			boolean dirs = func.equals("dirlist");
			String word = MapUtil.getString(q, "_keyword", "").toLowerCase();
			File[] files = file(dir).listFiles();
			if (files == null)
				throw new Exception("No such folder: " + dir, new Exception("not found"));
			Arrays.sort(files);
			List rows = new ArrayList();
			rows.add(dirs ? new String[] {"NAME"} : new String[] {"NAME", "SIZE", "DATE", "ICON"});
			SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory() == dirs && files[i].getName().toLowerCase().indexOf(word) >= 0)
					rows.add(new String[] {files[i].getName(), String.valueOf(files[i].length()), date.format(new Date(files[i].lastModified())), icon(files[i].getName())});
			}
			if (!dirs) {
				int offset = Math.min(rows.size() - 1, MapUtil.getInt(q, "_offset", 0)), count = MapUtil.getInt(q, "_rows", rows.size());
				rows.subList(1, 1 + offset).clear();
				rows.subList(Math.min(rows.size(), 1 + count), rows.size()).clear();
			}
			reply(ex, "rowset", null, rows);
		} else if ("mkdir".equals(func)) {
			if (!file(dir).mkdirs())
				throw new Exception("Can not make the folder " + dir, new Exception("it exists or may not be made"));
			reply(ex, "text", "", null);
		} else if ("remove".equals(func)) {
			File f = file(dir);
			if (f.equals(root) || !f.exists())
				throw new Exception("Can not remove " + dir, new Exception(f.equals(root) ? "the folder itself" : "not found"));
			remove(f);
			reply(ex, "text", "", null);
		} else if ("sup".equals(func) && q.containsKey("_xform")) {
			// the form page of an _id (HtmlExporter): its inputs kept as _<id>.xdat, of the document _xid
			Element xdat = DocumentHelper.createElement("xdat").addAttribute("id", MapUtil.getString(q, "_xid", ""));
			for (Object name : q.keySet()) {
				if (!name.toString().startsWith("_"))
					xdat.addElement(name.toString()).setText(MapUtil.getString(q, name.toString(), ""));
			}
			File f = file("_" + MapUtil.getString(q, "_id", "") + ".xdat");
			Files.write(f.toPath(), xdat.asXML().getBytes("UTF-8"));
			send(ex, "text/html; charset=UTF-8", ("<html><body>Saved " + f.getName() + "</body></html>").getBytes("UTF-8"));
		} else if ("up".equals(func) || "sup".equals(func)) {
			File f = func.equals("up") ? file(dir) : file("_" + MapUtil.getString(q, "_id", ""));
			f.getParentFile().mkdirs();
			Files.write(f.toPath(), body);
			// a share keeps its name (the title) and the runs it offers (runtip: report, form) in the document
			if (func.equals("sup") && q.containsKey("_runtip")) {
				Document2 doc = ZipPageWriter.loadDocument(f.getPath(), "");
				doc.properties.put("title", MapUtil.getString(q, "_name", ""));
				doc.properties.put("runtip", MapUtil.getString(q, "_runtip", ""));
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				ZipPageWriter.write(doc, out, f.getName());
				Files.write(f.toPath(), out.toByteArray());
			}
			reply(ex, "text", "", null);
		} else if ("down".equals(func) || "sdown".equals(func)) {
			File f = func.equals("down") ? file(dir) : file("_" + MapUtil.getString(q, "_id", ""));
			if (!f.isFile())
				throw new Exception("No such file: " + f.getName(), new Exception("not found"));
			send(ex, "application/octet-stream", Files.readAllBytes(f.toPath()));
		} else if ("env".equals(func)) {
			Properties env = new Properties();
			env.setProperty("doc.dbConns", conf.getProperty("doc.dbConns", ""));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			env.store(out, null);
			send(ex, "text/plain", out.toByteArray());
		} else if ("query".equals(func)) {
			// no _conn (the client's query window): the first of doc.dbConns
			String name = MapUtil.getString(q, "_conn", "");
			Connection cn = connection(name.length() > 0 ? name : StringUtil.split(conf.getProperty("doc.dbConns", ""))[0]);
			synchronized (cn) {
				Statement st = cn.createStatement();
				try {
					st.setMaxRows(Math.max(0, MapUtil.getInt(q, "_rows", 0)));
					ResultSet rs = st.executeQuery(MapUtil.getString(q, "_sql", ""));
					reply(ex, "rowset", null, rows(QueryRunner.readRowSet(rs)));
				} finally {
					st.close();
				}
			}
		} else if ("params".equals(func)) {
			List params = load(dir).params, rows = new ArrayList();
			rows.add(new String[] {"NAME", "TYPE", "VALUE", "CAPTION"});
			for (int i = 0; i < params.size(); i++) {
				ExtAttribute a = (ExtAttribute) params.get(i);
				rows.add(new String[] {a.name, a.type, a.value, a.caption});
			}
			reply(ex, "rowset", null, rows);
		} else if ("run".equals(func)) {
			export(ex, q, run(load(dir), q), dir);
		} else if ("to".equals(func)) {
			export(ex, q, AttributeUtil.readDocument(new ByteArrayInputStream(MapUtil.getString(q, "_xdoc", "").getBytes("UTF-8"))), "");
		} else {
			throw new Exception("Unknown function: " + func, new Exception("not offered by this stand-in"));
		}
	}

	/**
	 * A file of the folder as it is; else name.pdoc or name.form runs name.xdoc, .jdoc or .jpd (report or form), another
	 * extension converts it, e.g. XDocWebStart's _id.jpd the page document sup stored as _id.xdoc.
	 */
	private void page(HttpExchange ex, String path, Map q) throws Exception {
		File f = file(path);
		if (f.isFile()) {
			String type = URLConnection.guessContentTypeFromName(f.getName());
			send(ex, type == null ? "application/octet-stream" : type, Files.readAllBytes(f.toPath()));
			return;
		}
		int dot = path.lastIndexOf('.') > path.lastIndexOf('/') ? path.lastIndexOf('.') : -1;
		if (dot < 0)
			throw new Exception("No such file: " + path, new Exception("not found"));
		String ext = path.substring(dot + 1).toLowerCase(), name = path.substring(0, dot) + ".xdoc";
		// a document the designer saved as .jdoc or .jpd (its Save runs name.pdoc?_format=jdoc) runs as well, before
		// an .xdoc of the same name
		String own = path.substring(0, dot) + "." + MapUtil.getString(q, "_format", "").toLowerCase();
		if ((own.endsWith(".jdoc") || own.endsWith(".jpd")) && file(own).isFile())
			name = own;
		for (int i = 0; i < 2 && !file(name).isFile(); i++) {
			if (file(path.substring(0, dot) + (i == 0 ? ".jdoc" : ".jpd")).isFile())
				name = path.substring(0, dot) + (i == 0 ? ".jdoc" : ".jpd");
		}
		Document2 doc = load(name);
		String runtip = MapUtil.getString(doc.properties, "runtip", "report,form");
		if ((ext.equals("pdoc") || ext.equals("form")) && runtip.indexOf(ext.equals("pdoc") ? "report" : "form") < 0)
			throw new Exception("Not shared as a " + (ext.equals("pdoc") ? "report" : "form") + ": " + path, new Exception("runtip " + runtip));
		if (ext.equals("form")) {
			// the inputs kept for an _id fill the form (HtmlExporter looks for them beside the process, not here)
			File xdat = file("_" + MapUtil.getString(q, "_id", "") + ".xdat");
			if (q.containsKey("_id") && xdat.isFile()) {
				Map values = MapXml.fromXml(new String(Files.readAllBytes(xdat.toPath()), "UTF-8"));
				values.putAll(q);
				q.putAll(values);
			}
			q.put(HtmlExporter.WAP_HTML_SUBMIT_KEY, "true");
			if (!q.containsKey("_format"))
				q.put("_format", "html");
		}
		if (ext.equals("pdoc") || ext.equals("form"))
			doc = run(doc, q);
		else
			q.put("_format", ext);
		export(ex, q, doc, name);
	}

	private Document2 load(String path) throws Exception {
		File f = file(path);
		if (!f.isFile())
			throw new Exception("No such file: " + path, new Exception("not found"));
		return ZipPageWriter.loadDocument(f.getPath(), "");
	}

	/**
	 * The template filled with the request's values; the connections of the settings that it does not define
	 * itself are added to it, so its data sources may name them.
	 */
	private Document2 run(Document2 template, Map q) throws Exception {
		String[] names = StringUtil.split(conf.getProperty("doc.dbConns", ""));
		for (int i = 0; i < names.length; i++) {
			if (!template.connections.containsKey(names[i]))
				template.connections.put(names[i], new ConnectionInfo(names[i], conf.getProperty("db." + names[i] + ".driver"),
						conf.getProperty("db." + names[i] + ".url"), conf.getProperty("db." + names[i] + ".user"),
						conf.getProperty("db." + names[i] + ".password"), 1, 1));
		}
		Map params = new HashMap(q);
		params.keySet().removeAll(Arrays.asList(new String[] {"_func", "_key", "_dir", "_format"}));
		return Iterators.run(null, template, params);
	}

	/**
	 * Writes doc in the format _format (pdf when none): html as the project's web page, viewer as a pdf in
	 * the pdf.js page, xls a sheet per table when there are tables, flash (the remote client's run format) the
	 * swf page bundle, the others as ZipPageWriter writes them.
	 */
	private void export(HttpExchange ex, Map q, Document2 doc, String name) throws Exception {
		String format = MapUtil.getString(q, "_format", "pdf").toLowerCase();
		if (format.equals("flash"))
			format = "swf";
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		String type = "text/html; charset=UTF-8";
		if (format.equals("html") || format.equals("htm"))
			new HtmlExporter().export(doc, out, root.getPath(), MapUtil.getString(q, "_key", ""), "", q, name);
		else if (format.equals("viewer"))
			PdfViewerWriter.writePdf(out, doc, q, new File(name.length() > 0 ? name : "document").getName().replaceFirst("\\.[^.]*$", ""));
		else if (format.equals("xls") && ConvertOptions.getTables(doc).size() > 0)
			WorkbookExporter.writeWorkbook2(doc, out);
		else
			ZipPageWriter.write(doc, out, format);
		if (!format.startsWith("htm") && !format.equals("viewer"))
			type = URLConnection.guessContentTypeFromName("a." + format);
		send(ex, type == null ? "application/octet-stream" : type, out.toByteArray());
	}

	private Connection connection(String name) throws Exception {
		synchronized (conns) {
			if (!conns.containsKey(name)) {
				if (Arrays.asList(StringUtil.split(conf.getProperty("doc.dbConns", ""))).indexOf(name) < 0)
					throw new Exception("No connection " + name, new Exception("not in doc.dbConns"));
				String p = "db." + name + ".";
				conns.put(name, ConnectionFactory.connect(conf.getProperty(p + "driver"), conf.getProperty(p + "url"),
						conf.getProperty(p + "user"), conf.getProperty(p + "password")));
			}
			return (Connection) conns.get(name);
		}
	}

	/**
	 * The file at path in the folder; a path that leaves the folder is refused.
	 */
	private File file(String path) throws Exception {
		File f = new File(root, path).getCanonicalFile();
		if (!f.equals(root) && !f.getPath().startsWith(root.getPath() + File.separator))
			throw new Exception("Outside the folder: " + path, new Exception("refused"));
		return f;
	}

	private static void remove(File f) throws Exception {
		File[] children = f.listFiles();
		for (int i = 0; children != null && i < children.length; i++)
			remove(children[i]);
		Files.delete(f.toPath());
	}

	private static List rows(RowSet rs) {
		List rows = new ArrayList();
		String[] names = new String[rs.fieldSize()];
		for (int c = 0; c < names.length; c++)
			names[c] = rs.fieldAt(c).name;
		rows.add(names);
		for (int r = 0; r < rs.size(); r++) {
			String[] row = new String[names.length];
			for (int c = 0; c < names.length; c++)
				row[c] = rs.getCellValue(r, c) == null ? null : rs.getCellValue(r, c).toString();
			rows.add(row);
		}
		return rows;
	}

	/**
	 * A successful reply: text, or rows whose first entry holds the field names (a map is one row); rowset
	 * attributes are named F0, F1, ... with the names in formerFields.
	 */
	private static void reply(HttpExchange ex, String type, String text, List rows) throws Exception {
		Element res = DocumentHelper.createElement("response").addAttribute("success", "true");
		Element result = res.addElement("result").addAttribute("dataType", type);
		if (rows == null) {
			result.setText(text);
		} else {
			String[] names = (String[]) rows.get(0);
			StringBuffer fields = new StringBuffer();
			for (int c = 0; c < names.length; c++)
				fields.append(c > 0 ? "," : "").append("F").append(c);
			if (type.equals("rowset"))
				result.addAttribute("fields", fields.toString()).addAttribute("formerFields", String.join(",", names));
			for (int r = 1; r < rows.size(); r++) {
				Element row = result.addElement(type.equals("map") ? "value" : "row");
				for (int c = 0; c < names.length; c++)
					row.addAttribute(type.equals("map") ? names[c] : "F" + c, ((String[]) rows.get(r))[c]);
			}
		}
		send(ex, "text/xml; charset=UTF-8", res.asXML().getBytes("UTF-8"));
	}

	private static void send(HttpExchange ex, String type, byte[] data) throws Exception {
		send(ex, 200, type, data);
	}

	private static void send(HttpExchange ex, int status, String type, byte[] data) throws Exception {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
		OutputStream out = ex.getResponseBody();
		out.write(data);
		out.close();
	}

	private static void copy(InputStream in, OutputStream out) throws Exception {
		byte[] buf = new byte[8192];
		for (int n = in.read(buf); n > 0; n = in.read(buf))
			out.write(buf, 0, n);
	}

	/**
	 * The icon (a name of the client's icons) of a file list row, by the file's extension.
	 */
	private static String icon(String name) {
		String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
		if (Arrays.asList(new String[] {"jpg", "jpeg", "png", "gif", "bmp"}).contains(ext))
			return "img";
		return Arrays.asList(new String[] {"svg", "xml", "json", "html", "txt"}).contains(ext) ? ext : "xdoc";
	}

	private static String text(Throwable e) {
		return e.getMessage() != null ? e.getMessage() : e.toString();
	}

	/**
	 * Stand-in of a map renderer: a 256x256 tile showing its grid square and its x, y and zoom.
	 */
	private static byte[] tile(int x, int y, int z) throws Exception {
		BufferedImage img = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.getHSBColor(Math.floorMod(x * 5 + y * 3 + z * 7, 16) / 16f, 0.3f, 1f));
		g.fillRect(0, 0, 256, 256);
		g.setColor(Color.gray);
		for (int i = 64; i < 256; i += 64) {
			g.drawLine(i, 0, i, 255);
			g.drawLine(0, i, 255, i);
		}
		g.setColor(Color.darkGray);
		g.drawRect(0, 0, 255, 255);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 22));
		g.drawString("x " + x, 20, 100);
		g.drawString("y " + y, 20, 130);
		g.drawString("zoom " + z, 20, 160);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}
}
