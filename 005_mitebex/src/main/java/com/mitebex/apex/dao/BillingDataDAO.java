/*
 * Two population steps, one for billing data in general and one for voice billing, each returning
 * an int.
 */
package com.mitebex.apex.dao;

public interface BillingDataDAO {

    int populateBillingData();

    int populateVoiceBilling();
}
