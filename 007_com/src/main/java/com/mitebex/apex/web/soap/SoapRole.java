/*
 * Wraps one role name as its own element, set through the setter.
 */
package com.mitebex.apex.web.soap;

/**
 * A role of a user, by name.
 */
public class SoapRole {
	String name;

	public SoapRole() {
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
