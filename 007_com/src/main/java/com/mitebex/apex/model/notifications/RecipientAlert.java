/*
 * Extends Alert with delivery detail. The worker notifications are themselves RecipientAlerts, so
 * these alerts can nest, and the String status sits apart from the DeliveryStatus enum.
 */
package com.mitebex.apex.model.notifications;

import java.util.Collection;
import java.util.Date;

/**
 * An alert (notification report entry) of a notification to a recipient: its delivery status and
 * when that last changed, the notifications of the persons that worked on it, the number of
 * delivery attempts, and its status and message as shown in the browser.
 */
public interface RecipientAlert extends Alert {
    DeliveryStatus getDeliveryStatus();
    Date getDeliveryStatusChangedDate();
    Collection<RecipientAlert> getWorkerNotifications();
    int getNumberOfAttemptsMade();
    String getStatus();
    String getBrowserMessage();
}
