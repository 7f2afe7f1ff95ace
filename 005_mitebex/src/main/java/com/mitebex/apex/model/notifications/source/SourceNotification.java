package com.mitebex.apex.model.notifications.source;

import com.mitebex.apex.component.communication.NotificationCommodity;
import com.mitebex.apex.model.Recipient;
import com.mitebex.apex.model.Subscription;
import com.mitebex.apex.model.devices.DeviceType;
import com.mitebex.apex.model.event.Event;
import com.mitebex.apex.model.notifications.Notification;
import com.mitebex.apex.model.notifications.NotificationEvent;
import com.mitebex.apex.model.notifications.NotificationPriority;
import com.mitebex.apex.model.scripts.Script;
import com.mitebex.apex.services.node.NotificationService;
import com.mitebex.foundation.interpreter.invoqscript.ScriptInterpreterFactory;
import com.mitebex.foundation.interpreter.invoqscript.ScriptObject;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Per-notification data lives here because the SourceNotificationState instances are shared
 * constants. Those states read and update these fields while handling each event.
 */
public interface SourceNotification extends Notification {

	/**
	 * Assigns all recipients to be associated with the notification.  Should
	 * be called before any processing begins.
	 * 
	 * @param recipients the recipients.
	 */
	public void setRecipients(Set<Recipient> recipients);
	
	/**
	 * Returns the recipients associated with the notification.
	 * 
	 * @return the recipients.
	 */
	public Set<Recipient> getRecipients();
	
	/**
	 * Adds a recipient.
	 * 
	 * @param recipient the recipient.
	 * @return true if the recipient was added, false otherwise.
	 */
	public boolean addRecipient(Recipient recipient);
	
	/**
	 * Sets the notification state.
	 * 
	 * @param state the state to set.
	 */
	public void setState(SourceNotificationState state);
	
	/**
	 * Returns the notification state.
	 * 
	 * @return state the current state of the notification.
	 */
	public SourceNotificationState getState();
	
	/**
	 * Process the notification event by invoking the source notification state.
	 * 
	 * @param event the event to be processed.
	 */
	@Override
	public void process(NotificationEvent event);
	
	/**
	 * Returns the event id associated with the source notification.
	 * 
	 * @return the event id of the source notification.
	 */
	@Override
	public long getEventId();
	
	/**
	 * Returns the originating event's domain.
	 * 
	 * @return the domain.
	 */
	public String getEventDomainName();
	
	/**
	 * @return the deviceFilters
	 */
	public Set<String> getDeviceFilters();

	/**
	 * @param deviceFilters the deviceFilters to set
	 */
	public void setDeviceFilters(Set<String> deviceFilters);

	/**
	 * @return the emergencyDeviceUsage
	 */
	public boolean isEmergencyDeviceUsage();
	
	/**
	 * @param emergencyDeviceUsage This is used to set the actual overall packet information whether to use emergency or not. 
	 * So do not overwrite this value when using runtime manual or subscription overrides as this is used to propagate the
	 * values to the parent/child notification recipients
	 */
	public void setEmergencyDeviceUsage(boolean emergencyDeviceUsage);
	
	/**
	 * The runtime emergencyDeviceUsage override used to keep track of user overrides of package 
	 * emergency usage.
	 * 
	 * @return true if the emergency device usage is overridden.
	 */
	public boolean isEmergencyDeviceUsageOverride();
	
	/**
	 * Sets the override usage of the notification without changing the overall 
	 * emergency flag.
	 * 
	 * @param emergencyDeviceUsageOverride the override value.
	 */
	public void setEmergencyDeviceUsageOverride(boolean emergencyDeviceUsageOverride);
	
	/**
	 * Returns the escalation override name associated with the unique source notification.
	 * 
	 * @return the escalationOverride
	 */
	public String getEscalationOverride();

	/**
	 * Sets the escalation override name.
	 * 
	 * @param escalationOverride the escalationOverride to set
	 */
	void setEscalationOverride(String escalationOverride);
	
	/**
	 * Returns whether or not to override escalation devices.
	 * 
	 * @return true if devices should be overridden, false otherwise.
	 */
	public boolean isAllowDuplicateOverride();

	/**
	 * Sets whether or not to override the escalation devices.
	 * 
	 * @param allowDuplicateOverride true to override, false otherwise.
	 */
	void setAllowDuplicateOverride(boolean allowDuplicateOverride);
	
	/**
	 * Returns whether or not the notification is allowed escalation.
	 * 
	 * @return true if it can't process escalations, false otherwise.
	 */
	public boolean isAllowDuplicated();

	/**
	 * Sets whether or not the notification should allow escalations.
	 * 
	 * @param allowDuplicate true to allow.
	 */
	void setAllowDuplicate(boolean allowDuplicate);
	
	/**
	 * Whether or not to allow escalations.
	 * 
	 * @return true to allow.
	 */
	public boolean getAllowDuplicate();

	/**
	 * Returns the generic notification content.
	 * 
	 * @return the generic notification.
	 */
	public NotificationCommodity getGenericContent();
	
	/**
	 * Sets the generic notification content.
	 * 
	 * @param genericContent the generic notification content.
	 */
	public void setGenericContent(NotificationCommodity genericContent);
	
	/**
	 * Returns whether we should ignore device delays.
	 * 
	 * @return true if ignored, false otherwise.
	 */
	public boolean isIgnoreDeviceDelays();

	/**
	 * Sets the ignore device delay flag.
	 * 
	 * @param ignoreDeviceDelays true if should be ignored.
	 */
	public void setIgnoreDeviceDelays(boolean ignoreDeviceDelays);

	/**
	 * Returns whether we will allow timeframes to be processed.
	 * 
	 * @return true if allowed, false otherwise.
	 */
	public boolean isTimeframeOverride();

	/**
	 * Sets whether we will process timeframes.
	 * 
	 * @param timeframeOverride true to process.
	 */
	public void setTimeframeOverride(boolean timeframeOverride);

	/**
	 * Returns the recipient id associated with the source notification's last read activity.
	 * 
	 * @return the id.
	 */
	public Long getLastUpdateRecipientId();

	/**
	 * Assigns the recipient id associated with the source notification's last read activity.
	 * 
	 * @param lastUpdateRecipientId the id to assign.
	 */
	public void setLastUpdateRecipientId(Long lastUpdateRecipientId);

	/**
	 * Returns the last update date of the notification.
	 * 
	 * @return the date.
	 */
	public Date getLastUpdateDate();

	/**
	 * Assigns the  last update date of the notification.
	 * 
	 * @param lastUpdateDate the date to set.
	 */
	public void setLastUpdateDate(Date lastUpdateDate);

	public void setRelatedSubscription(Subscription relatedSubscription);
	
	public Subscription getRelatedSubscription();

	public boolean isActive();
	
	public void setActive(boolean active);

	public Script getPresentationScript();

	public void setPresentationScript(Script presentationScript);
	
	/**
	 * Sets the device type presentation script that should be used
	 * for that device type.
	 * 
	 * @param deviceType the device type.
	 * @param presentationScript the notification.
	 */
	public void setDeviceTypePresentationScript(DeviceType deviceType, Script presentationScript);
	
	/**
	 * Returns the presentation script to use per device type.
	 * 
	 * @return the device type and presentation script map.
	 */
	public Map<DeviceType, Script> getDeviceTypePresentationScript();

	/**
	 * Retrieves the presentation script to use for the device type.
	 * 
	 * @param deviceType the device type.
	 * @return the presentation script
	 */
	public Script retrievePresentationScript(DeviceType deviceType);
	
	public Script getResponseScript();

	public void setResponseScript(Script responseScript);
	
	/**
	 * Retrieves the event that is related to the source notification.
	 * 
	 * @return the event.
	 */
	@Override
	public Event getEvent();
	
	/**
	 * Assigns the event.
	 * 
	 * @param event the event to assign.
	 */
	@Override
	public void setEvent(Event event);

	/**
	 * Provides a list of recipients and links the recipients to the notification.
	 * 
	 * @param repIdList list of recipient ids to link.
	 */
	public void link (List<String> repIdList);

	public Set<String> getTargetedRecipients();

	public void setTargetedRecipients(Set<String> targetedRecipients);

	/**
	 * When false, SourceNotificationState logs successful-delivery and delivery-failure events at
	 * debug level and returns without posting them to the process broker. Responses and device
	 * events are forwarded either way.
	 */
	public boolean isHandleDeliveryEvents();

	/**
	 * @param handleDeliveryEvents the handleDeliveryEvents to set
	 */
	public void setHandleDeliveryEvents(boolean handleDeliveryEvents);


	public int getNextNotificationOrder();
	
	
	/**
	 * Checks the current process priority to ensure the notification with the supplied priority can be 
	 * processed at this time.  This is used to emulate process priority, by holding jobs until the process
	 * job with a higher priority completes.  The process priority is checked each time a poll occurs for
	 * all recipients.
	 * 
	 * @param notificationPriority the priority of the notification.
	 * @return true if the the notification can be processed, or false.
	 */
	public boolean canProcessWithCurrentPriority(NotificationPriority notificationPriority);
	
	/**
	 * Returns the priority type used by the notification process scheduler to prioritize 
	 * processing of the underlying notification.
	 * 
	 * @return the notification priority.
	 */
	public NotificationPriority getPriority();

	/**
	 * Assigns the priority type.
	 * 
	 * @param priority the priority type.
	 */
	public void setPriority(NotificationPriority priority);
	
	/**
	 * Returns the poll interval.
	 * 
	 * @return the poll interval.
	 */
	public int getPollInterval();
	
	/**
	 * Assigns the poll interval.
	 * 
	 * @param pollInterval the interval between polls.
	 */
	public void setPollInterval(int pollInterval);
	
	/**
	 * Returns the poll period.
	 * 
	 * @return the poll period.
	 */
	public int getPollPeriod();

	/**
	 * Assigns the poll period.
	 * 
	 * @param pollPeriod the poll period.
	 */
	public void setPollPeriod(int pollPeriod);
	
	/**
	 * Returns the notification end date.
	 * 
	 * @return the notification end date.
	 */
	public Date getNotificationEndDate();
	
	/**
	 * Assigns a notification end date.
	 * 
	 * @param endDate the notification end date.
	 */
	public void setNotificationEndDate(Date endDate);

	public Set<ScriptObject> retrieveAssociatedScriptObjects(NotificationService notificationService,
			ScriptInterpreterFactory interpreterFactory);
	
	
	/**
	 * Returns the script object key used to store the common script object used across all
	 * child notifications and the source notification.  This value is stored upon the first 
	 * script object retrieval.
	 * 
	 * @return the script object key.
	 */
	public String getScriptObjectKey();
	
	/**
	 * Assigns a script object key to be used to store the common script object.
	 * 
	 * @param scriptObjectKey the script object key.
	 */
	public void setScriptObjectKey(String scriptObjectKey);
	
	/**
	 * Returns a list of event scripts to process.
	 * 
	 * @return event scripts.
	 */
	public Set<Script> getEventScripts();

	/**
	 * If the lock manager is value, will return reference to it.  Otherwise
	 * creates a new manager.
	 * 
	 * @return an instance of the notification lock manager.
	 */
	public NotificationLockManager getLockManager ();
	
	/**
	 * getLockManager creates a manager only when none is held, so a manager set here is the one
	 * later callers share.
	 */
	public void setLockManager (NotificationLockManager lockMngr);
	
	/**
	 * Indicates whether notifications are allowed outside of the recipients' coverage.
	 * 
	 * @return true if allowed, false otherwise.
	 */
	public boolean isAllowOutOfCoverageNotifications();
	
	/**
	 * Updates whether notifications are allowed outside of the recipients' coverage.
	 * 
	 * @param valid true if they are allowed, false otherwise.
	 */
	public void setAllowOutOfCoverageNotifications(boolean valid);
}
