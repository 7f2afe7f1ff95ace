/*
 * Holds an observer's name, null until setName is called.
 */
package com.mitebex.apex.web.soap;

public class SoapObserver {

	String name;
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
}
