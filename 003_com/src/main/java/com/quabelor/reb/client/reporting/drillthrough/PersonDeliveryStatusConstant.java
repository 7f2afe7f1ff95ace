package com.quabelor.reb.client.reporting.drillthrough;

// SKELETON
public class PersonDeliveryStatusConstant {
}
