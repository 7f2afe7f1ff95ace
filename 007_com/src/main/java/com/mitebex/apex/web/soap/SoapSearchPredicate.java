/*
 * Names a predicate and lists its match values as an array of SoapValues, stored by reference and
 * null until set.
 */
package com.mitebex.apex.web.soap;

/**
 * A predicate of a subscription search: its name and the values to match.
 */
public class SoapSearchPredicate {
	String name;
	SoapValues[] values;

	public SoapSearchPredicate() {
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public SoapValues[] getValues() {
		return values;
	}

	public void setValues(SoapValues[] values) {
		this.values = values;
	}
}
