package com.quabelor.reb.client.reporting.drillthrough;

// SKELETON
public enum PersonDeliveryStatus {
    DELIVERED, FAILED, RESPONDED, PENDING;
}
