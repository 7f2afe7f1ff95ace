package com.quabelor.customerconfig.client.exceptions;

// SKELETON
public class AlreadyExistsCustomerConfigException extends Exception {
}
