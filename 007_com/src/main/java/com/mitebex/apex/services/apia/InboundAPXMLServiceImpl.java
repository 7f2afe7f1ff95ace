package com.mitebex.apex.services.apia;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.audit.TelviRoAuditEvent;
import com.mitebex.apex.audit.TelviRoAuditEventType;
import com.mitebex.apex.audit.ProcessAuditEvent;
import com.mitebex.apex.component.communication.messages.ExternalServiceResponseMessage;
import com.mitebex.apex.component.hub.APXMLData;
import com.mitebex.apex.component.hub.MessageTransformer;
import com.mitebex.apex.component.hub.ape2.foundation.APMessage;
import com.mitebex.apex.component.hub.ape2.foundation.APXMLException;
import com.mitebex.apex.dao.MessageDAO;
import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;
import com.mitebex.apex.exceptions.TelviRoNullArgumentException;
import com.mitebex.apex.exceptions.TelviRoUninitializedException;
import com.mitebex.apex.model.event.Event;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.services.node.EventService;
import com.mitebex.apex.services.node.NotificationService;
import com.mitebex.apex.services.view.AuditService;
import com.mitebex.foundation.type.ID;
import com.mitebex.foundation.utility.StringUtility;

import java.util.List;
import java.util.Map;

/**
 * Concrete implementation of InboundAPXMLService.
 */
public class InboundAPXMLServiceImpl extends TelviRoObject
        implements InboundAPXMLService
{
    /**
     * Prefix for generated incident ids
     */
    private static final String GENERATE_INCIDENT_ID_PREFIX = decode("");

    /**
     * Encoded string table
     */
    private static final String[] STRINGS = {
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode("")
    };

    /**
     * Internal dependencies
     */
    private EventService eventService;
    private NotificationService notificationService;
    private MessageDAO messageDAO;
    private AuditService auditService;
    private boolean logAudit;

    /**
     * Transformer functionality
     */
    private MessageTransformer transformer;

    /**
     * Default constructor
     */
    public InboundAPXMLServiceImpl()
    {
        setTransformer(new MessageTransformer());
    }

    /**
     * Setter for the event service dependency injection
     * @param eventService a concrete instance of the EventService implementation
     * @throws TelviRoNullArgumentException if eventService is null
     */
    public void setEventService(EventService eventService)
    {
        if (eventService == null)
        {
            throw new TelviRoNullArgumentException(STRINGS[6]);
        }
        this.eventService = eventService;
    }

    /**
     * Setter for the Notification Service
     * @param notificationService
     * @throws TelviRoNullArgumentException if notificationService is null
     */
    public void setNotificationService(NotificationService notificationService)
    {
        if (notificationService == null)
        {
            throw new TelviRoNullArgumentException(STRINGS[15]);
        }
        this.notificationService = notificationService;
    }

    /**
     * Setter for the MessageDAO dependency injection
     * @param messageDAO a concrete implementation of the MessageDAO interface
     * @throws TelviRoNullArgumentException if messageDAO is null
     */
    public void setMessageDAO(MessageDAO messageDAO)
    {
        if (messageDAO == null)
        {
            throw new TelviRoNullArgumentException(STRINGS[0]);
        }
        this.messageDAO = messageDAO;
    }

    /**
     * Setter for the AuditService dependency injection
     * @param auditService
     * @throws TelviRoNullArgumentException if auditService is null
     */
    public void setAuditService(AuditService auditService)
    {
        if (auditService == null)
        {
            throw new TelviRoNullArgumentException(STRINGS[16]);
        }
        this.auditService = auditService;
    }

    /**
     * Setter for internal logAudit property to enable/disable audit logging
     * @param logAudit
     */
    public void setLogAudit(boolean logAudit)
    {
        this.logAudit = logAudit;
    }

    /**
     * @see InboundAPXMLService#process(String, Organization, String)
     */
    @Override
    public APMessage process(String apxmlMessage, Organization company, String endPoint)
    {
        APMessage input = null;
        try
        {
            input = new APMessage(apxmlMessage);
        }
        catch (Exception e)
        {
            return createErrorResponse(apxmlMessage, STRINGS[12], logString(LogMessages.MALFORMED_APXML),
                e.getMessage());
        }
        return process(input, company, endPoint);
    }

    /**
     * @see InboundAPXMLService#process(APMessage, Organization, String)
     */
    @Override
    public APMessage process(APMessage message, Organization company, String endPoint)
    {
        if (message == null)
        {
            throw new TelviRoNullArgumentException(STRINGS[11]);
        }
        if (company == null)
        {
            throw new TelviRoNullArgumentException(STRINGS[9]);
        }
        try
        {
            message.setDataTag(STRINGS[10], company.getName());
            if (isAddEvent(message))
            {
                return processAddEvent(message, company);
            }
            if (isDeleteEvent(message))
            {
                return processDeleteEvent(message, endPoint);
            }
            if (isDeleteIncident(message))
            {
                return processDeleteIncident(message);
            }
            if (isResponse(message))
            {
                return processResponse(message);
            }
            throw new TelviRoInvalidArgumentException(logString(LogMessages.UNRECOGNIZED_MESSAGE_TYPE,
                message.getMethodString(), message.getMethodSubclassString()));
        }
        catch (Exception e)
        {
            return createErrorResponse(message, STRINGS[12], logString(LogMessages.GENERAL_ERROR),
                e.getMessage());
        }
    }

    /**
     * Process the adding an Event from an APXML message
     * @param message
     * @param company
     * @return the OK response message
     * @throws APXMLException if the message cannot be transformed
     */
    private APMessage processAddEvent(APMessage message, Organization company)
            throws APXMLException
    {
        assert message != null;
        assert company != null;
        //Extract and save the event
        APXMLData data = getTransformer().transform(message);
        assert data.extractEvents().size() == 1;
        Event event = data.extractEvents().get(0);

        event.checkTokens();

        event.setCompanyId(company.getId());
        event.setCompanyName(company.getName());
        getEventService().saveOrUpdateEvent(event);

        //generate an incident id, if necessary
        if (StringUtility.isEmptyString(event.getIncidentId()))
        {
            event.setIncidentId(new StringBuilder(GENERATE_INCIDENT_ID_PREFIX).append(event.getId()).toString());
        }
        //pass the event to the notification service
        getNotificationService().injectEventMessage(event);
        //log audit event, if enabled
        if (isLogAudit())
        {
            final ProcessAuditEvent auditEvent = ProcessAuditEvent.createEvent(event.getId(),
                TelviRoAuditEventType.EVENT_CREATED_XML, data.getXML());
            getAuditService().saveOrUpdateAuditEvent(auditEvent);
        }
        else
        {
            logWarn(LogMessages.EVENT_CREATED, event.getId(), data.getXML());
        }

        //create the okay response
        APMessage response = createOKResponse(message);
        response.setDataTag(STRINGS[17], event.getIncidentId());
        response.setDataTag(STRINGS[14], String.valueOf(event.getId()));
        response.rebuild();
        return response;
    }

    /**
     * Process the deletion of an Event from an APXML message
     * @param message
     * @param endpoint
     * @return the ok response
     * @throws TelviRoInvalidArgumentException if the event ID isn't a number
     */
    private APMessage processDeleteEvent(APMessage message, String endpoint)
    {
        assert message != null;
        String eventIdStr = message.getDataTag(STRINGS[14]);
        long eventID = 0;
        if (StringUtility.isEmptyString(eventIdStr))
        {
            throw new TelviRoInvalidArgumentException(logString(LogMessages.NO_EVENT_ID));
        }
        try
        {
            eventID = Long.parseLong(eventIdStr);
        }
        catch (Exception e)
        {
            throw new TelviRoInvalidArgumentException(logString(LogMessages.CANNOT_CONVERT_EVENT_ID, eventIdStr));
        }
        if (eventID <= 0)
        {
            throw new TelviRoInvalidArgumentException(logString(LogMessages.INVALID_EVENT_ID, eventID));
        }
        getEventService().sendDeleteEvent(eventID, endpoint);
        return createOKResponse(message);
    }

    /**
     * Process the deletion of an Incident from an APXML message
     * @param message
     * @return an APMessage indicating that the incident was deleted
     * @throws TelviRoInvalidArgumentException if the incident ID is null
     */
    private APMessage processDeleteIncident(APMessage message)
    {
        assert message != null;
        String incidentID = message.getDataTag(STRINGS[17]);
        if (StringUtility.isEmptyString(incidentID))
        {
            TelviRoAuditEvent auditEvent =
                    ProcessAuditEvent.createEvent(TelviRoAuditEventType.DELETE_METHOD_INVALID_INPUT);
            getAuditService().saveOrUpdateAuditEvent(auditEvent);
            throw new TelviRoInvalidArgumentException(logString(LogMessages.NO_INCIDENT_ID));
        }
        getEventService().sendDeleteIncident(incidentID);
        TelviRoAuditEvent auditEvent =
                ProcessAuditEvent.createEvent(TelviRoAuditEventType.DELETE_INCIDENT, incidentID);
        getAuditService().saveOrUpdateAuditEvent(auditEvent);
        return createOKResponse(message);
    }

    /**
     * Process a transport response message.
     * @param message
     * @return null
     * @throws TelviRoInvalidArgumentException if the destination can't be identified
     */
    private APMessage processResponse(APMessage message)
    {
        assert message != null;
        if (StringUtility.isEmptyString(message.getDataTag(STRINGS[8])))
        {
            throw new TelviRoInvalidArgumentException(logString(LogMessages.NO_DESTINATION));
        }
        ExternalServiceResponseMessage responseMessage = new ExternalServiceResponseMessage();
        responseMessage.setWasSuccessful(true);
        responseMessage.setRequestID(new ID(message.getDataTag(STRINGS[8])));

        for (Map.Entry<String, List<String>> entry : message.getDataTags().entrySet())
        {
            responseMessage.getCommodity().addData(entry.getKey(), entry.getValue());
        }
        getMessageDAO().injectMessage(responseMessage);
        return null;
    }

    /**
     * Helper method to guarantee the initialization of the event service
     * @return the nonnull event service
     * @throws TelviRoUninitializedException if the dependencies are unset
     */
    private EventService getEventService()
    {
        if (eventService == null)
        {
            throw new TelviRoUninitializedException(STRINGS[6]);
        }
        return eventService;
    }

    /**
     * Helper method to guarantee the initialization of the notification service
     * @return the nonnull notification service
     * @throws TelviRoUninitializedException if the dependencies are unset
     */
    private NotificationService getNotificationService()
    {
        if (notificationService == null)
        {
            throw new TelviRoUninitializedException(STRINGS[15]);
        }
        return notificationService;
    }

    /**
     * Helper method to guarantee the initialization of the message DAO
     * @return the nonnull message DAO facility
     * @throws TelviRoUninitializedException if the dependencies are unset
     */
    private MessageDAO getMessageDAO()
    {
        if (messageDAO == null)
        {
            throw new TelviRoUninitializedException(STRINGS[0]);
        }
        return messageDAO;
    }

    /**
     * Helper method to guarantee the initialization of the Audit Service
     * @return the nonnull audit service
     * @throws TelviRoUninitializedException if the dependencies are unset
     */
    private AuditService getAuditService()
    {
        if (auditService == null)
        {
            throw new TelviRoUninitializedException(STRINGS[16]);
        }
        return auditService;
    }

    /**
     * Helper method to set the message transformer
     * @param transformer
     */
    private void setTransformer(MessageTransformer transformer)
    {
        assert transformer != null;
        this.transformer = transformer;
    }

    /**
     * @return the transformer
     */
    private MessageTransformer getTransformer()
    {
        if (transformer == null)
        {
            throw new TelviRoUninitializedException(STRINGS[7]);
        }
        return transformer;
    }

    /**
     * @return whether or not auditing is enabled
     */
    private boolean isLogAudit()
    {
        return logAudit;
    }

    /**
     * Helper method to determine if the event represents an Add Event
     * @param message
     * @return true if this is a valid add event
     */
    private boolean isAddEvent(APMessage message)
    {
        assert message != null;
        return message.isMethod(2);
    }

    /**
     * Helper method to determine if the event represents a Delete Event (based on event_id)
     * @param message
     * @return true if this is a valid delete event
     */
    private boolean isDeleteEvent(APMessage message)
    {
        assert message != null;
        if (!message.isMethod(3) && !message.isMethod(14))
        {
            return false;
        }
        if (!message.hasDataTag(STRINGS[14]))
        {
            return false;
        }
        return true;
    }

    /**
     * Helper method to determine if the event represents a Delete Incident (based on
     * incident_id, failing if event_id)
     * @param message
     * @return true if this is a valid delete incident
     */
    private boolean isDeleteIncident(APMessage message)
    {
        assert message != null;
        if (!message.isMethod(3) && !message.isMethod(14))
        {
            return false;
        }
        if (!message.hasDataTag(STRINGS[17]))
        {
            return false;
        }
        if (message.hasDataTag(STRINGS[14]))
        {
            return false;
        }
        return true;
    }

    /**
     * Helper method to determine if the event represents a response
     * @param message
     * @return true if this is a valid response
     */
    private boolean isResponse(APMessage message)
    {
        assert message != null;
        return message.isMethod(STRINGS[18]);
    }

    /**
     * Helper method to create a simple error response message
     * @param data
     * @param status
     * @param statusString
     * @param statusText
     * @return the APMessage representing the status alert
     */
    private APMessage createErrorResponse(String data, String status, String statusString, String statusText)
    {
        APMessage responseMessage = new APMessage();
        responseMessage.setMethod(STRINGS[1]);
        responseMessage.setMethodSubclass("");
        responseMessage.setDataTag(STRINGS[5], data);
        responseMessage.setDataTag(STRINGS[4], status);
        responseMessage.setDataTag(STRINGS[3], statusString);
        responseMessage.setDataTag(STRINGS[2], statusText);
        responseMessage.rebuild();
        return responseMessage;
    }

    /**
     * Helper method to create a simple error response message
     * @param message the original message
     * @param status
     * @param statusString
     * @param statusText
     * @return the APMessage representing the status alert
     */
    private APMessage createErrorResponse(APMessage message, String status, String statusString, String statusText)
    {
        assert message != null;
        message.rebuild();
        APMessage responseMessage = new APMessage(message);
        responseMessage.setMethod(STRINGS[1]);
        responseMessage.setMethodSubclass("");
        responseMessage.setDataTag(STRINGS[5], status);
        responseMessage.setDataTag(STRINGS[4], statusString);
        responseMessage.setDataTag(STRINGS[3], statusText);
        responseMessage.setDataTag(STRINGS[2], message.getAPXMLMessage());
        responseMessage.rebuild();
        return responseMessage;
    }

    /**
     * Helper method to create a simple okay response message
     * @param message
     * @return the APMessage representing the status alert
     */
    private APMessage createOKResponse(APMessage message)
    {
        assert message != null;
        message.rebuild();
        APMessage responseMessage = new APMessage(message);
        responseMessage.setMethod(STRINGS[13]);
        responseMessage.setMethodSubclass("");
        responseMessage.rebuild();
        return responseMessage;
    }

    /**
     * Decodes an entry of the encoded string table.
     * @param encoded the encoded text
     * @return the decoded, interned string
     */
    private static String decode(String encoded)
    {
        char[] chars = encoded.toCharArray();
        if (chars.length == 1)
        {
            chars[0] ^= 0x48;
        }
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 85;
                    break;
                case 1:
                    key = 24;
                    break;
                case 2:
                    key = 28;
                    break;
                case 3:
                    key = 32;
                    break;
                default:
                    key = 72;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

}
