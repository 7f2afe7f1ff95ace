/*
 * Declares a single billing data processing operation that returns an int.
 */
package com.mitebex.apex.services;

public interface BillingDataService {

    int processBillingData();
}
