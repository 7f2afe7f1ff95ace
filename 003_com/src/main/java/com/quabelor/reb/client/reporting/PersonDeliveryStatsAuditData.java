package com.quabelor.reb.client.reporting;

// SKELETON
public class PersonDeliveryStatsAuditData {
}
