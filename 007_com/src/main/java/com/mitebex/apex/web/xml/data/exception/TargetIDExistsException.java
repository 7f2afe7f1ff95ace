/*
 * Raised when a person to be added already has its target id; that id becomes the single message
 * argument handed to ImportException with the error type.
 */
package com.mitebex.apex.web.xml.data.exception;

import com.mitebex.apex.web.messages.ErrorMessageType;
import com.mitebex.apex.web.services.ErrorMessageService;

/**
 * Reports IMPORT_TARGETID_ALREADY_EXISTS when a person to add already exists.
 */
public class TargetIDExistsException extends ImportException {
	private static final long serialVersionUID = 1328320887535867595L;

	public TargetIDExistsException(ErrorMessageService service, String targetId) {
		super(service, ErrorMessageType.IMPORT_TARGETID_ALREADY_EXISTS, targetId);
	}

}
