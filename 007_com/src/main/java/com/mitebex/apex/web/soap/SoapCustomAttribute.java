/*
 * Pairs two strings, name and value, set through the two-argument constructor or the setters; the
 * no-argument constructor leaves both null.
 */
package com.mitebex.apex.web.soap;

/**
 * A custom attribute of a user: the category name and the attribute name.
 */
public class SoapCustomAttribute {
	String name;
	String value;

	public SoapCustomAttribute() {
	}

	public SoapCustomAttribute(String name, String value) {
		this.name = name;
		this.value = value;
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
