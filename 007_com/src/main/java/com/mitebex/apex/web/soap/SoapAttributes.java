/*
 * Wraps one attribute string, which is null until setAttribute is called; SoapCategory holds these
 * in an array.
 */
package com.mitebex.apex.web.soap;

/**
 * One custom attribute (its name) to add to a custom attribute category.
 */
public class SoapAttributes {
	String attribute;

	public SoapAttributes() {
	}

	public String getAttribute() {
		return attribute;
	}

	public void setAttribute(String attribute) {
		this.attribute = attribute;
	}
}
