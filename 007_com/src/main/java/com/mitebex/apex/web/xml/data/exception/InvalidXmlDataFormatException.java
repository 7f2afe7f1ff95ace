/*
 * Covers the whole upload rather than one row, so it passes only the error type and the service to
 * ImportException, with no message arguments.
 */
package com.mitebex.apex.web.xml.data.exception;

import com.mitebex.apex.web.messages.ErrorMessageType;
import com.mitebex.apex.web.services.ErrorMessageService;

/**
 * Reports INVALID_XML_DATA_FORMAT when the uploaded file is not a readable XML spreadsheet.
 */
public class InvalidXmlDataFormatException extends ImportException {
	private static final long serialVersionUID = 5477197318101497525L;

	public InvalidXmlDataFormatException(ErrorMessageService service) {
		super(service, ErrorMessageType.INVALID_XML_DATA_FORMAT);
	}

}
