package com.bradera.framework.config;

/** a named section of a configuration. */
public class Section {
	private String name;

	public Section(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String toString() {
		return name;
	}
}
