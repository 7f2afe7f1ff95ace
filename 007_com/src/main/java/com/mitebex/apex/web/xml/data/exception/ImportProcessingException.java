/*
 * Builds an ImportException with a fixed general-failure type and no parameters, so the message is
 * the type's text alone.
 */
package com.mitebex.apex.web.xml.data.exception;

import com.mitebex.apex.web.messages.ErrorMessageType;
import com.mitebex.apex.web.services.ErrorMessageService;

/**
 * Reports IMPORT_DATA_UNSUCCESSFUL when the import failed for a reason other than the file's format or reading it.
 */
public class ImportProcessingException extends ImportException {
	private static final long serialVersionUID = 3956957380441106266L;

	public ImportProcessingException(ErrorMessageService service) {
		super(service, ErrorMessageType.IMPORT_DATA_UNSUCCESSFUL);
	}

}
