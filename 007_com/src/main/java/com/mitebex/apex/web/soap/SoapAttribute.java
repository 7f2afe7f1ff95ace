/*
 * Pairs two strings, name and value, each null until its setter runs; the class stores them
 * without any check.
 */
package com.mitebex.apex.web.soap;

/**
 * A custom attribute given by category name and attribute (value) name.
 */
public class SoapAttribute {
	String name;
	String value;

	public SoapAttribute() {
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
