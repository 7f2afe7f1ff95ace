/*
 * Enumerates statuses a notification event can carry, from provider and device delivery outcomes
 * to control steps such as SUSPEND, RESUME, ESCALATE and REQUEUE.
 */
package com.mitebex.apex.model.notifications;

public enum NotificationEventStatus {
    PROVIDER_DELIVERED,
    PROVIDER_QUEUED,
    DEVICE_DELIVERED,
    DEVICE_READ,
    QUERY_PROVIDER,
    CONNECTION_FAILURE,
    PROVIDER_TIMEOUT,
    DEVICE_ATTEMPT_FAILURE,
    DELIVERY_FAILURE,
    QUERY_FAILURE,
    SUCCESSFUL_DELIVERY,
    RECEIVED_RESPONSE,
    DELINKED,
    PUBLISH,
    DELIVERED,
    SUSPEND,
    RESUME,
    ESCALATE,
    CHECK_COVERAGE,
    RECIPIENT_DELETED,
    PHONE_DELIVERY, REQUEUE, DISPATCHED;
}
