/*
 * Raised when no person matches a target id during import; the id is passed after the error type
 * as the single message argument.
 */
package com.mitebex.apex.web.xml.data.exception;

import com.mitebex.apex.web.messages.ErrorMessageType;
import com.mitebex.apex.web.services.ErrorMessageService;

/**
 * Reports IMPORT_TARGETID_NOT_FOUND when no person has the given user id.
 */
public class TargetIDNotFoundException extends ImportException {
	private static final long serialVersionUID = 3965875329656804758L;

	public TargetIDNotFoundException(ErrorMessageService service, String targetId) {
		super(service, ErrorMessageType.IMPORT_TARGETID_NOT_FOUND, targetId);
	}

}
