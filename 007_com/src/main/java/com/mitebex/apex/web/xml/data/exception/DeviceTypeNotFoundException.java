/*
 * Builds a fixed-type ImportException whose single parameter is the device name that matched no
 * type.
 */
package com.mitebex.apex.web.xml.data.exception;

import com.mitebex.apex.web.messages.ErrorMessageType;
import com.mitebex.apex.web.services.ErrorMessageService;

/**
 * Reports IMPORT_DEVICE_TYPE_NOT_FOUND when no device type matches the device name.
 */
public class DeviceTypeNotFoundException extends ImportException {
	private static final long serialVersionUID = 968196408185819179L;

	public DeviceTypeNotFoundException(ErrorMessageService service, String deviceName) {
		super(service, ErrorMessageType.IMPORT_DEVICE_TYPE_NOT_FOUND, deviceName);
	}

}
