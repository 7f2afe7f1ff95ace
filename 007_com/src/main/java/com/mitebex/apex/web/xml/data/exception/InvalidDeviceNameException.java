/*
 * Builds an ImportException of one fixed type that carries the device name no company device
 * matched.
 */
package com.mitebex.apex.web.xml.data.exception;

import com.mitebex.apex.web.messages.ErrorMessageType;
import com.mitebex.apex.web.services.ErrorMessageService;

/**
 * Reports IMPORT_INVALID_DEVICE_NAME when no device name of the company matches.
 */
public class InvalidDeviceNameException extends ImportException {
	private static final long serialVersionUID = 5182513832886728665L;

	public InvalidDeviceNameException(ErrorMessageService service, String deviceName) {
		super(service, ErrorMessageType.IMPORT_INVALID_DEVICE_NAME, deviceName);
	}

}
