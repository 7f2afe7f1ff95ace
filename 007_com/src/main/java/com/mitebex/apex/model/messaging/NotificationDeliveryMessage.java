/*
 * Defines what a delivery job reads from a queued message: the id of the notification, the
 * provider to deliver through, and the delay before delivery may start. It is Serializable, as
 * queued job payloads are.
 */
package com.mitebex.apex.model.messaging;

import com.mitebex.apex.model.engines.providers.ProtocolServiceProvider;

import java.io.Serializable;

/**
 * A notification put on the delivery job queue: what is delivered, the provider that delivers it
 * and the windows it may be delivered in.
 */
public interface NotificationDeliveryMessage extends Serializable {

    /**
     * Id of the notification this queued message delivers.
     */
    long getNotificationId();

    /**
     * @return the provider the notification is delivered through; its retry count is the number
     *         of times a failed delivery job is retried
     */
    ProtocolServiceProvider getServiceProvider();

    /**
     * @return 0 if the message may be delivered now, the milliseconds until the next delivery
     *         window opens, or -1 if every delivery window has closed
     */
    long calculateDelayUntilScheduledDelivery();
}
