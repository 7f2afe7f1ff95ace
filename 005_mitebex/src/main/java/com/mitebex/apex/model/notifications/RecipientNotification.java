/*
 * Declares the contract for a notification addressed to one recipient, built on Notification. It
 * covers the recipient and its derived id, name and type, and the link to the source notification
 * from which event id, update dates and generic content are read. It also covers navigation up the
 * parent and grandparent chain, delivery and escalation state, the recorded response history, and
 * per-device content generation through a content generator. RecipientNotificationImpl implements
 * it by delegating event data to the source notification and by forwarding escalation to
 * recipient-notification parents through processEscalationOccurred.
 */
package com.mitebex.apex.model.notifications;

import com.mitebex.apex.component.communication.NotificationCommodity;
import com.mitebex.apex.model.Contribution;
import com.mitebex.apex.model.Recipient;
import com.mitebex.apex.model.Subscription;
import com.mitebex.apex.model.TeamEscalationType;
import com.mitebex.apex.model.devices.DeviceType;
import com.mitebex.apex.model.notifications.source.SourceNotification;

import java.util.Date;
import java.util.List;

public interface RecipientNotification extends Notification {
	
	/**
	 * Sets the actual recipient for this notification.  This may not be the same as the
	 * recipient targeted by this notification.
	 */
	public void setRecipient(Recipient recipient);
	public Recipient getRecipient();
	
	/**
	 * Retrieve the recipient that this notification is intended for.  Note that this may not be the same
	 * as the actual recipient.
	 */
	public Recipient getIntendedRecipient();
	
	/**
	 * In RecipientNotificationImpl these return 0 or an empty string, not null, when no recipient
	 * is set.
	 */
	public long getRecipientId();
	public String getRecipientName();
	public String getRecipientType();

	public SourceNotification getSourceNotification();
	public void setSourceNotification(SourceNotification sourceNotification);
	
	public Subscription getRelatedSubscription();
	
	/**
	 * Each returns null when its link is missing or is not a recipient notification; the
	 * grandparent is found by applying the parent rule twice, so it is null if either step fails.
	 */
	public RecipientNotification getParentRecipientNotification();
	public RecipientNotification getGrandParentRecipientNotification();
	
	/**
	 * Each name is the getRecipientName of the parent or grandparent, and an empty string when
	 * that notification is absent.
	 */
	public String getParentRecipientNotificationName();
	public String getGrandParentRecipientNotificationName();
	
	public boolean isDelivered();
	public void setDelivered(boolean isDelivered);
	
	public boolean isActive();
	public void setActive(boolean isActive);
	
	public boolean isAttempted();
	public void setAttempted(boolean isAttempted);
	
	public boolean isEscalated();
	public void setEscalated(boolean isEscalated);
	
	public boolean isAllowDuplicated();
	public void setAllowDuplicated(boolean isAllowDuplicated);
	
	/**
	 * Get the id for the notification recipient that last updated the source notification
	 */
	public Long getLastUpdateRecipientId();
	
	public Date getLastUpdateDate();
	
	public NotificationCommodity getGenericContent();
	
	@Override
	public long getEventId();
	public String getEventDomainName();
	public String getStatus();
	
	public int getOrder();
	public void setOrder(int order);
	
	/**
	 * Responses are kept in the order they are added; getReply, getReplyTime and
	 * getReplyDeviceType read the most recently added one and return null when there are none.
	 */
	public void addNotificationResponse(String response, Date responseTime, DeviceType deviceType, Contribution contribution);
	public String getReply();
	public Date getReplyTime();
	public DeviceType getReplyDeviceType();
	public List<NotificationResponse> getNotificationResponses();
	
	/**
	 * The implementation tries this notification's own content for the type, then the source
	 * notification's device content, then the source's generic content.
	 */
	public NotificationCommodity getContent(DeviceType type);
	
	public NotificationCommodity getBrowserContent();
	public String getBrowserMessage();
	
	public int getEscalationLevel();
	public void setEscalationLevel(int level);
	public TeamEscalationType getEscalationType();
	public void setEscalationType(TeamEscalationType escalationType);
	
	/**
	 * Runs the content scripts for one device type and returns the built content, or null when the
	 * event script object is no longer valid or the scripts leave no usable message.
	 */
	public NotificationCommodity generateDeviceContent(NotificationEventContext context, Recipient rcpnt, DeviceType deviceType);
	public NotificationContentGenerator getContentGenerator();
	public void setContentGenerator(NotificationContentGenerator contentGenerator);
	
	public Date getTargetDate();
	public void setTargetDate(Date targetDate);
	
	public String getLastResponseValue();
	public void setLastResponseValue(String value);
	public Date getLastResponseReceived();
	public void setLastResponseReceived(Date lastResponseReceived);
	public Contribution getLastResponseContribution();
	public void setLastResponseContribution(Contribution contribution);
	
	public boolean isTrackPerformance();
	public void setTrackPerformance(boolean trackPerformance);
	
	public Date getFirstScheduled();
	public void setFirstScheduled(Date firstScheduled);
	
	public boolean isHasPeerEscalation();

	/** @return how many delivery attempts were made for this notification */
	public int getNumberOfAttemptsMade();

	/** @return how many replies of the recipient matched no response choice */
	public int getInvalidResponseCount();

	public void setInvalidResponseCount(int invalidResponseCount);
	public void setHasPeerEscalation(boolean hasEscalated);
	
	public boolean isHasManagerEscalation();
	public void setHasManagerEscalation(boolean hasEscalated);
	
	/**
	 * Sets the peer or manager flag where this notification's category allows, then passes the
	 * same type to a recipient-notification parent.
	 */
	public void processEscalationOccurred(TeamEscalationType escalationType);
}
