package com.mitebex.apex.component.broker.process.scriptObjects.impl;

import com.mitebex.apex.audit.TelviRoAuditEventType;
import com.mitebex.apex.audit.NotificationAuditEvent;
import com.mitebex.apex.audit.ProcessAuditEvent;
import com.mitebex.apex.component.broker.process.TelviRoHydrationController;
import com.mitebex.apex.component.broker.process.scriptObjects.ContentScriptObject;
import com.mitebex.apex.component.broker.process.scriptObjects.LogMessages;
import com.mitebex.apex.component.broker.process.scriptObjects.NotificationScriptObject;
import com.mitebex.apex.component.communication.NotificationCommodity;
import com.mitebex.apex.component.communication.messages.GenerateNotificationsMessage;
import com.mitebex.apex.component.communication.messages.RequeueNotificationMessage;
import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.apex.exceptions.TelviRoInvalidStateException;
import com.mitebex.apex.exceptions.TelviRoNotFoundException;
import com.mitebex.apex.model.devices.DeviceType;
import com.mitebex.apex.model.event.Event;
import com.mitebex.apex.model.notifications.Notification;
import com.mitebex.apex.model.notifications.NotificationPriority;
import com.mitebex.apex.model.notifications.NotificationVariable;
import com.mitebex.apex.model.notifications.RecipientNotification;
import com.mitebex.apex.model.notifications.live.LiveNotification;
import com.mitebex.apex.model.notifications.person.PersonNotification;
import com.mitebex.apex.model.notifications.source.SourceNotification;
import com.mitebex.apex.model.notifications.team.TeamEscalationResult;
import com.mitebex.apex.model.notifications.team.TeamNotification;
import com.mitebex.apex.services.node.NotificationService;
import com.mitebex.apex.services.view.AuditService;
import com.mitebex.foundation.interpreter.invoqscript.InterpreterAccessable;
import com.mitebex.foundation.interpreter.invoqscript.ScriptObject;
import com.mitebex.foundation.log.SuppressExceptionLogging;
import com.mitebex.foundation.utility.StringUtility;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Configurable;

/**
 * NotificationScriptObject provides the script interface to notifications.
 */
@Configurable("notificationScriptObject")
public class NotificationScriptObjectImpl extends TelviRoScriptObjectImpl implements NotificationScriptObject {
	// The name of this object.
	public static final String OBJECT_NAME = "";
	
	public static final String RESERVED_VARIABLE_ID = "";
	
	public static final String RESERVED_VARIABLE_ACTIVE = "";
	
	public static final String RESERVED_VARIABLE_TERMINATED = "";

	private static final transient long INVALID_NOTIFICATION_ID = -1;
	
	private transient NotificationService notificationService;
	
	private transient AuditService auditService;

	private transient SourceNotification sourceNotification;
	
	// Who holds this reference to the notification object.
	private long owningProcessId;
	
	// The id of the source notification this script object works on.
	private long notificationId;
	
	private long delay;
	
	private Set<String> recipientSet;
	
	// Identifies the event that this script is running under.
	private long eventId;

	private boolean allowOutOfCoverageNotifications = false;
	
	private String mainScriptName;
	
	private transient ScriptObject responseObject = null;
	
	private Long responseTeamNotificationId;

	
	/*
	 * Initialize the object.
	 */
	public NotificationScriptObjectImpl() {
		setDelay(0);
		setName(OBJECT_NAME);
	}
	
	/**
	 * Persist this object and send the notification after the configured delay.
	 */
	@InterpreterAccessable
	public void performNotification() {
		ensureValid();
		
		logDebug(LogMessages.SEND_NOTIFICATION);
		
		ProcessAuditEvent event = ProcessAuditEvent.createEvent(getEventId(), TelviRoAuditEventType.SEND_NOTIFICATION); 
		getAuditService().saveOrUpdateAuditEvent(event);
		
		Date exactTime = new Date(System.currentTimeMillis() + TimeUnit.MILLISECONDS.convert(getDelay(), TimeUnit.SECONDS));
		
		// First, persist this script object before message is sent.
		getTelviRoScriptObjectFactory().getScriptFactory().getObjectManualService().saveScriptObject(this);
		
		// Now we can generate the notification message.
		GenerateNotificationsMessage message = getNotificationService().performNotification(getNotificationId(), exactTime, isAllowOutOfCoverageNotifications());
		
		if (message != null) {
			getNodeComponentContext().post(message);
		}
	}
	
	/*
	 * Get all stakeholder recipients for this notification.
	 */
	@InterpreterAccessable
	public List<String> getStakeHolders() {
		ensureValid();
		
		return getNotificationService().getStakeHoldersForNotification(getSourceNotification());
	}
	
	/*
	 * Get currently linked recipients.
	 */
	@InterpreterAccessable
	public List<String> getLinked() {
		ensureValid();
		
		return getNotificationService().getLinkedRecipientsForNotification(getSourceNotification());		
	}
	
	/*
	 * Gets recipients who we have delinked from this notification.
	 */
	@InterpreterAccessable
	public List<String> getDelinked() {
		ensureValid();
		
		return getNotificationService().getDelinkedRecipientsForNotification(getSourceNotification());
	}
	
	/*
	 * Gets recipients this notification has been delivered to.
	 */
	@InterpreterAccessable
	public List<String> getDelivered() {
		ensureValid();
		
		return getNotificationService().getDeliveredRecipientsForNotification(getSourceNotification());
	}
	
	/*
	 * Link up a set of recipients to get this notification.
	 */
	@Override
	@InterpreterAccessable
	public void link(List<String> recipients) {
		if (recipients.size() == 0) {
			logWarn(LogMessages.LINK_NON_RECIPIENTS);
			
			return;
		}
		
		getNotificationService().linkRecipientsForNotification(getSourceNotification(), recipients);
	}
	
	/*
	 * Link up a recipient to get this notification.
	 */
	@InterpreterAccessable
	public void link(String recipient) {
		if (StringUtility.isEmptyString(recipient)) {
			logWarn(LogMessages.LINK_NON_RECIPIENTS);
			
			return;
		}
		
		List<String> recipients = new ArrayList<String>();
		
		recipients.add(recipient);
		
		link(recipients);
	}
	
	/*
	 * De-link a set of the recipients that we don't need.
	 */
	@InterpreterAccessable
	public boolean delink(List<String> targets) {
		ensureValid();
		
		getNotificationService().delink(getEventId(), getNotificationId(), targets, getNodeComponentContext(), true);
		
		return true;
	}
	
	/*
	 * De-link a set of the recipients that we don't need.
	 */
	@InterpreterAccessable
	public boolean delink(String target) {
		List<String> targets = new ArrayList<String>();
		
		targets.add(target);
		
		return delink(targets);
	}
	
	/*
	 * De-link all the recipients.
	 */
	@InterpreterAccessable
	public boolean delinkAll() {
		return delink(getStakeHolders());
	}
	
	/*
	 * Mark this notification as delivered to the linked set of people.
	 */
	@InterpreterAccessable
	public boolean delivered(List<String> deliveredTo) {
		ensureValid();
		
		// Audit the delivery of the notification to the set of recipients
		ProcessAuditEvent event = ProcessAuditEvent.createEvent(getEventId(), TelviRoAuditEventType.DELIVER_NOTIFICATION, deliveredTo);
		getAuditService().saveOrUpdateAuditEvent(event);
		
		getNotificationService().delivered(getEventId(), getNotificationId(), deliveredTo, getNodeComponentContext());
		
		return true;
	}
	
	/**
	 * Mark this notification as delivered to a single recipient.
	 */
	@InterpreterAccessable
	public boolean delivered(String singleDeliveredTo) {

		ProcessAuditEvent event = ProcessAuditEvent.createEvent(getEventId(), TelviRoAuditEventType.DELIVER_NOTIFICATION, singleDeliveredTo);
		getAuditService().saveOrUpdateAuditEvent(event);
		
		List<String> deliveredTo = new ArrayList<String>();
		deliveredTo.add(singleDeliveredTo);
		
		delivered(deliveredTo);
		
		return true;
	}
	
	/*
	 * Delivered to all stakeholders in the notification.
	 */
	@InterpreterAccessable
	public boolean deliveredAll() {
		return delivered(getStakeHolders());
	}
	
	/*
	 * Gets the a content script object so the content for the notification message can be set.
	 */
	@InterpreterAccessable
	public ContentScriptObject content() {
		return getTelviRoScriptObjectFactory().createContentScriptObject();
	}
	
	/*
	 * Set the generic content for the notification.
	 */
	@InterpreterAccessable
	public void setContent(ContentScriptObject contentScript) {
		
		ensureValid();
		
		NotificationCommodity notificationCommodity = new NotificationCommodity();
		
		notificationCommodity.convert(contentScript);
		
		getNotificationService().setGenericContentForNotification(getSourceNotification(), notificationCommodity);
	}
	
	/**
	 * Set the device specific content for the notification.
	 * 
	 * This will change the classification of the notifications device to the specified device.
	 */
	@InterpreterAccessable
	public void setContent(ContentScriptObject contentScript, String deviceName) {
		
		DeviceType requestedDevice = DeviceType.valueOf(deviceName.toUpperCase());
		
		NotificationCommodity notificationCommodity = new NotificationCommodity();
		notificationCommodity.convert(contentScript);
		
		// add the device classification to the content.
		notificationCommodity.addData(NotificationVariable.DEVICECLASSIFICATION.toString(), requestedDevice.toString());
		
		getNotificationService().setDeviceContentForNotification(getSourceNotification(), notificationCommodity, requestedDevice);
	}

	/**
	 * Set the delay (in seconds) between when this notification should be sent out.
	 */
	@Override
	@InterpreterAccessable
	public void setDelay(long seconds) {
		delay = seconds;
	}
	
	/**
	 * Sets the delay in seconds from a string value.
	 * @param delay to change the notification to.
	 */
	@InterpreterAccessable
	public void setDelay(String delay) {
		this.delay = Long.valueOf(delay);
	}
	
	/*
	 * Sets time frames to be ignored on the notification.
	 */
	@InterpreterAccessable
	public void setTimeOverride(boolean timeOverride) {
		getSourceNotification().setTimeframeOverride(timeOverride);
		getNotificationService().saveOrUpdateSourceNotification(getSourceNotification());
	}
	
	/**
	 * Sets emergency device usage on the notification.
	 * @param emergencyDeviceUsage
	 */
	@InterpreterAccessable
	public void setEmergencyDeviceUsage(boolean emergencyDeviceUsage) {
		
		// The usage was explicitly requested, so mark it as overridden as well.
		getSourceNotification().setEmergencyDeviceUsage(emergencyDeviceUsage);
		getSourceNotification().setEmergencyDeviceUsageOverride(true);
		getNotificationService().saveOrUpdateSourceNotification(getSourceNotification());
	}
	
	/*
	 * Sets device filter on the notification.
	 */
	@InterpreterAccessable
	public void setDeviceFilter(String deviceType, boolean state) {
		DeviceType requestedDevice = DeviceType.valueOf(deviceType.toUpperCase());
		getNotificationService().setDeviceFilterForNotification(getSourceNotification(), requestedDevice, state);
	}
	
	/*
	 * Sets the escalation override for the notification.
	 */
	@InterpreterAccessable
	public void setEscalationOverride(String escalationOverrideName) {
		getSourceNotification().setEscalationOverride(escalationOverrideName);
		getNotificationService().saveOrUpdateSourceNotification(getSourceNotification());
	}
	
	/*
	 * Sets whether delivery events are handled for the notification.
	 */
	@InterpreterAccessable
	public void setHandleDeliveryEvents(boolean flag) {
		getSourceNotification().setHandleDeliveryEvents(flag);
		getNotificationService().saveOrUpdateSourceNotification(getSourceNotification());
	}
	
	/*
	 * Sets allow duplicate suppression on the notification.
	 */
	@InterpreterAccessable
	public void setAllowDuplicated(boolean flag) {
		getSourceNotification().setAllowDuplicateOverride(true);
		getSourceNotification().setAllowDuplicate(flag);
		getNotificationService().saveOrUpdateSourceNotification(getSourceNotification());
	}
	
	/*
	 * Set the priority for this notification.
	 */
	@InterpreterAccessable
	public void setEventPriority(String priority) {
		if (StringUtility.isEmptyString(priority)) {
			throw new TelviRoInvalidDataException(logString(LogMessages.INVALID_PRIORITY));
		}
		
		priority = priority.trim().toLowerCase();
		
		if (priority.equals("") || priority.equals("")) {
			getSourceNotification().setPriority(NotificationPriority.LOW);
			getNotificationService().saveOrUpdateSourceNotification(getSourceNotification());
			return;
		}
		
		if (priority.equals("") || priority.equals("")) {
			getSourceNotification().setPriority(NotificationPriority.MEDIUM);
			getNotificationService().saveOrUpdateSourceNotification(getSourceNotification());
			
			return;
		}
		
		if (priority.equals("") || priority.equals("")) {
			getSourceNotification().setPriority(NotificationPriority.HIGH);
		} else {
			getSourceNotification().setPriority(NotificationPriority.MEDIUM);
		}

		getNotificationService().saveOrUpdateSourceNotification(getSourceNotification());
	}
	
	/*
	 * Set the device poll parameters.
	 */
	@InterpreterAccessable
	public void setPollParameter(int interval, int duration) {
		getSourceNotification().setPollPeriod(duration);
		getSourceNotification().setPollInterval(interval);
		
		getNotificationService().saveOrUpdateSourceNotification(getSourceNotification());
	}
	
	/*
	 * Terminates the notification by delinking all stakeholders.
	 */
	@InterpreterAccessable
	public void terminate() {
		delinkAll();
	}
	
	/*
	 * Set the presentation script.
	 */
	@InterpreterAccessable
	public boolean setPresentationScript(String presentationScriptName) {
		return getNotificationService().setPresentationScriptForNotification(getSourceNotification(), presentationScriptName);
	}
	
	/*
	 * Set the response handler script.
	 */
	@InterpreterAccessable
	public boolean setHandlerScript(String handledScriptName) {
		return getNotificationService().setResponseScriptForNotification(getSourceNotification(), handledScriptName);
	}
	
	/*
	 * Sets whether the script logic will override the notifications device delays when run.
	 */
	@InterpreterAccessable
	public void setIgnoreDeviceDelays(boolean ignoreDeviceDelays) {
		getSourceNotification().setIgnoreDeviceDelays(ignoreDeviceDelays);
		getNotificationService().saveOrUpdateSourceNotification(getSourceNotification());
	}
	
	/*
	 * Serializes the notification object.
	 */
	@Override
	public synchronized String save() {
		return getXStream().toXML(this);
	}
	
	/*
	 * Load the notification object.
	 */
	public synchronized void load(String data) {
		NotificationScriptObjectImpl scriptObject = (NotificationScriptObjectImpl)getXStream().fromXML(data);
		
		setOwningProcessId(scriptObject.getOwningProcessId());
		setNotificationId(scriptObject.getNotificationId());
		setDelay(scriptObject.getDelay());
		setRecipientSet(scriptObject.getRecipientSet());
		setEventId(scriptObject.getEventId());
		setMainScriptName(scriptObject.getMainScriptName());
	}
	
	/*
	 * Hydrate the object.
	 */
	@Override
	public void hydrate(List<Object> list) {
		if (list.size() <= 0) {
			throw new TelviRoInvalidStateException(logString(LogMessages.INVALID_HYDRATION));
		}
		
		ensureValidParameter((TelviRoHydrationController)list.get(0));
		
		// Start up the script object normally.
		super.hydrate(list);
		
		// Also hydrate the source notification too.
		setSourceNotification(getNotificationService().getSourceNotification(getNotificationId()));
	}
	
	/**
	 * Populate internal script variables.
	 * @param sourceNotification created.
	 */
	public void populateVariables(SourceNotification sourceNotification) {
		ensureValid();
		
		if (getVariableContainer().size() > 0) {
			throw new TelviRoInvalidStateException(logString(LogMessages.DUPLICATE_POP_VARIABLE));
		}
		
		if (!variableExists(RESERVED_VARIABLE_ID)) {
			addScriptVariable(RESERVED_VARIABLE_ID, Long.toString(sourceNotification.getId()), false);
		}
		
	}
	
	/**
	 * All parameters needed to rebuild the notification handler.
	 */
	@Override
	public List<Object> registerRequired() {
		List<Object> objects = createRequiredList(getNotificationId(), getNotificationService());
		
		return objects;
	}
	
	/*
	 * Gets notification id.
	 */
	public long getNotificationId() {
		return notificationId;
	}
	
	/*
	 * Sets notification id.
	 */
	public void setNotificationId(long notificationId) {
		this.notificationId = notificationId;
	}
	
	/**
	 * Get the source notification.
	 * @return Get the source notification object.
	 */
	public SourceNotification getSourceNotification() {
		return sourceNotification;
	}
	
	/*
	 * Sets the source notifiction object.
	 * @param sourceNotification
	 */
	public void setSourceNotification(SourceNotification sourceNotification) {
		this.sourceNotification = sourceNotification;
	}
	
	/*
	 * Gets the owning process id.
	 */
	public long getOwningProcessId() {
		return owningProcessId;
	}
	
	/*
	 * Gets the event id.
	 */
	public long getEventId() {
		return eventId;
	}
	
	/*
	 * Sets event id.
	 */
	public void setEventId(long eventId) {
		this.eventId = eventId;
	}
	
	/*
	 * Sets owning process id.
	 */
	public void setOwningProcessId(long owningProcessId) {
		this.owningProcessId = owningProcessId;
	}
	
	/*
	 * Gets notification service.
	 */
	public NotificationService getNotificationService() {
		return notificationService;
	}
	
	/*
	 * Sets notification service.
	 */
	public void setNotificationService(NotificationService notificationService) {
		this.notificationService = notificationService;
	}
	
	/*
	 * Gets recipient set.
	 */
	private Set<String> getRecipientSet() {
		if (recipientSet == null) {
			recipientSet = new HashSet<String>();
		}
		
		return recipientSet;
	}
	
	/*
	 * Sets recipient set.
	 */
	private void setRecipientSet(Set<String> recipientSet) {
		this.recipientSet = recipientSet;
	}
	
	/*
	 * Gets delay.
	 */
	private long getDelay() {
		return delay;
	}
	
	/*
	 * Gets audit service.
	 */
	private AuditService getAuditService() {
		return auditService;
	}
	
	/**
	 * Sets audit service.
	 * @param auditService
	 */
	public void setAuditService(AuditService auditService) {
		this.auditService = auditService;
	}

	public String getMainScriptName() {
		return mainScriptName;
	}

	public void setMainScriptName(String mainScriptName) {
		this.mainScriptName = mainScriptName;
	}

	/**
	 * Generate a new RequeueNotificationMessage, which will send a new Notify message
	 * within the amount of time specified in the delaySeconds.
	 * 
	 * @param delaySeconds
	 */
	@InterpreterAccessable
	public void requeue(long delaySeconds) {
		ensureValid();
		
		Notification notification = getNotificationService().getNotification(getNotificationId());
		Event event = notification.getEvent();
		
		logDebug(LogMessages.REQUEUE_NOTIFICATION, getNotificationId());
		Date requeueTime = new Date(System.currentTimeMillis() + TimeUnit.MILLISECONDS.convert(delaySeconds, TimeUnit.SECONDS));
		
		RequeueNotificationMessage message = new RequeueNotificationMessage(getEventId(), getNotificationId(), null, requeueTime); 
		message.setCompanyName(event.getCompanyName());
		getNodeComponentContext().post(message);
	}
	
	/**
	 * Generate a new RequeueNotificationMessage, which will send a new Notify message
	 * within the amount of time specified in the delaySeconds.
	 * 
	 * @param recipient
	 * @param delaySeconds
	 */
	@InterpreterAccessable
	public void requeue(String recipient, long delaySeconds) {
		Notification notification = getNotificationService().getNotification(getNotificationId());
		Event event = notification.getEvent();
		
		logDebug(LogMessages.REQUEUE_NOTIFICATION, getNotificationId());
		Date requeueTime = new Date(System.currentTimeMillis() + TimeUnit.MILLISECONDS.convert(delaySeconds, TimeUnit.SECONDS));
		
		RequeueNotificationMessage message = new RequeueNotificationMessage(getEventId(), getNotificationId(), recipient, requeueTime);
		message.setCompanyName(event.getCompanyName());

		getNodeComponentContext().post(message);
	}
	
	public boolean isAllowOutOfCoverageNotifications() {
		return allowOutOfCoverageNotifications;
	}

	@InterpreterAccessable
	public void setAllowOutOfCoverageNotifications(boolean allowOutOfCoverageNotifications) {
		this.allowOutOfCoverageNotifications = allowOutOfCoverageNotifications;
	}
	
	/**
	 * Delinks all notifications except for those in the passed in parameter list.
	 * @param excludes names of the recipients whose notifications stay linked
	 */
	@InterpreterAccessable
	public void delinkAllExcept(List<String> excludes) {
		
		if (responseObject != null) {
			
			long notificationId = getDeepestNotificationIdForReponse(responseObject);
			if (notificationId != INVALID_NOTIFICATION_ID) {
				//audit that it was delinked, record person and id
				auditService.saveOrUpdateAuditEvent(NotificationAuditEvent.createEvent(getEventId(), notificationId, TelviRoAuditEventType.DELINK_NOTIFICATION_EXCLUDE_LIST, excludes));
			} else {
				auditService.saveOrUpdateAuditEvent(ProcessAuditEvent.createEvent(getEventId(), TelviRoAuditEventType.DELINK_NOTIFICATION_EXCLUDE_LIST, excludes));
			}
				
		} else {
			auditService.saveOrUpdateAuditEvent(ProcessAuditEvent.createEvent(getEventId(), TelviRoAuditEventType.DELINK_NOTIFICATION_EXCLUDE_LIST, excludes));
		}
			
		Set<Long> filterIds = new HashSet<Long>(); //recipent notification ids from exclude list
		SourceNotification sourceNotification = getSourceNotification();
		
		for (String nameOrGroup : excludes) {
			
			if (!isValidTargetName(nameOrGroup)) {
				continue;
			}
			
			if (!getNotificationService().isRecipientRelated(sourceNotification.getId(), nameOrGroup)) {
				continue;
			}
			
			List<Long> ids = getNotificationService().getRecipientNotificationIds(sourceNotification.getId(), nameOrGroup);
				
			for (Long id : ids) {
				Notification notification = getNotificationService().getNotification(id);
				
				filterIds.add(id);
				filterIds.addAll(getNotificationService().getChildrenNotificationList(notification));
				filterIds.addAll(getNotificationService().getParentNotificationList(notification));
			}
		}
	
		if (filterIds.size() == 0) {
			getNotificationService().delinkNotification(getEventId(), getSourceNotification().getId(), getNodeComponentContext());
			
			return;
		}
		getNotificationService().delinkNotificationExcept(getSourceNotification().getId(), getNodeComponentContext(), new ArrayList<Long>(filterIds));
	}

	/*
	 * Reads the notification id from the first matching variable of the response object.
	 */
	private long getDeepestNotificationIdForReponse(ScriptObject responseScriptObject) {
		long deepestNotificationIds = INVALID_NOTIFICATION_ID;

		if (responseScriptObject.variableExists("")) {		
			deepestNotificationIds = Long.parseLong((String)responseScriptObject.getVariable("").get(0));
			
		} else if (responseScriptObject.variableExists("")) {
			deepestNotificationIds = Long.parseLong((String)responseScriptObject.getVariable("").get(0));
			
		} else if (responseScriptObject.variableExists("")) {
			deepestNotificationIds = Long.parseLong((String)responseScriptObject.getVariable("").get(0));	
			
		} else if (responseScriptObject.variableExists("")) {
			deepestNotificationIds = Long.parseLong((String)responseScriptObject.getVariable("").get(0));	
			
		} else if (responseScriptObject.variableExists("")) {
			deepestNotificationIds = Long.parseLong((String)responseScriptObject.getVariable("").get(0));	
			
		}
		
		return deepestNotificationIds;
	}
	
	private String getResponder() {
		String responder = "";
		
		if (responseObject != null && responseObject.variableExists("")) {
			responder = (String)responseObject.getVariable("").get(0);
		} 
		
		return responder;
	}
	
	private String getResponderNotificationId() {
		String responderNotificationId = "";

		if (responseObject != null && responseObject.variableExists(NotificationVariable.PERSON_NOTIFICATION_ID.toString())) {
			responderNotificationId = (String)responseObject.getVariable(NotificationVariable.PERSON_NOTIFICATION_ID.toString()).get(0);
		} 
		
		return responderNotificationId;
	}
	
	@SuppressExceptionLogging
	private boolean isValidTargetName(String target) {
		boolean isValid = true;
		try {
			if (getNotificationService().findRecipient(getSourceNotification(), target) == null) {
				isValid = false;
			}
		} catch (TelviRoNotFoundException e) {
			isValid = false;
		}
		
		return isValid;
	}


	public ScriptObject getResponseObject() {
		return responseObject;
	}

	public void setResponseObject(ScriptObject responseObject) {
		this.responseObject = responseObject;
	}
	
	/**
	 * Escalates event onto next member of the team.  Only works in team response scripts.
	 * @return the escalation result
	 */
	@InterpreterAccessable
	public String notifyNext() {
		TeamEscalationResult result = TeamEscalationResult.UNKNOWN;
		
		Long teamNotificationId = getResponseTeamNotificationId();
		Long responderNotificationId = Long.parseLong(getResponderNotificationId());
		
		PersonNotification pn = (PersonNotification) getNotificationService().getNotification(responderNotificationId);
		
		Set<Notification> groupChildren = pn.getChildrenRecursive();
		
		Long liveNotificationId = null;
		
		for (Notification n : groupChildren) {
			if (n instanceof LiveNotification) {
				liveNotificationId = n.getId();
			}
		}

		result = processNextEscalation(pn.getId(), teamNotificationId); 
			
		switch (result){
			case SUCCESS:
				auditService.saveOrUpdateAuditEvent(NotificationAuditEvent.createEvent(getEventId(), liveNotificationId, TelviRoAuditEventType.TEAM_NOTIFICATION_ESCALATE_BYPASS_SUCCESS, getResponder()));
				break;
				
			case NO_MORE_ESCALATIONS:
				auditService.saveOrUpdateAuditEvent(NotificationAuditEvent.createEvent(getEventId(), liveNotificationId, TelviRoAuditEventType.TEAM_NOTIFICATION_ESCALATE_NO_MORE_ESCALATION, getResponder() + "" + result));
				break;
				
			case NOT_TEAM_MEMBER:
				auditService.saveOrUpdateAuditEvent(NotificationAuditEvent.createEvent(getEventId(), liveNotificationId, TelviRoAuditEventType.TEAM_NOTIFICATION_ESCALATE_NOT_TEAM_MEMBER, getResponder() + "" + result));
				break;
			
			default: 
				return result.toString();
		}
		
		return result.toString();
	}
	
	private TeamEscalationResult processNextEscalation(Long responderNotificationId, Long teamNotificationId) {
		if (teamNotificationId != null && teamNotificationId > 0) {
			Notification n = getNotificationService().getNotification(teamNotificationId);
			TeamNotification tn = getNotificationService().castToTeamNotification(n);
			
			Long nextNotificationId = getNextAllowedEscalationId(tn, responderNotificationId);

			if (nextNotificationId == null) { 
				return TeamEscalationResult.NO_MORE_ESCALATIONS;
			}
			
			return getNotificationService().processEscalatedEventNow(teamNotificationId);
		}
		
		return TeamEscalationResult.NOT_TEAM_MEMBER;
	}
	
	/*
	 * Get the id of the escalation notification following the responder's one,
	 * or null if there is none.
	 */
	private Long getNextAllowedEscalationId(TeamNotification teamNotification, Long responderNotificationId) {
		Iterator<RecipientNotification> iterator = teamNotification.getEscalationNotifications().iterator();
		
		while (iterator.hasNext()) {
			RecipientNotification escalationNotification = iterator.next();
			Long escalationNotificationId = escalationNotification.getId();
			int currentEscalationLevel = escalationNotification.getEscalationLevel();
			
			if (escalationNotificationId.equals(responderNotificationId) && iterator.hasNext()) {
				
				RecipientNotification nextNotification = iterator.next();
				
				assert (currentEscalationLevel < nextNotification.getEscalationLevel());
				
				return nextNotification.getId();
			}
		}
		
		return null;
	}


	public void setResponseTeamNotificationId(Long teamResponseNotificationId) {
		this.responseTeamNotificationId = teamResponseNotificationId;
	}


	public Long getResponseTeamNotificationId() {
		return responseTeamNotificationId;
	}

	@InterpreterAccessable
	public void setDeviceNameFilters(List<String> deviceNameFilters) {
		getNotificationService().setDeviceFilterForNotification(getSourceNotification(), deviceNameFilters);
	}

}
