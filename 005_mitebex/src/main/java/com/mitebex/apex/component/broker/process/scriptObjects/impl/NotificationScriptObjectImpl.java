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
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Configurable;

/**
 * Script-accessible bean to be able to access notification information
 * 
 *
 */
@Configurable("notificationScriptObject")
public class NotificationScriptObjectImpl extends TelviRoScriptObjectImpl implements NotificationScriptObject {

    public static final String OBJECT_NAME            = "";
    
    public static final String RESERVED_VARIABLE_ID = ""; //variable to hold the id of the notification
    public static final String RESERVED_VARIABLE_ACTIVE = "";
    public static final String RESERVED_VARIABLE_TERMINATED = "";
    
    
    
    /**
     * Returned when no notification id is found in the response object
     */
    private static final transient long INVALID_NOTIFICATION_ID = -1;
    
    /**
     * Script variable names and priority values
     */
    private static final String[] STRINGS = {"", "", "", "", "", "", "", "", ""};
    

   
    /**
     * Notifaction interface 
     */
    private transient NotificationService notificationService;
    
    /**
     * Audit interface
     */
    private transient AuditService auditService;
    
    /**
     * the source notification
     */
    private transient SourceNotification sourceNotification;

    /**
     * Reference back to the process that owns this notification object
     */
    private long owningProcessId;
    
    /**
     * notification identifier associated with this object
     */
    private long notificationId;
    
    /**
     * The delay to be used when sending the notification
     */
    private long delay;
    
    /**
     * This is the list of recipients associated with the root notifcation of this scriptObject
     */
    private Set<String> recipientSet;
    
    /**
     * Event Id associated with this notification
     */
    private long eventId;
    
    private boolean allowOutOfCoverageNotifications = false; 
    
    /**
     * Name of the main script that caused the notification
     */
    private String mainScriptName;
    
    /**
     * The script object used for response related functions
     */
    private transient ScriptObject responseObject = null;
    
    /**
     * This is the suspect notification for the team that has just processed a response 
     */
    private Long responseTeamNotificationId;
    

    /**
     * Public default constructor
     */
    public NotificationScriptObjectImpl() {
    	super();
        setDelay(0);
        setName(OBJECT_NAME);
    }
    
    /**
     * Perform the requested notification
     */
    @InterpreterAccessable
    public void performNotification() {
        ensureValid();
        
        logDebug(LogMessages.SEND_NOTIFICATION);
        getAuditService().saveOrUpdateAuditEvent(ProcessAuditEvent.createEvent(getEventId(), TelviRoAuditEventType.SEND_NOTIFICATION));

        long delayMS = System.currentTimeMillis();
        delayMS += TimeUnit.MILLISECONDS.convert(getDelay(), TimeUnit.SECONDS);
        Date nextOccurance = new Date(delayMS);

        //save the script object before the notification is performed
        getTelviRoScriptObjectFactory().getScriptFactory().getObjectManualService().saveScriptObject(this);
        
        //perform the notification and get any message that needs to be posted
        GenerateNotificationsMessage message = getNotificationService().performNotification(getNotificationId(), nextOccurance, isAllowOutOfCoverageNotifications());
        
        //we have a message that needs to be posted
        if (message != null) {
        	getNodeComponentContext().post(message);
        }
    }

    /**
     * This method is used to retrieve a list of stakeholders that will receive this notification
     * 
     * @title getStakeHolders
     * 
     * 
     */
    @InterpreterAccessable
    public List<String> getStakeHolders() {
        ensureValid();
        
    	return getNotificationService().getStakeHoldersForNotification(getSourceNotification());
    }

    /**
     * this method is used to retrieve all recipients that that have already been linked 
     * 
     * @title getLinked
     * 
     * 
     */
    @InterpreterAccessable
    public List<String> getLinked() {
        ensureValid();
        
    	return getNotificationService().getLinkedRecipientsForNotification(getSourceNotification());
    }

    /**
     * This method is used to retrieve a list of all recipients that have been delinked
     * 
     * 
     * @title getDelinked
     * 
     */
    @InterpreterAccessable
    public List<String> getDelinked() {
        ensureValid();
        
        return getNotificationService().getDelinkedRecipientsForNotification(getSourceNotification());
    }

    /**
     * This method is used to retrieve a list of all recipients that have been delivered to
     * 
     * 
     * @title getDelivered
     * 
     */
    @InterpreterAccessable
    public List<String> getDelivered() {
        ensureValid();
        
        return getNotificationService().getDeliveredRecipientsForNotification(getSourceNotification());
    }

    /**
     * This method is used to link recipients for a broadcast notification.
     * 
     * @title link a list of stakeholders to a notification
     * 
     * @param stakeholders a list of stakeholders
     */
    @Override
    @InterpreterAccessable
    public void link(List<String> stakeholders) {
    	if (stakeholders.size() == 0) {
            logWarn(LogMessages.LINK_NON_RECIPIENTS);
    		return;
    	}
        getNotificationService().linkRecipientsForNotification(getSourceNotification(), stakeholders);
    }

    /**
     * This method is used to link a recipients for a broadcast notification. 
     * @title link a stakeholder to a notification
     * 
     * @param stakeholder a stakeholder
     */
    @InterpreterAccessable
    public void link(String stakeholder) {
    	if (StringUtility.isEmptyString(stakeholder)) {
            logWarn(LogMessages.LINK_NON_RECIPIENTS);
    		return;
    	}
    	List<String> stakeholders = new ArrayList<String>();
    	stakeholders.add(stakeholder);
    	
    	link(stakeholders);
    }

    /**
     * This method is used to delink a list of recipients associated with the current notification. If one of the notifications
     * in the list is the parent then all of the children based on this notification will be removed
     * 
     * 
     * 
     * @title delink 
     * @param stakeHolderList a list of values that represent notifications that are to bedeinked
     * only valid if it is an existing notification for existing broadcast or is an adhoc number of the current notification
     * 
     * @return true
     */
    @InterpreterAccessable
    public boolean delink(List<String> stakeHolderList) {
        ensureValid();
        
        getNotificationService().delink(getEventId(), getNotificationId(), stakeHolderList, getNodeComponentContext(), true);
        
        return true;
    }

    /**
     * This method is used to delink a stakeholder associated with the current notification. If one of the notifications
     * in the list is the parent then all of the children based on this notification will be removed
     * 
     * 
     * 
     * @title delink 
     * @param stakeHolderList a value that represents the notification that is to be delinked
     * only valid if it is an existing notification for existing broadcast or is an adhoc number of the current notification
     * 
     * @return true
     */
    @InterpreterAccessable
    public boolean delink(String stakeHolderList) {
    	List<String> stakeHolders = new ArrayList<String>();
    	stakeHolders.add(stakeHolderList);
        
    	return delink(stakeHolders);
    }

    @InterpreterAccessable
    public boolean delinkAll() {        
        return delink(getStakeHolders());
    }
    
    @InterpreterAccessable
    public boolean delivered(List<String> stakeHolderList) {
        ensureValid();
        
        getAuditService().saveOrUpdateAuditEvent(ProcessAuditEvent.createEvent(getEventId(), TelviRoAuditEventType.DELIVER_NOTIFICATION, 
                stakeHolderList));        
    	
        //send message to node to update recipient
        getNotificationService().delivered(getEventId(), getNotificationId(), stakeHolderList, getNodeComponentContext());
        
        return true;
    }
    
    @InterpreterAccessable
    public boolean delivered(String stakeholderDeliveredSuccessfully) {
        getAuditService().saveOrUpdateAuditEvent(ProcessAuditEvent.createEvent(getEventId(), TelviRoAuditEventType.DELIVER_NOTIFICATION, 
        		stakeholderDeliveredSuccessfully));
        
    	List<String> stakeholderList = new ArrayList<String>();
    	stakeholderList.add(stakeholderDeliveredSuccessfully);
    	       
        delivered(stakeholderList);
        
        return true;
    }
    
    @InterpreterAccessable
    public boolean deliveredAll() {
        return delivered(getStakeHolders());
    }

    /**
     * This method returns the content object used for generic or device specific scripts
     * 
     * @title content
     * 
     * @return contentScriptObject
     */
    @InterpreterAccessable
    public ContentScriptObject content() {
    	return getTelviRoScriptObjectFactory().createContentScriptObject();
    }

    /**
     * This method will set the generic content of the notification
     * 
     * @title setContent
     * @param scriptObj the content
     */
    @InterpreterAccessable
    public void setContent(ContentScriptObject scriptObj) {
        ensureValid();
        
        NotificationCommodity commodity = new NotificationCommodity();
        commodity.convert(scriptObj);
        
        getNotificationService().setGenericContentForNotification(getSourceNotification(), commodity);
    }

    /**
     * This method will set the device specific content of the notification
     * 
     * @title setContent
     * @param scriptObj the content
     * @param deviceType the device type
     */
    @InterpreterAccessable
    public void setContent(ContentScriptObject scriptObj, String deviceType) {
        DeviceType devType = DeviceType.valueOf(deviceType.toUpperCase());
        
    	NotificationCommodity commodity = new NotificationCommodity();
    	commodity.convert(scriptObj);
    	commodity.addData(NotificationVariable.DEVICECLASSIFICATION.toString(), devType.toString());
    	
        getNotificationService().setDeviceContentForNotification(getSourceNotification(), commodity, devType);
    }

    /**
     * This method is used to define the delay that is to be associated with the current notification. 
     * the delay amount is interpreted as the amount of time before processing the notification. If the
     * value specified is zero then there is no delay. 
     * @param delay - the delay in seconds before processing the notification
     */
    @Override
    @InterpreterAccessable
    public void setDelay(long delay) {
        this.delay = delay;
    }
    
    
    @InterpreterAccessable
    public void setDelay(String delay) {
        this.delay = Long.valueOf(delay);
    }
    
    /**
     * This method is used to specify a timeframe override for this notification
     * @param useTimeframeOverride
     */
    @InterpreterAccessable
    public void setTimeOverride(boolean useTimeframeOverride) {
    	getSourceNotification().setTimeframeOverride(useTimeframeOverride);
        getNotificationService().saveOrUpdateSourceNotification(getSourceNotification());
    }
    
    
    
    
    /**
     * This method is used to set the Emergency Device Usage override for this notification
     * @param emergencyDeviceUsage
     */
    @InterpreterAccessable
    public void setEmergencyDeviceUsage(boolean emergencyDeviceUsage) {
        getSourceNotification().setEmergencyDeviceUsage(emergencyDeviceUsage);
        getSourceNotification().setEmergencyDeviceUsageOverride(true);
        getNotificationService().saveOrUpdateSourceNotification(getSourceNotification());
    }
    
    /**
     * This method is used to set the device filter
     * @param deviceType
     * @param allowed
     */
    @InterpreterAccessable
    public void setDeviceFilter(String deviceType, boolean allowed) {
        DeviceType devType = DeviceType.valueOf(deviceType.toUpperCase());
        getNotificationService().setDeviceFilterForNotification(getSourceNotification(), devType, allowed);
    }
    
    
    @InterpreterAccessable
    public void setEscalationOverride(String escalationName) {
        getSourceNotification().setEscalationOverride(escalationName);
        getNotificationService().saveOrUpdateSourceNotification(getSourceNotification());
    }
    
    
    /**
     * This method is used to turn on or off the handling of delivery events
     * @param handleDeliveryEvents
     */
    @InterpreterAccessable
    public void setHandleDeliveryEvents(boolean handleDeliveryEvents) {
        getSourceNotification().setHandleDeliveryEvents(handleDeliveryEvents);
        getNotificationService().saveOrUpdateSourceNotification(getSourceNotification());
    }
    
    
    /**
     * This method is used to specify whether or not duplicate notification are allowed
     * @param allowDuplicateNotifications
     */
    @InterpreterAccessable
    public void setAllowDuplicated(boolean allowDuplicateNotifications) {
        getSourceNotification().setAllowDuplicateOverride(true);

        getSourceNotification().setAllowDuplicate(allowDuplicateNotifications);
        getNotificationService().saveOrUpdateSourceNotification(getSourceNotification());
    }

    
    
    /**
     * This method is used to set the priority of the notification
     * @param eventPriority
     */
    @InterpreterAccessable
    public void setEventPriority(String eventPriority) {
    	if (StringUtility.isEmptyString(eventPriority)) {
    		throw new TelviRoInvalidDataException(logString(LogMessages.INVALID_PRIORITY));
    	}
    	
    	String priorityLower = eventPriority.trim().toLowerCase();
    	
        if (priorityLower.equals("") || priorityLower.equals(STRINGS[7])) {
            getSourceNotification().setPriority(NotificationPriority.LOW);
        }
        else if (priorityLower.equals("") || priorityLower.equals(STRINGS[6])) {
            getSourceNotification().setPriority(NotificationPriority.MEDIUM);
        }
        else if (priorityLower.equals("") || priorityLower.equals(STRINGS[8])) {
            getSourceNotification().setPriority(NotificationPriority.HIGH);
        }
        else {
            getSourceNotification().setPriority(NotificationPriority.MEDIUM);
        }
        
        getNotificationService().saveOrUpdateSourceNotification(getSourceNotification());
    }    

    /**
     * This method is used to define the initial interval and poll period associated with polling for scripts 
     * in the event that the intial escalation must be spread out over a period of time
     * @param pollInterval
     * @param pollPeriod
     */
    @InterpreterAccessable
    public void setPollParameter(int pollInterval, int pollPeriod) {
    	getSourceNotification().setPollPeriod(pollPeriod);
    	getSourceNotification().setPollInterval(pollInterval);
    	
        getNotificationService().saveOrUpdateSourceNotification(getSourceNotification());
    }
    
    /**
     * This method will terminate the current notification by delinking all of its stakeholders
     */
    @InterpreterAccessable
    public void terminate() {
        delinkAll();
    }
    
    /**
     * This method is used to set the presentation script applied to this notification
     * it is used to customize the advanced scripting feature
     * @param fileName
     * @returns true if the script is loaded false otherwise
     */
    @InterpreterAccessable
    public boolean setPresentationScript(String fileName) {
        return getNotificationService().setPresentationScriptForNotification(getSourceNotification(), fileName);
    }
    
    /**
     * This method is used to set the presentation script applied to this device type in this notification
     * it is used to customize the advanced scripting feature
     * @param fileName
     * @param deviceType
     * @returns true if the script is loaded false otherwise
     */
    @InterpreterAccessable
    public boolean setPresentationScript(String fileName, String deviceType) {
        DeviceType dType = DeviceType.convertToDeviceType(deviceType);
        
        if (dType == null) {
            return false;
        }
        
        return getNotificationService().setPresentationScriptForNotification(getSourceNotification(), fileName, dType);
    }
    
    /**
     * This method is used to set the response (handler) script applied to this notification
     * @param fileName
     * @returns true if the script is loaded false otherwise
     */
    @InterpreterAccessable
    public boolean setHandlerScript(String fileName) {
        return getNotificationService().setResponseScriptForNotification(getSourceNotification(), fileName);
    }
    
    /**
     * This method is used to ignore all device delays for devices associated with this notification
     * @param ignore true will cause all device delays to be ignored
     */
    @InterpreterAccessable
    public void setIgnoreDeviceDelays(boolean ignore) {
    	getSourceNotification().setIgnoreDeviceDelays(ignore);
        getNotificationService().saveOrUpdateSourceNotification(getSourceNotification());
    }
    
    /*****************************************************************************************
     * START OF HYDRATION AND LOADING METHODS
     *****************************************************************************************/
    /**
     * this method saves the state of this object as XML
     * @return the XML form of this object
     */
    @Override
    public synchronized String save() {
        String xml = getXStream().toXML(this);
        
        return xml;
    }
    
    /**
     * Loads the saved state of this object from XML
     * @param savedProcess
     */
    public synchronized void load(String savedProcess) {
    	NotificationScriptObjectImpl newSObj = (NotificationScriptObjectImpl)getXStream().fromXML(savedProcess);
    	
    	setOwningProcessId(newSObj.getOwningProcessId());
        setNotificationId(newSObj.getNotificationId());
        setDelay(newSObj.getDelay());
        setRecipientSet(newSObj.getRecipientSet());
        setEventId(newSObj.getEventId());
        setMainScriptName(newSObj.getMainScriptName());
    }
        
    
    /**
     * This method will hydrate parameter
     */
    @Override
    public void hydrate(List<Object> objList) {
        if (objList.size() <= 0) {
            throw new TelviRoInvalidStateException(logString(LogMessages.INVALID_HYDRATION));
        }

        TelviRoHydrationController hydrationController = (TelviRoHydrationController)objList.get(0);
        ensureValidParameter(hydrationController);
        
        super.hydrate(objList);
        
        //re-do the registeration
        setSourceNotification(getNotificationService().getSourceNotification(getNotificationId()));
    }

    /**
     * This method will register the required components
     * @return  - must return the required notification objects
     */
    @Override
    public List<Object> registerRequired() {
    	return createRequiredList(new Object [] {getNotificationId(), getNotificationService()});
    }
/* END OF HYDRATION AND LOADING METHODS
*****************************************************************************************/     
    
    //adds the notification id to the notification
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
     * Accessor for the notificationId associated with this object
     */
    public long getNotificationId() {
        return notificationId;
    }

    /**
     * Accessor for the notificationId associated with this object
     */
    public void setNotificationId(long notificationId) {
        this.notificationId = notificationId;
    }
    
    
	/**
	 * @return the sourceNotification
	 */
	public SourceNotification getSourceNotification() {
		return sourceNotification;
	}

	/**
	 * @param sourceNotification the sourceNotification to set
	 */
	public void setSourceNotification(SourceNotification sourceNotification) {
		this.sourceNotification = sourceNotification;
	}

	 /**
     * Id of the process that owns this notification object
     *
     */
    public long getOwningProcessId() {
        return owningProcessId;
    }
    
    /**
     * The event Id that is to be associated with the notification
     * @return  - the event Id
     */
    public long getEventId() {
        return eventId;
    }

    /**
     * @param eventId
     */
    public void setEventId(long eventId) {
        this.eventId = eventId;
    }

    /**
     * Set the reference back to the process that will own this object
     * @param owningProcessId - id of the owning process
     */
    public void setOwningProcessId(long owningProcessId) {
        this.owningProcessId = owningProcessId;
    }

    /**
     * @return the notificationService
     */
    public NotificationService getNotificationService() {
        return notificationService;
    }


    /**
     * @param notificationService the notificationService to set
     */
    public void setNotificationService(NotificationService notificationService) {
        this.notificationService = notificationService;
    }

    /**
     * This returns the fully populated recipient set back to the client
     * @return - the stakeholder set
     */

    private Set<String> getRecipientSet() {
        if (recipientSet == null) {
            recipientSet = new HashSet<String>();
        }
        return recipientSet;
    }

    private void setRecipientSet(Set<String> recipientSet) {
        this.recipientSet = recipientSet;
    }

    /**
     * @return the delay in seconds
     */
    private long getDelay() {
        return delay;
    }

    /**
     * @return the auditService
     */
    private AuditService getAuditService() {
        return auditService;
    }

    /**
     * @param auditService the auditService to set
     */
    public void setAuditService(AuditService auditService) {
        this.auditService = auditService;
    }

    /**
     * Accessor for the main script name
     */
    public String getMainScriptName() {
        return mainScriptName;
    }

    /**
     * Accessor for the main script name
     * @param mainScriptName
     */
    public void setMainScriptName(String mainScriptName) {
        this.mainScriptName = mainScriptName;
    }

    /**
     * Requeue the notification after the given delay in seconds
     */
    @InterpreterAccessable
    public void requeue(long delay) {
        ensureValid();        
        
        Notification notification = getNotificationService().getNotification(getNotificationId());
        Event event = notification.getEvent();
        
        logDebug(LogMessages.REQUEUE_NOTIFICATION, getNotificationId());
        long delayMS = System.currentTimeMillis();
        delayMS += TimeUnit.MILLISECONDS.convert(delay, TimeUnit.SECONDS);
        Date nextOccurance = new Date(delayMS);
        
        RequeueNotificationMessage message = new RequeueNotificationMessage(getEventId(), getNotificationId(), null, nextOccurance);
        message.setCompanyName(event.getCompanyName());
        getNodeComponentContext().post(message);        
    }    

    /**
     * Requeue a particular recipient after the given delay in seconds
     */
    @InterpreterAccessable
    public void requeue(String recipient, long delay) {
        Notification notification = getNotificationService().getNotification(getNotificationId());
        Event event = notification.getEvent();
        
        logDebug(LogMessages.REQUEUE_NOTIFICATION, getNotificationId());
        long delayMS = System.currentTimeMillis();
        delayMS += TimeUnit.MILLISECONDS.convert(delay, TimeUnit.SECONDS);
        Date nextOccurance = new Date(delayMS);
        
        RequeueNotificationMessage message = new RequeueNotificationMessage(getEventId(), getNotificationId(), recipient, nextOccurance);
        message.setCompanyName(event.getCompanyName());
        getNodeComponentContext().post(message);
        
    }

	/**
	 * @return the allowOutOfCoverageNotifications
	 */
	public boolean isAllowOutOfCoverageNotifications() {
		return allowOutOfCoverageNotifications;
	}

	/**
	 * When set to true it will allows notifications that are out of coverage to be sent right away
	 * 
	 * @param allowOutOfCoverageNotifications the allowOutOfCoverageNotifications to set
	 */
    @InterpreterAccessable
	public void setAllowOutOfCoverageNotifications(boolean allowOutOfCoverageNotifications) {
		this.allowOutOfCoverageNotifications = allowOutOfCoverageNotifications;
	}

    
    @InterpreterAccessable
    public void delinkAllExcept(List<String> recipientList) {

    	//if the responseObject is not null then store the audit record against the responding notification if there is one
    	if (responseObject != null) {
    		
    		long deepsetScriptId = getDeepestNotificationIdForReponse(responseObject);
    		
    		if (deepsetScriptId != INVALID_NOTIFICATION_ID) {
	    		auditService.saveOrUpdateAuditEvent(NotificationAuditEvent.createEvent(getEventId(), deepsetScriptId, 
	                   TelviRoAuditEventType.DELINK_NOTIFICATION_EXCLUDE_LIST, recipientList ));
    		}
    		else {
                auditService.saveOrUpdateAuditEvent(ProcessAuditEvent.createEvent(getEventId(), 
                        TelviRoAuditEventType.DELINK_NOTIFICATION_EXCLUDE_LIST, recipientList));
    		}
    	}
    	else {
            auditService.saveOrUpdateAuditEvent(ProcessAuditEvent.createEvent(getEventId(), 
                    TelviRoAuditEventType.DELINK_NOTIFICATION_EXCLUDE_LIST, recipientList));
    	}
        
    	Set<Long> allowedNotificationIds = new HashSet<Long>();
    	SourceNotification srcNotification = getSourceNotification();
    	
    	//collect the notifications related to each valid recipient
    	for (String item : recipientList) {
    		
    		if (!isValidTargetName(item)) {
    			continue;
    		}
    		
	    	List<String> dummyList = new ArrayList<String>();
	    	
	    	if (getNotificationService().isRecipientRelated(srcNotification.getId(), item)) {
	    		Collection<Long> targetNotificationIds = getNotificationService().getRecipientNotificationIds(srcNotification.getId(), item);
	    		
		    	for (Long targetNotificationId : targetNotificationIds) {
		    		Notification targetNotification = getNotificationService().getNotification(targetNotificationId);
		    		
		    		//found the suspect
		    		allowedNotificationIds.add(targetNotificationId);
		
		    		//find some of the relatives
		    		allowedNotificationIds.addAll(getNotificationService().getChildrenNotificationList(targetNotification));
		    		allowedNotificationIds.addAll(getNotificationService().getParentNotificationList(targetNotification));
		    	}
	    	}
    	}

    	//if there are no records just delink the notification record
    	if (allowedNotificationIds.size() == 0) {
        	getNotificationService().delinkNotification(getEventId(), getSourceNotification().getId(), getNodeComponentContext());
        	
        	return;
    	}

    	getNotificationService().delinkNotificationExcept(getSourceNotification().getId(), getNodeComponentContext(), new ArrayList<Long>(allowedNotificationIds));
    }
    
    /*
     * This method will return -1 if there is nothing related to the string field otherwise it will return the deepest notification id that is populated in the response object
     */
    private long getDeepestNotificationIdForReponse(ScriptObject sObj) {
    	long deepestNotificationId = INVALID_NOTIFICATION_ID;
    	
    	//set the notification id
        if (sObj.variableExists(STRINGS[3])) {
            deepestNotificationId = Long.parseLong((String) sObj.getVariable(STRINGS[3]).get(0)) ;
        }
        else if (sObj.variableExists(STRINGS[4])) {
            deepestNotificationId = Long.parseLong((String) sObj.getVariable(STRINGS[4]).get(0)) ;
        }
        else if (sObj.variableExists(STRINGS[1])) {
            deepestNotificationId = Long.parseLong((String) sObj.getVariable(STRINGS[1]).get(0)) ;
        }
        else if (sObj.variableExists(STRINGS[2])) {
            deepestNotificationId = Long.parseLong((String) sObj.getVariable(STRINGS[2]).get(0)) ;
        }
        else if (sObj.variableExists(STRINGS[0])) {
        	deepestNotificationId = Long.parseLong((String) sObj.getVariable(STRINGS[0]).get(0)) ;
        }
    	
    	return deepestNotificationId;
    }
    
    /*
     * This method is used to pull out the responder field from the response object
     */
    private String getResponder() {
    	String responder = "";
    	
    	if ((responseObject != null) && (responseObject.variableExists(STRINGS[5]))) {
    		responder = (String) responseObject.getVariable(STRINGS[5]).get(0);
    	}
    	
    	return responder;
    }

    /*
     * This method is used to pull out the responder notfication id
     */
    private String getResponderNotificationId() {
    	String responderNotificationId = "";
    	
    	if ((responseObject != null) && (responseObject.variableExists(NotificationVariable.PERSON_NOTIFICATION_ID.toString()))) {
    		responderNotificationId = (String) responseObject.getVariable(NotificationVariable.PERSON_NOTIFICATION_ID.toString()).get(0);
    	}
    	
    	return responderNotificationId;
    }
    
    /*
     * That method returns true if this is valid name as a recipient
     */
    @SuppressExceptionLogging
    private boolean isValidTargetName(String targetName) {
    	boolean rVal = true;
    	
    	try {
    		if (getNotificationService().findRecipient(getSourceNotification(), targetName) == null) {
    			rVal = false;
    		}
    	}
    	catch (TelviRoNotFoundException ex) {
    		//not found means it is not a valid target
    		rVal = false;
    	}
    	
    	return rVal;
    }

    /**
     * @return the responseObject
     */
    public ScriptObject getResponseObject() {
        return responseObject;
    }

    /**
     * @param responseObject the responseObject to set
     */
    public void setResponseObject(ScriptObject responseObject) {
        this.responseObject = responseObject;
    }

    /**
     * Method used in response script to go to the next notification escalation
     */
    @InterpreterAccessable
    public String notifyNext() {
    	TeamEscalationResult result = TeamEscalationResult.UNKNOWN;

    	//the team notification registered for the response
    	Long teamSuspectNotificationId = getResponseTeamNotificationId();

    	//the person notification that responded, and the live notification below it
    	PersonNotification personNotification = (PersonNotification )getNotificationService().getNotification(
    			Long.parseLong(getResponderNotificationId()));
    	Set<Notification> children = personNotification.getChildrenRecursive();
    	Long liveNotificationId=null;
    	Iterator<Notification> it = children.iterator();
    	while (it.hasNext()) {
    		Notification notif=it.next();
    		if (notif instanceof LiveNotification) {
    			liveNotificationId=notif.getId();
    		}
    	}

    	result = processNextEscalation(personNotification.getId(), teamSuspectNotificationId);

    	switch (result) {
	    	case NO_MORE_ESCALATIONS:
	        	getAuditService().saveOrUpdateAuditEvent(NotificationAuditEvent.createEvent(getEventId(), liveNotificationId,
	        			TelviRoAuditEventType.TEAM_NOTIFICATION_ESCALATE_NO_MORE_ESCALATION, getResponder()+""+result));
	    		break;
	    	case NOT_TEAM_MEMBER:
	        	getAuditService().saveOrUpdateAuditEvent(NotificationAuditEvent.createEvent(getEventId(), liveNotificationId,
	        			TelviRoAuditEventType.TEAM_NOTIFICATION_ESCALATE_NOT_TEAM_MEMBER, getResponder()+""+result));
	    		break;
	    	case SUCCESS:
	        	getAuditService().saveOrUpdateAuditEvent(NotificationAuditEvent.createEvent(getEventId(), liveNotificationId,
	        			TelviRoAuditEventType.TEAM_NOTIFICATION_ESCALATE_BYPASS_SUCCESS, getResponder()));
	    		break;
	    	default:
	    	 	//no audit event for other results
	    		break;
    	}

    	return result.toString();
    }

    /*
     * Escalates the team notification now if the responder has a next escalation
     */
    private TeamEscalationResult processNextEscalation(Long currentResponderNotificationId, Long suspectTeamNotificationId) {
    	TeamEscalationResult result = TeamEscalationResult.UNKNOWN;
    	if ((suspectTeamNotificationId == null) || (suspectTeamNotificationId <= 0)) {
    		result = TeamEscalationResult.NOT_TEAM_MEMBER;
    	}
    	else {
    		Notification notification = getNotificationService().getNotification(suspectTeamNotificationId);
    		if (getNextAllowedEscalationId(getNotificationService().castToTeamNotification(notification),
    				currentResponderNotificationId) == null) {
    			result = TeamEscalationResult.NO_MORE_ESCALATIONS;
    		}
    		else {
    			result = getNotificationService().processEscalatedEventNow(suspectTeamNotificationId);
    		}
    	}

    	return result;
    }


    /*
     * Returns the id of the escalation that follows the given person notification, or null
     */
    private Long getNextAllowedEscalationId(TeamNotification teamNotification, Long currentPersonNotificationId) {
        Iterator<? extends RecipientNotification> it = teamNotification.getEscalationNotifications().iterator();
        while (it.hasNext()) {
        	RecipientNotification personNotification = it.next();
        	Long personId = personNotification.getId();
        	int level = personNotification.getEscalationLevel();

        	if (personId.equals(currentPersonNotificationId)) {
        		if (it.hasNext()) {
        			RecipientNotification nextNotification = it.next();

        			//sanity check
        			assert(level < nextNotification.getEscalationLevel());

        			return nextNotification.getId();
        		}
        	}
        }

        //if we get here we are not on the list or at the end of the list
        return null;
    }
    
    public void setResponseTeamNotificationId(Long responseTeamNotificationId) {
    	this.responseTeamNotificationId = responseTeamNotificationId;
    }

    public Long getResponseTeamNotificationId() {
    	return responseTeamNotificationId;
    }
    
    /**
     * This method is used to set the device name filters
     * @param values
     */
    @InterpreterAccessable
    public void setDeviceNameFilters(List<String> values) {
        getNotificationService().setDeviceFilterForNotification(getSourceNotification(), values);    	
    }
}
