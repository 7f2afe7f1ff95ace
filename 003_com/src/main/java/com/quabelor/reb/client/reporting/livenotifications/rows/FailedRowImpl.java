package com.quabelor.reb.client.reporting.livenotifications.rows;

// SKELETON
public class FailedRowImpl {
}
