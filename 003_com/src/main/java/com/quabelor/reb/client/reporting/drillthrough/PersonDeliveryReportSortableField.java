package com.quabelor.reb.client.reporting.drillthrough;

// SKELETON
public enum PersonDeliveryReportSortableField {
    PERSON_NAME;
}
