package com.quabelor.reb.client.reporting.b2cnotifications;

// SKELETON
public interface B2CNotificationSortColumn {
}
