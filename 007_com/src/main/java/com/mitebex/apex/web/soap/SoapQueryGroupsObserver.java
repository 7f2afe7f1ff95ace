/*
 * Wraps one observer name as its own element; the one-argument constructor sets it, and the empty
 * one leaves it null.
 */
package com.mitebex.apex.web.soap;

/**
 * An observer (role) of a queried group, by name.
 */
public class SoapQueryGroupsObserver {
	String name;

	public SoapQueryGroupsObserver() {
	}

	public SoapQueryGroupsObserver(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
