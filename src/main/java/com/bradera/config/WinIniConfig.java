/*
 * Configuration kept in an ini4j Wini document, where every key belongs to a named section.
 * Key-only methods pass a null section, which sectionName maps to MAIN, so they read and write
 * that section. String reads return defaultValue when the section or key is absent. Typed reads
 * also fall back when the text does not parse, and setting null removes the key. The constructor
 * loads the file at once, and getSectionConfig copies one section into a detached MapConfig.
 */
package com.bradera.config;

import com.bradera.framework.config.Config;
import com.bradera.framework.config.ConfigException;
import com.bradera.framework.config.Section;
import com.bradera.framework.logger.Logger;
import com.bradera.logger.StandardOutLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.ini4j.Wini;

public class WinIniConfig implements Config {
	public static final String DEFAULT_SECTION = "MAIN";
	public static final String DEFAULT_ENCODING = "UTF-8";
	/**
	 * The no-argument constructor reads this path and parses it as INI text.
	 */
	public static final String FILE = "config.properties";
	protected String file = FILE;
	protected String charsetName = DEFAULT_ENCODING;
	protected Wini ini = null;
	protected Logger logger = null;
	
	public WinIniConfig() throws ConfigException {		
		this(FILE, null, null);
	}
	
	public WinIniConfig(String file) throws ConfigException {		
		this(file, null, null);
	}
	
	public WinIniConfig(String file, String charsetName,
			Logger logger) throws ConfigException {		
		this.file = file;
		ini = new Wini();
		// Null arguments fall back to UTF-8 and a standard-out logger, so both fields are non-null
		// before load() runs.
		this.charsetName = (charsetName != null) ? charsetName : DEFAULT_ENCODING;
		this.logger = (logger != null) ? logger : new StandardOutLogger();
		load();
	}
	
	public void load() throws ConfigException {
		// try-with-resources closes the stream whether or not parsing succeeds. charsetName
		// applies only to reading, since save() passes a File to Wini.store.
		try (FileInputStream in = new FileInputStream(file)) {
			ini.load(new InputStreamReader(in, charsetName));
		} catch (IOException ex) {
			throw new ConfigException(ex.fillInStackTrace());
		}
	}
	
	public void save() throws ConfigException {
		try {
			ini.store(new File(file));
		} catch (IOException ex) {
			throw new ConfigException(ex.fillInStackTrace());
		} 
	}
	
	@Override
	public String get(String key) {
		// The cast selects the String overload; a bare null would also match the Double, Integer
		// and Long overloads, and the call would not compile.
		return get(key, (String)null);
	}
	
	@Override
	public String get(String key, String defaultValue) {
		return get(null, key, defaultValue);
	}

	@Override
	public void set(String key, String value) {
		set(null, key, value);
	}

	public Double get(String key, Double defaultValue) {
		return get(null, key, defaultValue);
	}

	public void set(String key, Double value) {
		set(null, key, value);
	}
	
	@Override
	public Integer get(String key, Integer defaultValue) {
		return get(null, key, defaultValue);
	}
	
	public void set(String key, Integer value) {
		set(null, key, value);
	}

	public Long get(String key, Long defaultValue) {
		return get(null, key, defaultValue);
	}

	public void set(String key, Long value) {
		set(null, key, value);
	}

	public String get(Section section, String key) {
		return get(section, key, (String)null);
	}
	
	// null section or unnamed section maps to the default section
	private static String sectionName(Section section) {
		return ((section != null) && (section.getName() != null)) ? section.getName() :
			DEFAULT_SECTION;
	}

	public String get(Section section, String key,
			String defaultValue) {
		// Wini returns null for a missing section as well as for a missing key, so both yield
		// defaultValue.
		final String resultValue = ini.get(sectionName(section), key);
		if(resultValue == null) {
			return defaultValue;
		} else {
			return resultValue;
		}
	}

	public void set(Section section, String key, String value) {
		if(value == null) {
			ini.remove(sectionName(section), key);
		} else {
			ini.put(sectionName(section), key, value);
		}
	}

	public Double get(Section section, String key, Double defaultValue) {
		final String s = get(section, key);
		if(s == null) {
			return defaultValue;
		} else { 
			try {
				return Double.parseDouble(s);
			} catch (Exception ex) {
				//ignore
			}
			return defaultValue;
		}
	}
	
	public void set(Section section, String key, Double value) {
		if(value == null) {
			ini.remove(sectionName(section), key);
		} else {
			ini.put(sectionName(section), key, value);
		}
	}

	public Integer get(Section section, String key, Integer defaultValue) {
		final String s = get(section, key);
		if(s == null) {
			return defaultValue;
		} else { 
			try {
				// Example: port=8080 in MAIN gives 8080, while port=80a or port=8.5 returns
				// defaultValue.
				return Integer.parseInt(s);
			} catch (Exception ex) {
				//ignore
			}
			return defaultValue;
		}
	}

	public void set(Section section, String key, Integer value) {
		if(value == null) {
			ini.remove(sectionName(section), key);
		} else {
			ini.put(sectionName(section), key, value);
		}
	}
	
	public Long get(Section section, String key, Long defaultValue) {
		final String s = get(section, key);
		if(s == null) {
			return defaultValue;
		} else { 
			try {
				return Long.parseLong(s);
			} catch (Exception ex) {
				//ignore
			}
			return defaultValue;
		}
	}

	public void set(Section section, String key, Long value) {
		if(value == null) {
			ini.remove(sectionName(section), key);
		} else {
			ini.put(sectionName(section), key, value);
		}
	}
	
	public List<Section> getSections() {
		final Iterator<String> i = ini.keySet().iterator();
		if(i == null) {
			return null;
		}
		final List<Section> r = new ArrayList<Section>();
		while(i.hasNext()) {
			// Each section name becomes a new Section object, and an empty document gives an empty
			// list.
			r.add(new Section(i.next()));
		}
		return r;
	}
	
	public Config getSectionConfig(Section section) {
		final Config r = new MapConfig();
		try {
			// If the section does not exist, ini.get returns null and the loop throws; the catch
			// then logs a warning and the empty MapConfig is returned.
			for(final String key : ini.get(sectionName(section)).keySet()) {
				// Values are copied as strings, so later changes to the ini are not seen by the
				// returned Config, and its set calls do not reach the ini.
				r.set(key, ini.get(sectionName(section), key));
			}
		} catch (Exception ex) {
			logger.warning(getClass().getSimpleName(),
					"getSectionConfig "+section+": "+ex);
		}
		return r;
	}
}
