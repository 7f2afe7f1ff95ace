/*
 * Exposes one event to interpreted scripts, with operations to create notifications, link or
 * release recipients, terminate the event, delete its incident, write audit entries and build
 * request objects for external services. Only eventId, owningProcessId and eventCreationTime
 * survive save and load; the Event and the services are transient, and hydrate reloads the Event
 * by id from EventService. A caller therefore has to set the id (directly or through load) and
 * then call hydrate before any method that reaches getEvent(). When setResponseObject has supplied
 * a response, the delink and deliver methods record notification-level audits that name the
 * responder, instead of process-level audits.
 */
package com.mitebex.apex.component.broker.process.scriptObjects.impl;

import com.mitebex.apex.audit.TelviRoAuditEvent;
import com.mitebex.apex.audit.TelviRoAuditEventType;
import com.mitebex.apex.audit.NotificationAuditEvent;
import com.mitebex.apex.audit.ProcessAuditEvent;
import com.mitebex.apex.component.broker.process.TelviRoHydrationController;
import com.mitebex.apex.component.broker.process.scriptObjects.AdvancedMessageScriptObject;
import com.mitebex.apex.component.broker.process.scriptObjects.CompanyScriptObject;
import com.mitebex.apex.component.broker.process.scriptObjects.ContentScriptObject;
import com.mitebex.apex.component.broker.process.scriptObjects.EventScriptObject;
import com.mitebex.apex.component.broker.process.scriptObjects.ExternalServiceMessageScriptObject;
import com.mitebex.apex.component.broker.process.scriptObjects.ExternalServiceRequest2ScriptObject;
import com.mitebex.apex.component.broker.process.scriptObjects.ExternalServiceRequestScriptObject;
import com.mitebex.apex.component.broker.process.scriptObjects.LogMessages;
import com.mitebex.apex.component.broker.process.scriptObjects.NotificationScriptObject;
import com.mitebex.apex.component.broker.process.scriptObjects.RecipientScriptObject;
import com.mitebex.apex.component.broker.process.scriptObjects.ScriptObjectContainer;
import com.mitebex.apex.component.broker.process.scriptObjects.SubscriptionScriptObject;
import com.mitebex.apex.component.broker.process.scriptObjects.URLAliasScriptObject;
import com.mitebex.apex.component.communication.NotificationCommodity;
import com.mitebex.apex.component.communication.messages.EventDeleteMessage;
import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;
import com.mitebex.apex.exceptions.TelviRoInvalidStateException;
import com.mitebex.apex.exceptions.TelviRoNotFoundException;
import com.mitebex.apex.model.Device;
import com.mitebex.apex.model.DynamicTeam;
import com.mitebex.apex.model.GroupableRecipient;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.Recipient;
import com.mitebex.apex.model.RecipientCategory;
import com.mitebex.apex.model.Subscription;
import com.mitebex.apex.model.Team;
import com.mitebex.apex.model.devices.DeviceType;
import com.mitebex.apex.model.event.Event;
import com.mitebex.apex.model.event.EventStatus;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.notifications.Notification;
import com.mitebex.apex.model.notifications.source.SourceNotification;
import com.mitebex.apex.model.time.Group;
import com.mitebex.apex.services.alias.URLAliasService;
import com.mitebex.apex.services.node.EventService;
import com.mitebex.apex.services.node.NotificationService;
import com.mitebex.apex.services.view.AuditService;
import com.mitebex.apex.services.view.ProcessService;
import com.mitebex.foundation.interpreter.invoqscript.InterpreterAccessable;
import com.mitebex.foundation.interpreter.invoqscript.ScriptObject;
import com.mitebex.foundation.interpreter.invoqscript.ScriptObjectImpl;
import com.mitebex.foundation.interpreter.invoqscript.processor.ScriptVariable;
import com.mitebex.foundation.log.SuppressExceptionLogging;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Configurable;

/**
 * This is the implementation of the event script object.
 * Methods available through the EventScriptObject interface reference this
 * object instance.
 */
@Configurable(value = "eventScriptObject")
public class EventScriptObjectImpl extends TelviRoScriptObjectImpl implements EventScriptObject {
    /**
     * The name of this object when accessed in a script. 
     */
    public static final transient String  OBJECT_NAME                    = "";
    
    /**
     * The event related variables. 
     */
    public static final transient String RESERVED_VARIABLE_ID            = "";
    /**
     * populateVariables adds each RESERVED_VARIABLE_* name only when the event's own extracted
     * variables do not already define it, and it always adds the name as a non-writable variable.
     */
    public static final transient String RESERVED_VARIABLE_DOMAIN        = "";
    public static final transient String RESERVED_VARIABLE_CREATION_TIME = "";
    public static final transient String RESERVED_VARIABLE_CREATION_TIME_VALUE = "";
    public static final transient String RESERVED_VARIABLE_INCIDENT_ID   = "";
    public static final transient String RESERVED_VARIABLE_TERMINATED    = "";
    /**
     * getDeepestNotificationIdForReponse returns this sentinel when the response object holds none
     * of the notification id variables. The delink and deliver methods then fall back from
     * notification-level audits to process-level audits.
     */
    private static final transient long INVALID_NOTIFICATION_ID	         = -1l;
    /**
     * The responder written into audit entries when there is no response object, or when the
     * response gives an empty device-person value.
     */
    private static final transient String CAUSE_NAME                     = "";
    
    /**
     * 60 * 60 * 4 = 14400. createURLAlias passes this value to setTimeout on every alias it
     * builds.
     */
    private static final transient int ALIAS_DEFAULT_TIMEOUT             = 60 * 60 * 4;    

    /**
     * Script variable names read or written by this object.
     */
    private static final String VAR_DEVICE_PERSON                        = "";
    /**
     * getDeepestNotificationIdForReponse checks these notification id variables in a fixed order,
     * and the first one present decides the id.
     */
    private static final String VAR_MESSAGE_NOTIF_ID                     = "";
    private static final String VAR_MORE_INFO_NOTIF_ID                   = "";
    private static final String VAR_JS_NOTIF_ID                          = "";
    private static final String VAR_IVR_NOTIF                            = "";
    private static final String VAR_DETAILS_NOTIF_ID                     = "";
    /**
     * Separates recipient names in the error text built by isAnyRecipientNotifiable and in the
     * audit message built by assembleDeliverEventMessage.
     */
    private static final String RECIPIENTS_DELIMITER                     = "";
    /**
     * The two ExternalServiceRequest builders read the partner credentials unconditionally, while
     * createExternalServiceMessage reads them only if they exist.
     */
    private static final String VAR_AP_PARTNER_USERNAME                  = "";
    private static final String VAR_AP_PARTNER_PASSWORD                  = "";
    /**
     * Each external request or message object gets its own object key stored under this name, so a
     * script can find the object again later.
     */
    private static final String VAR_AP_EXTERNAL_REQ_OBJ_KEY              = "";
    private static final String VAR_ERROR_MESSAGE                        = "";
    /**
     * The name of the boolean result variable returned by isAnyRecipientNotifiable.
     */
    private static final String RECIPIENTS_REACHABLE_WITH_ENABLED_DEVICES = "";

    /**
     * These three fields are not transient, so save writes them out and load copies them back;
     * everything else is rebuilt by hydrate.
     */
    private long eventId;
    private long owningProcessId;
    private long eventCreationTime;
    /**
     * The services are transient, so the saved XML does not contain them and they are set again
     * through the setters.
     */
    private transient EventService eventService;
    private transient ProcessService processService;
    private transient AuditService auditService;
    private transient URLAliasService urlAliasService;
    private transient NotificationService notificationService;
    
    /**
     * Stays null until hydrate loads it from EventService by eventId.
     */
    private transient Event event;
    
    /**
     * Stores the response signal if there is one.
     */
    private transient ScriptObject responseObject = null;
    /**
     * Sets the name of this object to OBJECT_NAME.
     */
    public EventScriptObjectImpl() {
        // The name set here is the name a script uses to refer to this object.
        super();
        setName(OBJECT_NAME);
    }
    
    
    /* (non-Javadoc)
     * @see com.mitebex.apex.component.broker.process.scriptObjects.EventScriptObject#notification()
     */
    @InterpreterAccessable
    public NotificationScriptObject notification() {
        // Asks EventService to create a new source notification bound to this event, then wraps it
        // in a script object tied to the owning process and the current node context.
        ensureValid();        
        SourceNotification notification = getEventService().createNotificationForEvent(getEventId());            
        return getTelviRoScriptObjectFactory().createNotificationScriptObject(getOwningProcessId(), getNodeComponentContext(), notification);
            
    }
    
    /**
     * Returns a fresh script object holding two variables: a reachability flag, which starts
     * false, and the collected error text. The flag turns true as soon as one resolved recipient
     * passes its reachability check.
     */
    @InterpreterAccessable
    public ScriptObject isAnyRecipientNotifiable(List<String> recipients){
        ScriptObject sObject = new ScriptObjectImpl();
        ScriptVariable reachableVariable = new ScriptVariable(RECIPIENTS_REACHABLE_WITH_ENABLED_DEVICES);
        ScriptVariable errorVariable = new ScriptVariable(VAR_ERROR_MESSAGE);
        reachableVariable.setValue(false);
        // The joined list is used only for the error text when no name resolves. For ["a","b"] it
        // is "a", then the delimiter, then "b"; the i < size - 1 test leaves no delimiter after
        // the last name.
        StringBuffer recipientList = new StringBuffer();
        for(int i = 0; i < recipients.size(); i++){
            recipientList.append(recipients.get(i));
            if(i<(recipients.size() - 1)){
                recipientList.append(RECIPIENTS_DELIMITER);
            }
            
        }
        List<Recipient> recipientInits;
        // Names are resolved within the organization of the event's domain, so the event must
        // already have been loaded by hydrate.
        recipientInits = getEventService().getRealRecipients(getEvent().getDomain().getOrganization(), recipients);
        StringBuffer errorBuffer = new StringBuffer();
        // The error buffer, the detail map and the single timestamp are shared by every check, so
        // each recipient is judged at the same instant and can add its reasons to one message.
        Map<String, Recipient> detailCheckReacable = new HashMap<String, Recipient>();
        Date currentDate = new Date();
        if(recipientInits.size() > 0){
            
            for(Recipient curRecipient : recipientInits){
                // The loop stops at the first reachable recipient. The error text still keeps
                // whatever reasons the recipients checked before it added.
                if(curRecipient.isNotificationReachable(errorBuffer, detailCheckReacable, currentDate)){
                    reachableVariable.setValue(true);
                    break;
                    
                }          
            }            
        }else{
            // Reached only when none of the names resolve to a recipient; in that case the error
            // lists every name that was asked for.
            errorBuffer.append(logString(LogMessages.NO_RECIPIENT,new Object[]{recipientList.toString()}));
            
        }        
        // The error variable is saved on every call, even when the buffer is empty, so scripts can
        // read it without first testing that it exists.
        errorVariable.setValue(errorBuffer.toString(), true);
        sObject.saveVariable(reachableVariable);
        sObject.saveVariable(errorVariable);
        
        return sObject;
    }
    
    /* (non-Javadoc)
     * @see com.mitebex.apex.component.broker.process.scriptObjects.EventScriptObject#advancedMessage()
     */
    @InterpreterAccessable
    public AdvancedMessageScriptObject advancedMessage() {        
        // Reads the event field directly. It returns null when the event has no enhanced message
        // id, and otherwise builds the script object from that id.
        ensureValid(); 
               
        Long enhancedMessageId = event.getEnhancedMessageId();            
        if(enhancedMessageId == null){
            return null;
            
        }else{        
            return getTelviRoScriptObjectFactory().createEnhancedMessageScriptObject(enhancedMessageId, 
                                                                                        getEvent(),                                                       
                                                                                        getNodeComponentContext());
        }        
    }


    /* (non-Javadoc)
     * @see com.mitebex.apex.component.broker.process.scriptObjects.EventScriptObject
     * Delinks all recipients in the list.
     * param recipients type String list
     */
    @InterpreterAccessable
    public boolean delink(List<String> recipients) {
        // There are three paths. With a response that carries a notification id, two notification
        // audits are written and the method returns early. With a response but no id, or with no
        // response at all, two process audits are written. Every path that does not throw ends
        // with one delinkRecipients call and returns true.
        ensureValid();
        if (responseObject != null) {
            long notificationId = getDeepestNotificationIdForReponse(
                            responseObject);
            // getResponder yields an empty string when the response has no device-person variable.
            // On the notification path that empty value is audited as it is.
            String responder = getResponder();
            if (notificationId != INVALID_NOTIFICATION_ID) {
                auditService.saveOrUpdateAuditEvent(
                        NotificationAuditEvent.createEvent(getEventId(),
                                notificationId,
                                TelviRoAuditEventType.DELINK_EVENT_FROM_NOTIF,
                                responder));
                auditService.saveOrUpdateAuditEvent(
                        NotificationAuditEvent.createEvent(getEventId(),
                                notificationId,
                                TelviRoAuditEventType.DELINK_EVENT_LIST,
                                recipients));
                
                // now go down the line.
                getEventService().delinkRecipients(this.getEventId(), recipients, this.getNodeComponentContext());
                return true;
            }
            // An empty responder is replaced so that the process audit always names a cause.
            if (responder.length() == 0) {
                responder = CAUSE_NAME;
            }
            auditService.saveOrUpdateAuditEvent(
                    ProcessAuditEvent.createEvent(getEventId(),
                            TelviRoAuditEventType.DELINK_EVENT, responder));
            auditService.saveOrUpdateAuditEvent(
                    ProcessAuditEvent.createEvent(getEventId(),
                            TelviRoAuditEventType.DELINK_EVENT_LIST,
                            recipients));
        } else {
            auditService.saveOrUpdateAuditEvent(
                    ProcessAuditEvent.createEvent(getEventId(),
                            TelviRoAuditEventType.DELINK_EVENT, CAUSE_NAME));
            auditService.saveOrUpdateAuditEvent(
                    ProcessAuditEvent.createEvent(getEventId(),
                            TelviRoAuditEventType.DELINK_EVENT_LIST,
                            recipients));
        }
        getEventService().delinkRecipients(this.getEventId(), recipients, this.getNodeComponentContext());
        return true;
    }
    
    @InterpreterAccessable
    public boolean delink(String recipientTargetName) {
        // Wraps the single name in a list so that auditing and delinking follow exactly the path
        // of the list overload.
        List list = new ArrayList();
        list.add(recipientTargetName);
        return this.delink(list);
    }

    @InterpreterAccessable
    public boolean delinkAll(String reason) {
        // The reason argument is not used; the call behaves exactly like delinkAll().
        return this.delinkAll();
    }
    
    /* (non-Javadoc)
     * @see com.mitebex.apex.component.broker.process.scriptObjects.EventScriptObject
     * Delinks all recipients.
     */
    @InterpreterAccessable
    public boolean delinkAll() {
        // Follows the same three paths as delink(List), but writes one audit per path and releases
        // every recipient through Event.delinkAll instead of EventService.
        ensureValid();
        if (responseObject != null) {
            long notificationId = getDeepestNotificationIdForReponse(
                            responseObject);
            String responder = getResponder();
            if (notificationId != INVALID_NOTIFICATION_ID) {
                auditService.saveOrUpdateAuditEvent(
                        NotificationAuditEvent.createEvent(this.getEventId(),
                        notificationId,
                        TelviRoAuditEventType.DELINK_EVENT_ALL_FROM_NOTIF,
                        responder));                       
                this.getEvent().delinkAll(this.getNodeComponentContext());
                return true;
            }
            if (responder.length() == 0) {
                responder = CAUSE_NAME;
            }
            auditService.saveOrUpdateAuditEvent(
                    ProcessAuditEvent.createEvent(this.getEventId(),
                            TelviRoAuditEventType.DELINK_EVENT_ALL, responder));                       
        } else {
            auditService.saveOrUpdateAuditEvent(
                    ProcessAuditEvent.createEvent(this.getEventId(),
                            TelviRoAuditEventType.DELINK_EVENT_ALL, CAUSE_NAME));                       
        }
        
        this.getEvent().delinkAll(this.getNodeComponentContext());
        return true;
    }    
    
    /* (non-Javadoc)
     * @see com.mitebex.apex.component.broker.process.scriptObjects.EventScriptObject
     * Delinks all recipients except for those found in the list.
     * Notifications of the listed recipients, together with their parent and
     * child notifications, are kept linked.
     */
    @InterpreterAccessable
    public void delinkAllExcept(List<String> recipients){
//      A set for unique notification id's that should be ignored in delinkAllExcept
        Set<Long> ignoredNids = new HashSet<Long>();
        // For each source notification of the event and each listed name that resolves within it,
        // the recipient's notifications, together with their parents and children, go into a set
        // to be kept. For example, recipient "a" with notification 5, parent 2 and child 9 gives
        // {2, 5, 9}. The set removes duplicates that several names or notifications produce.
        Event event = this.getEvent();
        for(Iterator<SourceNotification> itr = event.getSourceNotifications().iterator(); itr.hasNext(); ){
            SourceNotification sn = itr.next();
            for(Iterator<String> recitr = recipients.iterator(); recitr.hasNext(); ){

                String recipientName = recitr.next();
                // A name that does not resolve for this source notification is skipped rather than
                // raising an error.
                if(!isValidTargetName(sn, recipientName)){
                    continue;
                }
//              Get the recipient and ignore all notifications for it
                List<Long> nids = new ArrayList<Long>();
                // Only a recipient actually related to this source notification contributes ids.
                if(getNotificationService().isRecipientRelated(sn.getId(), recipientName)){
                    for(Iterator<Long> nitr = getNotificationService().getRecipientNotificationIds(sn.getId(), recipientName).iterator(); nitr.hasNext();){
                        Long notificationId = nitr.next();
                        Notification curNotification = getNotificationService().getNotification(notificationId);
                        ignoredNids.add(notificationId);
                        ignoredNids.addAll(getNotificationService().getChildrenNotificationList(curNotification));
                        ignoredNids.addAll(getNotificationService().getParentNotificationList(curNotification));
                    }                                       
                }                
            }            
        }
//      if no need to ignore any notification in this event
        if(ignoredNids.size() == 0) {
//          Delink all notifications related with this event.
            event.delinkAll(this.getNodeComponentContext());
        }else{ // Only delink certain notifications
            // The kept ids go to the event as a list copied from the set, so their order is not
            // defined.
            event.delinkAllExcept(this.getNodeComponentContext(), new ArrayList(ignoredNids));
        }
        // The audit is written after delinking, and only when a response object is present.
        // Without a response, no audit entry is made here.
        if(responseObject != null){
            long notificationId = getDeepestNotificationIdForReponse(responseObject);
            getAuditService().saveOrUpdateAuditEvent(
                        NotificationAuditEvent.createEvent(getEventId(), notificationId, TelviRoAuditEventType.DELINK_EXCEPT, recipients));
        }
    }

    @InterpreterAccessable
    public boolean deleteIncident(){
        // Finds every event of this event's incident and records a deletion audit. Events of the
        // same company are grouped by node, and one EventDeleteMessage is posted per node after
        // each event is audited as completed. The method returns true whenever it does not throw.
        Event eventInIncident = getEvent();
        String incident = eventInIncident.getIncidentId();
        List eventsInIncident = getEventService().getEventsByIncident(incident);
        // Maps a node id, autoboxed to Long, to the list of that node's events in the incident.
        Map nodeEvents = new HashMap();
        
        TelviRoAuditEvent auditMessage = ProcessAuditEvent.createEvent(TelviRoAuditEventType.DELETE_INCIDENT, incident);        
        getAuditService().saveOrUpdateAuditEvent(auditMessage);
        
        for(Iterator itr = eventsInIncident.iterator(); itr.hasNext();){
            eventInIncident = (Event)itr.next();
            // Null entries are skipped. getEvent() is still this object's event, even though the
            // local variable is reused for the loop, so every event is compared with the current
            // event's company.
            if(eventInIncident != null && (eventInIncident.getCompanyId() == (getEvent().getCompanyId()))){
                long nid = eventInIncident.getNode().getId();
                // The put after add is needed for a newly created list. For example, events A and
                // B on node 7 and C on node 8 give {7:[A,B], 8:[C]}, and so two messages are
                // posted.
                List perNodeEvents = (List)nodeEvents.get(nid);
                if(perNodeEvents == null){
                    perNodeEvents = new ArrayList();
                }
                perNodeEvents.add(eventInIncident);
                nodeEvents.put(nid, perNodeEvents);
            }
        }
        
        Iterator<Long> itr = nodeEvents.keySet().iterator();
        for (;itr.hasNext();) {
            Long nodeComponentId = itr.next();
            // Each message carries the incident id plus the ids of all events for one node, so
            // each node is sent a single message.
            EventDeleteMessage edm = new EventDeleteMessage(incident);
            for(Iterator evitr = ((List)nodeEvents.get(nodeComponentId)).iterator(); evitr.hasNext();){                
                Event curEvent = (Event)evitr.next();
                edm.addEventId(curEvent.getId());
                // The completion audit for each event is written before its node's message is
                // posted.
                ProcessAuditEvent event = ProcessAuditEvent.createEvent(curEvent.getId(), TelviRoAuditEventType.EVENT_COMPLETED);
                getAuditService().saveOrUpdateAuditEvent(event);
                
            }
            // Delivery goes through the node component context, so hydrate must have set that
            // context beforehand.
            getNodeComponentContext().post(edm);
            
        }
        return true;
    }
    @InterpreterAccessable
    public boolean isDelinked(long personId){
        // The check uses the person id alone; neither this event's id nor its notifications are
        // passed to the service.
        return getNotificationService().isPersonDelinked(personId);
        
    }
    @InterpreterAccessable
    public boolean deliveredIncident(String incident){
        // Accepts any incident id string, not only this event's incident, and returns the
        // service's result as it is.
        ensureValid();        
        return getEventService().deliveredIncident(incident);
    }

    @InterpreterAccessable
    public boolean delinkIncident(String incident){
        ensureValid();
        // Like deliveredIncident, the incident is chosen by the caller and the result comes
        // straight from the service.
        return getEventService().delinkIncident(incident);
    }
    /* (non-Javadoc)
     * @see com.mitebex.apex.component.broker.process.scriptObjects.EventScriptObject
     * Delivers to all recipients in the list.
     * param recipients type String list
     */
    @InterpreterAccessable
    public boolean delivered(List<String> recipients) {
        // Mirrors delink(List), with two differences: the main audit text comes from
        // assembleDeliverEventMessage, which combines the names and the responder, and recipients
        // are processed through deliverRecipients. Every path that does not throw returns true.
        ensureValid();
        if (responseObject != null) {
            long notificationId = getDeepestNotificationIdForReponse(
                            responseObject);
            String responder = getResponder();
            if (notificationId != INVALID_NOTIFICATION_ID) {
                // On this path the responder is used as it is, even when empty; the replacement
                // with CAUSE_NAME happens only on the later paths.
                String auditMsg = assembleDeliverEventMessage(recipients, responder);

                auditService.saveOrUpdateAuditEvent(
                        NotificationAuditEvent.createEvent(this.getEventId(),
                        notificationId,
                        TelviRoAuditEventType.DELIVER_EVENT_FROM_NOTIF,
                        auditMsg));                        

                auditService.saveOrUpdateAuditEvent(
                                NotificationAuditEvent.createEvent(this.getEventId(), 
                                                                notificationId,
                                                                TelviRoAuditEventType.DELIVER_EVENT_LIST,
                                                                recipients));
                
                // now go down the line.
                this.getEventService().deliverRecipients(this.getEventId(), recipients, this.getNodeComponentContext());
                return true;
            }
            if (responder.length() == 0) {
                responder = CAUSE_NAME;
            }
            auditService.saveOrUpdateAuditEvent(
                    ProcessAuditEvent.createEvent(this.getEventId(),
                            TelviRoAuditEventType.DELIVER_EVENT, assembleDeliverEventMessage(recipients, responder)));                        
            auditService.saveOrUpdateAuditEvent(
                    ProcessAuditEvent.createEvent(this.getEventId(),
                            TelviRoAuditEventType.DELIVER_EVENT_LIST, recipients));                        
        } else {
            auditService.saveOrUpdateAuditEvent(
                    ProcessAuditEvent.createEvent(this.getEventId(),
                            TelviRoAuditEventType.DELIVER_EVENT, assembleDeliverEventMessage(recipients, CAUSE_NAME)));                        
            auditService.saveOrUpdateAuditEvent(
                    ProcessAuditEvent.createEvent(this.getEventId(),
                            TelviRoAuditEventType.DELIVER_EVENT_LIST, recipients));                        
        }
        this.getEventService().deliverRecipients(this.getEventId(), recipients, this.getNodeComponentContext());
        return true;
    }

    @InterpreterAccessable
    public boolean delivered(String recipientTargetName) {
        // Wraps the single name so that it goes through the full audit and delivery path of the
        // list overload.
        List list = new ArrayList();
        list.add(recipientTargetName);
        return this.delivered(list);
    }
    
    @InterpreterAccessable
    public boolean deliveredAll(String reason) {
        // The reason argument is not used; the call behaves exactly like deliveredAll().
        return this.deliveredAll();
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.component.broker.process.scriptObjects.EventScriptObject
     * delivers to all recipients attached to the event.
     */
    @InterpreterAccessable
    public boolean deliveredAll() {
        // Uses the same three audit paths as delinkAll, and finishes through
        // EventService.deliveredAll for this event id.
        ensureValid();
        if (responseObject != null) {
            long notificationId = getDeepestNotificationIdForReponse(
                            responseObject);
            String responder = getResponder();
            if (notificationId != INVALID_NOTIFICATION_ID) {
                auditService.saveOrUpdateAuditEvent(
                        NotificationAuditEvent.createEvent(getEventId(),
                        notificationId,
                        TelviRoAuditEventType.DELIVER_EVENT_ALL_FROM_NOTIF,
                        responder));                        
                this.getEventService().deliveredAll(this.getEventId(), this.getNodeComponentContext());
                return true;
            }
            if (responder.length() == 0) {
                responder = CAUSE_NAME;
            }
            auditService.saveOrUpdateAuditEvent(
                    ProcessAuditEvent.createEvent(getEventId(),
                            TelviRoAuditEventType.DELIVER_EVENT_ALL, responder));                        
        } else {
            auditService.saveOrUpdateAuditEvent(
                    ProcessAuditEvent.createEvent(getEventId(),
                            TelviRoAuditEventType.DELIVER_EVENT_ALL, CAUSE_NAME));                        
        }
        this.getEventService().deliveredAll(this.getEventId(), this.getNodeComponentContext());
        return true;
    }
    
    /* (non-Javadoc)
     * @see com.mitebex.apex.component.broker.process.scriptObjects.EventScriptObject#terminate()
     */
    @InterpreterAccessable
    public void terminate() {
        // Sets the status on the in-memory event first, then writes the audit and asks the service
        // to terminate the event. Response statistics are filled in only after termination, and
        // they are read through the event field's id.
        ensureValid();
        this.getEvent().setStatus(EventStatus.TERMINATED_BY_USER);
        
        auditService.saveOrUpdateAuditEvent(
                    ProcessAuditEvent.createEvent(this.getEventId(),
                            TelviRoAuditEventType.TERMINATED_EVENT_BY_USER));                        
        this.getEventService().terminateEvent(this.getEventId(), this.getNodeComponentContext());
        
        this.getEventService().populateRecipientResponseStatistics(event.getId());
    }

    @InterpreterAccessable
    public List<String> getStakeHolders(){
        ensureValid();
        // Delegates to EventService using the hydrated event object, so hydrate must run before
        // this call.
        return this.getEventService().getEventStakeHolders(this.getEvent());
    }
    
    @InterpreterAccessable    
    public List<String> getSubscriptions(){
        ensureValid();
        // Returns the subscription ids as strings; getSubscription accepts them back as input.
        return this.getEventService().getSubscriptionIdsForEvent(this.getEvent());
    }

    @InterpreterAccessable
    public SubscriptionScriptObject getSubscription(String subscriptionId){
        ensureValid();
        // A non-numeric id throws NumberFormatException from the Long constructor before the
        // service is called.
        Long value = new Long(subscriptionId);
        Subscription subscription = this.getEventService().getSubscriptionForEvent(this.getEventId(), value);
        
        if(subscription != null){
            return this.getTelviRoScriptObjectFactory().createSubscriptionScriptObject(this.getOwningProcessId(), this.getNodeComponentContext(), subscription, this.getEvent());
            
        }else{
            // An id that does not belong to this event becomes an invalid-argument error instead
            // of a null result.
            throw new TelviRoInvalidArgumentException(logString(LogMessages.INVALID_SUBSCRIPTION));
        }                        
    }

    @SuppressExceptionLogging
    @InterpreterAccessable
    public RecipientScriptObject getRecipient(String targetName)
    {
        // First looks for a cached object key in the event's recipient contexts, which are keyed
        // by recipient id. If there is none, a script object is loaded for the name, and on a
        // persistent event object it is given a random UUID key, recorded in the contexts and
        // saved, so later calls find it through the cache. A name that does not resolve is logged
        // and the method returns null.
        ensureValid();        
        RecipientScriptObject recipientScriptObject = null;
        String recipientObjectkey = null;
        try {
            Recipient recipient = 
                getNotificationService().findRecipient(this.getEvent().getDomain().getOrganization(), targetName);
            // If the name is unknown, the TelviRoNotFoundException catch below logs the name and
            // leaves the result null.
            if (getEvent().getRecipientContexts().containsKey(recipient.getId())) {
                recipientObjectkey = getEvent().getRecipientContexts().get(recipient.getId());
                
                recipientScriptObject = 
                    (RecipientScriptObject)getTelviRoScriptObjectFactory().getScriptFactory().getObjectManualService().getScriptObject(recipientObjectkey);                
            }
            // Also reached when a key was cached but the manual service returned no object for it.
            if (recipientScriptObject == null) {
                ScriptObjectContainer container = 
                        getTelviRoScriptObjectFactory().loadRecipientScriptObject(getEvent().getId(), targetName);
                recipientScriptObject = 
                    getTelviRoScriptObjectFactory().getRecipientScriptObject(container);
                // On a non-persistent event object nothing is cached, so each call loads the
                // recipient object again.
                if(this.isPersistent()){
                    recipientScriptObject.setObjectKey(UUID.randomUUID().toString());
                    recipientScriptObject.setName(targetName);
                    // Stores the new key under the script object's recipient id, the same kind of
                    // key the lookup above uses.
                    getEvent().getRecipientContexts().put(recipientScriptObject.getRecipientId(), recipientScriptObject.getObjectKey());
                    getTelviRoScriptObjectFactory().getScriptFactory().getObjectManualService().saveScriptObject(recipientScriptObject);
                }
            }   
        } catch (TelviRoNotFoundException e) {
            logError(LogMessages.NO_RECIPIENT, new Object[] {targetName});
        }
        return recipientScriptObject;
    }
    
    @InterpreterAccessable 
    public ExternalServiceRequestScriptObject createExternalServiceRequest() {
        // The node context must be present. Both partner credential variables must also exist,
        // because get(0) reads them without checking. The incident id comes from a fresh service
        // read of the event, not from the cached event field.
        ensureValid();
        if (getNodeComponentContext() == null) {
            // This is a server condition, something was not passed into the
            // script object correctly.
            throw new TelviRoInvalidStateException(logString(LogMessages.INCORRECT_CONTEXT));
        }
        
        // Extract the username & password parameters for the partner company account
        // from the special variables that contain the partner's username & password.
        String userName = (String)getVariable(VAR_AP_PARTNER_USERNAME).get(0);
        String password = (String)getVariable(VAR_AP_PARTNER_PASSWORD).get(0);
        
        //Extract the event ID and incident ID as well.
        String incidentPriID = getEventService().getEvent(getEventId()).getIncidentId();
        ExternalServiceRequestScriptObject externalRequest = getTelviRoScriptObjectFactory().createExternalServiceRequestScriptObject(
                getNodeComponentContext(), userName, password, incidentPriID, getEventId() );

        // The request's own object key is stored as a variable on the request itself.
        externalRequest.createStrVariable(
                VAR_AP_EXTERNAL_REQ_OBJ_KEY, externalRequest.getObjectKey());
        
        return externalRequest;
    }
    
    
    @InterpreterAccessable 
    public ExternalServiceRequest2ScriptObject createExternalServiceRequest2() {
        // Same steps as createExternalServiceRequest, except that the company name from the
        // hydrated event is also passed to the factory.
        ensureValid();
        if (getNodeComponentContext() == null) {
            // This is a server condition, something was not passed into the
            // script object correctly.
            throw new TelviRoInvalidStateException(logString(LogMessages.INCORRECT_CONTEXT));
        }
        
        // Extract the username & password parameters for the partner company account
        // from the special variables that contain the partner's username & password.
        String userName = (String)getVariable(VAR_AP_PARTNER_USERNAME).get(0);
        String password = (String)getVariable(VAR_AP_PARTNER_PASSWORD).get(0);
        
        // Extract the event ID and incident ID as well.
        String incidentPriID = getEventService().getEvent(getEventId()).getIncidentId();
        ExternalServiceRequest2ScriptObject externalRequest = getTelviRoScriptObjectFactory().createExternalServiceRequest2ScriptObject(
                getNodeComponentContext(), getEvent().getCompanyName(), userName, password, incidentPriID, getEventId() );

        externalRequest.createStrVariable(
                VAR_AP_EXTERNAL_REQ_OBJ_KEY, externalRequest.getObjectKey());
        
        return externalRequest;
    }
    
    
    @InterpreterAccessable 
    public ExternalServiceMessageScriptObject createExternalServiceMessage() {
        // Unlike the request builders, this one works without partner credentials and passes null
        // for whichever credential variable is absent.
        ensureValid();
        if (getNodeComponentContext() == null) {
            // This is a server condition, something was not passed into the
            // script object correctly.
            throw new TelviRoInvalidStateException(logString(LogMessages.INCORRECT_CONTEXT));
        }
        
        // Extract the username & password parameters for the partner company account, if present.
        String userName = null;
        if (variableExists(VAR_AP_PARTNER_USERNAME)) {
            userName = (String)getVariable(VAR_AP_PARTNER_USERNAME).get(0);
        }
        
        String password = null;
        if (variableExists(VAR_AP_PARTNER_PASSWORD)) { 
            password = (String) getVariable(VAR_AP_PARTNER_PASSWORD).get(0);
        }
        
        // Extract the event ID and incident ID as well.
        String incidentPriID = getEventService().getEvent(getEventId()).getIncidentId();
        ExternalServiceMessageScriptObject externalRequest = getTelviRoScriptObjectFactory().createExternalServiceMessageScriptObject(
                 getNodeComponentContext(), userName, password, incidentPriID, getEventId() );

        externalRequest.createStrVariable(
                VAR_AP_EXTERNAL_REQ_OBJ_KEY, externalRequest.getObjectKey());
        
        return externalRequest;
    }

    @InterpreterAccessable
    public boolean report(String message){
        // An empty message returns false without writing an audit. Any exception raised while
        // creating or saving the audit entry is caught and also returns false.
        if (message.length() == 0)
            return false;
        boolean ret = true;
        try {
            ProcessAuditEvent event = ProcessAuditEvent.createEvent(this.getEventId(), 
                    TelviRoAuditEventType.SCRIPT_REPORT);
                event.setAuditMessage(message);
                this.auditService.saveOrUpdateAuditEvent(event);
            
        } catch (Exception e) {
            ret = false;
        }
        return ret;
    }
    
    @InterpreterAccessable
    public boolean report(String message, RecipientScriptObject recipientObject){
        if (message.length() == 0)
            return false;
        boolean ret = true;
        try {
            
            // The audit is tied to the recipient's id. A null recipient object throws inside the
            // try block, so the method returns false.
            NotificationAuditEvent event = NotificationAuditEvent.createRecipientAuditEvent(this.getEventId(), 
                    recipientObject.getRecipientId(), TelviRoAuditEventType.SCRIPT_PERSON_REPORT);
                event.setAuditMessage(message);
                auditService.saveOrUpdateAuditEvent(event);
            
        } catch (Exception e) {
            ret = false;
        }
        return ret;
    }
    
    
    @InterpreterAccessable
    public boolean report(String message, String notificationId){
        if (message.length() == 0)
            return false;
        boolean ret = true;
        try {
            // A notificationId that is not numeric throws NumberFormatException inside the try
            // block, so the method returns false instead of failing the script.
            long id = Long.parseLong(notificationId);
                        
            NotificationAuditEvent event = NotificationAuditEvent.createEvent(this.getEventId(), 
                    id, TelviRoAuditEventType.SCRIPT_NOTIFICATION_REPORT);
                event.setAuditMessage(message);
                auditService.saveOrUpdateAuditEvent(event);
            
        } catch (Exception e) {
            ret = false;
        }
        return ret;
    }
    
    @InterpreterAccessable
    public ContentScriptObject createContent() {
        // Needs neither the event nor the context, so it works even before hydrate.
        return getTelviRoScriptObjectFactory().createContentScriptObject();
    }
    
	/* (non-Javadoc)
	 * @see com.mitebex.apex.component.broker.process.scriptObjects.EventScriptObject#getUniquePersons(java.util.List)
	 */
	@InterpreterAccessable
	public List<String> getUniquePersons(List<String> recipientTargetNames) {
		// Cut each name at the separator, then resolve the recipients and
		// collect the target names of the persons behind them without repeats.
		if (recipientTargetNames == null) {
			throw new TelviRoInvalidArgumentException(logString(LogMessages.EMPTY_RECIPIENT_LIST));
		}
		// The result list keeps names in the order they are first seen, and the contains checks in
		// the helper methods make it free of repeats.
		List<String> result = new ArrayList<String>(recipientTargetNames.size());
		List<String> uniqueNames = new ArrayList<String>(recipientTargetNames.size());
		for (String curName: recipientTargetNames) {
			int index = curName.indexOf("");
			// Only a separator found after the first character shortens the name; when the
			// separator is at position 0 or is missing, the whole name is used.
			if (index > 0) {
				uniqueNames.add(curName.substring(0, index));
			} else {
				uniqueNames.add(curName);
			}
		}
		
		// Each resolved recipient is cast according to its category, and the extract helpers add
		// person target names to the shared result list.
		for (Recipient recipient : this.getEventService().getRecipients(uniqueNames)) {
			
			if (recipient.getCategory() == RecipientCategory.DEVICE) {
				extractDeviceRecipient(result, (Device) recipient); continue;
			}
			if (recipient.getCategory() == RecipientCategory.DYNAMIC_TEAM) {
				extractDynamicTeamRecipient(result, (DynamicTeam) recipient); continue;
			}
			if (recipient.getCategory() == RecipientCategory.GROUP) {
				extractGroupRecipient(result, (Group) recipient); continue;
			}
			if (recipient.getCategory() == RecipientCategory.PERSON) {
				extractPersonRecipient(result, (Person) recipient); continue;
			}
			if (recipient.getCategory() == RecipientCategory.TEAM) {
				extractTeamRecipient(result, (Team) recipient); continue;
			}
			// Log a warning for an unknown recipient type
			logWarn(LogMessages.UNKNOWN_RECIPIENT_TYPE, new Object[] { recipient.getCategory() });
		}
		return result;
	}

	private void extractGroupRecipient(List<String> result, Group group) {
		// Groups expand through their owned teams, and members expand through extractOneMember, so
		// nested teams and groups are resolved recursively down to persons.
		for (Team team : group.getOwnedTeams()) {
			extractTeamRecipient(result, team);
		}
	}

	private void extractTeamRecipient(List<String> result, Team team) {
		for (GroupableRecipient member : team.getMembers()) {
			extractOneMember(result, member);
		}
	}

	private void extractDynamicTeamRecipient(List<String> result, DynamicTeam team) {
		for (GroupableRecipient member : team.getMembers()) {
			extractOneMember(result, member);
		}
	}

	private void extractDeviceRecipient(List<String> result, Device device) {
		Person owner = device.getOwner();
		// A device with no owner adds nothing; an owner already in the list is not added again.
		if (owner != null && !result.contains(owner.getTargetName())) {
			result.add(owner.getTargetName());
		}
	}
	private void extractPersonRecipient(List<String> result, Person person) {
		// Duplicates are removed by comparing target names with List.contains, which checks the
		// list in order.
		if (!result.contains(person.getTargetName())) {
			result.add(person.getTargetName());
		}
	}

	private void extractOneMember(List<String> result, GroupableRecipient member) {
		// Uses the same category dispatch as getUniquePersons, applied to team members, with
		// return in place of continue.
		if (member.getCategory() == RecipientCategory.DEVICE) {
			extractDeviceRecipient(result, (Device) member); return;
		}
		if (member.getCategory() == RecipientCategory.DYNAMIC_TEAM) {
			extractDynamicTeamRecipient(result, (DynamicTeam) member); return;
		}
		if (member.getCategory() == RecipientCategory.GROUP) {
			extractGroupRecipient(result, (Group) member); return;
		}
		if (member.getCategory() == RecipientCategory.PERSON) {
			extractPersonRecipient(result, (Person) member); return;
		}
		if (member.getCategory() == RecipientCategory.TEAM) {
			extractTeamRecipient(result, (Team) member); return;
		}
		// Log a warning for an unknown recipient type
		logWarn(LogMessages.UNKNOWN_RECIPIENT_TYPE, new Object[] { member.getCategory() });
	}
    
    @Override
    public synchronized String save() {
        // XStream writes the whole object, leaving out the transient fields, so the output holds
        // the ids and creation time but not the event or the services.
        return this.getXStream().toXML(this);
    }
    
    public synchronized void load(String data) {        
        // The XML is read into a separate instance, and only its three persistent values are
        // copied onto this object. hydrate must run afterwards to restore the event and the
        // context.
        EventScriptObjectImpl impl = (EventScriptObjectImpl)(this.getXStream().fromXML(data));
        this.setEventId(impl.getEventId());
        this.setOwningProcessId(impl.getOwningProcessId());
        this.setEventCreationTime(impl.getEventCreationTime());
    }
    
    @Override
    public void hydrate(List<Object> requireds) { 
        // The first required object must be a TelviRoHydrationController; an empty list is an
        // invalid state. The base hydrate runs first, then the context is taken from the
        // controller, then the event is loaded using the eventId that load has already set.
        if (requireds.size() > 0) {
            TelviRoHydrationController context = 
                (TelviRoHydrationController)requireds.get(0); 
            ensureValidParameter(context);
            super.hydrate(requireds);
            // The default implementation of hydrate will set the basic requireds.
            this.setNodeComponentContext(context.getNodeComponentContext());
            //get the event object
            this.setEvent(this.getEventService().getEvent(this.getEventId()));
                     
        } else {
            throw new TelviRoInvalidStateException(logString(LogMessages.INVALID_HYDRATION));
        }        
    }
    
    public EventService getEventService() {
        return eventService;
    }

    public void setEventService(EventService eventService) {
        this.eventService = eventService;
    }


    public AuditService getAuditService() {
        return auditService;
    }


    public void setAuditService(AuditService auditService) {
        this.auditService = auditService;
    }
    
    public NotificationService getNotificationService() {
        return notificationService;
    }
    
    public void setNotificationService(NotificationService notificationService) {
        this.notificationService = notificationService;
    }
    
    @Override
    public List<Object> registerRequired() {
        // Lists what hydration needs: the event id used to reload the event, and the two services.
        return createRequiredList(new Object[]{getEventId(), getEventService(), getProcessService()});
        
    }
    
    public ProcessService getProcessService() {
        return processService;
    }
    
    public void setProcessService(ProcessService processService) {
        this.processService = processService;
    }
    
    public Event getEvent() {
        return event;
    }
    
    public void setEvent(Event event) {
        this.event = event;
    }

    public long getEventId() {
        return eventId;
    }


    public void setEventId(long eventId) {
        this.eventId = eventId;
    }


    public long getOwningProcessId() {
        return owningProcessId;
    }


    public void setOwningProcessId(long owningProcessId) {
        this.owningProcessId = owningProcessId;
    }

    public void populateVariables(Event event){
        ensureValid();
        // May run only once: a non-empty variable container throws DUPLICATE_SET_EVENT. The
        // container is replaced with the event's own variables, and then each reserved variable is
        // added read-only if missing. The id variable comes from this.eventId, not from
        // event.getId(), so setEventId must have been called before.
        if((this.getVariableContainer().size() > 0)){
            throw new TelviRoInvalidStateException(logString(LogMessages.DUPLICATE_SET_EVENT));
        }
        
        this.setVariableContainer(event.extractAsScriptVariables());
        // Keeps the creation time in milliseconds on the object itself, so save and load carry it
        // without the event.
        this.setEventCreationTime(event.getCreationDate().getTime());
        if(!this.variableExists(RESERVED_VARIABLE_DOMAIN)){
            this.addScriptVariable(RESERVED_VARIABLE_DOMAIN, event.getDomain().getName(), false);    
        }
        if(!this.variableExists(RESERVED_VARIABLE_ID)){
            this.addScriptVariable(RESERVED_VARIABLE_ID, Long.toString(this.eventId), false);    
        }
        if(!this.variableExists(RESERVED_VARIABLE_CREATION_TIME)){
            Date date = event.getCreationDate();            
            // Formatted with the FULL date and time styles of the JVM's default locale and time
            // zone, so the text depends on the host; the next variable holds the same instant as
            // raw milliseconds.
            this.addScriptVariable(RESERVED_VARIABLE_CREATION_TIME, DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL).format(date), false);   
            
        }
        if(!this.variableExists(RESERVED_VARIABLE_CREATION_TIME_VALUE)){
            
            ScriptVariable creationTimeVar = new ScriptVariable(RESERVED_VARIABLE_CREATION_TIME_VALUE); 
            // Stored as a Long of epoch milliseconds, so scripts can compare times without parsing
            // the formatted text.
            creationTimeVar.setValue(Long.valueOf(event.getCreationDate().getTime()));
            creationTimeVar.setWritable(false);
            this.saveVariable(creationTimeVar);
        }
        
        if(!this.variableExists(RESERVED_VARIABLE_INCIDENT_ID)){
            this.addScriptVariable(RESERVED_VARIABLE_INCIDENT_ID, event.getIncidentId(), false);                
        }
    }

    public long getEventCreationTime() {
        return this.eventCreationTime;
    }


    public void setEventCreationTime(long creationTime) {
        this.eventCreationTime = creationTime;
    }
    
    @InterpreterAccessable
    public ScriptObject getNotificationContext(ScriptVariable notificationId){
        // Finds the source notification by id and reads its GENERIC device content. When that
        // entry is missing, an empty commodity supplies the returned variables and an empty
        // commodity is also put into the map. The variables are returned on a new standalone
        // script object.
        long nid = notificationId.toLong();
        SourceNotification sn = this.getNotificationService().getSourceNotification(nid);
        Map context = sn.getDeviceContent();
        NotificationCommodity com = (NotificationCommodity)context.get(DeviceType.GENERIC);
        if(com == null){
            com = new NotificationCommodity();
            context.put(DeviceType.GENERIC, new NotificationCommodity());
        }
        ScriptObject ret = new ScriptObjectImpl();
        ret.setVariableContainer(com.extractAsScriptVariables(false));
        return ret;
    }
    

    /**
     * Builds the audit message from the recipient list followed by the responder.
     * @param recipients  String 
     * @param responder  String
     * @return the audit message  String
     */
    private String assembleDeliverEventMessage(List<String> recipients, String responder) {
        String response = "";      
        
        // A null or empty list contributes no names, and the message then consists only of the
        // responder part.
        if (recipients != null && recipients.size() > 0) {
            StringBuilder sb = new StringBuilder();
            for (Iterator itr = recipients.iterator(); itr.hasNext(); ) {
                sb.append((String) itr.next()).append(RECIPIENTS_DELIMITER);                        
            }
            // Each name was followed by the delimiter, and the last two characters are cut off
            // before the responder is appended.
            response = sb.substring(0, sb.length() - 2);
        }
        response += "" + responder;
        
        return response;
    }
    
    private long getDeepestNotificationIdForReponse(ScriptObject responseObject) {
        String notificationIdStr = null;
        long notificationId = INVALID_NOTIFICATION_ID;
        
        // The first variable present wins, in this order: message, details, IVR, more-info, JS.
        // Its first value is read as a String and parsed, so a value that is not numeric throws
        // NumberFormatException to the delink or deliver method that called this.
        if (responseObject.variableExists(VAR_MESSAGE_NOTIF_ID)) {
            notificationIdStr = (String) (responseObject.getVariable(VAR_MESSAGE_NOTIF_ID).get(0));
            notificationId = Long.parseLong(notificationIdStr);
        } else if (responseObject.variableExists(VAR_DETAILS_NOTIF_ID)) {
            notificationIdStr = (String) (responseObject.getVariable(VAR_DETAILS_NOTIF_ID).get(0));
            notificationId = Long.parseLong(notificationIdStr);
        } else if (responseObject.variableExists(VAR_IVR_NOTIF)) {
           notificationIdStr = (String) (responseObject.getVariable(VAR_IVR_NOTIF).get(0));
           notificationId = Long.parseLong(notificationIdStr);
        } else if (responseObject.variableExists(VAR_MORE_INFO_NOTIF_ID)) {
           notificationIdStr = (String) (responseObject.getVariable(VAR_MORE_INFO_NOTIF_ID).get(0));
           notificationId = Long.parseLong(notificationIdStr);
        } else if (responseObject.variableExists(VAR_JS_NOTIF_ID)) {
           notificationIdStr = (String) (responseObject.getVariable(VAR_JS_NOTIF_ID).get(0));
           notificationId = Long.parseLong(notificationIdStr);
        }
        
        return notificationId;
    }

    private String getResponder() {
        String responder = "";                
        // Called only after the callers have checked that responseObject is not null; it returns
        // the first value of the device-person variable, or an empty string when that variable is
        // absent.
        if (responseObject.variableExists(VAR_DEVICE_PERSON)) {
            responder = (String) ((responseObject.getVariable(VAR_DEVICE_PERSON)).get(0));                    
        }
        return responder;
    }

    public ScriptObject getResponseObject() {
        return responseObject;
    }

    /**
     * Must be set before a script calls delink or deliver, so that those calls audit against the
     * responding notification and person.
     */
    public void setResponseObject(ScriptObject responseObject) {
        this.responseObject = responseObject;
    }
    
    @InterpreterAccessable
    public CompanyScriptObject getCompany(){
        // Builds the company object from the organization of the hydrated event's domain, together
        // with the current node context.
        Organization org = this.getEvent().getDomain().getOrganization();
        return this.getTelviRoScriptObjectFactory().createCompanyScriptObject(this.getNodeComponentContext(), org);        
    }
    
    @InterpreterAccessable    
    public URLAliasScriptObject createURLAlias(){
        // Each call creates a new alias wired to this object's factory and URL alias service, with
        // the default timeout; the script may change that timeout afterwards.
        URLAliasScriptObject alias = new URLAliasScriptObjectImpl();
        alias.setTelviRoScriptObjectFactory(this.getTelviRoScriptObjectFactory());
        alias.setUrlAliasService(this.getUrlAliasService());
        alias.setTimeout(EventScriptObjectImpl.ALIAS_DEFAULT_TIMEOUT);
        return alias;
        
    }

    public URLAliasService getUrlAliasService() {
        return urlAliasService;
    }


    public void setUrlAliasService(URLAliasService alas) {
        this.urlAliasService = alas;
    }
    
    @InterpreterAccessable
    public String getCompanyName(){
        return this.getEvent().getDomain().getOrganization().getName();
    }
    
    @SuppressExceptionLogging
    private boolean isValidTargetName(SourceNotification sn, String recipientName){
        // Returns false either when the service gives back no recipient or when it throws
        // TelviRoNotFoundException, so delinkAllExcept can skip the name without raising an error.
        boolean isValidName = true;
     //  Get the recipient 
        try { 
            Recipient recipient = getNotificationService().findRecipient(sn, recipientName);
            if(recipient == null){
                isValidName = false;
            }
         } catch (TelviRoNotFoundException e) {
             isValidName = false;
         }
        return isValidName;
         
         
    }
    
	
    
   
};
