/*
 * Read-only configuration backed by a java.util.Properties that is loaded once in the constructor.
 * It reads from the given path when that file exists, and otherwise from the default resource on
 * the classpath. String lookups go straight to the Properties, while typed lookups parse that
 * string and fall back to the caller's default. All setters and save() throw
 * UnsupportedOperationException. The Section overloads print a notice, ignore the section and
 * delegate to the key-only methods.
 */
package com.bradera.config;

import com.bradera.framework.config.Config;
import com.bradera.framework.config.ConfigException;
import com.bradera.framework.config.Section;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Properties;

public class FileConfig implements Config {
	/**
	 * This is the default path, and it is the only resource name tried on the classpath when the
	 * configured file is missing.
	 */
	public static final String FILE = "config.properties";
	protected String file = null;
	protected String charset = null;
	protected Properties properties = null;
	
	public FileConfig() throws ConfigException {		
		this(FILE);
	}
	
	public FileConfig(String file) throws ConfigException {		
		this(file, "UTF-8");
	}
	
	/**
	 * The fields are assigned before load() because load reads file and charset and writes into
	 * properties.
	 */
	public FileConfig(String file, String charset) throws ConfigException {		
		this.file = file;
		properties = new Properties();
		this.charset = charset;
		load();
	}

	@Override
	public String get(String key) {		
		return properties.getProperty(key);
	}

	public Double get(String key, Double defaultValue) {
		try {
			// A missing key passes null to parseDouble, which throws just as non-numeric text
			// does, and both cases return defaultValue. Example: "2.5" gives 2.5, while "abc" or
			// an absent key gives the default.
			return Double.parseDouble(get(key));
		} catch (Exception ex) {
			//ignore
		}
		return defaultValue;
	}
	
	@Override
	public Integer get(String key, Integer defaultValue) {
		try {
			// Integer.parseInt rejects null, decimals such as "4.2" and values past the int range,
			// and each of these ends in defaultValue; "42" gives 42.
			return Integer.parseInt(get(key));
		} catch (Exception ex) {
			//ignore
		}
		return defaultValue;
	}

	public Long get(String key, Long defaultValue) {
		try {
			return Long.parseLong(get(key));
		} catch (Exception ex) {
			//ignore
		}
		return defaultValue;
	}

	@Override
	public String get(String key, String defaultValue) {
		final String resultValue = get(key);
		if(resultValue == null) {
			return defaultValue;
		} else {
			return resultValue;
		}
	}

	public void load() throws ConfigException {		
		File conffile = null;		
		InputStream in = null;
		try {
			conffile = new File(this.file);
			// An existing file wins; otherwise the constant FILE is read from the classpath, even
			// when a different name was configured.
			if (conffile.exists()) {
				properties.load(new InputStreamReader(
						in = new FileInputStream(this.file), charset));				
			} else {
				// no such file: fall back to the default file on the classpath
				properties.load(new InputStreamReader(
						in = Thread.currentThread().getContextClassLoader().getResourceAsStream(FILE),
						charset));
			}
		} catch(Exception ex) {
			throw new ConfigException(ex.fillInStackTrace());
		} finally {
			try {
				in.close();
			} catch (Exception ex) {
			}
		}
	}
	
	public void save() throws ConfigException {
		throw new UnsupportedOperationException(
				getClass().getSimpleName()+": save() not yet implemented");
	}
	
	@Override
	public void set(String key, String value) {
		throw new UnsupportedOperationException(
				getClass().getSimpleName()+": set(string, string) not yet implemented");		
	}
	
	public void set(String key, Double value) {
		throw new UnsupportedOperationException(
				getClass().getSimpleName()+": set(string, double) not yet implemented");		
	}

	public void set(String key, Integer value) {
		throw new UnsupportedOperationException(
				getClass().getSimpleName()+": set(string, integer) not yet implemented");		
	}

	public void set(String key, Long value) {
		throw new UnsupportedOperationException(
				getClass().getSimpleName()+": set(string, long) not yet implemented");		
	}

	public String get(Section section, String key) {
		System.out.println(getClass().getSimpleName()+
				": not support section");		
		return get(key);
	}

	public String get(Section section, String key,
			String defaultValue) {
		System.out.println(getClass().getSimpleName()+
				": not support section");		
		return get(key, defaultValue);
	}

	/**
	 * Every key-only setter throws, so the section setters also end in
	 * UnsupportedOperationException after printing their notice.
	 */
	public void set(Section section, String key, String value) {
		System.out.println(getClass().getSimpleName()+
				": not support section");		
		set(key, value);
	}

	public Double get(Section section, String key, Double defaultValue) {
		System.out.println(getClass().getSimpleName()+
				": not support section");		
		return get(key, defaultValue);
	}

	public void set(Section section, String key, Double value) {
		System.out.println(getClass().getSimpleName()+
				": not support section");		
		set(key, value);
	}

	public Integer get(Section section, String key, Integer defaultValue) {
		System.out.println(getClass().getSimpleName()+
				": not support section");		
		return get(key, defaultValue);
	}

	public void set(Section section, String key, Integer value) {
		System.out.println(getClass().getSimpleName()+
				": not support section");		
		set(key, value);
	}

	public Long get(Section section, String key, Long defaultValue) {
		System.out.println(getClass().getSimpleName()+
				": not support section");		
		return get(key, defaultValue);
	}

	public void set(Section section, String key, Long value) {
		System.out.println(getClass().getSimpleName()+
				": not support section");	
		set(key, value);
	}

	/**
	 * Sections are not modeled, so this returns null rather than an empty list.
	 */
	public List<Section> getSections() {
		return null;
	}
}
