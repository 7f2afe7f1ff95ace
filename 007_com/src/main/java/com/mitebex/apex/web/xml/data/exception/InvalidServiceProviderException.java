/*
 * Builds a fixed-type ImportException whose single parameter is the service provider name that was
 * rejected.
 */
package com.mitebex.apex.web.xml.data.exception;

import com.mitebex.apex.web.messages.ErrorMessageType;
import com.mitebex.apex.web.services.ErrorMessageService;

/**
 * Reports IMPORT_INVALID_SERVICE_PROVIDER when a service provider name is not valid.
 */
public class InvalidServiceProviderException extends ImportException {
	private static final long serialVersionUID = 8838681121152269347L;

	public InvalidServiceProviderException(ErrorMessageService service, String providerName) {
		super(service, ErrorMessageType.IMPORT_INVALID_SERVICE_PROVIDER, providerName);
	}

}
