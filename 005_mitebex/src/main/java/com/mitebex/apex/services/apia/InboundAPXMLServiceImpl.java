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
 * Routes inbound APXML by method. ADD creates an event. DELETE with event_id deletes an event.
 * DELETE with only incident_id deletes an incident. Response is forwarded as an external service
 * response.
 */
public class InboundAPXMLServiceImpl extends TelviRoObject implements InboundAPXMLService {
	
	private static final String GENERATE_INCIDENT_ID_PREFIX = "INCIDENT_ID-";
	
	private EventService eventService;
	private NotificationService notificationService;
	private MessageDAO messageDAO;
	private AuditService auditService;
	/**
	 * Defaults to false, so unless set, new events go to the warning log instead of the audit
	 * service.
	 */
	private boolean logAudit;
	private MessageTransformer transformer;
	
	public InboundAPXMLServiceImpl() {
		// The transformer is built here and has no public setter, so getTransformer's
		// uninitialized check cannot fire after construction.
		setTransformer(new MessageTransformer());
	}
	
	/**
	 * Setters reject null, so a getter's uninitialized exception only means the setter was never
	 * called.
	 */
	public void setEventService(EventService eventService) {
		if (eventService == null) {
			throw new TelviRoNullArgumentException("eventService");
		}
		this.eventService = eventService;
	}
	
	public void setNotificationService(NotificationService notificationService) {
		if (notificationService == null) {
			throw new TelviRoNullArgumentException("notificationService");
		}
		this.notificationService = notificationService;
	}
	
	public void setMessageDAO(MessageDAO messageDAO) {
		if (messageDAO == null) {
			throw new TelviRoNullArgumentException("messageDAO");
		}
		this.messageDAO = messageDAO;
	}
	
	public void setAuditService(AuditService auditService) {
		if (auditService == null) {
			throw new TelviRoNullArgumentException("auditService");
		}
		this.auditService = auditService;
	}
	
	public void setLogAudit(boolean logAudit) {
		this.logAudit = logAudit;
	}
	
	public APMessage process(String message, Organization org, String lastActionUser) {
		
		APMessage parsedMessage = null;
		try {
			parsedMessage = new APMessage(message);
		}
		catch (Exception e)
		{
			// With no parsed message to copy identifiers from, the error response is built from
			// scratch and echoes the raw text.
			return createErrorResponse("HUB_POST", logString(LogMessages.MALFORMED_APXML), e.getMessage(), message);
		}
		
		return process(parsedMessage, org, lastActionUser);
	}
	
	/**
	 * Processes an APMessage object and returns the response message.
	 * 
	 * @param message An APXML message object.
	 * @return Returns either an APXML OK or ERROR message depending on the success of the method.
	 */
	public APMessage process(APMessage message, Organization org, String lastActionUser) {
		// These checks sit outside the try, so a null message or org throws instead of producing
		// an ERROR response.
		if (message == null) {
			throw new TelviRoNullArgumentException("message");
		}
		if (org == null) {
			throw new TelviRoNullArgumentException("org");
		}
		
		APMessage response;

		try {
			
			// Written into the caller's message before dispatch, so it appears in echoed and
			// copied responses and among the tags forwarded by processResponse.
			message.setDataTag("company_name", org.getName());
			
			if (isAddEvent(message)) {
				return processAddEvent(message, org);
			}
			
			// A DELETE carrying both event_id and incident_id is handled as an event delete;
			// isDeleteIncident rejects that case itself.
			if (isDeleteEvent(message)) {
				return processDeleteEvent(message, lastActionUser);
			}

			if (isDeleteIncident(message)) {
				return processDeleteIncident(message);
			}
			
			if (isResponse(message)) {
				return processResponse(message);
			}
			
			// Anything unmatched, including a DELETE with neither id, ends here and is turned into
			// an ERROR response below.
			throw new TelviRoInvalidArgumentException(logString(LogMessages.UNRECOGNIZED_MESSAGE_TYPE, message.getMethodString(), message.getMethodSubclassString()));
		}
		catch (Exception e) {
			// Every handler failure, including invalid-argument checks, becomes an ERROR reply
			// with the exception message as errordetail, or "Undefined" when it is null.
			response = createErrorResponse(message, "HUB_POST", logString(LogMessages.GENERAL_ERROR), e.getMessage());
		}
		
		return response;
	}
	
	/**
	 * Isolated logic for processing an add event message.  Will create an assign a new event
	 * and send it off into the notification system for processing.
	 * 
	 * @param message A raw APMessage that contains information about the event.
	 * @return Will return an APXML OK message that contains information about the created event.
	 * @throws APXMLException 
	 */
	private APMessage processAddEvent(APMessage message, Organization org) throws APXMLException {
		assert(message != null);
		assert(org != null);
		
		// Transform the incoming message.
		APXMLData inboundData = getTransformer().transform(message);
		// Asserts run only when enabled. Without them, extra events are ignored, and an empty list
		// makes get(0) throw, which the caller reports as an ERROR.
		assert(inboundData.extractEvents().size() == 1);
		Event event = (Event) inboundData.extractEvents().get(0);
		
		// This will replace any tokens in the event body, subject, params, etc.
		event.checkTokens();
		
		// Copy the org information to the event.
		event.setCompanyId(org.getId());
		event.setCompanyName(org.getName());
		
		// Save the event so it has an id before a default incident id is generated.
		getEventService().saveOrUpdateEvent(event);
		
		// An empty incident id is generated from the saved id. For example, event 42 gets
		// "INCIDENT_ID-42".
		if (StringUtility.isEmptyString(event.getIncidentId())) {
			event.setIncidentId(GENERATE_INCIDENT_ID_PREFIX + event.getId());
		}
		
		// Process the event.
		getNotificationService().injectEventMessage(event);

		// Audit the inbound event
		if (isLogAudit() == true)
		{
			// Record the full APXML as an audit event.
			TelviRoAuditEvent auditEvent = ProcessAuditEvent.createEvent(event.getId(), TelviRoAuditEventType.EVENT_CREATED_XML, inboundData.getXML());
			getAuditService().saveOrUpdateAuditEvent(auditEvent);
		}
		else
		{
			// Otherwise log the event id and APXML as a warning.
			logWarn(LogMessages.EVENT_CREATED, event.getId(), inboundData.getXML());
		}

		// Create the OK response and add the incident id tag
		APMessage response = createOKResponse(message);
		// Tags are added after createOKResponse's rebuild, so the response is rebuilt again to
		// include them.
		response.setDataTag("incident_id", event.getIncidentId());
		response.setDataTag("event_id", String.valueOf(event.getId()));
		response.rebuild();
		
		return response;
	}

	/**
	 * Removes an event from the NotificationMonitor using the event_id key in the message.
	 * 
	 * @param message An APXML message object.
	 * @return Will return an APXML response.
	 */
	private APMessage processDeleteEvent(APMessage message, String lastActionUser) {
		assert(message != null);
		
		// event_id must parse as a long greater than zero. "abc" fails conversion, while "0" or
		// "-5" fail the range check.
		String strId = message.getDataTag("event_id");
		if (StringUtility.isEmptyString(strId)) {
			throw new TelviRoInvalidArgumentException(logString(LogMessages.NO_EVENT_ID));
		}
		
		long id = 0;
		
		try {
			id = Long.parseLong(strId);
		}
		catch (Exception e) {
			throw new TelviRoInvalidArgumentException(logString(LogMessages.CANNOT_CONVERT_EVENT_ID, strId));
		}
		
		if (id <= 0) {
			throw new TelviRoInvalidArgumentException(logString(LogMessages.INVALID_EVENT_ID, id));
		}
		
		getEventService().sendDeleteEvent(id, lastActionUser);
	
		return createOKResponse(message);
	}
	
	/**
	 * Removes an incident from the NotificationMonitor using the incident_id key in the message.
	 * If processed successfully it will create an audit record record for the processing event.
	 * 
	 * @param message An APXML message object.
	 * @return Will return an APXML response.
	 */
	private APMessage processDeleteIncident(APMessage message) {
		assert(message != null);
		
		String id = message.getDataTag("incident_id");

		if (StringUtility.isEmptyString(id)) {
			// The rejected request is audited before throwing. The event-delete path writes no
			// audit record.
			TelviRoAuditEvent auditEvent = ProcessAuditEvent.createEvent(TelviRoAuditEventType.DELETE_METHOD_INVALID_INPUT);
			getAuditService().saveOrUpdateAuditEvent(auditEvent);
			throw new TelviRoInvalidArgumentException(logString(LogMessages.NO_INCIDENT_ID));
		}
		
		getEventService().sendDeleteIncident(id);

		// Audit the delete request
		TelviRoAuditEvent auditEvent = ProcessAuditEvent.createEvent(TelviRoAuditEventType.DELETE_INCIDENT, id);
		getAuditService().saveOrUpdateAuditEvent(auditEvent);
		return createOKResponse(message);
	}
	
	/**
	 * This is the logic for processing response messages.  Response messages typically
	 * contain information about a response from an external system and need to be handled
	 * differently than a standard request.  Basically, it injects a new ExternalServiceResponseMessage
	 * into the NotificationMonitor using the contents of the incoming message.
	 * 
	 * @param message An APXML message object.
	 * @return Will return null (no response is needed) under most circumstances.
	 */
	private APMessage processResponse(APMessage message) {
		assert(message != null);
		
		String requestId = message.getDataTag("destination");
		
		// Checked before the ID is built from the same tag.
		if (StringUtility.isEmptyString(requestId)) {
			throw new TelviRoInvalidArgumentException(logString(LogMessages.NO_DESTINATION));
		}
		
		ExternalServiceResponseMessage internalMessage = new ExternalServiceResponseMessage();
		
		// Always marked successful. Failures surface only as exceptions, which process turns into
		// an ERROR reply.
		internalMessage.setWasSuccessful(true);
		internalMessage.setRequestID(new ID(message.getDataTag("destination")));
		
		Map<String, List<String>> tags = message.getDataTags();
		
		// Every data tag is forwarded, including destination and the company_name set in process.
		for (Map.Entry<String, List<String>> entry : tags.entrySet()) {
			internalMessage.getCommodity().addData(entry.getKey(), entry.getValue());
		}
		
		getMessageDAO().injectMessage(internalMessage);
		
		// No reply for Response messages: process returns null to its caller here.
		return null;
	}
	
	private EventService getEventService() {
		if (eventService == null) {
			throw new TelviRoUninitializedException("eventService");
		}
		return eventService;
	}
	
	private NotificationService getNotificationService() {
		if (notificationService == null) {
			throw new TelviRoUninitializedException("notificationService");
		}
		return notificationService;
	}
	
	private MessageDAO getMessageDAO() {
		if (messageDAO == null) {
			throw new TelviRoUninitializedException("messageDAO");
		}
		return messageDAO;
	}
	
	private AuditService getAuditService() {
		if (auditService == null) {
			throw new TelviRoUninitializedException("auditService");
		}
		return auditService;
	}
	
	private void setTransformer(MessageTransformer transformer) {
		assert(transformer != null);
		this.transformer = transformer;
	}
	
	private MessageTransformer getTransformer() {
		if (transformer == null) {
			throw new TelviRoUninitializedException("transformer");
		}
		return transformer;
	}
	
	private boolean isLogAudit() {
		return logAudit;
	}
	
	/**
	 * Will return true if the method in the APMessage is set to ADD.
	 * 
	 * @param message The APMessage to check.
	 * @return Returns true if the method is ADD.
	 */
	private boolean isAddEvent(APMessage message) {
		assert(message != null);
		return message.isMethod(2);
	}
	
	/**
	 * Will return true if the method in the APMessage is set to DELETE and
	 * the message contains an event_id key in the data section.
	 * 
	 * @param message The APMessage to check.
	 * @return Returns true if the method is DELETE and contains an event_id.
	 */
	private boolean isDeleteEvent(APMessage message) {
		assert(message != null);
		
		// Either method code routes to the same DELETE handling.
		if (!message.isMethod(3) && !message.isMethod(14))
			return false;
			
		if (!message.hasDataTag("event_id"))
			return false;
		
		return true;
	}

	/**
	 * This isn't a direct check for a DeleteIncident (no such query exists).
	 * This will determine if we have a DELETE method, no event_id, and an
	 * incident_id data tag set.
	 * 
	 * @param message the APMessage to check
	 * @return Returns true if this is a DELETE message without an event_id (typically a DeleteIncident)
	 */
	private boolean isDeleteIncident(APMessage message) {
		assert(message != null);
		
		if (!message.isMethod(3) && !message.isMethod(14))
			return false;

		if (!message.hasDataTag("incident_id") || message.hasDataTag("event_id"))
			return false;
		
		return true;
	}

	/**
	 * Will return true if the method is set to Response.
	 * 
	 * @param message The APMessage to check.
	 * @return Returns true if the method is Response.
	 */
	private boolean isResponse(APMessage message) {
		assert(message != null);
		return message.isMethod("Response");
	}
	
	/**
	 * Creates an ERROR APMessage that contains the supplied parameters. A missing errorDetail
	 * receives a default value.
	 * @param errorCode The error code string to use.
	 * @param errorText The error text string to use.
	 * @param errorDetail The error details. Optional.
	 * @param incomingMessage The incoming APMessage, as a string, that's the originating cause of this error. Optional.
	 * @return Returns the newly created ERROR APMessage.
	 */
	private APMessage createErrorResponse(String errorCode, String errorText, String errorDetail, String incomingMessage) {
		
		APMessage response = new APMessage();

		response.setMethod("ERROR");
		response.setMethodSubclass("");
		response.setDataTag("errorcode", errorCode);
		response.setDataTag("errortext", errorText);
		response.setDataTag("errordetail", ((errorDetail != null) ? errorDetail : "Undefined"));
		response.setDataTag("incoming_message", incomingMessage);
		response.rebuild();
		
		return response;
	}

	/**
	 * Creates an APXML ERROR evaluating the target message, and errorCode, errorText and errorDetail,
	 * which creates the error dataTags inside the ERROR message.
	 * @param message The target APXML message, to use for determining identifiers.
	 * @param errorCode The APXML error code.
	 * @param errorText The APXML error text.
	 * @param errorDetail The APXML error detail, can be null.
	 * @return An APXML ERROR message instance.
	 */
	private APMessage createErrorResponse(APMessage message, String errorCode, String errorText, String errorDetail) {
		assert(message != null);
		
		// Rebuilt first so the copy and the echoed incoming_message include tags set since
		// parsing, such as company_name.
		message.rebuild();
		
		APMessage response = new APMessage(message);
		response.setMethod("ERROR");
		response.setMethodSubclass("");
		response.setDataTag("errorcode", errorCode);
		response.setDataTag("errortext", errorText);
		response.setDataTag("errordetail", ((errorDetail != null) ? errorDetail : "Undefined"));
		response.setDataTag("incoming_message", message.getAPXMLMessage());
		response.rebuild();
		
		return response;
	}
	
	private APMessage createOKResponse(APMessage message) {
		assert(message != null);
		
		// Rebuilt before copying for the same reason as in createErrorResponse. The copy then only
		// has its method replaced with OK and its subclass cleared.
		message.rebuild();
		
		APMessage response = new APMessage(message);
		response.setMethod("OK");
		response.setMethodSubclass("");
		response.rebuild();
		
		return response;
	}
}
