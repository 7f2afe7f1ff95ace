/*
 * Carries a reply made of status and description strings and an APXMLMessageList of responses. All
 * three start null and are filled only through the setters, so a reply may lack any of them.
 */
package com.mitebex.apex.web.soap.integrationAgent;

/**
 * Reply to asking for the APXML messages waiting for an agent: the status as text, a description of a failure and the
 * response messages.
 */
public class ReceiveAPXMLReturn {
	String status;
	String description;
	APXMLMessageList responses;

	public ReceiveAPXMLReturn() {
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public APXMLMessageList getResponses() {
		return responses;
	}

	public void setResponses(APXMLMessageList responses) {
		this.responses = responses;
	}
}
