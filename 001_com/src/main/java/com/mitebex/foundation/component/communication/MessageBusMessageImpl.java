/*
 * Holds the routing and delivery state shared by every bus message: the posting component, its
 * routing properties, priority, group, time-to-live, attempt bookkeeping and a lazily created map
 * of extra properties. scoreSubscriber ranks a subscriber by comparing its bus URL with this
 * message's bus URL. Equality and hashing use only the poster and the routing properties, so two
 * messages with different ids or priorities can compare equal. clone makes a deep copy by writing
 * the message to XML with XStream and reading it back, then gives the copy this message's id.
 */
package com.mitebex.foundation.component.communication;

import com.mitebex.foundation.FoundationObject;
import com.mitebex.foundation.aspect.MessagePriorityInterceptor;
import com.mitebex.foundation.type.Priority;
import com.mitebex.foundation.utility.StringUtility;
import com.thoughtworks.xstream.XStream;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Abstract basic implementation of a {@link MessageBusMessage}
 */
public abstract class MessageBusMessageImpl extends FoundationObject implements MessageBusMessage {
    /**
     * Starting priority for every message; the constructor may then replace it through
     * MessagePriorityInterceptor.
     */
    private static final Priority DEFAULT_PRIORITY = Priority.MEDIUM;

    // Used for cloning; not serialized itself.
    private transient XStream xStream;

    private long id;
    private MessageBusComponentDescriptor poster;
    /**
     * Routing properties of the message itself; scoreSubscriber reads its MESSAGE_BUS_URL, and it
     * takes part in equals and hashCode.
     */
    private RoutingCriteria messageProperties = new RoutingCriteria();

    private boolean isTransient = false;
    private Long timeToLive;
    /**
     * Delivery attempt limit, 3 unless a subclass calls setConsumerDeliveryLimit.
     */
    private int consumerDeliveryLimit = 3; // delivery attempt limit
    /**
     * Null until an attempt is recorded; attempted() reports whether it has been set.
     */
    private Date attemptTime; // set/updated whenever this is attempted

    /**
     * Transient, like msgStatus and extra, so XStream leaves it out when clone serializes the
     * message.
     */
    private transient Date createdTime = new Date();
    private transient Message.Status msgStatus = Message.Status.NORMAL;
    private String companyName;
    private long orgId;

    private Priority priority = DEFAULT_PRIORITY;

    /**
     * The message group for this message.  May be null; otherwise normalized and in lower case.
     */
    private String messageGroup = null;

    /** Extra properties */
    private transient Map<Message.MsgProp, Object> extra;

    /**
     * Protected constructor and enforces clients to use one of the subclasses.
     */
    protected MessageBusMessageImpl() {
        // Field initializers have already run here, so the interceptor sees priority as MEDIUM and
        // may overwrite it; subclass fields are not yet initialized during this call.
        MessagePriorityInterceptor.updatePriority(this); // set the priority based upon the assigned interceptor
    }

    public MessageBusComponentDescriptor getPoster() {
        return poster;
    }

    public void setPoster(MessageBusComponentDescriptor poster) {
        this.poster = poster;
    }

    /**
     * Scores 0 when the subscriber has no properties or no MESSAGE_BUS_URL, 2 when its URL equals
     * this message's URL, otherwise 1. For example a subscriber on the same URL scores 2 and one
     * on another URL scores 1; if this message has no URL, any subscriber with a URL scores 1.
     */
    public int scoreSubscriber(RoutingCriteria subscriberProperties) {
        if (subscriberProperties == null) {
            return 0;
        }

        String subscriberURL = subscriberProperties
            .get(RoutingProperty.MESSAGE_BUS_URL);
        if (subscriberURL == null) {
            return 0;
        }
        else if (subscriberURL.equals(messageProperties.get(RoutingProperty.MESSAGE_BUS_URL))) {
            return 2;
        }
        else {
            return 1;
        }
    }

    /**
     * Ignores the helper and scores by URL alone.
     */
    public int scoreSubscriber(RoutingCriteria subscriberProperties, RoutingHelper helper) {
        return scoreSubscriber(subscriberProperties);
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public RoutingCriteria getMessageProperties() {
        return messageProperties;
    }

    protected void setMessageProperties(RoutingCriteria messageProperties) {
        this.messageProperties = messageProperties;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MessageBusMessageImpl)) {
            return false;
        }

        MessageBusMessageImpl that = (MessageBusMessageImpl)o;

        if (messageProperties != null ? !messageProperties.equals(that.messageProperties)
            : that.messageProperties != null) {
            return false;
        }
        // Both set: compare by component id and bus id; otherwise equal only when both are null.
        if (poster != null && that.poster != null) {
            return poster.equals(that.poster);
        }
        else {
            return poster == that.poster;
        }
    }

    @Override
    public int hashCode() {
        // Built from the same two fields equals uses, so equal messages get equal hash codes.
        int result = poster != null ? poster.hashCode() : 0;
        result = 31 * result + (messageProperties != null ? messageProperties.hashCode() : 0);
        return result;
    }


    public boolean isTransient() {
        return isTransient;
    }

    public void setTransient(boolean isTransient) {
        this.isTransient = isTransient;
    }

    protected void setConsumerDeliveryLimit(int deliveryAttemptLimit) {
        this.consumerDeliveryLimit = deliveryAttemptLimit;
    }

    public Long getTimeToLive() {
        return timeToLive;
    }

    public void setTimeToLive(Long timeToLive) {
        this.timeToLive = timeToLive;
    }

    public boolean isImmediatePost() {
        return false;
    }

    /**
     * The base implementation provides a NO-OP.
     */
    public MessageBusMessage deliveryFailed() {
        return null;
    }

    public boolean isExternalServiceRequest() {
        return false;
    }

    public Date getAttemptTime() {
        return attemptTime;
    }

    public void setAttemptTime(Date attemptTime) {
        this.attemptTime = attemptTime;
    }

    public Date getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(Date createdTime) {
        this.createdTime = createdTime;
    }

    public void setMessageStatus(Message.Status status) {
        this.msgStatus = status;
    }

    public Message.Status getMessageStatus() {
        return msgStatus;
    }

    /**
     * The base implementation does a deep cloning (including {@link MessageBusComponentDescriptor}) by using XStream
     * to perform a serialization/deserialization. However, the ID of the message is preserved in order to maintain
     * traceability.
     *
     * If internal workflow data need to be deep cloned, then this method should be overridden.
     */
    public MessageBusMessage clone() {
        // The XStream instance is reused across clones of this message; transient fields are not
        // written, so the copy gets no createdTime, message status or extra properties from this
        // one.
        XStream xs = getXStream();
        String xml = xs.toXML(this);
        MessageBusMessage deserialized = (MessageBusMessage)getXStream().fromXML(xml);
        // The id is set again on the copy so it can be traced back to this message.
        deserialized.setId(getId()); // set the ID for tracking purposes
        return deserialized;
    }

    private XStream getXStream() {
        if (xStream == null) {
            xStream = new XStream();
        }
        return xStream;
    }


    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public int getConsumerDeliveryLimit() {
        return consumerDeliveryLimit;
    }

    /**
     * Set the priority; null is rejected.
     * @param p
     */
    public void setPriority(Priority p) {
        // Rejecting null keeps the assertion in getPriority true.
        if (p == null) {
            throw new IllegalArgumentException("priority null");
        }
        this.priority = p;
    }

    public Priority getPriority() {
        assert this.priority != null;
        return this.priority;
    }

    public void setMessageGroup(String group) {
        // A non-null result of normalize is lowercased, so groups compare without regard to case;
        // getMessageGroup asserts the stored value is null, or non-empty, trimmed and lowercase.
        this.messageGroup = StringUtility.normalize(group);
        if (this.messageGroup != null) {
            this.messageGroup = this.messageGroup.toLowerCase();
        }
    }

    public String getMessageGroup() {
        assert this.messageGroup == null || this.messageGroup.length() > 0 &&
                                            this.messageGroup.length() == this.messageGroup.trim().length() &&
                                            this.messageGroup.equals(this.messageGroup.toLowerCase());
        return this.messageGroup;
    }

    public String getComponentMessageGroup() {
        return null;
    }

    public long getOrgId() {
        return this.orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public boolean attempted() {
        return (this.attemptTime != null);
    }

    public void setProperty(Message.MsgProp prop, Object value) {
        // Created on first use, so messages without extra properties carry no map.
        if (this.extra == null) {
            this.extra = new HashMap<>();
        }
        this.extra.put(prop, value);
    }

    @SuppressWarnings({"unchecked"})
    public <T> T getProperty(Message.MsgProp prop) {
        if (this.extra == null) {
            return null;
        }
        return (T)this.extra.get(prop);
    }

    public boolean isInProgress() {
        // Constant first, so a null status gives false rather than an exception.
        return Message.Status.WORKING.equals(this.msgStatus);
    }
}
