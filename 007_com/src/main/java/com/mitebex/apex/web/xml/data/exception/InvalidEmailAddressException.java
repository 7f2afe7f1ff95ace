/*
 * Builds the invalid e-mail import error with one parameter, the address, or with two, the device
 * name and then the address. The service receives them in that order.
 */
package com.mitebex.apex.web.xml.data.exception;

import com.mitebex.apex.web.messages.ErrorMessageType;
import com.mitebex.apex.web.services.ErrorMessageService;

/**
 * Reports IMPORT_INVALID_EMAIL_ADDRESS when an e-mail address is not valid: given alone, or with
 * the name of the device that carries it.
 */
public class InvalidEmailAddressException extends ImportException {
	private static final long serialVersionUID = 6390364617955584047L;

	public InvalidEmailAddressException(ErrorMessageService service, String address) {
		super(service, ErrorMessageType.IMPORT_INVALID_EMAIL_ADDRESS, address);
	}

	/**
	 * The device name comes before the address, so messages of the two forms hold the address in
	 * different positions.
	 */
	public InvalidEmailAddressException(ErrorMessageService service, String deviceName, String address) {
		super(service, ErrorMessageType.IMPORT_INVALID_EMAIL_ADDRESS, deviceName, address);
	}

}
