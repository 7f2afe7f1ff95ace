/*
 * Response for one target notification of an event, reporting status, the responding node's id,
 * name and response time, a serial number, a failure flag and a component type. Extra values
 * travel in a NotificationCommodity as keyed fields: typed setters write into it, and typed
 * getters read from it after ensureValid, returning a fixed default when the key is absent. Its
 * routing score prefers the consumer node that owns the target notification, cached after the
 * first lookup, and it always reports itself as an immediate post.
 */
package com.mitebex.apex.component.communication.messages;

import com.mitebex.apex.component.ComponentType;
import com.mitebex.apex.component.communication.NotificationCommodity;
import com.mitebex.apex.model.notifications.EventType;
import com.mitebex.apex.model.notifications.NotificationEventStatus;
import com.mitebex.foundation.component.communication.MessageBusMessageImpl;
import com.mitebex.foundation.component.communication.RoutingCriteria;
import com.mitebex.foundation.component.communication.RoutingHelper;
import com.mitebex.foundation.component.communication.RoutingProperty;
import com.mitebex.foundation.log.SuppressExceptionLogging;

import java.util.ArrayList;
import java.util.List;

public class ProcessNotificationResponseMessage extends MessageBusMessageImpl {

    private long eventId;

    private NotificationCommodity notificationCommodity = new NotificationCommodity();

    private long targetNotification;

    @Deprecated
    private EventType eventType = EventType.NOTIFICATION;

    private NotificationEventStatus status;

    /**
     * Owner node of targetNotification, set by the first scoring call that reaches the lookup and
     * never cleared, so the target id must be set before scoring; transient, so Java serialization
     * drops it.
     */
    private transient Long cachedId;

    private String message;

    private long nodeId;

    private long responseTime;

    private String nodeName;

    /**
     * Starts at -1 rather than 0 until setSerialNumber is called.
     */
    private int serialNumber = -1;

    private boolean protocolProviderFailure;

    private ComponentType componentType;

    /**
     * Returns 3 when NODE_ID parses to the owner of targetNotification and more than one consumer
     * exists, otherwise 1. Example: two consumers, NODE_ID "5", owner 5 gives 3; owner 8 or no
     * owner found gives 1. routingCriteria must be non-null, as it is read before the try.
     */
    @SuppressExceptionLogging
    public int scoreSubscriber(RoutingCriteria routingCriteria, RoutingHelper routingHelper) {
        final String strId = routingCriteria.get(RoutingProperty.NODE_ID);
        if (strId == null || routingHelper == null || routingHelper.getNumberOfConsumers() <= 1) {
            return 1;
        } else {
            try {

                final long senderNodeId = Long.parseLong(strId);
                if (cachedId == null) {
                    cachedId = routingHelper.getNotificationOwnerId(targetNotification);
                }
                // The null check comes first so that unboxing cachedId for the by-value comparison
                // cannot throw.
                if (cachedId == null || cachedId != senderNodeId) {
                    return 1;
                } else {
                    return 3;
                }

            } catch (Exception e) {
                // any failure falls back to the default score
            }
            return 1;
        }
    }

    public long getTargetNotificationId() {
        return targetNotification;
    }

    public void setTargetNotificationId(long targetNotification) {
        this.targetNotification = targetNotification;
    }

    public NotificationEventStatus getStatus() {
        return status;
    }

    public void setStatus(NotificationEventStatus status) {
        this.status = status;
    }

    public long getEventId() {
        return eventId;
    }

    public void setEventId(long eventId) {
        this.eventId = eventId;
    }

    /**
     * Typed getters share one pattern: ensureValid first, then read the key only if the commodity
     * reports it exists, so an absent key yields null here, and an empty list, 0, false or 0.0f in
     * the getters below.
     */
    public String getStringValue(String key) {
        String value = null;
        ensureValid();
        if (getNotificationCommodity().fieldExists(key)) {
            value = getNotificationCommodity().getStringValue(key);
        }
        return value;
    }

    public List<String> getStringListValue(String key) {
        List<String> value = new ArrayList<String>();
        ensureValid();
        if (getNotificationCommodity().fieldExists(key)) {
            value = getNotificationCommodity().getStringListValue(key);
        }
        return value;
    }

    public int getIntegerValue(String key) {
        int value = 0;
        ensureValid();
        if (getNotificationCommodity().fieldExists(key)) {
            value = getNotificationCommodity().getIntValue(key);
        }
        return value;
    }

    public boolean getBooleanValue(String key) {
        boolean value = false;
        ensureValid();
        if (getNotificationCommodity().fieldExists(key)) {
            value = getNotificationCommodity().getBooleanValue(key);
        }
        return value;
    }

    public float getFloatValue(String key) {
        float value = 0.0f;
        ensureValid();
        if (getNotificationCommodity().fieldExists(key)) {
            value = getNotificationCommodity().getFloatValue(key);
        }
        return value;
    }

    /**
     * Typed setters write straight into the commodity with addData under the given key.
     */
    public void setStringValue(String key, String value) {
        getNotificationCommodity().addData(key, value);
    }

    public void setStringListValue(String key, List<String> value) {
        getNotificationCommodity().addData(key, value);
    }

    public void setIntegerValue(String key, int value) {
        getNotificationCommodity().addData(key, value);
    }

    public void setBooleanValue(String key, boolean value) {
        getNotificationCommodity().addData(key, value);
    }

    public void getFloatValue(String key, float value) {
        getNotificationCommodity().addData(key, value);

    }

    /**
     * Backing store for every typed getter and setter; it starts as an empty commodity and the
     * class has no setter to replace it.
     */
    public NotificationCommodity getNotificationCommodity() {
        return notificationCommodity;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public long getNodeId() {
        return nodeId;
    }

    public void setNodeId(long nodeId) {
        this.nodeId = nodeId;
    }

    /**
     * Fixed at true whatever the message holds; there is no setter.
     */
    public boolean isImmediatePost() {
        return true;
    }

    public long getResponseTime() {
        return responseTime;
    }

    public void setResponseTime(long responseTime) {
        this.responseTime = responseTime;
    }

    public String getNodeName() {
        return nodeName;
    }

    public void setNodeName(String nodeName) {
        this.nodeName = nodeName;
    }

    public int getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(int serialNumber) {
        this.serialNumber = serialNumber;
    }


    public boolean isProtocolProviderFailure() {
        return protocolProviderFailure;
    }

    public void setProtocolProviderFailure(boolean protocolProviderFailure) {
        this.protocolProviderFailure = protocolProviderFailure;
    }

    public ComponentType getComponentType() {
        return componentType;
    }

    public void setComponentType(ComponentType componentType) {
        this.componentType = componentType;
    }
}
