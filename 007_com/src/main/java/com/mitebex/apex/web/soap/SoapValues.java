/*
 * Holds one string value; it is null until setValue is called, and null is accepted.
 */
package com.mitebex.apex.web.soap;

/**
 * One value of a list predicate.
 */
public class SoapValues {
	String value;

	public SoapValues() {
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
