package com.quabelor.customerconfig.client.exceptions;

/**
 * Stand-in for the exception of the customer-config service client (an outside service whose client
 * library is not available): any other failure of the service.
 */
public class OtherCustomerConfigException extends Exception {

    private static final long serialVersionUID = 1L;

    public OtherCustomerConfigException(String message) {
        super(message);
    }
}
