/*
 * Wraps one cluster name string, which is null until setName is called.
 */
package com.mitebex.apex.web.soap;

/**
 * One cluster, given by name.
 */
public class SoapClusterItem {
	String name;

	public SoapClusterItem() {
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
