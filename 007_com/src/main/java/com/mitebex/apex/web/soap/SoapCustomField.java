/*
 * Pairs two strings, name and value, each null until its setter runs, with no check on either one.
 */
package com.mitebex.apex.web.soap;

/**
 * A custom field given by name with its value, as passed in requests.
 */
public class SoapCustomField {
	String name;
	String value;

	public SoapCustomField() {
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
