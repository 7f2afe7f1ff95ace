/*
 * Carries a node's response about one target notification: its delivery status, outcome details,
 * timing, tokens and audit data. Named values are carried in a notification commodity. Setting the
 * target id also sets the message group, and setting the status also chooses the priority, so both
 * setters matter beyond storing a field. When several consumers compete, scoreSubscriber prefers
 * the node that owns the target notification. It caches the owner on the instance, so
 * setTargetNotificationId should come before the message is first scored. The typed value getters
 * return fixed defaults for fields the commodity does not contain.
 */
package com.mitebex.apex.component.communication.messages;

import com.mitebex.apex.audit.TelviRoAuditEventType;
import com.mitebex.apex.component.ComponentType;
import com.mitebex.apex.component.communication.NotificationCommodity;
import com.mitebex.apex.model.notifications.EventType;
import com.mitebex.apex.model.notifications.NotificationEventStatus;
import com.mitebex.foundation.component.communication.MessageBusMessageImpl;
import com.mitebex.foundation.component.communication.RoutingCriteria;
import com.mitebex.foundation.component.communication.RoutingHelper;
import com.mitebex.foundation.component.communication.RoutingProperty;
import com.mitebex.foundation.type.Priority;

import java.util.ArrayList;
import java.util.List;

public class ProcessNotificationResponseMessage
        extends MessageBusMessageImpl
{
    public static final long INVALID_NOTIFICATION_ID_FOR_DEVICE_RESPONSE = -1l;
    public static final String DEACTIVATION_ERROR_CODE = "deactivationErrorCode:";

    private NotificationEventStatus status;
    /**
     * Starts non-null and has no setter here, so the typed value accessors can call it without a
     * null check.
     */
    private NotificationCommodity notificationCommodity = new NotificationCommodity();
    private long targetNotification;
    @Deprecated
    private EventType eventType = EventType.NOTIFICATION;
    private String message;
    
    // TODO: make this Reference (similar to device log service)
    private long eventId;
    
    // TODO: replace with node ref
    private long nodeId;
    private String nodeName;
    private long responseTime;

    /**
     * Owner node id from the first successful lookup in scoreSubscriber. Transient, so every
     * deserialized copy resolves it again.
     */
    private transient Long cachedId;

    private boolean protocolProviderFailure;

    private ComponentType componentType;

    /**
     * Null until addToken or setTokens is called; getTokens can return null.
     */
    private List<String> tokens;
    
    private TelviRoAuditEventType auditEventType;
    private List<String> auditEventTokens;
    private int serialNumber = -1;  // no serialNumber == -1

    @Override
    public int scoreSubscriber(RoutingCriteria consumerProperties, RoutingHelper helper)
    {
        String nodeIdStr = consumerProperties.get(RoutingProperty.NODE_ID);
        if(nodeIdStr == null || helper == null || helper.getNumberOfConsumers() <= 1)
        {
            return 1;
        }

        try
        {
            long registeredNodeId = Long.parseLong(nodeIdStr);

            if(cachedId == null)
            {
                // A null owner is not cached, so the lookup repeats on later calls until it
                // succeeds.
                cachedId = helper.getNotificationOwnerId(targetNotification);
            }

            // prefer the node that owns the target notification
            if(cachedId != null && cachedId == registeredNodeId)
            {
                return 3;
            }

        }
        catch (Exception ex)
        {
            // Parse or lookup failures are logged rather than thrown, so routing still goes ahead
            // with the neutral score.
            getLogger().error(ex.toString(), ex);
        }
        return 1;
    }

    /**
     * Creates the list on the first token, so callers need not call setTokens first.
     */
    public void addToken(String token)
    {
        if(getTokens() == null)
        {
            setTokens(new ArrayList<String>());
        }
        
        getTokens().add(token);
    }


    /**
     * Gets the id of the Notification this response is relative to.
     * 
     * @return long
     */
    public long getTargetNotificationId()
    {
        return targetNotification;
    }

    /**
     * Sets the id of the Notification this response is relative to.
     * 
     * @param notificationId
     */
    public void setTargetNotificationId(long notificationId)
    {
        this.targetNotification = notificationId;
        // Responses for the same notification share one group; for id 42 the group is
        // "ProcessNotificationResponseMessage42" (no separator).
        setMessageGroup("ProcessNotificationResponseMessage" + this.targetNotification);
    }

    /**
     * Gets the current delivery status of the notification
     * 
     * @return NotificationEventStatus
     */
    public NotificationEventStatus getStatus()
    {
        return status;
    }

    /**
     * Sets the current delivery status of the notification
     * 
     * @param status sets the current delivery status of the notification
     */
    public void setStatus(NotificationEventStatus status)
    {
        this.status = status;
        // Only DELINKED responses are sent at low priority; every other status is sent as
        // critical.
        switch(status)
        {
            case DELINKED:
                setPriority(Priority.LOW);
                break;
            default:
                setPriority(Priority.CRITICAL);
                break;
        }
    }

    public long getEventId()
    {
        return eventId;
    }

    public void setEventId(long eventId)
    {
        this.eventId = eventId;
    }

    /**
     * Returns null when the commodity has no field with this name; ensureValid is called before
     * reading.
     */
    public String getStringValue(String name)
    {
        String result = null;
        ensureValid();
        if(getNotificationCommodity().fieldExists(name))
            result = getNotificationCommodity().getStringValue(name);
        return result;
    }

    /**
     * Returns an empty list, not null, when the field is absent.
     */
    public List<String> getStringListValue(String name)
    {
        List<String> result = new ArrayList<String>();
        ensureValid();
        if(getNotificationCommodity().fieldExists(name))
            result = getNotificationCommodity().getStringListValue(name);
        return result;
    }
    
    /**
     * Returns 0 for an absent field, so a missing value cannot be told apart from a stored zero.
     */
    public int getIntegerValue(String name)
    {
        int result = 0;
        ensureValid();
        if(getNotificationCommodity().fieldExists(name))
            result = getNotificationCommodity().getIntValue(name);
        return result;
    }
    
    /**
     * Returns false for an absent field.
     */
    public boolean getBooleanValue(String name)
    {
        boolean result = false;
        ensureValid();
        if(getNotificationCommodity().fieldExists(name))
            result = getNotificationCommodity().getBooleanValue(name);
        return result;
    }
    
    /**
     * Returns 0f for an absent field.
     */
    public float getFloatValue(String name)
    {
        float result = 0f;
        ensureValid();
        if(getNotificationCommodity().fieldExists(name))
            result = getNotificationCommodity().getFloatValue(name);
        return result;
    }

    public void setStringValue(String name, String variable)
    {
        getNotificationCommodity().addData(name, variable);
    }

    public void setStringListValue(String name, List<String> variable)
    {
        getNotificationCommodity().addData(name, variable);
    }
    
    public void setIntegerValue(String name, int variable)
    {
        getNotificationCommodity().addData(name, variable);
    }
    
    public void setBooleanValue(String name, boolean variable)
    {
        getNotificationCommodity().addData(name, variable);
    }

    /**
     * Stores variable under name in the notification commodity, like the other set methods.
     */
    public void getFloatValue(String name, float variable)
    {
        getNotificationCommodity().addData(name, variable);
    }

    /**
     * Returns the message's notificationCommodity Commodity
     *
     * @return NotificationCommodity
     */
    public NotificationCommodity getNotificationCommodity()
    {
        return notificationCommodity;
    }

    public String getMessage()
    {
        return message;
    }

    public void setMessage(String message)
    {
        this.message = message;
    }

    public long getNodeId()
    {
        return nodeId;
    }

    public void setNodeId(long nodeId)
    {
        this.nodeId = nodeId;
    }

    /**
     * Always true, with no backing field.
     */
    public boolean isImmediatePost()
    {
        return true;
    }

    /**
     * @return Response time in milliseconds
     */
    public long getResponseTime()
    {
        return responseTime;
    }

    /**
     * Takes the delivery time in milliseconds and stores it as the response time.
     */
    public void setResponseTime(long deliverTime)
    {
        this.responseTime = deliverTime;
    }

    public String getNodeName()
    {
        return nodeName;
    }

    public void setNodeName(String nodeName)
    {
        this.nodeName = nodeName;
    }

    public int getSerialNumber()
    {
        return serialNumber;
    }

    public void setSerialNumber(int serialNumber)
    {
        this.serialNumber = serialNumber;
    }

    public boolean isProtocolProviderFailure()
    {
        return protocolProviderFailure;
    }

    public void setProtocolProviderFailure(boolean protocolProviderFailure)
    {
        this.protocolProviderFailure = protocolProviderFailure;
    }

    public ComponentType getComponentType()
    {
        return componentType;
    }

    public void setComponentType(ComponentType componentType)
    {
        this.componentType = componentType;
    }

    public List<String> getTokens()
    {
        return tokens;
    }

    public void setTokens(List<String> tokens)
    {
        this.tokens = tokens;
    }

    public TelviRoAuditEventType getAuditEventType()
    {
        return auditEventType;
    }

    public void setAuditEventType(TelviRoAuditEventType auditEventType)
    {
        this.auditEventType = auditEventType;
    }

    public List<String> getAuditEventTokens()
    {
        return auditEventTokens;
    }

    public void setAuditEventTokens(List<String> auditEventTokens)
    {
        this.auditEventTokens = auditEventTokens;
    }
}
