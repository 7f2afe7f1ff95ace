/*
 * Abstract base for per-recipient notifications. It holds the recipient, delivery and escalation
 * flags, an ordered response history and a lazily created content generator, and reads event data
 * (event id, last update, generic content, scripts) from the linked SourceNotification.
 * generateDeviceContent clears the generator, loads scripts and script objects from the source
 * notification and the event context, runs the interpreter, and converts the content script object
 * only if it holds a non-empty message. Parent links are used to inherit performance tracking, to
 * name parent and grandparent recipients, and to push escalation flags upward. Subclasses supply
 * getStatus.
 */
package com.mitebex.apex.model.notifications;

import com.mitebex.apex.audit.TelviRoAuditEventType;
import com.mitebex.apex.audit.NotificationAuditEvent;
import com.mitebex.apex.component.broker.process.scriptObjects.TelviRoScriptObjectFactory;
import com.mitebex.apex.component.communication.NotificationCommodity;
import com.mitebex.apex.exceptions.TelviRoIncompleteInitializationException;
import com.mitebex.apex.model.Contribution;
import com.mitebex.apex.model.Recipient;
import com.mitebex.apex.model.Subscription;
import com.mitebex.apex.model.TeamEscalationType;
import com.mitebex.apex.model.devices.DeviceType;
import com.mitebex.apex.model.notifications.device.LogMessages;
import com.mitebex.apex.model.notifications.source.SourceNotification;
import com.mitebex.apex.model.scripts.Script;
import com.mitebex.apex.model.scripts.ScriptType;
import com.mitebex.foundation.interpreter.invoqscript.ScriptObject;
import com.mitebex.foundation.interpreter.invoqscript.ScriptObjectManualService;
import com.mitebex.foundation.interpreter.invoqscript.Variable;
import com.mitebex.foundation.interpreter.invoqscript.processor.DefaultScriptObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.Set;

public abstract class RecipientNotificationImpl extends NotificationBase implements RecipientNotification {

	/**
	 * The id, name and type getters tolerate a null recipient, but generateDeviceContent and
	 * validateDeviceContent read it directly, so it must be set before content generation.
	 */
	private Recipient recipient;
	private SourceNotification sourceNotification; // used to record the source notification
	private boolean isDelivered;
	private boolean isActive;
	/**
	 * Starts at 0 and grows by one per increaseAttemptsMade call.
	 */
	private int numberOfAttemptsMade = 0;
	private boolean isAttempted;
	private boolean isEscalated;
	private boolean isAllowDuplicated;
	private int order;
	/**
	 * Transient, so Java serialization does not carry the responses; getNotificationResponses
	 * recreates an empty list whenever this is null.
	 */
	transient private List<NotificationResponse> notificationResponses;
	private int escalationLevel = 0;
	/**
	 * Defaults to None, the type that processEscalationOccurred treats as setting no flag.
	 */
	private TeamEscalationType escalationType = TeamEscalationType.None;
	/**
	 * May be null; getContentGenerator creates a default generator on first access.
	 */
	private NotificationContentGenerator contentGenerator;
	private Date targetDate;
	private String lastResponseValue;
	private Date lastResponseReceived;
	private Contribution lastResponseContribution;
	private Date firstScheduled;
	private boolean hasPeerEscalation = false;
	private boolean hasManagerEscalation = false;
	private boolean isTrackPerformance = false;
	
	/////////////
	// GETTERS //
	/////////////
	
	@Override
	public Contribution getLastResponseContribution() {
		return lastResponseContribution;
	}
	
	/**
	 * The base class records the parent first, then a RecipientNotification parent's
	 * performance-tracking flag is copied here; any other parent type leaves the flag unchanged.
	 */
	@Override
	public void setParent(Notification newParent) {
		super.setParent(newParent);
		
		if (newParent instanceof RecipientNotification) {
			RecipientNotification parentRN = (RecipientNotification) newParent;
			this.setTrackPerformance(parentRN.isTrackPerformance());
		}
	}
	
	@Override
	public void setLastResponseContribution(Contribution lastResponseContribution) {
		this.lastResponseContribution = lastResponseContribution;
	}
	
	@Override
	public String getLastResponseValue() {
		return lastResponseValue;
	}
	@Override
	public void setLastResponseValue(String lastResponseValue) {
		this.lastResponseValue = lastResponseValue;
	}
	@Override
	public Date getLastResponseReceived() {
		return lastResponseReceived;
	}
	@Override
	public void setLastResponseReceived(Date lastResponseReceived) {
		this.lastResponseReceived = lastResponseReceived;
	}
	@Override
	public NotificationContentGenerator getContentGenerator() {
		// Lazy creation means callers never get null; after setContentGenerator(null) the next
		// access builds a new default generator.
		if (contentGenerator == null) {
			contentGenerator = new NotificationContentGeneratorImpl();
		}
		return contentGenerator;
	}
	
	@Override
	public void setContentGenerator(NotificationContentGenerator contentGenerator) {
		this.contentGenerator = contentGenerator;
	} 
	
	@Override
	public SourceNotification getSourceNotification() {
		return sourceNotification;
	}

	@Override
	public void setSourceNotification(SourceNotification sourceNotification) {
		this.sourceNotification = sourceNotification;
	}
	
	@Override
	public Subscription getRelatedSubscription() {
		// Precondition: a source notification must be set, because it is dereferenced with no null
		// check.
		return getSourceNotification().getRelatedSubscription();
	}

	@Override
	public RecipientNotification getParentRecipientNotification() {
		Notification parentNotification = getParent();
		// The isRecipientNotification check guards the cast, so a parent of any other kind yields
		// null instead of a cast failure.
		if ((parentNotification != null) && (parentNotification.isRecipientNotification())) {
			return (RecipientNotification) parentNotification;			
		}
		else {
			return null;
		}
	}

	@Override
	public RecipientNotification getGrandParentRecipientNotification() {
		RecipientNotification parentRecipientNotification = getParentRecipientNotification();
		if (parentRecipientNotification == null) {
			return null;
		}
		else {
			// Reuses the parent rule on the parent, so the result is null if the parent has no
			// recipient-notification parent.
			return parentRecipientNotification.getParentRecipientNotification();
		}
	}

	@Override
	public String getParentRecipientNotificationName() {
		RecipientNotification parentRecipientNotification = getParentRecipientNotification();
		if (parentRecipientNotification == null) {
			return "";
		}
		else {
			return parentRecipientNotification.getRecipientName();
		}
	}


	@Override
	public String getGrandParentRecipientNotificationName() {
		RecipientNotification grandParentRecipientNotification = getGrandParentRecipientNotification();
		if (grandParentRecipientNotification == null) {
			return "";
		}
		else {
			return grandParentRecipientNotification.getRecipientName();
		}
	}


	@Override
	public boolean isDelivered() {
		return isDelivered;
	}

	@Override
	public void setDelivered(boolean isDelivered) {
		this.isDelivered = isDelivered;
	}

	@Override
	public boolean isActive() {
		return isActive;
	}

	@Override
	public void setActive(boolean active) {
		isActive = active;
	}

	@Override
	public boolean isAttempted() {
		return isAttempted;
	}

	@Override
	public void setAttempted(boolean isAttempted) {
		this.isAttempted = isAttempted;
	}

	@Override
	public boolean isEscalated() {
		return isEscalated;
	}

	@Override
	public void setEscalated(boolean isEscalated) {
		this.isEscalated = isEscalated;
	}

	@Override
	public boolean isAllowDuplicated() {
		return isAllowDuplicated;
	}

	@Override
	public void setAllowDuplicated(boolean isAllowDuplicated) {
		this.isAllowDuplicated = isAllowDuplicated;
	}

	public int getNumberOfAttemptsMade() {
		return numberOfAttemptsMade;
	}
	
	/**
	 * Increase the number of attempts made on this Notification. 
	 */
	public void increaseAttemptsMade() {
		// Goes through the setter, so a subclass overriding setNumberOfAttemptsMade sees every
		// increment; for example 2 becomes 3.
		setNumberOfAttemptsMade(getNumberOfAttemptsMade() + 1);
	}
	
	public void setNumberOfAttemptsMade(int numberOfAttemptsMade) {
		this.numberOfAttemptsMade = numberOfAttemptsMade;
	}
	
	@Override
	public void setRecipient(Recipient recipient) {
		this.recipient = recipient;
	}
	
	@Override
	public Recipient getRecipient() {
		return recipient;
	}
	
	@Override
	public long getRecipientId() {
		// A missing recipient gives 0, which callers cannot tell apart from a real id of 0.
		if (getRecipient() != null) {
			return getRecipient().getId();
		}
		else {
			return 0;
		}
	}
	
	@Override
	public String getRecipientName() {
		if (getRecipient() != null) {
			return getRecipient().getNotificationTargetName();
		}
		else {
			return "";
		}
	}
	
	@Override
	public String getRecipientType() {
		if (getRecipient() != null) {
			// Assumes a recipient always has a category, since getCategory is dereferenced without
			// a check.
			return getRecipient().getCategory().getFormattedName();
		}
		else {
			return "";
		}
	}

	@Override
	public Long getLastUpdateRecipientId() {
		// Null when no source notification is linked.
		if (getSourceNotification() != null) {
			return getSourceNotification().getLastUpdateRecipientId();
		}
		else {
			return null;
		}
	}

	public String getLastUpdateDate(String format) {
		
		// The creation date is used when there is no source notification or it has no last update
		// date, so formatting always receives a date as long as the creation date is set.
		Date dateToUse = getLastUpdateDate();
		if (dateToUse == null) {
			dateToUse = getCreationDate();
		}
		// A new SimpleDateFormat is built on each call, so no formatter instance is shared between
		// threads.
		return new SimpleDateFormat(format).format(dateToUse);		
	}
	
	public String getFormattedLastUpdateDate() {
		return getLastUpdateDate("yyyy/MM/dd HH:mm");
	}
	
	@Override
	public Date getLastUpdateDate() {
		if (getSourceNotification() != null) {
			return getSourceNotification().getLastUpdateDate();
		}
		else {
			return null;
		}
	}

	@Override
	public NotificationCommodity getGenericContent() {
		if (getSourceNotification() != null) {
			return getSourceNotification().getGenericContent();
		}
		else {
			return null;
		}
	}

	@Override
	public long getEventId() {
		// Returns 0 as the event id when no source notification is linked.
		if (getSourceNotification() != null) {
			return getSourceNotification().getEventId();
		}
		else {
			return 0;
		}
	}

	@Override
	public String getEventDomainName() {
		// Precondition: a source notification must be set, because it is dereferenced directly.
		return(getSourceNotification().getEventDomainName());
	}
	
	@Override
	abstract public String getStatus();
	
	//////////
	// METH //
	//////////

	@Override
	public int compareTo(Object o) {
		
		int comparison = super.compareTo(o);
		
		if (comparison == 0) {
			// Ties on the base comparison are broken by recipient name in reverse order, because
			// the argument's name is compared with this one. For example, with this named "Bob"
			// and o named "Alice", the result is negative, so Bob sorts first. The cast requires o
			// to be a RecipientNotificationImpl whenever the base comparison returns 0.
			return((RecipientNotificationImpl)o).getRecipientName().compareTo(this.getRecipientName());
		}
		else {
			return comparison;
		}
	}

	@Override
	public List<Object> registerMyEquates() {
		
		List myEquates = super.registerMyEquates();
		
		// Adds equates built from the recipient and order to the list returned by the base class,
		// then returns that same list.
		myEquates.addAll(createEquatesList(getRecipient(), getOrder()));
		
		return myEquates;
	}

	@Override
	public int getOrder() {
		return order;
	}

	@Override
	public void setOrder(int order) {
		this.order = order;
	}

	@Override
	public List<NotificationResponse> getNotificationResponses() {
		// Created on first access so the reply getters can call isEmpty safely.
		if (notificationResponses == null) {
			notificationResponses = new ArrayList<NotificationResponse>();
		}
		return notificationResponses;
	}

	public void setNotificationResponses(
			List<NotificationResponse> notificationResponses) {
		this.notificationResponses = notificationResponses;
	}

	@Override
	public void addNotificationResponse(String response, Date responseTime,
			DeviceType deviceType, Contribution contribution) {
		
		// New responses go to the end of the list, so the last element is always the latest reply
		// seen by getReply and its siblings.
		getNotificationResponses().add(new NotificationResponseImpl(response, responseTime, deviceType, contribution));
	}

	@Override
	public String getReply() {
		if (getNotificationResponses().isEmpty()) {
			return null;
		}
		else {
			// Reads the last element; with responses "YES" then "NO" added, this returns "NO".
			return(getNotificationResponses().get(getNotificationResponses().size() - 1).getResponse());
		}
	}

	@Override
	public Date getReplyTime() {
		if (getNotificationResponses().isEmpty()) {
			return null;
		}
		else {
			return(getNotificationResponses().get(getNotificationResponses().size() - 1).getResponseTime());
		}
	}

	@Override
	public DeviceType getReplyDeviceType() {
		if (getNotificationResponses().isEmpty()) {
			return null;
		}
		else {
			return(getNotificationResponses().get(getNotificationResponses().size() - 1).getDeviceType());
		}
	}

	@Override
	public NotificationCommodity getContent(DeviceType type) {
		//first check with the RecipientNotificationImpl
		NotificationCommodity content = getDeviceContent().get(type);
		// Null here means this notification has no override for the type; the source notification
		// must then be set, or the fallback fails.
		if (content == null) {
			//next check with the SourceNotification
			content = getSourceNotification().getDeviceContent().get(type);
		}
		//if still empty, use generic content from SourceNotification
		if (content == null) {
			content = getSourceNotification().getGenericContent();
		}
		return content;
	}

	@Override
	public NotificationCommodity getBrowserContent() {
		NotificationCommodity content = getContent(DeviceType.BROWSER);
		if (content == null) {
			return getGenericContent();
		}
		else {
			return content;
		}
	}

	@Override
	public String getBrowserMessage() {
		// Each call repeats the full content lookup; an empty string is returned instead of null
		// when no browser or generic content exists.
		if (getBrowserContent() != null) {
			return getBrowserContent().getBody();
		}
		else {
			return "";
		}
	}

	/**
	 * Recipient notifications ignore process, and publish returns null rather than an empty set,
	 * so callers of publish must check for null.
	 */
	@Override
	public void process(NotificationEvent event) {
	}

	@Override
	public Set<Notification> publish(NotificationEvent event) {
		return null;
	}

	@Override
	public int getEscalationLevel() {
		return escalationLevel;
	}

	@Override
	public void setEscalationLevel(int escalationLevel) {
		this.escalationLevel = escalationLevel;
	}
	
	/**
	 * Configure all scripts to be passed into the processor.
	 * 
	 * @param sourceNotification
	 * @param deviceType
	 */
	protected void configureScriptsForContentGeneration(SourceNotification sourceNotification, DeviceType deviceType) {
		//locate any event scripts which may have a DeviceType branch
		Script presentationScript = sourceNotification.retrievePresentationScript(deviceType);
		// The presentation script for the device type is registered on its own. The loop adds the
		// other event scripts as sub-scripts, skipping PROCESS scripts and any script whose id
		// matches the presentation script. presentationScript must be non-null whenever a
		// non-PROCESS event script exists, because its id is read only after the type check
		// passes.
		getContentGenerator().setPresentationScript(presentationScript);
		
		for (Script script : sourceNotification.getEventScripts()) {
			//don't reprocess scripts, don't process presentation scripts
			if ((script.getType_2() != ScriptType.PROCESS) && (script.getId() != presentationScript.getId())) {
				getContentGenerator().addSubScript(script);
			}
		}
	}
	
	/**
	 * Configure the default ScriptObject for the content processor.
	 * 
	 * @param globalLoggingDirectory
	 * @param globalConstants
	 * 
	 * @return	DefaultScriptObject configured and ready for use 
	 */
	protected ScriptObject configureDefaultSOForContentGeneration(String globalLoggingDirectory, Properties globalConstants) {
		
		//setup defaultScriptObject, used for logging within interpreter
		DefaultScriptObject defaultScriptObject = new DefaultScriptObject();
		// This object carries the global log directory and constants into the interpreter.
		defaultScriptObject.setGlobalLogDir(globalLoggingDirectory);
		defaultScriptObject.setGlobalConstants(globalConstants);
		
		return defaultScriptObject;		
	}
	
	/**
	 * Configure the content ScriptObject for the content processor.
	 * 
	 * @param deviceType
	 * @param recipientTarget
	 * @param notificationKey
	 * @param objectFactory
	 * 
	 * @return ContentScriptObject configured and ready for use
	 */
	protected ScriptObject configureContentSOForContentGeneration(String deviceType, String recipientTarget, String notificationKey, TelviRoScriptObjectFactory objectFactory) {
		ScriptObject contentScriptObject = objectFactory.createContentScriptObject();
		// The content object starts with three string variables: device classification, recipient
		// target name and notification key. The scripts write their output, including the message,
		// back into this object.
		contentScriptObject.createStrVariable(NotificationVariable.DEVICECLASSIFICATION.toString(), deviceType);
		contentScriptObject.createStrVariable(NotificationVariable.RECIPIENT_TARGET.toString(), recipientTarget);
		contentScriptObject.createStrVariable(NotificationVariable.NOTIFICATION_KEY.toString(), notificationKey);
		
		return contentScriptObject;
	}
	
	/**
	 * Configure the associated NotificationScriptObject to be used in the InvoqScript interpreter 
	 * 
	 * @param objectKey
	 * @param objectService
	 */
	protected ScriptObject configureNotificationSOForContentGeneration(String objectKey, ScriptObjectManualService objectService) {
		// A null key yields no notification script object, and generateDeviceContent then skips
		// registering one.
		if (objectKey != null) {
			ScriptObject scriptObject = objectService.getScriptObject(objectKey);
			return scriptObject;
		}
		else {
			return null;
		}
	}

	@Override
	public NotificationCommodity generateDeviceContent(NotificationEventContext context, Recipient recipient, DeviceType deviceType) {
		
		// The generator belongs to this notification and is reused, so it is cleared before and
		// after each run to keep scripts and objects from an earlier device type out of this one.
		getContentGenerator().clear();	
		SourceNotification source = getSourceNotification();
		NotificationCommodity deviceContent = new NotificationCommodity();
		// Each generation gets its own new transient interpreter from the context's script
		// factory.
		getContentGenerator().setInterpreter(context.getScriptFactory().createTransientInterpreter());
		
		configureScriptsForContentGeneration(getSourceNotification(), deviceType);
		ScriptObject defaultScriptObject = configureDefaultSOForContentGeneration(context.getGlobalScriptObjectDir(), context.getTelviRoScriptObjectFactory().getGlobalConstantsService().getGlobalConstantsAsProperties());
		logDebug(LogMessages.ADD_SCRIPT_OBJECT, defaultScriptObject.getName());
		getContentGenerator().addScriptObject(defaultScriptObject);

		// The notification id, as a decimal string, becomes the notification key; getRecipient
		// must be non-null here.
		ScriptObject contentScriptObject = configureContentSOForContentGeneration(deviceType.toString(), getRecipient().getNotificationTargetName(), Long.toString(getId()), context.getTelviRoScriptObjectFactory());
		logDebug(LogMessages.ADD_SCRIPT_OBJECT, contentScriptObject.getName());
		getContentGenerator().addScriptObject(contentScriptObject);

		ScriptObject notificationScriptObject = configureNotificationSOForContentGeneration(getSourceNotification().getScriptObjectKey(), context.getScriptManualService());
		// The original name is saved so it can be put back after the interpreter has seen the
		// object as "notification".
		String notificationScriptObjectName = null;
		if (notificationScriptObject != null) {
			notificationScriptObjectName = notificationScriptObject.getName();
			//Force object name to "notification."  Will be restored later.
			notificationScriptObject.setName("notification");
			logDebug(LogMessages.ADD_SCRIPT_OBJECT, notificationScriptObject.getName());
			getContentGenerator().addScriptObject(notificationScriptObject);
		}
		// Script objects associated with the source notification are registered after the default,
		// content and notification objects.
		for (ScriptObject scriptObject: source.retrieveAssociatedScriptObjects(context.getNotificationService(), context.getScriptFactory())) {
			logDebug(LogMessages.ADD_SCRIPT_OBJECT, scriptObject.getName());
			getContentGenerator().addScriptObject(scriptObject);
		}

		// If the event's script object is no longer valid, nothing runs, an error is logged and
		// null is returned.
		if (getContentGenerator().isEventScriptObjectValid()) {
			// An incomplete-initialization failure does not abort the method; validation still
			// inspects whatever the content object holds, so missing output leads to a null
			// result.
			try {
				logDebug(LogMessages.INTERPRETER_BEGIN);
				getContentGenerator().generateContent();
				logDebug(LogMessages.INTERPRETER_COMPLETE);
			} catch (TelviRoIncompleteInitializationException e) {
				// logged by the ExceptionLogging aspect
			}
			if (notificationScriptObject != null && notificationScriptObjectName != null) {
				//Restore the name so that it will not be changed in event context
				notificationScriptObject.setName(notificationScriptObjectName);
			}
			
			// Content is converted only when validation finds a non-empty MESSAGE value; otherwise
			// the caller receives null.
			if (validateDeviceContent(contentScriptObject)) {
				deviceContent.convert(contentScriptObject);
			}
			else {
				deviceContent = null;
			}
		}
		else {
			logError(LogMessages.EVENT_NOT_LONGER_VALID);
			deviceContent = null;
		}
		// Cleared again so the script objects registered for this run are not kept in the reused
		// generator.
		getContentGenerator().clear();
		
		return deviceContent;
	}

	protected boolean validateDeviceContent(ScriptObject contentScriptObject) {
		
		String targetName = getRecipient().getNotificationTargetName();
		
		// Without a MESSAGE variable, a warning is logged and a DEVICE_MISSING_MESSAGE audit event
		// is saved for this event, notification and target before returning false.
		if (!contentScriptObject.variableExists(NotificationVariable.MESSAGE.toString())) {
			logWarn(LogMessages.NO_MESSAGE_SCRIPT_VARIABLE, getId(), targetName);
			getAuditService().saveOrUpdateAuditEvent(NotificationAuditEvent.createEvent(getEventId(), getId(), TelviRoAuditEventType.DEVICE_MISSING_MESSAGE, targetName));
			return false;
		}
		else {
			Variable messageVariable = contentScriptObject.getVariable(NotificationVariable.MESSAGE.toString());
	    	// Only the first value of MESSAGE counts. An empty variable or a null first value
	    	// returns false with no log and no audit, while a value whose text is "" is logged and
	    	// audited like a missing variable.
	    	if (!messageVariable.isEmpty() && messageVariable.get(0) != null) {
	    		String message = messageVariable.get(0).toString();
	    		if (message.length() > 0 ) {
	    			logInfo(LogMessages.NOTIFICATION_CONTENT, targetName, message);
	    			return true;
	    		}
	    		else {
	    			logWarn(LogMessages.NOTIFICATION_NULL_CONTENT, targetName);
	    			getAuditService().saveOrUpdateAuditEvent(NotificationAuditEvent.createEvent(getEventId(), getId(), TelviRoAuditEventType.DEVICE_MISSING_MESSAGE, targetName));
	    			return false;
	    		}			    		
	    	}
	    	else {
	    		return false;
	    	}
		}
	}

	@Override
	public Date getTargetDate() {
		return targetDate;
	}

	@Override
	public void setTargetDate(Date targetDate) {
		this.targetDate = targetDate;
	}

	@Override
	public TeamEscalationType getEscalationType() {
		return escalationType;
	}

	@Override
	public void setEscalationType(TeamEscalationType escalationType) {
		this.escalationType = escalationType;
	}

	@Override
	public boolean isTrackPerformance() {
		return isTrackPerformance;
	}

	@Override
	public void setTrackPerformance(boolean isTrackPerformance) {
		this.isTrackPerformance = isTrackPerformance;
	}

	@Override
	public Date getFirstScheduled() {
		return firstScheduled;
	}

	@Override
	public void setFirstScheduled(Date firstScheduled) {
		this.firstScheduled = firstScheduled;
	}

	@Override
	public boolean isHasPeerEscalation() {
		return hasPeerEscalation;
	}

	@Override
	public void setHasPeerEscalation(boolean hasPeerEscalation) {
		this.hasPeerEscalation = hasPeerEscalation;
	}

	@Override
	public boolean isHasManagerEscalation() {
		return hasManagerEscalation;
	}

	@Override
	public void setHasManagerEscalation(boolean hasManagerEscalation) {
		this.hasManagerEscalation = hasManagerEscalation;
	}	
	
	/**
	 * Update the escalation flags based on the escalation type that has occurred.  The status
	 * will be updated on this notification and higher level notifications.
	 * 
	 * @param escalationType
	 */
	@Override
	public void processEscalationOccurred(TeamEscalationType escalationType) {
		
		// Only GROUP, PERSON and TEAM notifications set flags. For them, None returns at once and
		// so also stops forwarding to the parent; for other categories every type, None included,
		// is forwarded upward.
		if ((getCategory() == NotificationCategory.GROUP) || (getCategory() == NotificationCategory.PERSON) || (getCategory() == NotificationCategory.TEAM)) {
			if (escalationType == TeamEscalationType.None) {
				return;
			}
			if (escalationType == TeamEscalationType.Management) {
				setHasManagerEscalation(true);
			}
			else if (escalationType == TeamEscalationType.Peer) {
				setHasPeerEscalation(true);
			}
		}
		
		//Pass escalation information up to parent notifications
		Notification parent = this.getParent();
		if ((parent != null) && (parent.isRecipientNotification())) {
			// The parent is unwrapped through getImplementation before the cast. The recursion
			// climbs until a parent is null or is not a recipient notification.
			parent = NotificationBase.getImplementation(parent);
			RecipientNotification parentNotification = (RecipientNotification) parent;
			parentNotification.processEscalationOccurred(escalationType);
		}
	}

}
