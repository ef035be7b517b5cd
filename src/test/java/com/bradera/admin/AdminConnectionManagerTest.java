/*
 * Runs an AdminConnectionManager on a free local port with a stub handler, then drives it through
 * a real socket. The tests send raw keystrokes and read the echoed text up to each prompt. They
 * check login, command echo, repeating the last command on an empty line, erasing with backspace,
 * and closing the connection after three failed logins.
 */
package com.bradera.admin;

import static org.junit.Assert.*;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class AdminConnectionManagerTest {
	private AdminConnectionManager manager;
	private Socket socket;

	/** logs in "u"/"pw"; answers "ran <command>"; the session is the previous command. */
	private static class Handler implements AdminConnectionHandler {
		public String getDesc() {
			return "test console";
		}

		public void log(String message) {
		}

		public Object createSession(InetAddress address, String user, String password) throws Exception {
			if (!user.equals("u") || !password.equals("pw")) {
				throw new Exception("bad login");
			}
			// The session is a one-slot array. handleCommand stores each command in it, so
			// getPreviousCommand can return the last one when an empty line is sent.
			return new String[1];
		}

		public String handleCommand(Object session, String command, InputStream is, OutputStream os) {
			((String[]) session)[0] = command;
			return "ran " + command;
		}

		public String getPreviousCommand(Object session) {
			return ((String[]) session)[0];
		}

		public void closeSession(Object session) {
		}
	}

	@Before
	public void setUp() throws Exception {
		// Binding port 0 makes the OS pick a free port; the probe socket is closed so the manager
		// can bind that number.
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		manager = new AdminConnectionManager(new Handler(), port, 1, "UTF-8");
		manager.start();
		socket = new Socket("localhost", port);
		// A 5 s read timeout makes read throw instead of hanging forever if an expected prompt
		// never arrives.
		socket.setSoTimeout(5000);
	}

	@After
	public void tearDown() throws Exception {
		socket.close();
		manager.stopNow();
	}

	private void send(String s) throws Exception {
		socket.getOutputStream().write(s.getBytes("UTF-8"));
		socket.getOutputStream().flush();
	}

	/** what the console writes up to and including end, or to the end of the connection when end is null. */
	private String read(String end) throws Exception {
		StringBuilder sb = new StringBuilder();
		int c;
		// The end check comes before each read, so reading stops right after the prompt and never
		// blocks for bytes the console has not sent; with null it loops until read returns -1 at
		// end of stream.
		while ((end == null || !sb.toString().endsWith(end)) && (c = socket.getInputStream().read()) >= 0) {
			sb.append((char) c);
		}
		return sb.toString();
	}

	@Test
	public void sessionAnswersRepeatsAndErases() throws Exception {
		// "ux", then a backspace, makes the login "u". The two password characters must be echoed
		// as two asterisks.
		send("ux\b\r\npw\r\n");
		String login = read("COMMAND>");
		assertTrue(login, login.startsWith("\r\ntest console\r\n\r\nLogin: "));
		assertTrue(login, login.endsWith("Password: **\r\nWelcome!\r\n\r\nCOMMAND>"));
		send("abc\r\n");
		assertEquals("abc\r\nran abc\r\nCOMMAND>", read("COMMAND>"));
		send("\r\n");
		// An empty line echoes as a bare line break and reruns the previous command, "abc".
		assertEquals("\r\nran abc\r\nCOMMAND>", read("COMMAND>"));
		send("xy\bz\r\n");
		// The backspace is echoed as "\b \b" to blank the x on screen, and the command that runs
		// is "xz".
		assertEquals("xy\b \bz\r\nran xz\r\nCOMMAND>", read("COMMAND>"));
	}

	@Test
	public void threeWrongPasswordsClose() throws Exception {
		// Three wrong logins in a row; read(null) returns only once the console closes the
		// connection.
		send("u\r\nbad\r\nu\r\nbad\r\nu\r\nbad\r\n");
		String all = read(null);
		// split gives one more piece than there are matches, so subtracting one counts exactly
		// three "bad login" messages.
		assertEquals(all, 3, all.split("bad login").length - 1);
		assertFalse(all, all.contains("Welcome!"));
	}
}
