/*
 * Declares the contract for a notification node: a tree of notifications with parent and child
 * links, a category with type tests, the originating event, per-device content, a delivery status
 * and failure type, and the event-driven process and publish steps. NotificationBase implements
 * the tree, identity, ordering and delivery-status rules, and its subclasses supply processing.
 */
package com.mitebex.apex.model.notifications;

import com.mitebex.apex.component.broker.process.scriptObjects.UserSessionStatus;
import com.mitebex.apex.component.communication.NotificationCommodity;
import com.mitebex.apex.component.notification.resolution.engine.Node;
import com.mitebex.apex.model.devices.DeviceType;
import com.mitebex.apex.model.event.Event;

import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Comparable is raw; NotificationBase casts the argument to NotificationBase and orders later
 * creation dates first.
 */
public interface Notification extends Node, Comparable {

    public long getId();

    public void setId(long id);

    public Date getCreationDate();

    public void setCreationDate(Date creationDate);

    public Iterator<Notification> getChildrenIterator();

    public Set<Notification> getChildren();

    public void setChildren(Set<Notification> children);

    public Notification getParent();

    public void setParent(Notification parent);

    public Notification removeChild(Notification child);

    public boolean addChild(Notification child);

    /**
     * Fills the given map with every descendant keyed by id; NotificationBase throws when an id is
     * already present.
     */
    public void addChildrenToIndex(ConcurrentHashMap<Long, Notification> notificationIndex);

    public void process(NotificationEvent notifEvent);

    public Set<Notification> publish(NotificationEvent event);

    public NotificationCategory getCategory();

    public boolean isRecipientNotification();

    public boolean isGroupNotification();

    public boolean isPersonNotification();

    public boolean isTeamNotification();

    public boolean isDeviceNotification();

    public Event getEvent();

    public void setEvent(Event event);

    /**
     * NotificationBase returns 0 when no event is attached.
     */
    public long getEventId();

    public Map<DeviceType, NotificationCommodity> getDeviceContent();

    public void setDeviceContent(Map<DeviceType, NotificationCommodity> deviceContent);

    public boolean isActiveState();

    public boolean isCompleted();

    public DeliveryStatus getDeliveryStatus();

    /**
     * In NotificationBase, setDeliveryStatus follows a fixed set of forward transitions and
     * ignores all others, while overrideDeliveryStatus assigns the value unconditionally.
     */
    public void setDeliveryStatus(DeliveryStatus deliveryStatus);

    public void overrideDeliveryStatus(DeliveryStatus deliveryStatus);

    public long getVersion();

    public void setFailureType(UserSessionStatus status);

    public UserSessionStatus getFailureType();

    public String getDebugString();

    public String getCompanyName();

    public void setCompanyName(String companyName);

    public boolean isTerminated();

    public void terminate();
}
