package com.quabelor.customerconfig.client.exceptions;

// SKELETON
public class OtherCustomerConfigException extends Exception {
}
