package com.quabelor.customerconfig.client.exceptions;

/**
 * Stand-in for the exception of the customer-config service client (an outside service whose client
 * library is not available): the customer or value does not exist.
 */
public class NotFoundCustomerConfigException extends Exception {

    private static final long serialVersionUID = 1L;

    public NotFoundCustomerConfigException(String message) {
        super(message);
    }
}
