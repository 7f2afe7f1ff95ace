/*
 * Unchecked exception for a missing customer, carrying a message and the client's not-found
 * exception as its cause.
 */
package com.quabelor.customerconfig;

import com.quabelor.customerconfig.client.exceptions.NotFoundCustomerConfigException;

public class CustomerDoesNotExistException extends RuntimeException {
	public CustomerDoesNotExistException(String msg, NotFoundCustomerConfigException notFoundCustomerConfigException) {
		super(msg, notFoundCustomerConfigException);
	}
}
