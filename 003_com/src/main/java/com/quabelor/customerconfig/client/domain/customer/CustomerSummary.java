package com.quabelor.customerconfig.client.domain.customer;

// SKELETON
public class CustomerSummary {
}
