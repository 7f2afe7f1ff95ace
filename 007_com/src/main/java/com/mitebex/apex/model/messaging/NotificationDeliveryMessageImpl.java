/*
 * Carries everything a delivery job needs as a serializable bean, and works out from its delivery
 * windows whether delivery must wait. The no-argument calculateDelayUntilScheduledDelivery reads
 * the system clock and passes the time to the overload, which scans every window once. The two
 * list setters replace null with an empty list and the fields start as empty lists, so neither
 * list is ever null, and the delay calculation can call isEmpty without a null check.
 */
package com.mitebex.apex.model.messaging;

import com.mitebex.apex.model.engines.providers.ProtocolServiceProvider;
import com.quabelor.reb.client.panel.ResponseChoice;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A notification put on the delivery job queue: the notification and its event, the address and
 * content to deliver, the response choices offered, the provider and the delivery windows. With no
 * delivery window the message may be delivered at once.
 */
public class NotificationDeliveryMessageImpl implements NotificationDeliveryMessage {

    private static final long serialVersionUID = -2878474693342410215L;

    /**
     * A period the message may be delivered in; an open end means no end.
     */
    public static class DeliveryWindow implements Serializable {
        private static final long serialVersionUID = 6650139187706862553L;

        /**
         * A null start counts as already begun; calculateDelayUntilScheduledDelivery reads it as
         * Long.MIN_VALUE.
         */
        private final Date start;
        private final Date end;

        public DeliveryWindow(Date start, Date end) {
            this.start = start;
            this.end = end;
        }

        public Date getStart() {
            return start;
        }

        public Date getEnd() {
            return end;
        }
    }

    private long notificationId;
    private long eventId;
    private String address;
    private String content;
    private List<ResponseChoice> responseChoices = new ArrayList<ResponseChoice>();
    private ProtocolServiceProvider serviceProvider;
    private List<DeliveryWindow> deliveryWindows = new ArrayList<DeliveryWindow>();

    @Override
    public long getNotificationId() {
        return notificationId;
    }

    public void setNotificationId(long notificationId) {
        this.notificationId = notificationId;
    }

    public long getEventId() {
        return eventId;
    }

    public void setEventId(long eventId) {
        this.eventId = eventId;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public List<ResponseChoice> getResponseChoices() {
        return responseChoices;
    }

    public void setResponseChoices(List<ResponseChoice> responseChoices) {
        this.responseChoices = responseChoices == null ? new ArrayList<ResponseChoice>() : responseChoices;
    }

    @Override
    public ProtocolServiceProvider getServiceProvider() {
        return serviceProvider;
    }

    public void setServiceProvider(ProtocolServiceProvider serviceProvider) {
        this.serviceProvider = serviceProvider;
    }

    public List<DeliveryWindow> getDeliveryWindows() {
        return deliveryWindows;
    }

    public void setDeliveryWindows(List<DeliveryWindow> deliveryWindows) {
        this.deliveryWindows = deliveryWindows == null ? new ArrayList<DeliveryWindow>() : deliveryWindows;
    }

    @Override
    public long calculateDelayUntilScheduledDelivery() {
        // Pass a fixed time to the overload instead when a repeatable result is needed.
        return calculateDelayUntilScheduledDelivery(System.currentTimeMillis());
    }

    /**
     * The delay as seen at the given time (milliseconds since the epoch).
     */
    public long calculateDelayUntilScheduledDelivery(long now) {
        // No windows means no restriction, so the message may go at once.
        if (deliveryWindows.isEmpty()) {
            return 0;
        }
        // -1 marks that no future window has been seen yet; it stays -1 if every window has ended.
        long delay = -1;
        for (DeliveryWindow window : deliveryWindows) {
            // A null start maps to Long.MIN_VALUE so the window is already open, and a null end
            // maps to Long.MAX_VALUE so it never closes.
            long start = window.getStart() == null ? Long.MIN_VALUE : window.getStart().getTime();
            long end = window.getEnd() == null ? Long.MAX_VALUE : window.getEnd().getTime();
            // The end is exclusive: a window ending exactly at now counts as closed and is
            // skipped.
            if (end <= now) {
                continue;
            }
            // Any window open now ends the scan with 0, whatever the other windows hold; for
            // example, now = 1000 with window [500, 2000) returns 0.
            if (start <= now) {
                return 0;
            }
            // Keeps the smallest wait among future windows; for example, now = 1000 with windows
            // [5000, 6000) then [3000, 4000) sets delay to 4000, then to 2000, and returns 2000
            // ms.
            if (delay == -1 || start - now < delay) {
                delay = start - now;
            }
        }
        // Returns -1 when every window ended at or before now, for example now = 1000 with only
        // [0, 1000).
        return delay;
    }
}
