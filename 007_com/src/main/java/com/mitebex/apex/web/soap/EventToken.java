/*
 * Pairs a token name with its value; both are plain strings that stay null until their setters
 * run.
 */
package com.mitebex.apex.web.soap;

/**
 * One name/value token passed with an event.
 */
public class EventToken {
	String name;
	String value;

	public EventToken() {
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
