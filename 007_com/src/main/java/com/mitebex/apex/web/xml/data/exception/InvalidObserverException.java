/*
 * Builds an ImportException of one fixed type that names the observer not found among the users.
 */
package com.mitebex.apex.web.xml.data.exception;

import com.mitebex.apex.web.messages.ErrorMessageType;
import com.mitebex.apex.web.services.ErrorMessageService;

/**
 * Reports IMPORT_INVALID_OBSERVER when an observer of a group is not a known user.
 */
public class InvalidObserverException extends ImportException {
	private static final long serialVersionUID = 5315389816265151663L;

	public InvalidObserverException(ErrorMessageService service, String observerName) {
		super(service, ErrorMessageType.IMPORT_INVALID_OBSERVER, observerName);
	}

}
