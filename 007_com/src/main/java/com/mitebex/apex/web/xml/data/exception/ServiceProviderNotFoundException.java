/*
 * Carries two message arguments in a fixed order, device name first and provider name second;
 * swapping them at a call site would put each name in the other's place.
 */
package com.mitebex.apex.web.xml.data.exception;

import com.mitebex.apex.web.messages.ErrorMessageType;
import com.mitebex.apex.web.services.ErrorMessageService;

/**
 * Reports IMPORT_SERVICE_PROVIDER_NOT_FOUND when the device's service provider is not found.
 */
public class ServiceProviderNotFoundException extends ImportException {
	private static final long serialVersionUID = 2139119943687723724L;

	public ServiceProviderNotFoundException(ErrorMessageService service, String deviceName, String providerName) {
		super(service, ErrorMessageType.IMPORT_SERVICE_PROVIDER_NOT_FOUND, deviceName, providerName);
	}

}
