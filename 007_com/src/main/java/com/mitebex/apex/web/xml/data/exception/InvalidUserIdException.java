/*
 * Signals a failed person import with one fixed error type and no message arguments, so the
 * resulting text can carry nothing about the row.
 */
package com.mitebex.apex.web.xml.data.exception;

import com.mitebex.apex.web.messages.ErrorMessageType;
import com.mitebex.apex.web.services.ErrorMessageService;

/**
 * Reports IMPORT_INVALID_USER_ID when a person row has no valid user id.
 */
public class InvalidUserIdException extends ImportException {
	private static final long serialVersionUID = 5916497446257569881L;

	public InvalidUserIdException(ErrorMessageService service) {
		super(service, ErrorMessageType.IMPORT_INVALID_USER_ID);
	}

}
