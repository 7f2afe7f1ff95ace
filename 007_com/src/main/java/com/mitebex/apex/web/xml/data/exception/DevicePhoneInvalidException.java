/*
 * Builds a fixed-type ImportException that carries the device name followed by the phone address
 * that failed to read.
 */
package com.mitebex.apex.web.xml.data.exception;

import com.mitebex.apex.web.messages.ErrorMessageType;
import com.mitebex.apex.web.services.ErrorMessageService;

/**
 * Reports IMPORT_DEVICE_PHONE_INVALID when the phone number of a device cannot be read.
 */
public class DevicePhoneInvalidException extends ImportException {
	private static final long serialVersionUID = 545363681616962640L;

	public DevicePhoneInvalidException(ErrorMessageService service, String deviceName, String address) {
		super(service, ErrorMessageType.IMPORT_DEVICE_PHONE_INVALID, deviceName, address);
	}

}
