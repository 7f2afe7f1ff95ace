/*
 * Holds one threshold name, set by the one-argument constructor or later through setName.
 */
package com.mitebex.apex.web.soap;

/**
 * One notification priority threshold, by name.
 */
public class SoapThreshold {
	String name;

	public SoapThreshold() {
	}

	public SoapThreshold(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
