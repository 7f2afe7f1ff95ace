/*
 * Holds the same nine constants, in the same order, as the v1 enum; only the package differs.
 */
package com.quabelor.messaging.schema.vendorresponses.v2;

/**
 * Delivery state a vendor reports for a notification; the same states as the delivery status of the model.
 */
public enum VendorResponseStatus {
    NOTIFYING,
    DELIVERED,
    DEVICE_DELIVERED,
    DEVICE_READ,
    RESPONDED,
    FAILED,
    NOT_DELIVERED,
    CANCELLED,
    HAS_REPLACEMENT
}
