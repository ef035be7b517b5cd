/*
 * Reads and writes the properties configuration through the context class loader rather than a
 * plain file path, reusing the parent's Properties store and its typed getters and setters. The
 * parent constructors call load(), so the override here runs during construction and the name is
 * looked up as a classpath resource.
 */
package com.bradera.config;

import com.bradera.framework.config.ConfigException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;

public class ClasspathPropertiesConfig extends PropertiesConfig {
	
	public ClasspathPropertiesConfig() throws ConfigException {
		super();
	}

	public ClasspathPropertiesConfig(String file, String charsetName)
			throws ConfigException {
		super(file, charsetName);
	}
	
	public ClasspathPropertiesConfig(String file) throws ConfigException {
		super(file);
	}
	
	@Override
	public void load() throws ConfigException {
		InputStreamReader reader = null;
		InputStream in = null;
		try {
			final ClassLoader cl = Thread.currentThread().getContextClassLoader();
			// If no resource has this name, url is null and the next call throws, which surfaces
			// as a ConfigException.
			final URL url = cl.getResource(file);
			in = url.openStream();
			reader = new InputStreamReader(in, charsetName);
			properties.load(reader);
		} catch (Exception ex) {
			throw new ConfigException(ex);
		} finally {
			try {
				in.close();
			} catch (Exception ex) {
			}
		}
	}
	
	@Override
	public void save() throws ConfigException {
		OutputStreamWriter writer = null;
		try {
			final ClassLoader cl = Thread.currentThread().getContextClassLoader();
			final URL url = cl.getResource(file);
			// The resource URL becomes a File, so saving needs the resource to be a plain file on
			// disk; a resource inside a jar fails here and is wrapped as a ConfigException.
			writer = new OutputStreamWriter(new FileOutputStream(new File(url.toURI())), 
					charsetName);
			properties.store(writer, null);
		} catch (Exception ex) {
			throw new ConfigException(ex);
		} finally {
			try {
				writer.close();
			} catch (Exception ex) {
			}
		}
	}
}
