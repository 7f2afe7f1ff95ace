package com.mitebex.foundation.component.communication;

import com.mitebex.foundation.FoundationObject;

/**
 * Fully specified name for a messaging component consisting of the Component ID and message bus ID.  Equality
 * checks are based on the component id and message bus id.
 */
public class MessageBusComponentDescriptor extends FoundationObject {
    //Component Id
    private String componentId;
    //Identifies the MessageBus of this component
    private long messageBusId;
    //Used for subscription updates to determine which subscription is latest
    private transient long timestamp;

    //Any additional properties used to determine message routing
    private RoutingCriteria routingCriteria;

    public String getComponentId() {
        return componentId;
    }

    public void setComponentId(String name) {
        this.componentId = name;
    }

    /**
     * The URL is kept in the routing criteria, not in a field, so it is null until set and changes
     * whenever the routing criteria are replaced.
     */
    public String getMessageBusURL() {
        return getRoutingCriteria().get(RoutingProperty.MESSAGE_BUS_URL);
    }

    public void setMessageBusURL(String newMBusURL) {
        getRoutingCriteria().put(RoutingProperty.MESSAGE_BUS_URL, newMBusURL);
    }

    public long getMessageBusId() {
        return messageBusId;
    }

    public void setMessageBusId(long newMBusId) {
        this.messageBusId = newMBusId;
    }

    /**
     * Two descriptors count as local when their bus URLs match, even if their component ids
     * differ. This throws NullPointerException when this descriptor has no URL; a null URL on the
     * other side just gives false.
     */
    public boolean isLocalTo(MessageBusComponentDescriptor other) {
        return getMessageBusURL().equals(other.getMessageBusURL());
    }

    public boolean isLocalTo(String URL) {
        return getMessageBusURL().equals(URL);
    }

    /**
     * Created lazily, so callers never get null here. After setRoutingCriteria(null), the next
     * call starts a fresh empty set and any earlier URL is lost.
     */
    public RoutingCriteria getRoutingCriteria() {
        if (this.routingCriteria == null) {
            this.routingCriteria = new RoutingCriteria();
        }
        return routingCriteria;
    }

    public void setRoutingCriteria(RoutingCriteria routingCriteria) {
        this.routingCriteria = routingCriteria;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MessageBusComponentDescriptor)) {
            return false;
        }

        MessageBusComponentDescriptor that = (MessageBusComponentDescriptor) o;

        // Equality uses only the bus id and component id. Timestamp and routing criteria,
        // including the URL, are ignored, so descriptors that differ only by URL are equal.
        if (this.messageBusId != that.messageBusId) {
            return false;
        }
        if (this.componentId != null ? !this.componentId.equals(that.componentId) : that.componentId != null) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Folds the high 32 bits of the long into the low ones, then mixes in the component id,
        // matching the fields used by equals.
        int result = (int) (messageBusId ^ (messageBusId >>> 32));
        result = 31 * result + (componentId != null ? componentId.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return getComponentId();
    }

    /**
     * Get the timestamp for this descriptor
     */
    public long getTimestamp() {
        return this.timestamp;
    }

    /**
     * Set the timestamp for this descriptor
     */
    public void setTimestamp(long ts) {
        this.timestamp = ts;
    }

}
