/*
 * Configuration stored in a java.util.Properties that is read from and written back to a file path
 * with a chosen charset. The path constructors load at once, and the reader constructor loads from
 * the given reader instead. Strings are read and written as they are. Typed getters parse the
 * stored text and fall back to the default, and typed setters store String.valueOf of the value.
 * Section overloads print a notice and act on the bare key, so all sections share one namespace.
 */
package com.bradera.config;

import com.bradera.framework.config.Config;
import com.bradera.framework.config.ConfigException;
import com.bradera.framework.config.Section;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.List;
import java.util.Properties;

public class PropertiesConfig implements Config {
	public static final String FILE = "config.properties";
	/**
	 * These initializers matter for the reader constructor, which leaves them unchanged, so a
	 * later save() writes to config.properties in UTF-8.
	 */
	protected String file = FILE;
	protected String charsetName = "UTF-8";
	protected Properties properties = null;
	
	public PropertiesConfig() throws ConfigException {		
		this(FILE);
	}
	
	public PropertiesConfig(String file) throws ConfigException {		
		this(file, "UTF-8");
	}
	
	public PropertiesConfig(String file, String charsetName) throws ConfigException {		
		this.file = file;
		properties = new Properties();
		this.charsetName = charsetName;
		// load() can be overridden and runs from this constructor, so a subclass override reads
		// its source during construction, after file and charsetName are set here.
		load();
	}
	
	public PropertiesConfig(InputStreamReader isr) throws ConfigException {
		properties = new Properties();
		load(isr);
	}
	
	public void load() throws ConfigException {
		InputStreamReader reader = null;
		FileInputStream in = null;
		try {
			in = new FileInputStream(file);
			reader = new InputStreamReader(in, charsetName);
			// Properties.load adds to the existing entries without clearing them, so a repeated
			// load keeps keys that are no longer in the file.
			load(reader);
		} catch (IOException ex) {
			throw new ConfigException(ex);
		} finally {
			try {
				in.close();
			} catch (Exception ex) {
			}
		}
	}
	
	public void load(InputStreamReader isr) throws ConfigException {
		try {
			properties.load(isr);
		} catch (IOException ex) {
			throw new ConfigException(ex);
		}
	}
	
	public void save() throws ConfigException {
		OutputStreamWriter writer = null;
		try {
			// Opening the FileOutputStream truncates the file before store writes every current
			// entry; passing null to store skips the comments line.
			writer = new OutputStreamWriter(new FileOutputStream(file), charsetName);
			properties.store(writer, null);
		} catch (IOException ex) {
			throw new ConfigException(ex);
		} finally {
			try {
				writer.close();
			} catch (Exception ex) {
			}
		}
	}
	
	@Override
	public String get(String key) {
		return properties.getProperty(key);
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

	@Override
	public void set(String key, String value) {
		// A null string removes the key. The typed setters differ: they ignore null and keep any
		// existing value.
		if(value == null) {
			properties.remove(key);
		} else {
			properties.setProperty(key, value);
		}
	}

	public Double get(String key, Double defaultValue) {
		try {
			return Double.parseDouble(get(key));
		} catch (Exception ex) {
			//ignore
		}
		return defaultValue;
	}

	public void set(String key, Double value) {
		if(value != null) {
			// Example: 2.0 is stored as "2.0", which get(key, Integer) cannot parse, so that call
			// returns its default.
			properties.setProperty(key, String.valueOf(value));
		}
	}
	
	@Override
	public Integer get(String key, Integer defaultValue) {
		try {
			return Integer.parseInt(get(key));
		} catch (Exception ex) {
			//ignore
		}
		return defaultValue;
	}
	
	public void set(String key, Integer value) {
		if(value != null) {
			properties.setProperty(key, String.valueOf(value));
		}
	}
	
	public Long get(String key, Long defaultValue) {
		try {
			return Long.parseLong(get(key));
		} catch (Exception ex) {
			//ignore
		}
		return defaultValue;
	}

	public void set(String key, Long value) {
		if(value != null) {
			properties.setProperty(key, String.valueOf(value));
		}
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
	 * Sections are not modeled, so this returns null.
	 */
	public List<Section> getSections() {
		return null;
	}
}
