/*
 * Holds the identity and routing data of one bus component: a component id, a numeric bus id, a
 * transient timestamp and a RoutingCriteria. The bus URL has no field of its own. Its getter and
 * setter go through getRoutingCriteria, and isLocalTo compares components by that stored URL.
 */
package com.mitebex.foundation.component.communication;

import com.mitebex.foundation.FoundationObject;

import java.util.List;

/**
 * <aside> The MessageBusComponentDescriptor is meta data that describes the current MessageBusComponent.
 *
 */
public class MessageBusComponentDescriptor extends FoundationObject {

    /**
     * This value is also what toString returns, so it may be null when not set.
     */
    private String componentId;

    private long messageBusId;

    /**
     * Marked transient, so Java serialization skips it and it reads back as zero after
     * deserialization.
     */
    private transient long timestamp;

    private RoutingCriteria routingCriteria;

    public String getComponentId() {
        return componentId;
    }

    public void setComponentId(String componentId) {
        this.componentId = componentId;
    }

    /**
     * Read from the routing criteria under MESSAGE_BUS_URL, so replacing the criteria with
     * setRoutingCriteria also replaces the URL.
     */
    public String getMessageBusURL() {
        return getRoutingCriteria().get(RoutingProperty.MESSAGE_BUS_URL);
    }

    public void setMessageBusURL(String url) {
        getRoutingCriteria().put(RoutingProperty.MESSAGE_BUS_URL, url);
    }

    public long getMessageBusId() {
        return messageBusId;
    }

    public void setMessageBusId(long messageBusId) {
        this.messageBusId = messageBusId;
    }

    /**
     * Two descriptors count as local when their stored bus URLs are equal. The bus ids are not
     * compared.
     */
    public boolean isLocalTo(MessageBusComponentDescriptor other) {
        return getMessageBusURL().equals(other.getMessageBusURL());
    }

    public boolean isLocalTo(String messageBusURL) {
        return getMessageBusURL().equals(messageBusURL);
    }

    /**
     * The criteria are created lazily, so this getter never returns null. After
     * setRoutingCriteria(null), the next call creates a fresh, empty instance.
     */
    public RoutingCriteria getRoutingCriteria() {
        if (routingCriteria == null) {
            routingCriteria = new RoutingCriteria();
        }
        return routingCriteria;
    }

    public void setRoutingCriteria(RoutingCriteria routingCriteria) {
        this.routingCriteria = routingCriteria;
    }

    /** Registers the component id and message bus id as equates. */
    @Override
    public List<Object> registerMyEquates() {
        // Only the component id and the bus id are passed, so the timestamp and the routing
        // criteria are not among the equates.
        return createEquatesList(getComponentId(), getMessageBusId());
    }

    public String toString() {
        return getComponentId();
    }

    /** @see MessageBusComponentDescriptor#timestamp **/
    public long getTimestamp() {
        return timestamp;
    }

    /** @see MessageBusComponentDescriptor#timestamp **/
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
