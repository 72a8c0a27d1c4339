/*
 * Starts the SQL Server on a free local port and talks to it over sockets. send frames one XML
 * request from a command, an optional connection name and raw attribute text. It writes the
 * request length-prefixed and reads back one length-prefixed XmlResponse, opening a new socket for
 * each call. The tests cover login, unknown database, commit, closing a connection, and the server
 * ending each socket after its answer.
 */
package com.hg.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.hg.util.StreamUtils;
import com.hg.util.SysMgr;
import com.hg.util.XmlResponse;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class ServerTest {

	/**
	 * Set by start and read by send, so every test calls start first.
	 */
	private int port;

	/**
	 * values is pasted unescaped into the value element, so it must already be well-formed
	 * attribute text.
	 */
	private XmlResponse send(String command, String connid, String values) throws Exception {
		Socket socket = new Socket("127.0.0.1", port);
		try {
			StreamUtils.writeLengthPrefixed(new DataOutputStream(socket.getOutputStream()), "<request command=\"" + command + "\""
					+ (connid == null ? "" : " connectionName=\"" + connid + "\"") + "><result dataType=\"map\"><value " + values + "/></result></request>");
			return new XmlResponse(StreamUtils.readLengthPrefixed(new DataInputStream(socket.getInputStream())));
		} finally {
			socket.close();
		}
	}

	/** Starts the server with the example startup script on a free port. */
	private void start() throws Exception {
		// Binding port 0 lets the OS choose a free port; the socket is closed at once so the
		// server can bind that port itself.
		ServerSocket free = new ServerSocket(0);
		port = free.getLocalPort();
		free.close();
		// Set before Server.main so the port is in place when the server starts.
		SysMgr.setProperty("sql.port", String.valueOf(port));
		Server.main(new String[] {"class://com.hg.sql.Server/server.sql"});
	}

	/** The example startup script attaches DEMO with user sa/secret; a client connects, commits and closes. */
	@Test
	public void clientConnectsCommitsAndCloses() throws Exception {
		start();

		assertTrue(send("hello", null, "").success);
		XmlResponse wrong = send("conn", null, "inst=\"demo\" user=\"sa\" pass=\"wrong\"");
		assertFalse(wrong.success);
		assertTrue(wrong.errorMessage.contains("Invalid user or password"));
		assertTrue(send("conn", null, "inst=\"nodb\" user=\"sa\" pass=\"secret\"").errorMessage.contains("Unknown database"));
		// The connid from a successful login names the connection in the exec and close_conn
		// requests that follow.
		String connid = send("conn", null, "inst=\"demo\" user=\"sa\" pass=\"secret\"").getString("connid");
		assertNotNull(connid);
		assertTrue(send("exec", connid, "sql=\"COMMIT\"").success);
		assertTrue(send("close_conn", connid, "").success);
		// After close_conn, the same connid is rejected with the message shown.
		assertEquals("无效连接", send("exec", connid, "sql=\"COMMIT\"").errorMessage);
	}

	/** The server ends each request's connection once it has answered. */
	@Test
	public void connectionEndsAfterTheResponse() throws Exception {
		start();

		Socket socket = new Socket("127.0.0.1", port);
		try {
			// The timeout turns a server that keeps the socket open into a failed read instead of
			// a hang.
			socket.setSoTimeout(5000);
			StreamUtils.writeLengthPrefixed(new DataOutputStream(socket.getOutputStream()), "<request command=\"hello\"><result dataType=\"map\"><value /></result></request>");
			DataInputStream in = new DataInputStream(socket.getInputStream());
			assertTrue(new XmlResponse(StreamUtils.readLengthPrefixed(in)).success);
			// -1 is end of stream: the server closed its side after writing its one response.
			assertEquals(-1, in.read());
		} finally {
			socket.close();
		}
	}
}
