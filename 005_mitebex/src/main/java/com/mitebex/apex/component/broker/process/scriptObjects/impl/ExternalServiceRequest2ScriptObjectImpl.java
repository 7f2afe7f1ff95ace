/*
 * Acts as a script-accessible request to an external service: a script sets a service name and
 * provider, calls send, and later reads results through getResponse. send wraps the request in a
 * message and registers this object with the node context under its object key. It then routes the
 * message either by posting it to the node, when the name is not a service ID, or through the
 * integration call service, where an inner stub picks a direct SOAP call or a queued outbound
 * message for each agent. Completion and success are tracked as two script variables, which the
 * static handler-script builder sets again alongside the returned fields. Request state and
 * response variables survive save and load as XML, while the injected services are transient
 * fields.
 */
package com.mitebex.apex.component.broker.process.scriptObjects.impl;

import com.mitebex.apex.audit.TelviRoAuditEventType;
import com.mitebex.apex.audit.ProcessAuditEvent;
import com.mitebex.apex.component.broker.process.TelviRoHydrationController;
import com.mitebex.apex.component.broker.process.scriptObjects.ExternalServiceRequest2ScriptObject;
import com.mitebex.apex.component.broker.process.scriptObjects.ExternalServiceResponseScriptObject;
import com.mitebex.apex.component.broker.process.scriptObjects.LogMessages;
import com.mitebex.apex.component.communication.Commodity;
import com.mitebex.apex.component.communication.CommodityField;
import com.mitebex.apex.component.communication.NotificationCommodity;
import com.mitebex.apex.component.communication.messages.ExternalServiceRequestMessage;
import com.mitebex.apex.component.hub.ape2.foundation.APMessage;
import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;
import com.mitebex.apex.exceptions.TelviRoInvalidStateException;
import com.mitebex.apex.exceptions.TelviRoNotFoundException;
import com.mitebex.apex.exceptions.TelviRoNullArgumentException;
import com.mitebex.apex.model.agent.integration.IntegrationAgentService;
import com.mitebex.apex.model.apia.OutboundMessage;
import com.mitebex.apex.model.apia.OutboundMessageImpl;
import com.mitebex.apex.services.IntegrationManagementService;
import com.mitebex.apex.services.apia.InboundAPXMLService;
import com.mitebex.apex.services.apia.IntegrationServiceCallService;
import com.mitebex.apex.services.apia.MessageService;
import com.mitebex.apex.services.apia.ServiceUtil;
import com.mitebex.apex.services.node.EventService;
import com.mitebex.apex.services.soap.SubmitAPXMLWebServiceStub;
import com.mitebex.apex.services.soap.SubmitAPXMLWebServiceStub.SubmitAPXML;
import com.mitebex.apex.services.soap.SubmitAPXMLWebServiceStub.SubmitAPXMLResponse;
import com.mitebex.apex.services.view.AuditService;
import com.mitebex.apex.services.view.OrganizationService;
import com.mitebex.foundation.interpreter.invoqscript.InterpreterAccessable;
import com.mitebex.foundation.interpreter.invoqscript.processor.ScriptVariable;
import com.mitebex.foundation.interpreter.invoqscript.script.InvoqScript;
import com.mitebex.foundation.interpreter.invoqscript.script.InvoqScriptImpl;
import com.mitebex.foundation.type.ID;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.axis2.addressing.EndpointReference;
import org.springframework.beans.factory.annotation.Configurable;

@Configurable("externalServiceRequest2ScriptObject")
public class ExternalServiceRequest2ScriptObjectImpl extends TelviRoScriptObjectImpl implements
		ExternalServiceRequest2ScriptObject {

	/**
	 * Priority set on each queued outbound message built by makeIndirectESR.
	 */
	private static final String PRIORITY_HIGH = decode(toChars(""));

	/**
	 * Names of the two script variables that send resets to false and that the generated handler
	 * script sets again.
	 */
	private static final String COMPLETED_FLAG = decode(toChars(""));
	private static final String SUCCESSFUL_FLAG = decode(toChars(""));

	// Encoded text used when building requests and response scripts
	private static final String[] STRINGS = {
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars(""))
	};

	// Encoded text used by the APIA service call stub
	private static final String[] STUB_STRINGS = {
		decodeStubText(toStubChars(""))
	};

	/**
	 * Copied onto the outgoing message and used, together with the request ID, when this object is
	 * registered with the node context.
	 */
	private String incidentId;
	/**
	 * Identifies the event used for the audit record and for the company and organization lookups.
	 */
	private long eventId;
	/**
	 * Either a service ID, which routes through the integration call service, or any other name,
	 * which routes to AP-Agent.
	 */
	private String serviceName;
	private String serviceProvider;
	/**
	 * Response data keyed by variable name; getResponse copies it into a fresh response object.
	 */
	private Map<String, String> responseVariables;
	private transient AuditService auditService;
	private transient MessageService apiaMessageService;
	private transient IntegrationManagementService integrationManagementService;
	private transient EventService eventService;
	private transient OrganizationService organizationService;
	private transient IntegrationServiceCallService integrationServiceCallService;
	private transient InboundAPXMLService inboundAPXMLService;
	
	/***********************************EXTERNAL SERVICE METHODS*************************************/
	
	/**
	 * Creates a new instance of the ExternalServiceRequest Script Object
	 */
	public ExternalServiceRequest2ScriptObjectImpl() {
		super();
	}
	
	@InterpreterAccessable
	public void send() {
		logInfo(LogMessages.ESR_ROUTING_BEGIN, new Object[]{getServiceProvider(), getServiceName()});
		
		// Mark that this service is executing
		this.saveVariable(new ScriptVariable(COMPLETED_FLAG, false));
		
		// Start out with the service marked as not successful
		this.saveVariable(new ScriptVariable(SUCCESSFUL_FLAG, false));
		
		//Guard against getting bad data from the user
		try {
			// Both values come from script setters; a missing one becomes an exception, so the
			// catch below marks the request completed without sending anything.
			if ((this.getServiceName() == null) || (this.getServiceProvider() == null)) {
				throw new TelviRoInvalidArgumentException(logString(LogMessages.ESR_COULD_NOT_BE_ROUTED, new Object[0]));
			}
			
			//Encapsulate the request in a commodity
			ExternalServiceRequestMessage externalServiceRequestMessage = prepareRequest();
			
			//Determine how to route the request
			if (ServiceUtil.isServiceID(getServiceName())) {
				logInfo(LogMessages.ESR_ROUTING_TO_APIA, new Object[]{getServiceName(), getServiceName(), getServiceProvider()});
				sendToAPIA(externalServiceRequestMessage);
			}
			else {
				//Not a service ID, so route the request to AP-Agent
				logInfo(LogMessages.ESR_ROUTING_TO_APAGENT, new Object[]{getServiceName()});
				sendToAPAgent(externalServiceRequestMessage);
			}
			
			logInfo(LogMessages.ESR_ROUTING_SUCCESS, new Object[]{getServiceProvider(), getServiceName()});
			// The audit record is written only after routing returns; an exception while saving it
			// also lands in the catch below.
			ProcessAuditEvent auditEvent = ProcessAuditEvent.createEvent(getEventId(), TelviRoAuditEventType.SEND_EXTERNAL_REQUEST, getServiceName() + STRINGS[2] + getServiceProvider());
			getAuditService().saveOrUpdateAuditEvent(auditEvent);
		}
		catch (Exception e) {
			// Any failure ends the request: completed becomes true while successful stays false,
			// so a script reading the flags sees a finished, failed request.
			logWarn(LogMessages.ESR_ROUTING_FAILURE, new Object[]{e.getMessage()});
			((ScriptVariable) this.getVariable(COMPLETED_FLAG)).setValue(true);
		}
	}

	@InterpreterAccessable
	public ExternalServiceResponseScriptObject getResponse() {
		// Copy the response data out of this object into a new response object
		ExternalServiceResponseScriptObject responseObject = new ExternalServiceResponseScriptObjectImpl();
		
		// Make sure to set up this scripting object
		responseObject.setTelviRoScriptObjectFactory(this.getTelviRoScriptObjectFactory());
		// The response object gets the same factory and node context as this request.
		responseObject.setNodeComponentContext(getNodeComponentContext());
		
		// Map all the response variables to script variables the script can access
		if ((getResponseVariables() != null) && (!getResponseVariables().isEmpty())) {
			// Each call builds a new object from the current map; a null or empty map yields a
			// response with no variables.
			for (String varName : getResponseVariables().keySet()) {
				responseObject.saveVariable(new ScriptVariable(varName, getResponseVariables().get(varName)));
			}
		}
		
		return responseObject;
	}

	@InterpreterAccessable
	public void setResponseVariable(String variableName, String variableData) {
		// Puts into the current map, which clearResponse replaces and load restores; putting the
		// same name again overwrites the earlier value.
		getResponseVariables().put(variableName, variableData);
	}

	@InterpreterAccessable
	public void clearResponse() {
		// Installs a new empty map, dropping all earlier entries.
		this.setResponseVariables(new HashMap<String, String>());
	}
	
	private String getIncidentId() {
		return this.incidentId;
	}

	public void setIncidentId(String incidentId) {
		this.incidentId = incidentId;
	}
	
	public long getEventId() {
		return eventId;
	}

	public void setEventId(long eventId) {
		this.eventId = eventId;
	}

	private String getServiceName() {
		return this.serviceName;
	}

	@InterpreterAccessable
	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	private String getServiceProvider() {
		return this.serviceProvider;
	}

	@InterpreterAccessable
	public void setServiceProvider(String serviceProvider) {
		this.serviceProvider = serviceProvider;
	}
	
	/***********************************SERIALIZATION METHODS***********************************/

	@Override
	public synchronized String save() {
		// XStream writes the whole object as XML; load reads the same form back.
		return this.getXStream().toXML(this);
	}
	
	/**
	 * Parses into a separate instance and copies only the request fields and response map onto
	 * this one, so the services and node context already set here are kept.
	 */
	public synchronized void load(String data) {
		//Parse the xml to an ExternalServiceRequest2ScriptObjectImpl
    	ExternalServiceRequest2ScriptObjectImpl scriptObject = (ExternalServiceRequest2ScriptObjectImpl) this.getXStream().fromXML(data);

    	//Copy over the request state
		this.setIncidentId(scriptObject.getIncidentId());
		this.setServiceName(scriptObject.getServiceName());
		this.setServiceProvider(scriptObject.getServiceProvider());
		this.setEventId(scriptObject.getEventId());
		this.setResponseVariables(scriptObject.getResponseVariables());
	}

	@Override
    public void hydrate(List<Object> args) {
        // The first argument must be the hydration controller; it is validated before the
        // superclass hydrates and before its node context is taken, and an empty list is an
        // invalid state.
        if (args.size() > 0) {
            TelviRoHydrationController rc = (TelviRoHydrationController) args.get(0);

            ensureValidParameter(rc);
            super.hydrate(args);
            setNodeComponentContext(rc.getNodeComponentContext());
        }
        else {
            throw new TelviRoInvalidStateException(logString(LogMessages.INVALID_HYDRATION, new Object[0]));
        }
    }
	
	/***********************************EXTERNAL SERVICE UTILITY METHODS***********************************/

	public static InvoqScript getExternalServiceResponseHandlerScript(Commodity response, String operator, boolean isSuccess) {
		// Construct the script that will run when an ESR completes
		InvoqScript script = new InvoqScriptImpl();

		// Each list entry becomes one script line: a fixed header, a line built from the operator,
		// one line per returned field, then the two flag lines.
		List<String> code = new ArrayList<String>();

		code.add(STRINGS[12]);

		code.add(operator + STRINGS[4]);

		// Add a line for each data field that was returned
		for (String key : response.getData().keySet()) {
			CommodityField field = response.getData().get(key);
			String value = "";
			
			// Only the first value of a field is used, and a field with no values contributes an
			// empty value; for values ["a", "b"] the line carries "a".
			if (field.getValues().isEmpty()) {
				value = "";
			}
			else {
				value = field.getValues().get(0);
			}
			
			// Newlines are rewritten before the value is spliced into a single code entry.
			value = value.replace("\n", STRINGS[7]).replace("", STRINGS[5]);
			code.add(operator + STRINGS[8] + key + STRINGS[9] + value + STRINGS[10]);
		}
		
		// Finally, add the completed and successful flags
		code.add(operator + "" + COMPLETED_FLAG + STRINGS[6]);
		// isSuccess is concatenated as text, so this line ends in true or false.
		code.add(operator + "" + SUCCESSFUL_FLAG + STRINGS[11] + isSuccess);

		script.setExecutionScript(code);

		return script;
	}

	private Map<String, String> getResponseVariables() {
		return this.responseVariables;
	}

	private void setResponseVariables(Map<String, String> responseVariables) {
		this.responseVariables = responseVariables;
	}

	private AuditService getAuditService() {
		return this.auditService;
	}

	public void setAuditService(AuditService auditService) {
		this.auditService = auditService;
	}
	
	public MessageService getApiaMessageService() {
		return apiaMessageService;
	}

	public void setApiaMessageService(MessageService apiaMessageService) {
		this.apiaMessageService = apiaMessageService;
	}

	public IntegrationManagementService getIntegrationManagementService() {
		return integrationManagementService;
	}

	public void setIntegrationManagementService(
			IntegrationManagementService integrationManagementService) {
		this.integrationManagementService = integrationManagementService;
	}

	public EventService getEventService() {
		return eventService;
	}

	public void setEventService(EventService eventService) {
		this.eventService = eventService;
	}

	public OrganizationService getOrganizationService() {
		return organizationService;
	}

	public void setOrganizationService(OrganizationService organizationService) {
		this.organizationService = organizationService;
	}

	public IntegrationServiceCallService getIntegrationServiceCallService() {
		return integrationServiceCallService;
	}

	public void setIntegrationServiceCallService(
			IntegrationServiceCallService integrationServiceCallService) {
		this.integrationServiceCallService = integrationServiceCallService;
	}

	public InboundAPXMLService getInboundAPXMLService() {
		return inboundAPXMLService;
	}

	public void setInboundAPXMLService(InboundAPXMLService inboundAPXMLService) {
		this.inboundAPXMLService = inboundAPXMLService;
	}

	private ExternalServiceRequestMessage prepareRequest() {
		// The object key is the request ID throughout: in two commodity data entries, as the
		// message request ID and as the key under which this object is registered.
		String requestId = getObjectKey();

		// Get a commodity class that represents this object, and add metadata to refer back
		NotificationCommodity commodity = new NotificationCommodity();
		// The commodity is filled from this object before the request metadata is added.
		commodity.convert(this); 
		commodity.addData(STRINGS[1], requestId);
		commodity.addData(STRINGS[0], requestId);

		ExternalServiceRequestMessage message = new ExternalServiceRequestMessage();
		message.setCommodity(commodity);

		message.setIncidentId(getIncidentId());
		message.setServiceName(getServiceName());
		message.setServiceProvider(getServiceProvider());
		message.setRequestId(new ID(requestId));

		// Add script object to the node we're on
		getNodeComponentContext().addExternalServiceRequestor(requestId, getIncidentId(), this);
		
		return message;
	}
	
	private void sendToAPAgent(ExternalServiceRequestMessage esr) {
		assert esr != null;
	
		// Posts the message to the node context and returns at once; nothing here waits for a
		// reply.
		getNodeComponentContext().post(esr);
	}
	
	private void sendToAPIA(final ExternalServiceRequestMessage esr) throws Exception {
		assert esr != null;

		// The service ID is split into domain and name, and the provider on the message is the
		// primary agent handed to the call service.
		final String domain = ServiceUtil.getDomainFromServiceID(esr.getServiceName());
		final String name = ServiceUtil.getNameFromServiceID(esr.getServiceName());
		final String primaryAgent = esr.getServiceProvider();
		final String companyName;
		final String companyId = this.getEventService().getEvent(this.getEventId()).getCompanyName();

		// A null company name on the event falls back to a fixed default.
		companyName = companyId != null ? companyId : STRINGS[3];

		// The stub carries the message, and its call method, given an agent, picks the direct or
		// indirect path.
		IntegrationServiceCallService.Stub<Object> stub = new APIAServiceCallStub(esr);
		this.getIntegrationServiceCallService().callService(primaryAgent, companyName, domain, name, stub);
	}

	private void makeDirectESR(ExternalServiceRequestMessage esr, IntegrationAgentService agent) throws Exception {
		assert esr != null;
		assert agent != null;
		// These assertions are checked only when the JVM enables assertions; the direct path is
		// meant for agents that allow it and for names that are service IDs.
		assert agent.getAgent().getAllowsDirectESR();
		assert ServiceUtil.isServiceID(getServiceName());

		com.mitebex.apex.model.event.Event event = getEventService().getEvent(getEventId());

		if (event == null)
		{
			// A missing event stops the call before anything is sent, since the event supplies the
			// organization and user for processing the reply.
			throw new TelviRoNotFoundException(logString(LogMessages.UNKNOWN_EVENT_EXCEPTION, new Object[]{getEventId()}));
		}

		// prep request
		SubmitAPXML submitAPXML = new SubmitAPXML();
		submitAPXML.setApia_password(agent.getAgent().getPassword());
		// The agent's password and the message rendered as APXML form the SOAP request.
		submitAPXML.setApxml(esr.toAPMessage().toString());

		// make direct esr call
		SubmitAPXMLWebServiceStub stub = new SubmitAPXMLWebServiceStub();
		// The stub is pointed at this agent's URL.
		stub._getServiceClient().setTargetEPR( new EndpointReference(agent.getUrl()));

		// The call is synchronous: the reply's APXML is parsed and handed to the inbound service
		// straight away, with the event's organization and last-acting user.
		SubmitAPXMLResponse response = stub.SubmitAPXML(submitAPXML);

		// process the response
		getInboundAPXMLService().process(new APMessage(response.getApxml()),
				getOrganizationService().getOrganization(event.getCompanyId()),
				event.getLastActionUser());
	}
	
	private void makeIndirectESR(ExternalServiceRequestMessage esr, IntegrationAgentService agent) {
		assert esr != null;
		assert agent != null;
		assert !agent.getAgent().getAllowsDirectESR();
		assert ServiceUtil.isServiceID(getServiceName());

		com.mitebex.apex.model.event.Event event = getEventService().getEvent(getEventId());

		if (event == null) {
			// Unlike the direct path, no reply is handled here; the event is needed only for its
			// company ID.
			throw new TelviRoNotFoundException(logString(LogMessages.UNKNOWN_EVENT_EXCEPTION, new Object[]{getEventId()}));
		}

		OutboundMessage outboundMessage = new OutboundMessageImpl();

		outboundMessage.setAgentExternalId(esr.getServiceProvider());
		outboundMessage.setDomain(ServiceUtil.getDomainFromServiceID(esr.getServiceName()));
		outboundMessage.setName(ServiceUtil.getNameFromServiceID(esr.getServiceName()));
		outboundMessage.setDomainService(esr.getServiceName());
		outboundMessage.setCompanyId(event.getCompanyId());
		// Every queued message gets the same priority, with the company taken from the event and
		// the APXML from the message.
		outboundMessage.setPriority(PRIORITY_HIGH);
		outboundMessage.setAPXML(esr.toAPMessage().toString());

		// enqueue message via APIA
		getApiaMessageService().enqueue(outboundMessage);
	}

	/**
	 * Undoes the extra XOR applied to single-character encoded strings.
	 */
	private static char[] toChars(String encoded) {
		// Inputs of exactly one character get one extra XOR here before decode applies its own
		// mask; longer inputs pass through unchanged.
		char[] chars = encoded.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x2c;
		}
		return chars;
	}

	/**
	 * Decodes text that was encoded with a rotating five-step XOR.
	 */
	private static String decode(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			int mask;
			// The mask repeats every five characters and is chosen by i % 5; for example, index 7
			// gives 7 % 5 = 2 and uses the third mask.
			switch (i % 5) {
				case 0:
					mask = 92;
					break;
				case 1:
					mask = 85;
					break;
				case 2:
					mask = 86;
					break;
				case 3:
					mask = 117;
					break;
				default:
					mask = 44;
					break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		// Interning makes equal decoded strings share one instance.
		return new String(chars).intern();
	}

	/**
	 * Undoes the extra XOR applied to single-character encoded stub strings.
	 */
	private static char[] toStubChars(String encoded) {
		// Same single-character rule as toChars, with its own extra mask.
		char[] chars = encoded.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x25;
		}
		return chars;
	}

	/**
	 * Decodes stub text that was encoded with a rotating five-step XOR.
	 */
	private static String decodeStubText(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			int mask;
			// Same five-step rotation as decode, with a different set of masks.
			switch (i % 5) {
				case 0:
					mask = 36;
					break;
				case 1:
					mask = 117;
					break;
				case 2:
					mask = 125;
					break;
				case 3:
					mask = 78;
					break;
				default:
					mask = 37;
					break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}

	/**
	 * Non-static, so call can reach the enclosing object's makeDirectESR, makeIndirectESR and
	 * logging.
	 */
	class APIAServiceCallStub implements IntegrationServiceCallService.Stub<Object> {
		private ExternalServiceRequestMessage request;

		private APIAServiceCallStub(ExternalServiceRequestMessage request) {
			this.request = request;
		}

		public Object call(IntegrationAgentService agent) throws Exception {
			if (agent == null) {
				// A null agent is rejected before any routing.
				throw new TelviRoNullArgumentException(STUB_STRINGS[0]);
			}
			try {
				// The message's provider is overwritten with the chosen agent's external
				// identifier; the script object's own provider field stays as it was.
				request.setServiceProvider(agent.getAgent().getExternalIdentifier());

				// The agent's own flag picks the path: a synchronous SOAP call or a queued
				// outbound message.
				if (agent.getAgent().getAllowsDirectESR()) {
					logInfo(LogMessages.ESR_ROUTING_TO_APIA_DIRECT, new Object[]{agent.getAgent().getExternalIdentifier(), agent.getUrl()});
					makeDirectESR(request, agent);
				}
				else {
					logInfo(LogMessages.ESR_ROUTING_TO_APIA_INDIRECT, new Object[]{agent.getAgent().getExternalIdentifier()});
					makeIndirectESR(request, agent);
				}
			}
			catch (Exception e) {
				// Failures are logged with the agent's identifier and rethrown to the call
				// service.
				logWarn(LogMessages.ESR_ROUTING_TO_APIA_FAILURE, new Object[]{agent.getAgent().getExternalIdentifier(), e.getMessage()});
				throw e;
			}
			// No result value is produced; the stub is run only for its side effects.
			return null;
		}
	}
}
