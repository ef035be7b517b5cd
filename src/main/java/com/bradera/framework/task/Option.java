/*
 * A task option: description, example and default fixed at construction, plus a value that stays
 * null until setValue.
 */
package com.bradera.framework.task;

/** a command-line option of a task. */
public class Option {
	private String description;
	private String example;
	private Object defaultValue;
	/**
	 * getValue doesn't fall back to the default, so the default must be read through
	 * getDefaultValue.
	 */
	private Object value = null;

	public Option(String description, String example, Object defaultValue) {
		this.description = description;
		this.example = example;
		this.defaultValue = defaultValue;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public String getDescription() {
		return description;
	}

	public String getExample() {
		return example;
	}

	public Object getDefaultValue() {
		return defaultValue;
	}
}
