/*
 * Holds an array of SoapResponseChoice through a getter and setter; it is null until set.
 */
package com.mitebex.apex.web.soap;

public class SoapResponseChoices {
	private SoapResponseChoice[] responses;

	public SoapResponseChoice[] getResponses() {
		return responses;
	}

	public void setResponses(SoapResponseChoice[] responses) {
		this.responses = responses;
	}
}
