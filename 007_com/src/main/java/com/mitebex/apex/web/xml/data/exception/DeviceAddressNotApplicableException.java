/*
 * Builds an ImportException of one fixed type with two parameters, passed in this order: the
 * device name, then the rejected address.
 */
package com.mitebex.apex.web.xml.data.exception;

import com.mitebex.apex.web.messages.ErrorMessageType;
import com.mitebex.apex.web.services.ErrorMessageService;

/**
 * Reports IMPORT_DEVICE_ADDRESS_NOT_APPLICABLE when an address was given for a device that takes none.
 */
public class DeviceAddressNotApplicableException extends ImportException {
	private static final long serialVersionUID = 3741603982383516983L;

	public DeviceAddressNotApplicableException(ErrorMessageService service, String deviceName, String address) {
		super(service, ErrorMessageType.IMPORT_DEVICE_ADDRESS_NOT_APPLICABLE, deviceName, address);
	}

}
