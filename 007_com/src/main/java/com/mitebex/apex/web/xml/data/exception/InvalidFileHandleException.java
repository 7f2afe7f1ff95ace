/*
 * Builds a fixed-type ImportException with no parameters for an upload that could not be read.
 */
package com.mitebex.apex.web.xml.data.exception;

import com.mitebex.apex.web.messages.ErrorMessageType;
import com.mitebex.apex.web.services.ErrorMessageService;

/**
 * Reports INVALID_FILE_HANDLE when the uploaded file cannot be read.
 */
public class InvalidFileHandleException extends ImportException {
	private static final long serialVersionUID = 645198181100374566L;

	public InvalidFileHandleException(ErrorMessageService service) {
		super(service, ErrorMessageType.INVALID_FILE_HANDLE);
	}

}
