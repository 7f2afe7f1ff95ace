package com.quabelor.reb.client.reporting;

// SKELETON
public interface NotificationSortColumn {
}
