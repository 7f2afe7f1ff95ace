/*
 * Turns a failed site lookup into an import error; the site name is passed after the error type as
 * the single message argument.
 */
package com.mitebex.apex.web.xml.data.exception;

import com.mitebex.apex.web.messages.ErrorMessageType;
import com.mitebex.apex.web.services.ErrorMessageService;

/**
 * Reports IMPORT_SITE_NOT_FOUND when no site has the given name.
 */
public class SiteNotFoundException extends ImportException {
	private static final long serialVersionUID = 5234327459162675120L;

	public SiteNotFoundException(ErrorMessageService service, String siteName) {
		super(service, ErrorMessageType.IMPORT_SITE_NOT_FOUND, siteName);
	}

}
