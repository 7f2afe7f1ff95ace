/*
 * Wraps one predicate name as its own element, set through the setter.
 */
package com.mitebex.apex.web.soap;

/**
 * A predicate given by name.
 */
public class SoapPredicateName {
	String name;

	public SoapPredicateName() {
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
