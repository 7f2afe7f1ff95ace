package com.quabelor.customerconfig.client.command;

// SKELETON
public class XmCustomerInstance {
}
