/*
 * Unchecked wrapper for a customer config client failure, keeping that failure as its cause.
 */
package com.quabelor.customerconfig;

import com.quabelor.customerconfig.client.exceptions.OtherCustomerConfigException;

public class CustomerConfigUnavailableException extends RuntimeException {
	public CustomerConfigUnavailableException(OtherCustomerConfigException occe) {
		super(occe);
	}
}
