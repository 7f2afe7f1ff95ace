/*
 * Carries a reply made of status and description strings and an APXMLMessageList of responses. All
 * three start null and are filled only through the setters.
 */
package com.mitebex.apex.web.soap.integrationAgent;

/**
 * Reply to submitting APXML messages: the status as text, a description of a failure and the
 * response messages.
 */
public class SubmitAPXMLReturn {
	String status;
	String description;
	APXMLMessageList responses;

	public SubmitAPXMLReturn() {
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
