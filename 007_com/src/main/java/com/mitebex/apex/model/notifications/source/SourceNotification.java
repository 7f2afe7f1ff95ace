/*
 * Contract for the source-side notification tied to an Event, which LiveNotification reaches
 * through getRoot. It carries recipients, targeted recipient keys, a SourceNotificationState and
 * device filters. It also holds override flags for duplicates, escalation, time frames, emergency
 * devices, device delays and out-of-coverage delivery. Further settings cover presentation,
 * response and event scripts, priority, polling and an end date. A NotificationLockManager is
 * attached through its accessors.
 */
package com.mitebex.apex.model.notifications.source;

import com.mitebex.apex.component.communication.NotificationCommodity;
import com.mitebex.apex.model.Recipient;
import com.mitebex.apex.model.Subscription;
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
import java.util.Set;

public interface SourceNotification extends Notification {

	public void setRecipients(Set<Recipient> r);

	public Set<Recipient> getRecipients();

	public boolean addRecipient(final Recipient r);

	public void setState(final SourceNotificationState s);

	public SourceNotificationState getState();

	/**
	 * Returns nothing, so the effect of handling the NotificationEvent shows only through side
	 * effects.
	 */
	public void process(final NotificationEvent neu);

	public long getEventId();

	public String getEventDomainName();

	public Set<String> getDeviceFilters();

	public void setDeviceFilters(final Set<String> deviceFilters);

	public boolean isEmergencyDeviceUsage();

	public void setEmergencyDeviceUsage(boolean emergencyDeviceUsage);

	public String getEscalationOverride();

	public void setEscalationOverride(final String escalationOverride);

	public boolean isAllowDuplicateOverride();

	public void setAllowDuplicateOverride(final boolean allowDuplicateOverride);

	/**
	 * Two getters, isAllowDuplicated and getAllowDuplicate, sit beside the single setter
	 * setAllowDuplicate; implementations decide whether they read the same value.
	 */
	public boolean isAllowDuplicated();

	public void setAllowDuplicate(final boolean allowDuplicate);

	public boolean getAllowDuplicate();

	public NotificationCommodity getGenericContent();

	public void setGenericContent(final NotificationCommodity commodity);

	public boolean isIgnoreDeviceDelays();

	public void setIgnoreDeviceDelays(final boolean ignoreDeviceDelays);

	public boolean isTimeframeOverride();

	public void setTimeframeOverride(final boolean timeframeOverride);

	public Long getLastUpdateRecipientId();

	public void setLastUpdateRecipientId(final Long lastUpdateRecipientId);

	public Date getLastUpdateDate();

	public void setLastUpdateDate(final Date lastUpdate);

	public void setRelatedSubscription(final Subscription ids);

	public Subscription getRelatedSubscription();

	public boolean isActive();

	public void setActive(boolean active);

	public Script getPresentationScript();

	public void setPresentationScript(Script presentationScript);

	public Script getResponseScript();

	public void setResponseScript(Script responseScript);

	public Event getEvent();

	public void setEvent(Event event);

	public void link(List<String> refs);

	public Set<String> getTargetedRecipients();

	public void setTargetedRecipients(Set<String> targetedRecipients);

	public boolean isHandleDeliveryEvents();

	public void setHandleDeliveryEvents(boolean handleDeliveryEvents);

	public int getNextNotificationOrder();

	/**
	 * Takes the priority to check against, while getPriority returns this notification's own.
	 */
	public boolean canProcessWithCurrentPriority(NotificationPriority priority);

	public NotificationPriority getPriority();

	public void setPriority(NotificationPriority priority);

	/**
	 * Poll interval and period are plain ints whose unit the interface does not fix.
	 */
	public int getPollInterval();

	public void setPollInterval(int pollInterval);

	public int getPollPeriod();

	public void setPollPeriod(int pollPeriod);

	public Date getNotificationEndDate();

	public void setNotificationEndDate(Date endDate);

	/**
	 * Both collaborators are passed in by the caller on each call.
	 */
	public Set<ScriptObject> retrieveAssociatedScriptObjects(NotificationService notificationService,
			ScriptInterpreterFactory scriptInterpreterFactory);

	public String getScriptObjectKey();

	public void setScriptObjectKey(String scriptObjectKey);

	public Set<Script> getEventScripts();

	/**
	 * Pairs with NotificationLockManager in this package, whose removeLocks takes a source
	 * notification id.
	 */
	public NotificationLockManager getLockManager();

	public void setLockManager(NotificationLockManager lockManager);

	/**
	 * Emergency device usage has its own override flag beside isEmergencyDeviceUsage.
	 */
	public void setEmergencyDeviceUsageOverride(boolean emergencyDeviceUsageOverride);

	public boolean isEmergencyDeviceUsageOverride();

	public boolean isAllowOutOfCoverageNotifications();

	public void setAllowOutOfCoverageNotifications(boolean allowOutOfCoverageNotifications);

}
