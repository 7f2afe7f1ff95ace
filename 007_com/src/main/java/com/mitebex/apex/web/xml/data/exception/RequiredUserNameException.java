/*
 * Raised for a person row lacking a name; it hands its error type to ImportException with no
 * arguments, so the message carries no data from the row.
 */
package com.mitebex.apex.web.xml.data.exception;

import com.mitebex.apex.web.messages.ErrorMessageType;
import com.mitebex.apex.web.services.ErrorMessageService;

/**
 * Reports IMPORT_FIRST_AND_LAST_NAME_REQUIRED when a person row has no first or last name.
 */
public class RequiredUserNameException extends ImportException {
	private static final long serialVersionUID = 5500666402170143951L;

	public RequiredUserNameException(ErrorMessageService service) {
		super(service, ErrorMessageType.IMPORT_FIRST_AND_LAST_NAME_REQUIRED);
	}

}
