/*
 * Rejects a time zone id outside the allowed set; the id is passed after the error type as the
 * single message argument for the error text.
 */
package com.mitebex.apex.web.xml.data.exception;

import com.mitebex.apex.web.messages.ErrorMessageType;
import com.mitebex.apex.web.services.ErrorMessageService;

/**
 * Reports IMPORT_TIMEZONE_NOT_FOUND when the time zone is not one of the company's.
 */
public class TimezoneNotFoundException extends ImportException {
	private static final long serialVersionUID = 5086947095633979044L;

	public TimezoneNotFoundException(ErrorMessageService service, String timezoneId) {
		super(service, ErrorMessageType.IMPORT_TIMEZONE_NOT_FOUND, timezoneId);
	}

}
