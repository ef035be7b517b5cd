/*
 * Writes temporary properties and INI files, then checks that each Config type reads values with
 * typed defaults and saves them. A second instance reads the saved file back to prove the values
 * were written. The tests also check that a missing source fails at construction and that INI
 * sections are read separately.
 */
package com.bradera.config;

import static org.junit.Assert.*;

import com.bradera.framework.config.Config;
import com.bradera.framework.config.ConfigException;
import com.bradera.framework.config.Section;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String write(String name, String text) throws Exception {
		final File f = tmp.newFile(name);
		// Written as UTF-8 so that non-ASCII values test how the reader decodes the file.
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f.getPath();
	}

	@Test
	public void propertiesConfigSavesTypedValuesForANewInstance() throws Exception {
		final String file = write("a.properties", "name=\u4e2d\u6587\n");
		final PropertiesConfig c = new PropertiesConfig(file);
		// set accepts int, long, double and String. A get with a default of the matching type must
		// return that type after a reload.
		c.set("i", 7);
		c.set("l", 1234567890123L);
		c.set("d", 2.5);
		c.set("s", "x y");
		c.save();
		final PropertiesConfig r = new PropertiesConfig(file);
		assertEquals("\u4e2d\u6587", r.get("name"));
		assertEquals(Integer.valueOf(7), r.get("i", 0));
		assertEquals(Long.valueOf(1234567890123L), r.get("l", 0L));
		assertEquals(Double.valueOf(2.5), r.get("d", 0d));
		assertEquals("x y", r.get("s"));
		// A missing key returns the given default.
		assertEquals("dflt", r.get("none", "dflt"));
		// "x y" cannot be parsed as an int, so the default 9 is returned instead of an exception.
		assertEquals(Integer.valueOf(9), r.get("s", 9));
	}

	@Test
	public void classpathAndFileConfigRead() throws Exception {
		final ClasspathPropertiesConfig c = new ClasspathPropertiesConfig("com/bradera/config/classpath.properties");
		assertEquals("hello", c.get("greeting"));
		assertEquals(Integer.valueOf(3), c.get("count", 0));
		final FileConfig f = new FileConfig(write("f.properties", "k=v\nn=12\n"));
		assertEquals("v", f.get("k"));
		assertEquals(Long.valueOf(12), f.get("n", 0L));
	}

	@Test
	public void missingPropertiesFileGivesConfigException() {
		// Each of the three constructors must throw ConfigException for a missing source at once,
		// not on the first get.
		try {
			new PropertiesConfig(new File(tmp.getRoot(), "none.properties").getPath());
			fail();
		} catch (ConfigException expected) {
		}
		try {
			new ClasspathPropertiesConfig("com/bradera/config/none.properties");
			fail();
		} catch (ConfigException expected) {
		}
		try {
			new FileConfig(new File(tmp.getRoot(), "none.properties").getPath());
			fail();
		} catch (ConfigException expected) {
		}
	}

	@Test
	public void mapConfigGivesBackTypedValues() {
		// MapConfig has no backing file; typed values come back from memory.
		final MapConfig c = new MapConfig();
		c.set("n", 5);
		c.set("l", 1234567890123L);
		c.set("d", 0.25);
		c.set("s", "text");
		assertEquals(Integer.valueOf(5), c.get("n", 0));
		assertEquals(Long.valueOf(1234567890123L), c.get("l", 0L));
		assertEquals(Double.valueOf(0.25), c.get("d", 0d));
		assertEquals("text", c.get("s", "x"));
		assertEquals("x", c.get("none", "x"));
	}

	@Test
	public void winIniConfigReadsSectionsAndSavesForANewInstance() throws Exception {
		// host and port sit in [MAIN], and the plain get("host") below reads them, so get calls
		// without a section read MAIN.
		final String file = write("a.ini", "[MAIN]\nhost = localhost\nport = 8080\n\n[db]\nuser = sa\n");
		final WinIniConfig c = new WinIniConfig(file);
		final List<String> names = new ArrayList<String>();
		for (Section s : c.getSections()) {
			names.add(s.getName());
		}
		// Sections are listed in file order.
		assertEquals(Arrays.asList("MAIN", "db"), names);
		assertEquals("localhost", c.get("host"));
		assertEquals(Integer.valueOf(8080), c.get("port", 0));
		// A new Section object still finds "db". Section does not override equals, so the lookup
		// must match on the name.
		final Section db = new Section("db");
		assertEquals("sa", c.get(db, "user"));
		// A section lookup does not fall back to MAIN: host exists only there, so this gives null.
		assertNull(c.get(db, "host"));
		final Config dbConfig = c.getSectionConfig(db);
		assertEquals("sa", dbConfig.get("user"));
		assertNull(dbConfig.get("host"));
		c.set(db, "user", "root");
		// A set without a section writes to MAIN. After save, the untouched host key must still be
		// present.
		c.set("port", 9090);
		c.save();
		final WinIniConfig r = new WinIniConfig(file);
		assertEquals("root", r.get(db, "user"));
		assertEquals(Integer.valueOf(9090), r.get("port", 0));
		assertEquals("localhost", r.get("host"));
	}
}
