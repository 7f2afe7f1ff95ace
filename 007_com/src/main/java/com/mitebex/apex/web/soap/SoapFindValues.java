/*
 * Turns a collection of token values into the array form that is serialized. The getter hands back
 * that same array, so changes to it show in this object.
 */
package com.mitebex.apex.web.soap;

import java.util.Collection;

/**
 * The values of an event token. The array is built from the collection given.
 */
public class SoapFindValues {
	String[] value;

	public SoapFindValues() {
	}

	/**
	 * Copies the collection in its iteration order; null gives an empty array.
	 */
	public SoapFindValues(Collection<String> values) {
		this.value = values == null ? new String[0] : values.toArray(new String[values.size()]);
	}

	public String[] getValue() {
		return value;
	}

	public void setValue(String[] value) {
		this.value = value;
	}
}
