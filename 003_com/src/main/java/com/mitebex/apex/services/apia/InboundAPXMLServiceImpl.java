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
import com.mitebex.apex.services.view.OrganizationService;
import com.mitebex.foundation.type.ID;
import com.mitebex.foundation.utility.StringUtility;

import java.util.List;
import java.util.Map;

public class InboundAPXMLServiceImpl extends TelviRoObject implements InboundAPXMLService
{
    // =================== Private Constants ===================
    private static final String GENERATE_INCIDENT_ID_PREFIX = "INCIDENT_ID-";
    /**
     * Maximum incident ID length in characters, inclusive.
     */
    private static final int MAX_INCIDENT_ID_LENGTH = 250;
    
    // =================== Private Properties ===================
    private EventService eventService;
    private NotificationService notificationService;
    private OrganizationService organizationService;
    private MessageDAO messageDAO;
    private AuditService auditService;
    private boolean logAudit;
    private MessageTransformer transformer;
    
    // =================== Constructors ===================
    public InboundAPXMLServiceImpl()
    {
        // The transformer has no public setter, so every instance uses the one created here.
        setTransformer(new MessageTransformer());
    }
    
    // =================== Property Setters ===================    
    public void setEventService(EventService eventService)
    {
        // The setters reject null. A dependency that is never set instead fails later, in its
        // getter, with an uninitialized exception when first used.
        if(eventService == null)
        {
            throw new TelviRoNullArgumentException("eventService");
        }
        this.eventService = eventService;
    }
    
    public void setNotificationService(NotificationService notificationService)
    {
        if(notificationService == null)
        {
            throw new TelviRoNullArgumentException("notificationService");
        }
        this.notificationService = notificationService;
    }
    
    public void setOrganizationService(OrganizationService organizationService)
    {
        if(organizationService == null)
        {
            throw new TelviRoNullArgumentException("organizationService");
        }
        this.organizationService = organizationService;
    }
    
    public void setMessageDAO(MessageDAO messageDAO)
    {
        if(messageDAO == null)
        {
            throw new TelviRoNullArgumentException("messageDAO");
        }
        this.messageDAO = messageDAO;
    }
    
    public void setAuditService(AuditService auditService)
    {
        if(auditService == null)
        {
            throw new TelviRoNullArgumentException("auditService");
        }
        this.auditService = auditService;
    }
    
    /**
     * Defaults to false, which means event creation is logged rather than audited.
     */
    public void setLogAudit(boolean logAudit)
    {
        this.logAudit = logAudit;
    }
    
    // =================== Interface Methods ===================
    
    public APMessage parseMessage(String message)
    {
        APMessage apmessage = null;
        try
        {
            // Parse failures come back as an ERROR-method response instead of an exception.
            // Callers tell them apart by the method.
            apmessage = new APMessage(message);
            return apmessage;
        }
        catch(Exception ex)
        {
            return createErrorResponse("HUB_POST", logString(LogMessages.MALFORMED_APXML, new Object[0]),
                                       ex.getMessage(), message);
        }
    }
    
    public APMessage process(String message, Organization org, String lastActionUser)
    {
        APMessage apmessage = null;
        try
        {
            apmessage = new APMessage(message);
        }
        catch (Exception ex)
        {
            return createErrorResponse("HUB_POST", logString(LogMessages.MALFORMED_APXML, new Object[0]),
                                       ex.getMessage(), message);
        }
        
        // Shares the APMessage path, so a parse failure from the line above returns early and is
        // never dispatched.
        return process(apmessage, org, lastActionUser);
    }
    
    /**
     * Processes the specified inbound message.  Returns the outgoing message
     * to be written to the HTTP connection or null for a non-responsable message.
     * The company will need to be figured out if it's not passed in to this method.
     * This is the entry point for all inbound messages.
     * @see InboundAPXMLService#process(APMessage, Organization, String)
     */
    public APMessage process(APMessage message, Organization org, String lastActionUser)
    {
        if(message == null)
        {
            throw new TelviRoNullArgumentException("message");
        }
        // Method 0 marks an error message, such as the one parseMessage returns for unparseable
        // text. It passes straight back before the company lookup or dispatch, so a parse failure
        // is never reprocessed.
        if(isErrorResponse(message))
        {
            // Incoming errors are handed back unchanged
            return message;
        }
        // With no organization given, the company is resolved from the company_name tag, and any
        // failure there becomes UNKNOWN_COMPANY. With an organization given, its name overwrites
        // the tag, so responses copied from this message name the caller's organization.
        if(org == null)
        {
            try
            {
                org = getOrganizationService().validateCompany(message.getDataTag("company_name"));
            }
            catch(Exception ex)
            {
                return createErrorResponse(message, "UNKNOWN_COMPANY",
                                           logString(LogMessages.UNKNOWN_COMPANY, new Object[0]), null);
            }
        }
        else
        {
        	message.setDataTag("company_name", org.getName());
        }

        try
        {
            // Order matters. Methods 3 and 14 are a delete-event when event_id is present, and a
            // delete-incident only when incident_id is present without event_id. With neither tag,
            // the message falls through to the unrecognized-type error.
            if(isAddEvent(message))
            {
                return processAddEvent(message, org);
            }
            else if(isDeleteEvent(message))
            {
                return processDeleteEvent(message, lastActionUser);
            }
            else if(isDeleteIncident(message))
            {
                return processDeleteIncident(message, org);
            }
            else if(isResponse(message))
            {
                return processResponse(message);
            }
            else
            {
                throw new TelviRoInvalidArgumentException(logString(LogMessages.UNRECOGNIZED_MESSAGE_TYPE,
                                                                       new Object[]{message.getMethodString(), message.getMethodSubclassString()}));
            }
        } 
        catch (Exception ex)
        {
            // Every handler failure, including the unrecognized-type exception above, is returned
            // as a HUB_POST error response. The exception text becomes the detail.
            return createErrorResponse(message, "HUB_POST", logString(LogMessages.GENERAL_ERROR, new Object[0]),
                                       ex.getMessage());
        }
    }    
    
    // ================= Private processing methods =================
    /**
     * Processes a AddEvent inbound message.  Returns the outgoing response
     * message, or an error response if the incident ID is too long.
     */
    private APMessage processAddEvent(APMessage message, Organization org) throws APXMLException
    {
        assert(message != null);
        assert(org != null);
        
        APXMLData inboundData = getTransformer().transform(message);
        // This is an assert only. With assertions off, events after the first are ignored, and an
        // empty list makes get(0) throw, which process turns into a HUB_POST error.
        assert(inboundData.extractEvents().size() == 1);
        
        Event event = (Event) inboundData.extractEvents().get(0);
        event.checkMaxPredicateValueLength();
        event.setCompanyId(org.getId());
        event.setCompanyName(org.getName());
        
        String incidentId = event.getIncidentId();
        
        // Over-long incident IDs are rejected before anything is saved, so no event is stored for
        // them. The limit is inclusive: 250 characters pass, 251 fail. A null or empty ID skips
        // this check and gets a generated ID later.
        if(!StringUtility.isEmptyString(incidentId) && incidentId.length() > MAX_INCIDENT_ID_LENGTH)
        {
            // Incident ID too long, flag as error
            APMessage errResponse = createErrorResponse(message, "INCIDENT_ID_TOO_LONG", 
                                                        logString(LogMessages.INCIDENT_ID_TOO_LONG,
                                                        new Object[]{MAX_INCIDENT_ID_LENGTH, incidentId}), null);
            // The event was never saved on this path, so event_id holds whatever id the
            // transformed event already had.
            errResponse.setDataTag("incident_id", event.getIncidentId());
            errResponse.setDataTag("event_id", String.valueOf(event.getId()));
            // Each builder calls rebuild after its last setDataTag. Keep any tag changes before
            // that call.
            errResponse.rebuild();
            return errResponse;
        }
        
        // Save this event to the database.
        getEventService().saveOrUpdateEvent(event);
        
        // If the incident ID is empty, generate one for them
        if(StringUtility.isEmptyString(incidentId))
        {
            // This runs after saveOrUpdateEvent, so the suffix is whatever getId() returns once
            // the event has been saved. For id 42 the incident ID becomes INCIDENT_ID-42. Only the
            // outgoing event and the response carry this value; the saved call has already been
            // made.
            event.setIncidentId(GENERATE_INCIDENT_ID_PREFIX + event.getId());
        }
        
        // Inject event message to inform listeners that a new event was created
        getNotificationService().injectEventMessage(event);
        
        // With auditing off, which is the default, the created event and its XML are only logged
        // as a warning.
        if (isLogAudit())
        {
            // Create event audit
            ProcessAuditEvent eventAudit = ProcessAuditEvent.createEvent(event.getId(),
                                                                         TelviRoAuditEventType.EVENT_CREATED_XML,
                                                                         inboundData.getXML(),
                                                                         org.getId());
            getAuditService().saveOrUpdateAuditEvent(eventAudit);
        }
        else
        {
            // Do not audit, but log a warning
            logWarn(LogMessages.EVENT_CREATED, new Object[]{event.getId(), inboundData.getXML()});
        }
        
        // Create a response message with the incident ID data tag.
        APMessage response = createOKResponse(message);
        response.setDataTag("incident_id", event.getIncidentId());
        response.setDataTag("event_id", String.valueOf(event.getId()));
        response.rebuild();
        return response;
    }
    
    /**
     * Processes a DeleteEvent inbound message.  Returns the outgoing response
     * message; throws if the event ID is missing or invalid.
     */
    private APMessage processDeleteEvent(APMessage message, String lastActionUser)
    {
        assert(message != null);
        
        // Get the event ID.
        String strId = message.getDataTag("event_id");
        if(StringUtility.isEmptyString(strId))
        {
            throw new TelviRoInvalidArgumentException(logString(LogMessages.NO_EVENT_ID, new Object[0]));
        }
        long id = 0;
        try
        {
            id = Long.parseLong(strId);
        }
        catch(Exception ex)
        {
            throw new TelviRoInvalidArgumentException(logString(LogMessages.CANNOT_CONVERT_EVENT_ID,
                                                                   new Object[]{strId}));
        }
        
        // Parsing rejects non-numeric text and values outside the long range. This check also
        // rejects zero and negatives such as "0" or "-5".
        if(id <= 0)
        {
            throw new TelviRoInvalidArgumentException(logString(LogMessages.INVALID_EVENT_ID, new Object[]{id}));
        }
        
        // Mark event as deleted
        getEventService().sendDeleteEvent(id, lastActionUser, "MGT_SYS");
        
        // Create OK response
        return createOKResponse(message);
    }
    
    /**
     * Processes a DeleteIncident inbound message.  Creates an asynchronous delete
     * operation and returns the outgoing response message; throws if the
     * incident ID is missing.
     */
    private APMessage processDeleteIncident(APMessage message, Organization org)
    {
        assert(message != null);
        
        // Get the incident ID
        String id = message.getDataTag("incident_id");
        // The invalid-input audit is written before throwing, so rejected delete-incident requests
        // still leave a record. org is non-null here because process resolves it first.
        if(StringUtility.isEmptyString(id))
        {
            // Audit event
            TelviRoAuditEvent auditEvent = TelviRoAuditEvent.createEvent(
                    TelviRoAuditEventType.DELETE_METHOD_INVALID_INPUT, org.getId());
            getAuditService().saveOrUpdateAuditEvent(auditEvent);

            // Throw exception
            throw new TelviRoInvalidArgumentException(logString(LogMessages.NO_INCIDENT_ID, new Object[0]));
        }
        
        // Create work item for asynchronous deletion
        getEventService().sendDeleteIncident(id);
        
        // Audit this incident-deletion request
        TelviRoAuditEvent auditEvent = TelviRoAuditEvent.createEvent(
                TelviRoAuditEventType.DELETE_INCIDENT, id, org.getId());
        // The deletion work item is sent before this audit. If sendDeleteIncident throws, no
        // DELETE_INCIDENT audit is saved.
        getAuditService().saveOrUpdateAuditEvent(auditEvent);
        
        // Return the OK response
        return createOKResponse(message);
    }
    
    /**
     * Process a response inbound message.  If a request ID is present, the data tags are
     * forwarded as an external service response message for asynchronous dispatch.
     * @param message - The APMessage from the HubPostService.
     * @return NULL - No response is sent for inbound responses.
     */
    private APMessage processResponse(APMessage message)
    {
        assert(message != null);
        
        String requestId = message.getDataTag("request_id");
        String desintationId = message.getDataTag("destination");
        
        // destination is required even when request_id is absent and no message is sent.
        if (StringUtility.isEmptyString(desintationId))
        {
            throw new TelviRoInvalidArgumentException(logString(LogMessages.NO_DESTINATION, new Object[0]));
        }
        
        // request_id only decides whether a message is sent. The ID placed on the message is built
        // from destination.
        if (!StringUtility.isEmptyString(requestId))
        {
            // create a service request that notifies the system that the request has been ended
            ExternalServiceResponseMessage internalMessage = new ExternalServiceResponseMessage();

            // populate the internal message with all the properties
            internalMessage.setWasSuccessful(true);
            internalMessage.setRequestID(new ID(desintationId));

            // All data tags are copied, including request_id and destination.
            for (Map.Entry<String, List<String>> token : message.getDataTags().entrySet())
            {
                internalMessage.getCommodity().addData(token.getKey(), token.getValue());
            }

            // submit the internal message for async dispatch
            getMessageDAO().injectMessage(internalMessage);
        }
        
        // This path always returns null, meaning no response is written back for an inbound
        // response.
        return null;
    }
    
    // ================= Private property getters =================
    private EventService getEventService()
    {
        // Throws on first use if the service was never injected, rather than failing with a
        // NullPointerException deeper in processing.
        if(eventService == null)
        {
            throw new TelviRoUninitializedException("eventService");
        }
        return eventService;
    }
    
    private NotificationService getNotificationService()
    {
        if(notificationService == null)
        {
            throw new TelviRoUninitializedException("notificationService");
        }
        return notificationService;
    }
    
    private OrganizationService getOrganizationService()
    {
        if(organizationService == null)
        {
            throw new TelviRoUninitializedException("organizationService");
        }
        return organizationService;
    }
    
    private MessageDAO getMessageDAO()
    {
        if(messageDAO == null)
        {
            throw new TelviRoUninitializedException("messageDAO");
        }
        return messageDAO;
    }
    
    private AuditService getAuditService()
    {
        if(auditService == null)
        {
            throw new TelviRoUninitializedException("auditService");
        }
        return auditService;
    }
    
    private void setTransformer(MessageTransformer transformer)
    {
        // Checked only by assert, so with assertions off a null transformer is stored and only
        // detected in getTransformer.
        assert(transformer != null);
        this.transformer = transformer;
    }
    
    private MessageTransformer getTransformer()
    {
        if(transformer == null)
        {
            throw new TelviRoUninitializedException("transformer");
        }
        return transformer;
    }
    
    private boolean isLogAudit()
    {
        return logAudit;
    }
    
    // ================= Private validation methods =================
    private boolean isAddEvent(APMessage message)
    {
        assert(message != null);
        return message.isMethod(2);
    }
    
    private boolean isErrorResponse(APMessage message)
    {
        assert(message != null);
        return message.isMethod(0);
    }
    
    private boolean isDeleteEvent(APMessage message)
    {
        assert(message != null);
        // Methods 3 and 14 are handled identically for deletes.
        return (message.isMethod(3) || message.isMethod(14)) && message.hasDataTag("event_id");
    }
    
    private boolean isDeleteIncident(APMessage message)
    {
        assert(message != null);
        // Requiring event_id to be absent keeps the two delete checks mutually exclusive whatever
        // order they are called in.
        return (message.isMethod(3) || message.isMethod(14)) && message.hasDataTag("incident_id") && !message.hasDataTag("event_id");
    }
    
    private boolean isResponse(APMessage message)
    {
        assert(message != null);
        // Unlike the others, this method is matched by name rather than by number.
        return message.isMethod("Response");
    }
    
    // ================= Private functional methods =================
    /**
     * Creates a new error response.  There is no source message specified.  This
     * method is used for errors that happen before the incoming message
     * could be fully parsed.
     * @param errorCode Name of the error.
     * @param errorText User-friendly text to describe the error.
     * @param errorDetail Specific technical details regarding this particular instance of the error.  May be null.
     * @param incomingMessage String representing the source inbound message or a portion of it.
     */
    public APMessage createErrorResponse(String errorCode, String errorText, String errorDetail, String incomingMessage)
    {
        APMessage errResponse = new APMessage();
        errResponse.setMethod("ERROR");
        errResponse.setMethodSubclass("");
        errResponse.setDataTag("errorcode", errorCode);
        errResponse.setDataTag("errortext", errorText);
        // A null detail becomes "Undefined", so the errordetail tag is never null.
        errResponse.setDataTag("errordetail", errorDetail != null ? errorDetail : "Undefined");
        // This may be the raw, unparseable text, which is why this overload takes a String rather
        // than an APMessage.
        errResponse.setDataTag("incoming_message", incomingMessage);
        errResponse.rebuild();
        return errResponse;
    }
    
    /**
     * Creates a new error response.
     * @param message The APMessage containing the error.
     * @param errorCode Name of the error.
     * @param errorText User-friendly text to describe the error.
     * @param errorDetail Specific technical details regarding this particular instance of the error.  May be null.
     */
    private APMessage createErrorResponse(APMessage message, String errorCode, String errorText, String errorDetail)
    {
        assert(message != null);
        // The source is rebuilt before it is copied and before its XML is read. That way both
        // reflect tag changes made in process, such as company_name.
        message.rebuild();
        APMessage errResponse = new APMessage(message);
        errResponse.setMethod("ERROR");
        errResponse.setMethodSubclass("");
        errResponse.setDataTag("errorcode", errorCode);
        errResponse.setDataTag("errortext", errorText);
        errResponse.setDataTag("errordetail", errorDetail != null ? errorDetail : "Undefined");
        // The full source message is embedded, so the error response is at least as large as the
        // request.
        errResponse.setDataTag("incoming_message", message.getAPXMLMessage());
        errResponse.rebuild();
        return errResponse;
    }
    
    /**
     * Creates a new OK response.
     * @param message The inbound APMessage being answered.
     */
    private APMessage createOKResponse(APMessage message)
    {
        assert(message != null);
        message.rebuild();
        APMessage okResponse = new APMessage(message);
        okResponse.setMethod("OK");
        okResponse.setMethodSubclass("");
        okResponse.rebuild();
        return okResponse;
    }
}
