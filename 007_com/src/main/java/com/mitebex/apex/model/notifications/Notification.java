package com.mitebex.apex.model.notifications;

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
 * The common interface for notifications (recipient, group, person, team and
 * device notifications).
 */
public interface Notification extends Node, Comparable {

  /**
   * This interface extends Comparable without a type argument, so compareTo receives an Object and
   * implementations must cast it.
   */
  long getId();

  void setId(long id);

  /**
   * Get the date this notification was created.
   * 
   * @return creation date
   */
  Date getCreationDate();

  void setCreationDate(Date date);

  /**
   * Fetch the sub-notifications that are children of this object. Used for
   * composite of notifications.
   * 
   * @return iterator of children
   */
  Iterator<Notification> getChildrenIterator();

  /**
   * Gets the set of child notifications
   * 
   * @return set of children
   */
  Set<Notification> getChildren();

  /**
   * Sets the children for this notification
   * 
   * @param children
   */
  void setChildren(Set<Notification> children);

  /**
   * This method returns the parent Notification object
   * 
   * @return the parent notification
   */
  Notification getParent();

  /**
   * Set the parent notification. Used for hierarchical indexing.
   * 
   * @param parent
   */
  void setParent(Notification parent);

  /**
   * Remove the given <param>childNotification<param> from this object, if it is
   * a child.
   * 
   * @return the child removed, otherwise null
   */
  Notification removeChild(Notification childNotification);

  /**
   * Add the given <param>childNotification<param> as a child to this object.
   * 
   * @param childNotification New child
   * @return whether or not the child was added
   */
  boolean addChild(Notification childNotification);

  /**
   * Populates a hash of all children and their children
   * 
   * @param index
   */
  void addChildrenToIndex(ConcurrentHashMap<Long, Notification> index);

  /**
   * Process the given event for this notification.
   * 
   * @param publishingEvent
   */
  void process(NotificationEvent publishingEvent);

  /**
   * Publish the given event for this notification. Then, if a publishing
   * notification is created, return that notification.
   * 
   * @param publishingEvent
   * @return publishing notification, otherwise null if not applicable
   */
  Set<Notification> publish(NotificationEvent publishingEvent);

  /**
   * Fetch the notification category for this notification.
   * 
   * @return notification category
   */
  NotificationCategory getCategory();

  boolean isRecipientNotification();

  boolean isGroupNotification();

  boolean isPersonNotification();

  boolean isTeamNotification();

  boolean isDeviceNotification();

  /**
   * Tells whether this notification announces the start (initiation) of an application message
   * rather than carrying the message itself. Notifications of this model are never initiation
   * messages.
   */
  default boolean isInitiation() {
    return false;
  }

  /**
   * Tells whether this notification announces the conclusion of an application message.
   * Notifications of this model are never conclusion messages.
   */
  default boolean isConclusion() {
    return false;
  }

  Event getEvent();

  void setEvent(Event event);

  long getEventId();

  /**
   * Fetches the device type to content map for this notification.
   * 
   * @return device type to content map
   */
  Map<DeviceType, NotificationCommodity> getDeviceContent();

  /**
   * Sets the device content map for this notification.
   * 
   * @param deviceContent
   */
  void setDeviceContent(Map<DeviceType, NotificationCommodity> deviceContent);

  boolean isActiveState();

  boolean isCompleted();

  DeliveryStatus getDeliveryStatus();

  void setDeliveryStatus(DeliveryStatus status);

  void overrideDeliveryStatus(DeliveryStatus status);

  /**
   * @return current db version
   */
  long getVersion();

  /**
   * Sets the last failure type that caused the notification not to go
   * Completed.
   * 
   * @param failureType
   */
  void setFailureType(FailureType failureType);

  FailureType getFailureType();

  String getDebugString();

  /**
   * The public modifier on these two methods has no effect, since interface methods are public
   * either way.
   */
  public String getCompanyName();

  public void setCompanyName(String companyName);

  boolean isTerminated();

  void terminate();
}
