/*
 * Holds one string value of a list predicate, null until set.
 */
package com.mitebex.apex.web.soap;

public class SoapListPredicateValue {

	String value;
	
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}
}
