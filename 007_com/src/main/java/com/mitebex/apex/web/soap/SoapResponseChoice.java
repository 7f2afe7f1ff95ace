/*
 * Wraps one response choice text as its own element, filled only through the setter.
 */
package com.mitebex.apex.web.soap;

/**
 * One response choice of an event.
 */
public class SoapResponseChoice {
	String response;

	public SoapResponseChoice() {
	}

	public String getResponse() {
		return response;
	}

	public void setResponse(String response) {
		this.response = response;
	}
}
