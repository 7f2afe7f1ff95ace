/*
 * Builds an ImportException of one fixed type whose single parameter is the device name, for a
 * phone device that has no phone login.
 */
package com.mitebex.apex.web.xml.data.exception;

import com.mitebex.apex.web.messages.ErrorMessageType;
import com.mitebex.apex.web.services.ErrorMessageService;

/**
 * Reports IMPORT_DEVICE_PHONE_NO_CREDENTIAL_PROVIDED when a phone device is imported for a person without phone login.
 */
public class DevicePhoneNoCredentialProvided extends ImportException {
	private static final long serialVersionUID = 7674918311415852851L;

	public DevicePhoneNoCredentialProvided(ErrorMessageService service, String deviceName) {
		super(service, ErrorMessageType.IMPORT_DEVICE_PHONE_NO_CREDENTIAL_PROVIDED, deviceName);
	}

}
