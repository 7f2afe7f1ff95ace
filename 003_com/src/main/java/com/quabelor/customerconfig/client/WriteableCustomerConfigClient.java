package com.quabelor.customerconfig.client;

// SKELETON
public class WriteableCustomerConfigClient {
}
