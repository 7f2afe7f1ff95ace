/*
 * Wraps a single string value, set by the one-argument constructor or the setter; it is null after
 * the no-argument constructor.
 */
package com.mitebex.apex.web.soap;

/**
 * One value of an event token.
 */
public class ListEventTokenValue {
	String value;

	public ListEventTokenValue() {
	}

	public ListEventTokenValue(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
