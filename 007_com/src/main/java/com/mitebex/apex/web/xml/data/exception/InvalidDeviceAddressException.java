/*
 * Builds a fixed-type ImportException whose only parameter is the address that was rejected.
 */
package com.mitebex.apex.web.xml.data.exception;

import com.mitebex.apex.web.messages.ErrorMessageType;
import com.mitebex.apex.web.services.ErrorMessageService;

/**
 * Reports IMPORT_INVALID_DEVICE_ADDRESS when a device address is not valid.
 */
public class InvalidDeviceAddressException extends ImportException {
	private static final long serialVersionUID = 2319724388333390735L;

	public InvalidDeviceAddressException(ErrorMessageService service, String address) {
		super(service, ErrorMessageType.IMPORT_INVALID_DEVICE_ADDRESS, address);
	}

}
