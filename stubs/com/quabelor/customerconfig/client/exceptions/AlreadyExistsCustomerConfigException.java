package com.quabelor.customerconfig.client.exceptions;

/**
 * Stand-in for the exception of the customer-config service client (an outside service whose client
 * library is not available): the customer entry already exists.
 */
public class AlreadyExistsCustomerConfigException extends Exception {

    private static final long serialVersionUID = 1L;

    public AlreadyExistsCustomerConfigException(String message) {
        super(message);
    }
}
