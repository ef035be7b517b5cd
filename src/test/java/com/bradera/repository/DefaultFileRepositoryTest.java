/*
 * Exercises DefaultFileRepository against an in-memory H2 database in MySQL mode, with a temporary
 * folder as the file root. setUp first builds a repository on a table that does not exist and
 * expects the failure message to carry a DROP/CREATE script. It keeps that script as a template,
 * and create replays it to build the real FILES table. All tests share that one pool, table and
 * repository. They cover storing, reading, querying, updating and removing records, the public,
 * group and private access levels, and the message given for a table that lacks a column.
 */
package com.bradera.repository;

import static org.junit.Assert.*;

import com.bradera.db.jdbc.JdbcDbConfig;
import com.bradera.db.jdbc.JdbcDbPoolConfig;
import com.bradera.framework.db.DatabaseHelper;
import com.bradera.framework.db.DbConnectionPool;
import com.bradera.framework.helper.Helper;
import com.bradera.framework.repository.FileRecord;
import com.bradera.framework.repository.FileRepositoryException;
import com.bradera.helper.DefaultHelperFactory;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DefaultFileRepositoryTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Pool, captured script and repository are static and set once in setUp, so every test shares
	 * one FILES table and one file root and sees records the other tests added.
	 */
	static DbConnectionPool pool;
	static String schema;
	static DefaultFileRepository repo;

	@BeforeClass
	public static void setUp() throws Exception {
		Helper.setFactory(new DefaultHelperFactory());
		// H2 in memory in MySQL compatibility mode; DB_CLOSE_DELAY=-1 keeps the named database
		// alive between connections, so tables made here last for the whole class.
		pool = DatabaseHelper.openPool(new JdbcDbConfig("org.h2.Driver", "jdbc:h2:mem:repotest;MODE=MySQL;DB_CLOSE_DELAY=-1", "sa", ""),
				new JdbcDbPoolConfig(2, "SELECT 1"));
		try {
			// NO_FILES is never created, so this constructor must fail; its message is the only
			// source of the table script that create replays below.
			new DefaultFileRepository(root(), "NO_FILES", pool);
			fail();
		} catch (FileRepositoryException e) {
			// The script must follow some leading text (at > 0); everything from the DROP onward
			// is kept as the template, with NO_FILES as the table name to replace.
			int at = e.getMessage().indexOf("DROP TABLE IF EXISTS NO_FILES");
			assertTrue(e.getMessage(), at > 0);
			schema = e.getMessage().substring(at);
		}
		// Builds the real table from the template before the shared repository is constructed on
		// it, so that constructor's table check passes; an empty omit removes nothing.
		create("FILES", "");
		repo = new DefaultFileRepository(root(), "FILES", pool);
	}

	static String root() {
		// The trailing slash matters: the first test checks that stored paths start with exactly
		// this string.
		return tmp.getRoot().getPath() + "/";
	}

	/** runs the schema text as its two statements (it has no ';' after the DROP), leaving out the line omit */
	static void create(String table, String omit) throws Exception {
		String sql = schema.replace("NO_FILES", table).replace(omit, "");
		// The lookahead splits only at a CRLF that comes before CREATE and keeps CREATE in the
		// second piece, so the DROP and the CREATE run as separate updates.
		for (String s : sql.split("\r\n(?=CREATE)")) {
			DatabaseHelper.sqlExecuteUpdate(pool, s, 1);
		}
	}

	/**
	 * Stores the three bytes of "abc" as a.txt in group g1 with no effect end and status 0; owner
	 * is passed both as the file owner and as the acting user, and pub, grp, priv fill the access
	 * arguments in that order.
	 */
	static FileRecord add(String ref, int pub, int grp, int priv, String owner) throws Exception {
		return repo.add(new ByteArrayInputStream("abc".getBytes()), "a.txt", ref, pub, grp, priv, owner, "g1", new Date(), null, 0, owner, null);
	}

	static String read(InputStream in) throws Exception {
		try {
			byte[] b = new byte[100];
			// One read of at most 100 bytes is enough for the few-byte contents here; Math.max
			// turns the -1 of an empty stream into an empty string instead of a negative length.
			return new String(b, 0, Math.max(0, in.read(b)));
		} finally {
			in.close();
		}
	}

	@Test
	public void storesQueriesUpdatesAndRemoves() throws Exception {
		FileRecord rec = add("REF-1", 0, 0, 3, "ann");
		// Size is the byte count of "abc", and the extension comes back upper-cased from a.txt.
		assertEquals(3, rec.getSize());
		assertEquals("TXT", rec.getExt());
		String path = repo.getPath(rec, null, "ann", null);
		// The stored file lives under the root and is named by the record id plus that upper-case
		// extension.
		assertTrue(path.startsWith(root()) && path.endsWith(rec.getId() + ".TXT"));
		assertEquals("abc", new String(Files.readAllBytes(new File(path).toPath())));

		FileRecord got = repo.get(rec.getId(), null, "ann", null);
		assertEquals("REF-1", got.getReferenceId());
		assertEquals(rec.getPath(), got.getPath());
		assertEquals(3, got.getSize());
		assertEquals("abc", read(repo.getStream(got, null, "ann", null)));

		// REF* is a wildcard matching REF-1; the owner and group filters match what add stored,
		// while owner bob on the next line matches nothing.
		List<FileRecord> found = repo.query("REF*", "ann", "g1", null, 0, null, "ann", null);
		assertEquals(1, found.size());
		assertEquals(rec.getId(), found.get(0).getId());
		assertEquals(0, repo.query("REF-1", "bob", null, null, 0, null, "ann", null).size());
		try {
			// No filters with a limit of 1 is expected to throw rather than return a cut-down
			// list.
			repo.query(null, null, null, null, 1, null, "ann", null);
			fail();
		} catch (FileRepositoryException e) {
			assertTrue(e.getMessage().contains("too many file records"));
		}

		// Compared below by getTime, so the database must keep this instant to the millisecond.
		Date start = new Date(1700000000000L);
		assertTrue(repo.update(rec.getId(), "REF-2", 1, 0, 3, "ann", "g2", start, null, 0, null, "ann", null));
		got = repo.get(rec.getId(), null, "ann", null);
		assertEquals("REF-2", got.getReferenceId());
		assertEquals(1, got.getPublicAccess());
		assertEquals("g2", got.getGroup());
		assertEquals(start.getTime(), got.getEffectStart().getTime());

		// Removing deletes the stored file as well as the row; after that, get throws "not found"
		// rather than returning null.
		assertTrue(repo.remove(got, null, "ann", null));
		assertFalse(new File(path).exists());
		try {
			repo.get(rec.getId(), null, "ann", null);
			fail();
		} catch (FileRepositoryException e) {
			assertTrue(e.getMessage().contains("not found"));
		}
	}

	@Test
	public void addsFromFilePath() throws Exception {
		File src = tmp.newFile("doc.pdf");
		Files.write(src.toPath(), "pdf!".getBytes());
		FileRecord rec = repo.add(src.getPath(), "REF-F", 1, 0, 0, "ann", "g1", null, null, 0, "ann", null);
		assertEquals("doc.pdf", rec.getOrgName());
		assertEquals("pdf!", read(repo.getStream(repo.get(rec.getId(), null, "x", null), null, "x", null)));
	}

	@Test
	public void appliesAccessRules() throws Exception {
		// Private access only, owner ann: bob with no group is refused.
		FileRecord priv = add("ACL", 0, 0, 1, "ann");
		assertDenied(priv, null, "bob");
		// With group access set, a reader in the record's group g1 gets it, but the same user in
		// g2 does not.
		FileRecord grp = add("ACL", 0, 1, 1, "ann");
		assertEquals(grp.getId(), repo.get(grp.getId(), "g1", "bob", null).getId());
		assertDenied(grp, "g2", "bob");
		try {
			// Even the owner cannot remove a record whose private level is 1, whereas level 3 in
			// the first test allowed removal; reading is still allowed, as the query below lists
			// both records.
			repo.remove(grp, "g1", "ann", null);
			fail();
		} catch (FileRepositoryException e) {
			assertEquals("permission denied", e.getMessage());
		}
		// Counts on no other test using the ACL reference, since all tests share the table.
		assertEquals(2, repo.query("ACL", null, null, null, 0, null, "ann", null).size());
	}

	static void assertDenied(FileRecord rec, String group, String owner) {
		try {
			repo.get(rec.getId(), group, owner, null);
			fail();
		} catch (FileRepositoryException e) {
			assertTrue(e.getMessage().contains("permission denied"));
		}
	}

	@Test
	public void missingColumnGivesSchema() throws Exception {
		// The FILES_OLD copy lacks the FILE_MODIFIED_BY column line, so the constructor's column
		// check fails and its message names the field and carries a CREATE script for that table.
		create("FILES_OLD", "FILE_MODIFIED_BY VARCHAR(255),");
		try {
			new DefaultFileRepository(root(), "FILES_OLD", pool);
			fail();
		} catch (FileRepositoryException e) {
			assertTrue(e.getMessage().contains("field FILE_MODIFIED_BY not found in table FILES_OLD"));
			assertTrue(e.getMessage().contains("CREATE TABLE FILES_OLD"));
		}
	}
}
