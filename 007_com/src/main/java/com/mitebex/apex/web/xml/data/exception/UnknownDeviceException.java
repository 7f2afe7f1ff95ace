/*
 * Generic failure for one device row; the device name is the only message argument, so the message
 * cannot say what went wrong.
 */
package com.mitebex.apex.web.xml.data.exception;

import com.mitebex.apex.web.messages.ErrorMessageType;
import com.mitebex.apex.web.services.ErrorMessageService;

/**
 * Reports IMPORT_UNKNOWN_DEVICE_ERROR when a device could not be imported.
 */
public class UnknownDeviceException extends ImportException {
	private static final long serialVersionUID = 5365749391392088512L;

	public UnknownDeviceException(ErrorMessageService service, String deviceName) {
		super(service, ErrorMessageType.IMPORT_UNKNOWN_DEVICE_ERROR, deviceName);
	}

}
