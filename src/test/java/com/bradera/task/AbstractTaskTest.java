/*
 * Checks how AbstractTask turns -DB= and -LOG= arguments into a database pool and a Log4J file
 * logger, using Probe, a subclass whose init, onCommand and run do nothing. It also checks how the
 * task runs with no -DB= option, and that the usage text it prints hides the database password.
 */
package com.bradera.task;

import static org.junit.Assert.*;

import com.bradera.framework.db.DatabaseHelper;
import com.bradera.logger.Log4JLogger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AbstractTaskTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static class Probe extends AbstractTask {
		Probe(String... args) {
			super(args);
		}

		public void init() {
		}

		public void onCommand(String command) {
		}

		public void run() {
		}
	}

	@After
	public void closeLogs() {
		// Detaches the root logger's appenders so a later test's logging does not also go into an
		// earlier test's file.
		org.apache.log4j.Logger.getRootLogger().removeAllAppenders();
	}

	static String text(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	@Test
	public void opensPoolAndLogsToFile() throws Exception {
		File log = new File(tmp.getRoot(), "task.log");
		String db = "org.h2.Driver,jdbc:h2:mem:tasktest;MODE=MySQL;DB_CLOSE_DELAY=-1,sa,,2,SELECT 1";
		// The -LOG= value carries the file, a Log4J pattern and further comma-separated settings;
		// the pattern %p %m%n yields lines such as WARN [T] hello log.
		Probe task = new Probe("-DB=" + db, "-LOG=" + log + ",%p %m%n,1MB,1,UTF-8,I");
		assertEquals(db, task.getOption(AbstractTask.OPTION_DB));
		assertTrue(task.getLogger() instanceof Log4JLogger);
		// Each row comes back as a List; 40 + 2 coming back as 42 proves a connection from the
		// pool runs SQL.
		List row = (List) DatabaseHelper.sqlExecuteQuery(task.getDbConnPool(), "SELECT 40 + 2", 1).get(0);
		assertEquals(42, row.get(0));
		task.getLogger().warning("T", "hello log");
		task.getLogger().debug("T", "below level");
		String out = text(log);
		assertTrue(out, out.contains("WARN [T] hello log"));
		// The debug line is dropped, so the configured level sits above debug.
		assertFalse(out.contains("below level"));
	}

	@Test
	public void runsWithoutDatabase() throws Exception {
		File log = new File(tmp.getRoot(), "nodb.log");
		Probe task = new Probe("-LOG=" + log);
		assertNull(task.getDbConnPool());
		assertNull(task.getOption(AbstractTask.OPTION_DB));
		// Without -DB= the pool is null and the task writes an INIT notice to its log instead of
		// failing.
		assertTrue(text(log).contains("[INIT] Database Not Available"));
	}

	@Test
	public void usageHidesDatabasePassword() throws Exception {
		final PrintStream out = System.out;
		final ByteArrayOutputStream usage = new ByteArrayOutputStream();
		// Usage goes to System.out, so it is captured here and restored in finally even if the
		// constructor throws.
		System.setOut(new PrintStream(usage, true));
		try {
			new Probe("-DB=no.such.Driver,jdbc:none,sa,s3cret,1", "-LOG=" + new File(tmp.getRoot(), "pw.log"));
		} finally {
			System.setOut(out);
		}
		// The driver class cannot be loaded, which leads to the usage text; it echoes the -DB=
		// value with the password replaced by five asterisks.
		assertTrue(usage.toString(), usage.toString().contains("-DB=no.such.Driver,jdbc:none,sa,*****,1"));
		assertFalse(usage.toString().contains("s3cret"));
	}
}
