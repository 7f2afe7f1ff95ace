/*
 * An unchecked failure whose message is the web service's error status, which getStatus hands back
 * unchanged through getMessage.
 */
package com.mitebex.apex.toolkit.scriptide.datamodel.connection;

/**
 * Thrown when the script web service answers with an error status; the message holds the status.
 */
public class WebserviceException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public WebserviceException(String status) {
		super(status);
	}

	/**
	 * Returns the error status the web service answered with.
	 */
	public String getStatus() {
		return getMessage();
	}
}
