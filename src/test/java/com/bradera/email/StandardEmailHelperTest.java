/*
 * Starts a GreenMail SMTP server with one login on a free port and sends through the factory's
 * email helper. The helper is set up with a comma-separated list of JavaMail properties. The tests
 * check HTML with a binary attachment to several recipients, a single recipient, init without a
 * host, and an invalid address that stops any delivery.
 */
package com.bradera.email;

import static org.junit.Assert.*;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.mail.Part;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.bradera.framework.email.EmailException;
import com.bradera.framework.email.EmailHelperPrototype;
import com.bradera.helper.DefaultHelperFactory;
import com.google.common.io.ByteStreams;
import com.icegreen.greenmail.store.StoredMessage;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

public class StandardEmailHelperTest {
	/**
	 * Host and login can be overridden with system properties so the test can run against another
	 * server.
	 */
	private static final String HOST = System.getProperty("mail.test.host", "localhost");
	private static final String USER = System.getProperty("mail.test.user", "mailer");
	private static final String PWD = System.getProperty("mail.test.password", "s3cret");
	private static final String FROM = "mailer@localhost";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private GreenMail mail;
	private EmailHelperPrototype helper;

	@Before
	public void setUp() throws Exception {
		int port;
		// try-with-resources closes the probe socket before GreenMail binds the same port.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		mail = new GreenMail(new ServerSetup(port, HOST, "smtp"));
		// The sender logs in as USER with PWD, which the helper must send because mail.smtp.auth
		// is true.
		mail.setUser(FROM, USER, PWD);
		mail.start();
		helper = new DefaultHelperFactory().getEmailHelper();
		helper.init("mail.smtp.host=" + HOST + ",mail.smtp.port=" + port + ",mail.smtp.auth=true,mail.smtp.user=" + USER
				+ ",mail.smtp.password=" + PWD);
	}

	@After
	public void tearDown() {
		mail.stop();
	}

	private List<MimeMessage> inbox(String addr) throws Exception {
		List<MimeMessage> r = new ArrayList<>();
		// GreenMail holds a user only for an address that received mail; an unknown address gives
		// an empty list.
		GreenMailUser u = mail.getUserManager().getUserByEmail(addr);
		if (u != null)
			for (StoredMessage m : mail.getManagers().getImapHostManager().getInbox(u).getMessages())
				r.add(m.getMimeMessage());
		return r;
	}

	@Test
	public void sendsHtmlAndAttachmentToEachRecipient() throws Exception {
		File f = tmp.newFile("report.bin");
		// Bytes 0x00, 0xFF and 0x80 would not survive if the attachment were treated as text.
		byte[] data = {0, 1, (byte) 0xFF, 'x', (byte) 0x80};
		Files.write(f.toPath(), data);
		// The subject and body use non-ASCII characters to check header and body encoding.
		String subject = "Résumé 報告 ✓", html = "<p>Grüße <b>bold</b></p>";
		String[] to = {"a@one.test", "b@two.test"};
		helper.send(FROM, to, subject, html, new String[]{f.getPath()});
		// Each recipient gets their own copy, so two messages arrive.
		assertEquals(2, mail.getReceivedMessages().length);
		for (String r : to) {
			List<MimeMessage> in = inbox(r);
			assertEquals(r, 1, in.size());
			MimeMessage m = in.get(0);
			assertEquals(subject, m.getSubject());
			MimeMultipart mp = (MimeMultipart) m.getContent();
			// Part 0 is the HTML body and part 1 is the attachment, named after the last element
			// of the file path.
			assertEquals(2, mp.getCount());
			Part body = mp.getBodyPart(0), att = mp.getBodyPart(1);
			assertTrue(body.isMimeType("text/html"));
			assertEquals(html, body.getContent());
			assertEquals("report.bin", att.getFileName());
			assertArrayEquals(data, ByteStreams.toByteArray(att.getInputStream()));
		}
	}

	@Test
	public void sendsToOneRecipient() throws Exception {
		helper.send(FROM, "c@one.test", "Hello", "<i>hi</i>");
		List<MimeMessage> in = inbox("c@one.test");
		assertEquals(1, in.size());
		assertEquals("Hello", in.get(0).getSubject());
		assertEquals(1, mail.getReceivedMessages().length);
	}

	@Test(expected = EmailException.class)
	public void initWithoutHostThrows() throws Exception {
		// Without mail.smtp.host, init itself must throw.
		helper.init("mail.smtp.port=25,mail.smtp.auth=true");
	}

	@Test
	public void badRecipientThrowsAndDeliversNothing() throws Exception {
		try {
			// "a b@@x" is not a valid address. The send must fail as a whole, so even the valid
			// first recipient gets nothing.
			helper.send(FROM, new String[]{"a@one.test", "a b@@x"}, "s", "<p>x</p>", null);
			fail("no EmailException");
		} catch (EmailException e) {
			assertEquals(0, mail.getReceivedMessages().length);
		}
	}
}
