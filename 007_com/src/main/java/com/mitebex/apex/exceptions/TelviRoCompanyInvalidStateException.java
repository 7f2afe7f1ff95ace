/*
 * Company exception that can also carry the organization status behind the refusal; only the
 * message-and-status constructor sets that status.
 */
package com.mitebex.apex.exceptions;

import com.mitebex.apex.model.location.OrganizationStatus;

/**
 * Thrown when a company (organization) is not in a state that allows the request, e.g. it is
 * terminated or in maintenance.
 */
public class TelviRoCompanyInvalidStateException extends TelviRoCompanyException {

	private static final long serialVersionUID = -2223396981386249472L;

	/**
	 * Stays null for the four standard constructors, which only pass the message and cause to
	 * TelviRoCompanyException.
	 */
	private OrganizationStatus status;

	public TelviRoCompanyInvalidStateException() {
		super();
	}

	public TelviRoCompanyInvalidStateException(String message) {
		super(message);
	}

	public TelviRoCompanyInvalidStateException(Throwable cause) {
		super(cause);
	}

	public TelviRoCompanyInvalidStateException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * @param status the state the company is in
	 */
	public TelviRoCompanyInvalidStateException(String message, OrganizationStatus status) {
		super(message);
		this.status = status;
	}

	/**
	 * @return the state the company is in, null when not given
	 */
	public OrganizationStatus getStatus() {
		// Callers must handle null, since most constructors leave the status unset.
		return status;
	}
}
