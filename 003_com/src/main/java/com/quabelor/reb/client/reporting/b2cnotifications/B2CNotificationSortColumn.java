/*
 * Extends the generic sort column with the B2C attribute each column maps to. Callers must handle
 * null for columns that cannot be sorted.
 */
package com.quabelor.reb.client.reporting.b2cnotifications;

import com.quabelor.reb.client.event.B2CNotificationAttribute;
import com.quabelor.reb.client.reporting.NotificationSortColumn;

/**
 * A column of a B2C notification report and the notification attribute it shows; null for a
 * column that cannot be sorted.
 */
public interface B2CNotificationSortColumn extends NotificationSortColumn {

    B2CNotificationAttribute getNotificationAttribute();
}
