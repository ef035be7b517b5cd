/*
 * Unit tests for the util package: parsing and formatting field values, digests, DES and
 * compression, zip handling, running shell commands, a size-bounded map, finding classes by
 * interface, callback chains, a job queue and a mock user container. Most tests use only temporary
 * files. The exec test needs sh, head and tr, and the distributor test needs lsb_release on the
 * path, so both depend on the host.
 */
package com.bradera.util;

import static org.junit.Assert.*;

import com.bradera.config.ClasspathPropertiesConfig;
import com.bradera.config.FileConfig;
import com.bradera.config.MapConfig;
import com.bradera.config.PropertiesConfig;
import com.bradera.config.WinIniConfig;
import com.bradera.framework.config.Config;
import com.bradera.util.callback.Callback;
import com.bradera.util.callback.CallbackFailureParameter;
import com.bradera.util.callback.CallbackItem;
import com.bradera.util.callback.CallbackManager;
import com.bradera.util.callback.CallbackSuccessParameter;
import com.bradera.util.queue.Job;
import com.bradera.util.queue.Queue;
import com.bradera.util.user.MockUserContainer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.zip.DataFormatException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UtilTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static String roundTrip(FieldDataType t, String value, String format, String outFormat) {
		// Parses with the input format, then prints with the output format; null uses each type's
		// default.
		return t.toString(t.parse(value, format), outFormat);
	}

	@Test
	public void fieldDataTypeParsesFormatsAndNamesColumns() {
		// UPPERCASE applies when parsing, so the stored value is already upper-case.
		assertEquals("ABC", roundTrip(FieldDataType.STRING, "abc", FieldDataType.UPPERCASE, null));
		assertEquals("abc", roundTrip(FieldDataType.STRING, "abc", null, null));
		// A DATE printed with no format comes out as yyyy-MM-dd.
		assertEquals("2024-03-05", roundTrip(FieldDataType.DATE, "05/03/2024", "dd/MM/yyyy", null));
		// DATETIME's default input takes seconds; the output pattern drops them.
		assertEquals("05.03.2024 14:30", roundTrip(FieldDataType.DATETIME, "2024-03-05 14:30:15", null, "dd.MM.yyyy HH:mm"));
		// The 0.00 pattern pads to two decimals; with no pattern the value prints as parsed.
		assertEquals("1234.50", roundTrip(FieldDataType.DECIMAL, "1234.5", null, "0.00"));
		assertEquals("1234.5", roundTrip(FieldDataType.DECIMAL, "1234.5", null, null));
		assertEquals("42", roundTrip(FieldDataType.INTEGER, "42", null, null));
		// Unparseable or empty input gives null, not an exception, and null prints as an empty
		// string.
		assertNull(FieldDataType.DATE.parse("2024/03/05", null));
		assertNull(FieldDataType.DATETIME.parse("", null));
		assertEquals("", FieldDataType.DATE.toString(null, null));
		// Size and scale are used only where the column type has them; DATE maps to DATETIME.
		assertEquals("VARCHAR(20)", FieldDataType.STRING.getDbColmType(20, 0));
		assertEquals("NUMERIC(12,2)", FieldDataType.DECIMAL.getDbColmType(12, 2));
		assertEquals("DATETIME", FieldDataType.DATE.getDbColmType(0, 0));
		assertEquals("INTEGER", FieldDataType.INTEGER.getDbColmType(0, 0));
	}

	@Test(timeout = 10000)
	public void securityDigestsEncryptsAndCompresses() throws Exception {
		// MD5 comes back as upper-case hex.
		assertEquals("900150983CD24FB0D6963F7D28E17F72", Security.md5("abc"));
		// Eight-character key, as DES uses an 8-byte key; the text includes non-ASCII characters,
		// so the round trip also checks the character encoding.
		final String secret = Security.desEncrypt("k3y-0f-8", "hello \u4e16\u754c");
		assertNotEquals("hello \u4e16\u754c", secret);
		assertEquals("hello \u4e16\u754c", Security.desDecrypt("k3y-0f-8", secret));
		final byte[] data = new byte[5000];
		// Values cycle through 0 to 6, so the data compresses well and the packed form must be
		// smaller.
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) (i % 7);
		}
		final byte[] packed = Security.compress(data);
		assertTrue(packed.length < data.length);
		assertArrayEquals(data, Security.decompress(packed));
		try {
			// Half the packed bytes must throw DataFormatException; the test timeout turns a
			// decompress that never returns on such input into a failure instead of a hang.
			Security.decompress(Arrays.copyOf(packed, packed.length / 2));
			fail();
		} catch (DataFormatException expected) {
		}
	}

	@Test
	public void fileUtilZipsAndUnzips() throws Exception {
		final File src = tmp.newFile("a.txt");
		final byte[] data = "zip me\n\u00e9".getBytes(StandardCharsets.UTF_8);
		Files.write(src.toPath(), data);
		// zip writes a.zip beside the source, which the next lines unpack into out.
		FileUtil.zip(src.getPath());
		final File out = new File(tmp.getRoot(), "out");
		FileUtil.unZip(out.getPath(), new File(tmp.getRoot(), "a.zip").getPath());
		assertArrayEquals(data, Files.readAllBytes(new File(out, "a.txt").toPath()));
		final File zip = tmp.newFile("nested.zip");
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip))) {
			zos.putNextEntry(new ZipEntry("sub/b.txt"));
			zos.write(data);
		}
		// A null destination extracts beside the zip itself, creating the sub folder from the
		// entry name.
		FileUtil.unZip(null, zip.getPath());
		assertArrayEquals(data, Files.readAllBytes(new File(tmp.getRoot(), "sub/b.txt").toPath()));
	}

	@Test
	public void fileUtilRefusesEntryOutsideDestination() throws Exception {
		final File zip = tmp.newFile("evil.zip");
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip))) {
			// An entry named ../x resolves outside any destination folder.
			zos.putNextEntry(new ZipEntry("../x"));
			zos.write(1);
		}
		final File kept = new File(tmp.newFolder("out"), "kept.txt");
		assertTrue(kept.createNewFile());
		try {
			FileUtil.unZip(kept.getParent(), zip.getPath());
			fail();
		} catch (Exception expected) {
			assertTrue(expected.getMessage(), expected.getMessage().contains("Outside"));
		}
		// The refused entry wrote nothing above out, and neither the existing file in out nor the
		// zip was deleted.
		assertFalse(new File(tmp.getRoot(), "x").exists());
		assertTrue(kept.exists());
		assertTrue(zip.exists());
	}

	@Test(timeout = 20000)
	public void execGivesOutputAndExitValue() throws Exception {
		final File script = tmp.newFile("s.sh");
		Files.write(script.toPath(), "echo one\necho two\necho oops >&2\nexit 3\n".getBytes());
		// Runs through sh with a 5000 ms limit; stdout and stderr are kept apart, and the exit
		// status of 3 is reported without an exception.
		final SystemUtil.Command cmd = SystemUtil.exec("sh " + script.getPath(), 5000L);
		assertNull(cmd.getException());
		assertEquals("one\ntwo\n", cmd.getStdOut());
		assertEquals("oops\n", cmd.getStdErr());
		assertEquals(3, cmd.getExitValue());
		// Prints 100000 x characters with no newline, then writes to stderr; the expected 100001
		// characters show that the last output line gets a newline appended, as each line does in
		// the first run.
		Files.write(script.toPath(), "head -c 100000 /dev/zero | tr '\\000' x\necho done >&2\n".getBytes());
		final SystemUtil.Command big = SystemUtil.exec("sh " + script.getPath(), 5000L);
		assertEquals(100001, big.getStdOut().length());
		assertEquals("done\n", big.getStdErr());
	}

	@Test
	public void distributorIdIsWhatLsbReleaseSays() throws Exception {
		final Process p = new ProcessBuilder("lsb_release", "-i").start();
		final String line = new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
		assertEquals(0, p.waitFor());
		// lsb_release -i prints a label and a colon before the id; the text after the first colon,
		// trimmed, must match.
		final String expected = line.substring(line.indexOf(':') + 1).trim();
		assertFalse(expected.isEmpty());
		assertEquals(expected, LinuxUtil.getDistributorId());
	}

	@Test
	public void fifoHashMapDropsOldestKeyAndUpdateKeepsPlace() {
		final FIFOHashMap<String, Integer> m = new FIFOHashMap<String, Integer>(2);
		m.put("a", 1);
		m.put("b", 2);
		// Putting a again replaces its value but keeps a as the oldest key, so adding c at
		// capacity 2 evicts a, leaving b and c; d then evicts b.
		m.put("a", 3);
		m.put("c", 4);
		assertEquals(new HashSet<String>(Arrays.asList("b", "c")), m.keySet());
		m.put("d", 5);
		assertEquals(new HashSet<String>(Arrays.asList("c", "d")), m.keySet());
		assertEquals(Integer.valueOf(5), m.get("d"));
	}

	@Test
	public void clsHelperFindsImplementationsInPackage() throws Exception {
		final DefaultClsHelper h = new DefaultClsHelper();
		final ClassLoader cl = Thread.currentThread().getContextClassLoader();
		// com.bradera.config.* yields every class in that package that implements Config.
		assertEquals(new HashSet<Class<?>>(Arrays.asList(ClasspathPropertiesConfig.class, FileConfig.class,
				MapConfig.class, PropertiesConfig.class, WinIniConfig.class)),
				new HashSet<Class<?>>(h.getClassesWithInterface(Arrays.asList("com.bradera.config.*"), Config.class, cl)));
		assertEquals(Arrays.asList(MapConfig.class),
				h.getClassesWithInterface(Arrays.asList("com.bradera.config.MapConfig"), Config.class, cl));
		// The wildcard does not reach into subpackages: com.bradera.* finds none, though the
		// config classes live under it.
		assertTrue(h.getClassesWithInterface(Arrays.asList("com.bradera.*"), Config.class, cl).isEmpty());
	}

	/**
	 * Public with a public run method, since CallbackManager looks up the method by the name given
	 * in CallbackItem, as the NoSuchMethodException case shows.
	 */
	public static class Step {
		private final List<String> log;
		private final String name;
		private final boolean ok;

		public Step(List<String> log, String name, boolean ok) {
			this.log = log;
			this.name = name;
			this.ok = ok;
		}

		public void run(Callback cb) {
			log.add(name);
			if (ok) {
				cb.success(new CallbackSuccessParameter());
			} else {
				// Failure carries error 7 and the step's name as message, giving outcomes such as
				// 7:a.
				cb.failure(new CallbackFailureParameter(7, name, null));
			}
		}
	}

	private static String invoke(CallbackItem item, final List<String> log) {
		// A one-element array lets the anonymous callback hand back its outcome; reading it right
		// after invoke relies on the chain finishing before invoke returns.
		final String[] end = new String[1];
		CallbackManager.invoke(item, new Callback() {
			public void success(CallbackSuccessParameter p) {
				end[0] = "success";
			}

			public void failure(CallbackFailureParameter p) {
				end[0] = p.error + ":" + p.message;
			}
		});
		return log + " " + end[0];
	}

	@Test
	public void callbackChainRunsInOrderAndEndsInSuccessOrFailure() {
		final List<String> log = new ArrayList<String>();
		// Both steps succeed: each runs in order, then the final callback gets success.
		assertEquals("[a, b] success", invoke(new CallbackItem(new Step(log, "a", true), "run",
				new CallbackItem(new Step(log, "b", true), "run", null)), log));
		log.clear();
		// A null target in the second item ends with error 0 after a has run.
		assertEquals("[a] 0:Null Object Reference", invoke(new CallbackItem(new Step(log, "a", true), "run",
				new CallbackItem(null, "run", null)), log));
		log.clear();
		// The first step fails, so b never runs and a's failure reaches the final callback.
		assertEquals("[a] 7:a", invoke(new CallbackItem(new Step(log, "a", false), "run",
				new CallbackItem(new Step(log, "b", true), "run", null)), log));
		log.clear();
		// An unknown method name fails with -1 and the exception's class name before any step
		// runs.
		assertTrue(invoke(new CallbackItem(new Step(log, "a", true), "missing", null), log)
				.startsWith("[] -1:java.lang.NoSuchMethodException"));
	}

	private static Job job(Job.Privilege privilege) {
		final Job j = new Job(Queue.Priority.NORMAL);
		j.setPrivilege(privilege);
		return j;
	}

	@Test
	public void queueAdmitsInOrderHighFirstAndKeepsReservedSlot() {
		// Trace: addJob returns 0, 1 within each privilege, and high jobs are ordered ahead, so
		// the order is h1, h2, n1, n2 and n2 sits at 3; a fifth job is refused with -1. n1 cannot
		// start while high jobs wait or run, even after h1 ends and only h2 is running; it starts
		// once both high jobs end. The running n1 then leaves the order, so a new high job is at 0
		// and n2 at 1.
		final Queue q = new Queue(Queue.Priority.NORMAL, 4, 2, 1);
		final Job n1 = job(Job.Privilege.NORMAL), n2 = job(Job.Privilege.NORMAL);
		final Job h1 = job(Job.Privilege.HIGH), h2 = job(Job.Privilege.HIGH);
		assertEquals(0, q.addJob(n1));
		assertEquals(1, q.addJob(n2));
		assertEquals(0, q.addJob(h1));
		assertEquals(1, q.addJob(h2));
		assertEquals(-1, q.addJob(job(Job.Privilege.HIGH)));
		assertEquals(3, q.getJobOrder(n2));
		assertFalse(q.startJob(n1));
		assertTrue(q.startJob(h1));
		assertEquals(Job.Status.PROCESS, h1.getStatus());
		assertFalse(q.startJob(h1));
		assertTrue(q.startJob(h2));
		assertFalse(q.startJob(n1));
		assertTrue(q.endJob(h1));
		assertEquals(Job.Status.DEQUEUE, h1.getStatus());
		assertFalse(q.startJob(n1));
		assertTrue(q.endJob(h2));
		assertTrue(q.startJob(n1));
		assertEquals(0, q.addJob(job(Job.Privilege.HIGH)));
		assertEquals(1, q.getJobOrder(n2));
		// Ending a job that has already ended gives false.
		assertFalse(q.endJob(h1));
	}

	@Test
	public void mockUserContainerFindsUsersByIdAndLoginName() {
		final MockUserContainer c = new MockUserContainer();
		// Id 0 is the admin user; users 1 and 2 use their ids as login names, 2 is disabled, and
		// id 3 or an unknown login give null.
		assertEquals("admin", c.getUserById("0").getLoginName());
		assertEquals("admin", c.getUserByLoginName("admin").getGroupId());
		assertTrue(c.getUserByLoginName("1").isEnabled());
		assertEquals("2", c.getUserById("2").getLoginName());
		assertFalse(c.getUserByLoginName("2").isEnabled());
		assertNull(c.getUserById("3"));
		assertNull(c.getUserByLoginName("nobody"));
	}
}
