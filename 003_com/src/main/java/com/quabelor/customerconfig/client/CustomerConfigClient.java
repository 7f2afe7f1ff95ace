package com.quabelor.customerconfig.client;

// SKELETON
public class CustomerConfigClient {
}
