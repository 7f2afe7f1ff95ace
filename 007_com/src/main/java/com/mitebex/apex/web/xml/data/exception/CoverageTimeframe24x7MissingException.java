/*
 * Builds an ImportException with one fixed error type. The coverage name is its only parameter, so
 * the rendered text can name the group that lacks the timeframe.
 */
package com.mitebex.apex.web.xml.data.exception;

import com.mitebex.apex.web.messages.ErrorMessageType;
import com.mitebex.apex.web.services.ErrorMessageService;

/**
 * Reports IMPORT_COVERAGE_TIMEFRAME_24X7_NOT_FOUND when the coverage (group) has no 24x7 timeframe to add the imported member to.
 */
public class CoverageTimeframe24x7MissingException extends ImportException {
	private static final long serialVersionUID = 8842514861359412280L;

	public CoverageTimeframe24x7MissingException(ErrorMessageService service, String coverageName) {
		super(service, ErrorMessageType.IMPORT_COVERAGE_TIMEFRAME_24X7_NOT_FOUND, coverageName);
	}

}
