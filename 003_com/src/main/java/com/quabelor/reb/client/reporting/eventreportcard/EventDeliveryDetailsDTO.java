package com.quabelor.reb.client.reporting.eventreportcard;

// SKELETON
public class EventDeliveryDetailsDTO {
}
