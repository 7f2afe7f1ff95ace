/*
 * Turns inbound XML data into message-bus messages, according to the method type the data carries.
 * An add saves each extracted event and returns one inbound message that carries the saved event
 * ids and a shared incident id. That happens only after every event's company has passed the
 * organization service. A delete-incident or delete-event looks up the stored events and groups
 * them by node, and sometimes also by incident. It returns one delete message per group and writes
 * an EVENT_COMPLETED audit record for most deleted events. The services and the resource bundle
 * are injected through setters and must be set before processMessage runs, since each path calls
 * them without null checks.
 */
package com.mitebex.apex.component.hub;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.audit.TelviRoAuditEvent;
import com.mitebex.apex.audit.TelviRoAuditEventType;
import com.mitebex.apex.audit.ProcessAuditEvent;
import com.mitebex.apex.component.communication.messages.APXMLEventMessageType;
import com.mitebex.apex.component.communication.messages.EventDeleteMessage;
import com.mitebex.apex.component.communication.messages.InboundEventMessage;
import com.mitebex.apex.component.communication.messages.InboundEventMessageImpl;
import com.mitebex.apex.exceptions.TelviRoCompanyInvalidStateException;
import com.mitebex.apex.exceptions.TelviRoCompanyNotSpecifiedException;
import com.mitebex.apex.exceptions.TelviRoCompanyUnrecognizedException;
import com.mitebex.apex.model.event.Event;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.services.node.EventService;
import com.mitebex.apex.services.view.AuditService;
import com.mitebex.apex.services.view.BusinessScriptService;
import com.mitebex.apex.services.view.OrganizationService;
import com.mitebex.apex.services.view.SubscriptionService;
import com.mitebex.foundation.component.communication.MessageBusMessage;
import com.mitebex.foundation.log.SuppressExceptionLogging;
import com.mitebex.foundation.utility.StringUtility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.UUID;

public class APXMLDataHandlerImpl extends TelviRoObject implements APXMLDataHandler {
    /**
     * Keys into userStrings for the three company-validation failures in processAddMethod; the
     * texts for unmatched and invalid-status companies have SEPARATOR replaced by the offending
     * company name.
     */
    private static final String HUB_COMPANY_NAME_NOT_MATCH = decode(toChars(""));
    private static final String HUB_COMPANY_NAME_NOT_FOUND = decode(toChars(""));
    private static final String HUB_COMPANY_STATUS_INVALID = decode(toChars(""));
    /**
     * Prepended to the saved event's numeric id to form the incident id when the data supplied
     * none.
     */
    private static final String GENERATE_INCIDENT_ID_PREFIX = decode(toChars(""));
    private static final String SEPARATOR = decode(toChars(""));

    private EventService eventService;

    private AuditService auditService;

    private SubscriptionService subscriptionService;

    private BusinessScriptService businessScriptService;

    private OrganizationService organizationService;

    /**
     * Source of the user-facing error texts written into the caller's errorMessage array.
     */
    private ResourceBundle userStrings;

    /**
     * When true, each created event is recorded through the audit service; when false, creation is
     * only logged as a warning carrying the XML.
     */
    private boolean logAudit;

    @Override
    public Collection<MessageBusMessage> processMessage(final APXMLData pXMLData, String[] errorMessage) {
        Collection<MessageBusMessage> messages = null;
        ensureValid();

        // update the xml definition
        pXMLData.updateDocument();

        logInfo(LogMessages.PROCESSING_XML, new Object[]{ pXMLData.getXML() });

        // Dispatch goes by reference comparison on the method type, so exactly one branch runs per
        // call.
        if(pXMLData.getMethodType() == APXMLEventMessageType.ADD) {
            messages = processAddMethod(pXMLData, errorMessage);
        }
        else if (pXMLData.getMethodType() == APXMLEventMessageType.DELETE_INCIDENT){
            messages = processDeleteIncidentMethod(pXMLData);
        } else if (pXMLData.getMethodType() == APXMLEventMessageType.DELETE_EVENT) {
            messages = processDeleteEventMethod(pXMLData);
        } else {
            logError(LogMessages.UNHANDLED_METHOD, new Object[]{ pXMLData.getMethodType() });
        }

        return messages;
    }

    public List<Object> registerRequired() {
        // createRequiredList receives only the event and subscription services, in this order.
        return createRequiredList(new Object[]{ getEventService(), getSubscriptionService() });
    }

    public EventService getEventService() {
        return eventService;
    }

    public void setEventService(EventService eventService) {
        this.eventService = eventService;
    }

    public SubscriptionService getSubscriptionService() {
        return subscriptionService;
    }

    public void setSubscriptionService(SubscriptionService subscriptionService) {
        this.subscriptionService = subscriptionService;
    }

    public BusinessScriptService getBusinessScriptService() {
        return businessScriptService;
    }

    public void setBusinessScriptService(BusinessScriptService businessScriptService) {
        this.businessScriptService = businessScriptService;
    }

    @SuppressExceptionLogging
    private Collection<MessageBusMessage> processAddMethod(final APXMLData pXMLData, String[] errorMessage) {
        List<MessageBusMessage> messages = new ArrayList<MessageBusMessage>();
        InboundEventMessage message = new InboundEventMessageImpl();
        List<Event> events;
        String incidentId = pXMLData.getIncidentId();
        boolean createNewIncident = StringUtility.isEmptyString(incidentId);

        events = pXMLData.extractEvents();
        // Declared outside the try so each catch can put the name of the event that failed into
        // its message.
        String companyname = "";

        try {
            for (Event event : events) {
                companyname = event.extractCompanyName();

                if (companyname == null) {
                    // A missing company name becomes the empty string, so validateCompany decides
                    // how an unnamed company is rejected, typically as not specified.
                    companyname = "";
                }

                // The id and name of the returned organization overwrite whatever the event
                // carried, so saved events use the organization's canonical name.
                Organization organization = getOrganizationService().validateCompany(companyname);
                event.setCompanyId(organization.getId());
                event.setCompanyName(organization.getName());
            }
        } catch (TelviRoCompanyNotSpecifiedException apcnse) {
            errorMessage[0] = getUserStrings().getString(HUB_COMPANY_NAME_NOT_FOUND);
            logError(LogMessages.ERROR_RAISED, new Object[]{ errorMessage[0] });
            return messages;
        } catch (TelviRoCompanyUnrecognizedException apcue) {
            errorMessage[0] = getUserStrings().getString(HUB_COMPANY_NAME_NOT_MATCH).replace(SEPARATOR, companyname);
            logError(LogMessages.ERROR_RAISED, new Object[]{ errorMessage[0] });
            return messages;
        } catch (TelviRoCompanyInvalidStateException apcise) {
            errorMessage[0] = getUserStrings().getString(HUB_COMPANY_STATUS_INVALID).replace(SEPARATOR, companyname);
            logError(LogMessages.ERROR_RAISED, new Object[]{ errorMessage[0] });
            return messages;
        }

        // With a supplied incident id, every event gets it. Without one, the first event gets a
        // random UUID so it can be saved, and then its own saved id becomes the incident id for it
        // and all later events.
        for (Event event : events) {
            if (!createNewIncident) {
                event.setIncidentId(incidentId);
            }

            if(createNewIncident) {
                // The event will be saved and an incident generated
                incidentId = UUID.randomUUID().toString();
                event.setIncidentId(incidentId);
            }

            event.checkTokens();
            getEventService().saveOrUpdateEvent(event);

            if(createNewIncident) {
                // For example, if the first event is saved with id 42, the incident id becomes
                // GENERATE_INCIDENT_ID_PREFIX followed by "42", and the remaining events reuse
                // that value.
                incidentId = new StringBuilder(GENERATE_INCIDENT_ID_PREFIX).append(Long.toString(event.getId())).toString();
                event.setIncidentId(incidentId);
                // the message need to have the incident set
                createNewIncident = false;
            }

            // The id is read only after saveOrUpdateEvent, which is where the event receives it.
            message.addEventId(Long.toString(event.getId()));

            if (isLogAudit()) {
                ProcessAuditEvent auditEvent = ProcessAuditEvent.createEvent(event.getId(), TelviRoAuditEventType.EVENT_CREATED_XML, pXMLData.getXML());
                getAuditService().saveOrUpdateAuditEvent(auditEvent);
            }
            else {
                logWarn(LogMessages.EVENT_CREATED, new Object[]{ event.getId(), pXMLData.getXML() });
            }
        }

        // The message carries the last incident id held: the supplied one, the generated one, or,
        // when no events were extracted, the original input, in which case the message has no
        // event ids.
        message.setIncidentId(incidentId);

        messages.add(message);

        return messages;
    }

    /**
     * An empty incident id is audited as invalid input and yields null, which processMessage
     * passes straight back to its caller.
     */
    private Collection<MessageBusMessage> processDeleteIncidentMethod(final APXMLData pXMLData) {
        String incidentId = pXMLData.getIncidentId();

        if (StringUtility.isEmptyString(incidentId)) {
            logError(LogMessages.DELETE_METHOD_INVALID_INPUT, new Object[0]);
            TelviRoAuditEvent auditEvent = ProcessAuditEvent.createEvent(TelviRoAuditEventType.DELETE_METHOD_INVALID_INPUT);
            getAuditService().saveOrUpdateAuditEvent(auditEvent);

            // ignore this message parse
            return null;
        }

        TelviRoAuditEvent auditEvent = ProcessAuditEvent.createEvent(TelviRoAuditEventType.DELETE_INCIDENT, incidentId);
        getAuditService().saveOrUpdateAuditEvent(auditEvent);

        List<MessageBusMessage> messages = new ArrayList<MessageBusMessage>();

        // Null entries in the returned list are skipped. The map groups events by node id, and
        // events without a node collect in eventsNoNode.
        List<Event> events = getEventService().getEventsByIncident(incidentId);
        List<Event> eventsNoNode = new ArrayList<Event>();
        Map<Long, List<Event>> eventsList = new HashMap<Long, List<Event>>();
        for (Event event : events) {
            // group the events by node
            if (event != null && event.getNode() != null) {
                long nodeId = event.getNode().getId();
                List<Event> values = eventsList.get(nodeId);
                if (values == null) {
                    values = new ArrayList<Event>();
                }
                values.add(event);
                eventsList.put(nodeId, values);
            }
            else if (event != null) {
                eventsNoNode.add(event);
            }
        }
        // keySet order of a HashMap is unspecified, so the order of the per-node messages is not
        // fixed. Each node gets one message, and each of its events gets an EVENT_COMPLETED audit.
        for (Long nodeId : eventsList.keySet()) {
            EventDeleteMessage eventDeleteMessage = new EventDeleteMessage(incidentId);
            for (Event event : eventsList.get(nodeId)) {
                eventDeleteMessage.addEventId(event.getId());
                auditEvent = ProcessAuditEvent.createEvent(event.getId(), TelviRoAuditEventType.EVENT_COMPLETED);
                getAuditService().saveOrUpdateAuditEvent(auditEvent);
            }
            messages.add(eventDeleteMessage);
        }
        // Events without a node all go into one extra message, and on this path they get no
        // EVENT_COMPLETED audit.
        if (!eventsNoNode.isEmpty()) {
            EventDeleteMessage eventDeleteMessage = new EventDeleteMessage(incidentId);
            for (Event event :eventsNoNode) {
                eventDeleteMessage.addEventId(event.getId());
            }
            messages.add(eventDeleteMessage);
        }

        // The list is empty only when the incident had no non-null events.
        if (messages.isEmpty()) {
            logWarn(LogMessages.DELETE_INCIDENT_NO_EVENT, new Object[]{ incidentId });
        }
        return messages;
    }

    private Collection <MessageBusMessage> processDeleteEventMethod(final APXMLData pXMLData) {
        // A blank incident id sends deletion to the variant that takes incident ids from the
        // stored events themselves.
        String incidentId = pXMLData.getIncidentId();
        if (StringUtility.isEmptyString(incidentId)) {
            return processDeleteEventWithoutIncidentId(pXMLData);
        } else {
            // we have an incident id
            return processDeleteEventMethod(incidentId,pXMLData);
        }
    }

    /**
     * Every message carries the supplied incident id, whatever incident the stored events belong
     * to. Unlike the delete-incident path, events without a node are audited too.
     */
    private Collection <MessageBusMessage> processDeleteEventMethod(String incidentId, final APXMLData pXMLData) {
        List<MessageBusMessage> messages = new ArrayList<MessageBusMessage>();

        List<String> eventIds = pXMLData.getEventIds();

        Map<Long, List<Event>> eventsList = new HashMap<Long, List<Event>>();
        List<Event> eventsNoNode = new ArrayList<Event>();
        groupEvents(eventIds, eventsList, eventsNoNode);

        for (Long nodeId : eventsList.keySet()) {
            EventDeleteMessage eventDeleteMessage = new EventDeleteMessage(incidentId);
            for (Event event : eventsList.get(nodeId)) {
                eventDeleteMessage.addEventId(event.getId());
                TelviRoAuditEvent auditEvent = ProcessAuditEvent.createEvent(event.getId(), TelviRoAuditEventType.EVENT_COMPLETED);
                getAuditService().saveOrUpdateAuditEvent(auditEvent);
            }
            messages.add(eventDeleteMessage);
        }
        // When no event lacks a node, no empty trailing message is added.
        if (eventsNoNode.isEmpty()) {
            return messages;
        }
        EventDeleteMessage messageEvent = new EventDeleteMessage(incidentId);
        for (Event event : eventsNoNode) {
            messageEvent.addEventId(event.getId());
            TelviRoAuditEvent auditEvent = ProcessAuditEvent.createEvent(event.getId(), TelviRoAuditEventType.EVENT_COMPLETED);
            getAuditService().saveOrUpdateAuditEvent(auditEvent);
        }
        messages.add(messageEvent);
        return messages;
    }

    /**
     * Messages take their incident id from the events, so node events form one message per node
     * and incident pair, and node-less events form one message per incident.
     */
    private Collection<MessageBusMessage> processDeleteEventWithoutIncidentId(final APXMLData pXMLData) {
        List<MessageBusMessage> messages = new ArrayList<MessageBusMessage>();
        List<String> eventIds = pXMLData.getEventIds();
        Map<Long, List<Event>> eventsList = new HashMap<Long, List<Event>>();
        List<Event> eventsNoNode = new ArrayList<Event>();
        groupEvents(eventIds, eventsList, eventsNoNode);

        for (Long nodeId : eventsList.keySet()) {
            // For example, events 1 and 2 on node 5 in incident X, event 3 on node 5 in incident
            // Y, and node-less event 4 in incident X give three messages: X with 1 and 2, Y with
            // 3, and X with 4.
            Map<String, List<Event>> incidentMap = new HashMap<String, List<Event>>();
            List<Event> events = eventsList.get(nodeId);
            for (Event event : events) {
                String incidentId = event.getIncidentId();
                // A null incident id is allowed as a HashMap key, so such events are grouped
                // together under null.
                List<Event> list = incidentMap.get(event.getIncidentId());
                if (list == null) {
                    list = new ArrayList<Event>();
                }
                list.add(event);
                incidentMap.put(incidentId, list);
            }

            for (String entry :  incidentMap.keySet()) {
                List<Event> list = incidentMap.get(entry);
                EventDeleteMessage messageEvent = new EventDeleteMessage(entry);
                for (Event event : list) {
                    messageEvent.addEventId(event.getId());
                    TelviRoAuditEvent auditEvent = ProcessAuditEvent.createEvent(event.getId(), TelviRoAuditEventType.EVENT_COMPLETED);
                    getAuditService().saveOrUpdateAuditEvent(auditEvent);
                }
                messages.add(messageEvent);
            }
        }

        // Node-less events are regrouped by incident id here, separately from the node groups, so
        // they never share a message with node events.
        Map<String, List<Event>> incidentMap = new HashMap<String, List<Event>>();
        for (Event event : eventsNoNode) {
            if (incidentMap.containsKey(event.getIncidentId())) {
                incidentMap.get(event.getIncidentId()).add(event);
            }
            else {
                List<Event> list = new ArrayList<Event>();
                list.add(event);
                incidentMap.put(event.getIncidentId(), list);
            }
        }
        // Returning here keeps the node messages intact when no node-less events exist.
        if (incidentMap.isEmpty()) {
            return messages;
        }
        for (String entry :  incidentMap.keySet()) {
            List<Event> list = incidentMap.get(entry);
            EventDeleteMessage messageEvent = new EventDeleteMessage(entry);
            for (Event event : list) {
                messageEvent.addEventId(event.getId());
                TelviRoAuditEvent auditEvent = ProcessAuditEvent.createEvent(event.getId(), TelviRoAuditEventType.EVENT_COMPLETED);
                getAuditService().saveOrUpdateAuditEvent(auditEvent);
            }
            messages.add(messageEvent);
        }
        return messages;
    }

    /**
     * Fills the caller's map and list in place. Blank ids are skipped, ids that do not resolve to
     * an event are ignored, and an id listed twice is fetched and added twice.
     */
    private void groupEvents(final List<String> eventIds,
                             Map<Long, List<Event>> eventsList,
                             final List<Event> eventsNoNode) {
        for (String id : eventIds) {
            // don't process any empty string Ids
            if (StringUtility.isEmptyString(id)) {
                continue;
            }
            // A non-numeric id throws NumberFormatException, which is not caught here and ends the
            // whole delete request.
            long eventId = Long.parseLong(id);
            Event event = getEventService().getEvent(eventId);
            // group the events by node
            if (event != null && event.getNode() != null) {
                long nodeId = event.getNode().getId();
                // Creates a list for a node seen for the first time; the put stores it, and is a
                // no-op replacement when the list already existed.
                List<Event> values = eventsList.get(nodeId);
                if (values == null) {
                    values = new ArrayList<Event>();
                }
                values.add(event);
                eventsList.put(nodeId, values);
            }
            else if (event != null ) {
                eventsNoNode.add(event);
            }
        }
    }

    private boolean isLogAudit() {
        return logAudit;
    }

    public void setLogAudit(boolean pLogAudit) {
        this.logAudit = pLogAudit;
    }

    public AuditService getAuditService() {
        return auditService;
    }

    public void setAuditService(AuditService pAuditService) {
        this.auditService = pAuditService;
    }

    public OrganizationService getOrganizationService() {
        return organizationService;
    }

    public void setOrganizationService(OrganizationService pOrganizationService) {
        this.organizationService = pOrganizationService;
    }

    public ResourceBundle getUserStrings() {
        return userStrings;
    }

    public void setUserStrings(ResourceBundle pUserStrings) {
        this.userStrings = pUserStrings;
    }

    // First step of decoding the obfuscated string constants.
    private static char[] toChars(String s) {
        // Only a one-character input is changed here, XORed with 0x6b; empty and longer inputs
        // pass to decode unchanged.
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x6b;
        }
        return chars;
    }

    // Second step of decoding the obfuscated string constants.
    private static String decode(char[] chars) {
        // Each character is XORed with a key chosen by its index modulo 5, so the five keys repeat
        // every five characters. The result is interned, so equal constants share one String
        // instance.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 46;
                    break;
                case 1:
                    key = 58;
                    break;
                case 2:
                    key = 9;
                    break;
                case 3:
                    key = 31;
                    break;
                default:
                    key = 107;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
