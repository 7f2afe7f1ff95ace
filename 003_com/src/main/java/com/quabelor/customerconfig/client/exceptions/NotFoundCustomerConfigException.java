package com.quabelor.customerconfig.client.exceptions;

// SKELETON
public class NotFoundCustomerConfigException extends Exception {
}
