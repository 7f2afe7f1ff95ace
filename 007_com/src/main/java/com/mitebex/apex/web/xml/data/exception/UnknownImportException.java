/*
 * Catch-all for a row that failed unexpectedly; the reason string is the sole message argument, so
 * the caller decides what text explains the failure.
 */
package com.mitebex.apex.web.xml.data.exception;

import com.mitebex.apex.web.messages.ErrorMessageType;
import com.mitebex.apex.web.services.ErrorMessageService;

/**
 * Reports IMPORT_UNKNOWN_ERROR when an unexpected error stopped the import of a row.
 */
public class UnknownImportException extends ImportException {
	private static final long serialVersionUID = 5267461299025127992L;

	public UnknownImportException(ErrorMessageService service, String reason) {
		super(service, ErrorMessageType.IMPORT_UNKNOWN_ERROR, reason);
	}

}
