/*
 * Runs WSFileRepository over HTTP against FileService from the stubs package, started on a free
 * loopback port with bytes in a temporary folder and records in memory. All tests share one server
 * and one repository, built from MapConfig settings. Each test therefore adds records under its
 * own reference id and queries only by that id or by owner. The tests cover round trips of add,
 * get, stream, path, update and remove, the API key check and how the service's error text reaches
 * the caller, a stream read slower than the timeout, and a config with no settings.
 */
package com.bradera.repository;

import com.bradera.config.MapConfig;
import com.bradera.framework.repository.FileRecord;
import com.bradera.framework.repository.FileRepositoryException;
import com.bradera.stubs.FileService;
import com.sun.net.httpserver.HttpServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.sql.Timestamp;
import java.util.List;

import static org.junit.Assert.*;

public class WSFileRepositoryTest {
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();
	/**
	 * Sent as the effect start and expected back equal after the service stores it as formatted
	 * text.
	 */
	private static final Timestamp START = Timestamp.valueOf("2024-05-06 15:30:00");
	private static HttpServer server;
	private static String url;
	private static WSFileRepository repo;

	@BeforeClass
	public static void start() throws Exception {
		// Port 0 lets the server pick a free port, which is read back below; the key must match
		// FileRepositoryWSApiKey.
		server = FileService.start(0, folder.getRoot(), "key");
		url = "http://localhost:" + server.getAddress().getPort();
		MapConfig config = new MapConfig();
		// The base URL ends in a slash, yet getPath's expected value has a single slash before
		// /file/get/, so the repository joins the two without doubling it.
		config.set("FileRepositoryWS", url + "/");
		config.set("FileRepositoryWSTimeout", 5000);
		config.set("FileRepositoryWSApiKey", "key");
		repo = new WSFileRepository(config);
	}

	@AfterClass
	public static void stop() {
		server.stop(0);
	}

	private static FileRecord add(String ref) throws Exception {
		// Five bytes of "hello" with every access level 1, owner ann, group staff and status 1.
		return repo.add(new ByteArrayInputStream("hello".getBytes("UTF-8")), "a.txt", ref, 1, 1, 1, "ann", "staff", START, null, 1, "ann", null);
	}

	@Test
	public void addGetStreamAndPath() throws Exception {
		FileRecord added = add("r1");
		assertNotNull(added.getId());
		FileRecord got = repo.get(added.getId(), "staff", "ann", null);
		assertEquals(added.getId(), got.getId());
		assertEquals("r1", got.getReferenceId());
		assertEquals(5, got.getSize());
		assertEquals(START, got.getEffectStart());
		InputStream in = repo.getStream(got, null, null, null);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for (int b; (b = in.read()) != -1;)
			bytes.write(b);
		assertEquals("hello", bytes.toString("UTF-8"));
		// The Parameter's width and height are appended to the record's path as query parameters.
		assertEquals(url + "/file/get/?fileid=" + got.getId() + "&width=120&height=80",
				repo.getPath(got, null, null, new WSFileRepository.Parameter(null, 120, 80)));
	}

	@Test
	public void queryByReference() throws Exception {
		String id = add("r2").getId();
		add("other");
		// Only the r2 record matches, since reference ids are compared exactly and no other test
		// uses r2.
		List<FileRecord> found = repo.query("r2", null, null, null, 0, null, null, null);
		assertEquals(1, found.size());
		assertEquals(id, found.get(0).getId());
		boolean all = false;
		// With no reference id, the owner filter alone must still return the r2 record among all
		// of ann's.
		for (FileRecord each : repo.query(null, "ann", null, null, 0, null, null, null))
			all |= each.getId().equals(id);
		assertTrue("no reference id: every record of the owner", all);
	}

	@Test
	public void streamReadLongerThanTimeoutIsWhole() throws Exception {
		// 1 MiB of zero bytes, stored with no effect start.
		FileRecord added = repo.add(new ByteArrayInputStream(new byte[1 << 20]), "big.bin", "r6", 1, 1, 1, "ann", "staff", null, null, 1, "ann", null);
		// A second repository with a 100 ms timeout; sleeping 500 ms before reading, then
		// expecting every byte, shows the timeout does not cut off a stream that was opened in
		// time.
		InputStream in = new WSFileRepository(url, 100, "key").getStream(added, null, null, null);
		Thread.sleep(500);
		int n = 0;
		byte[] buf = new byte[8192];
		for (int r; (r = in.read(buf)) != -1;)
			n += r;
		assertEquals(1 << 20, n);
	}

	@Test
	public void updateOwnerAndStatus() throws Exception {
		String id = add("r3").getId();
		// Owner becomes bob and status 2, while the effect start must survive the update
		// unchanged.
		assertTrue(repo.update(id, "r3", 1, 1, 1, "bob", "staff", START, null, 2, "staff", "ann", null));
		FileRecord got = repo.get(id, null, null, null);
		assertEquals("bob", got.getOwner());
		assertEquals(2, got.getStatus());
		assertEquals(START, got.getEffectStart());
	}

	@Test
	public void remove() throws Exception {
		FileRecord added = add("r4");
		assertTrue(repo.remove(added, null, null, null));
		// A removed id gives null here, not an exception.
		assertNull(repo.get(added.getId(), null, null, null));
	}

	@Test
	public void wrongApiKeyCarriesServiceMessage() throws Exception {
		FileRecord added = add("r5");
		// Carries an API key that replaces the configured one for this single call.
		WSFileRepository.Parameter wrong = new WSFileRepository.Parameter("nope");
		for (int i = 0; i < 2; i++) {
			try {
				if (i == 0)
					repo.add(new ByteArrayInputStream(new byte[1]), "b.txt", "r5", 1, 1, 1, "ann", "staff", null, null, 1, "ann", wrong);
				else
					repo.remove(added, null, null, wrong);
				fail();
			} catch (FileRepositoryException e) {
				// The message must contain the service's own errorMessage text.
				assertTrue(e.getMessage(), e.getMessage().contains(FileService.WRONG_KEY));
			}
		}
		// Neither rejected call changed anything: the extra add stored no r5 record and the remove
		// left the first one.
		assertEquals(1, repo.query("r5", null, null, null, 0, null, null, null).size());
	}

	@Test
	public void configWithoutServiceNamesSettings() {
		try {
			// An empty config must fail, and the message names each missing setting in name= form.
			new WSFileRepository(new MapConfig());
			fail();
		} catch (FileRepositoryException e) {
			for (String name : new String[] { "FileRepositoryWS=", "FileRepositoryWSTimeout=", "FileRepositoryWSApiKey=" })
				assertTrue(e.getMessage().contains(name));
		}
	}
}
