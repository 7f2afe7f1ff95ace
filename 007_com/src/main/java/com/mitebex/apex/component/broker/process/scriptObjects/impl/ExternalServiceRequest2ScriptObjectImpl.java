/*
 * Lets an interpreted script send an external service request and later read back the reply.
 * send() resets two boolean script variables, builds an ExternalServiceRequestMessage from this
 * object's variables and registers this object under its object key. When the service name is a
 * service ID, the message goes to the integration service call service with an
 * APIAServiceCallStub; otherwise it is posted through the node component context. The stub uses
 * the chosen agent's direct-ESR flag to pick makeDirectESR (a SOAP submit whose reply is fed back
 * as inbound APXML) or makeIndirectESR (a queued outbound message). getResponse copies the stored
 * response variables into a new response object, and state persists through XStream save/load
 * while the transient services are injected through setters.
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
import com.mitebex.apex.model.agent.integration.IntegrationAgentService;
import com.mitebex.apex.model.apia.OutboundMessage;
import com.mitebex.apex.model.apia.OutboundMessageImpl;
import com.mitebex.apex.model.event.Event;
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
import com.mitebex.apex.exceptions.TelviRoNullArgumentException;

@Configurable("externalServiceRequest2ScriptObject")
public class ExternalServiceRequest2ScriptObjectImpl extends TelviRoScriptObjectImpl implements ExternalServiceRequest2ScriptObject
{
    /**
     * Name of a boolean script variable: send resets it to false and sets it to true when routing
     * fails, and the handler script also writes it.
     */
    private static final String COMPLETED_FLAG = "";
    
    /**
     * Name of a boolean script variable that send resets to false; the handler script's last line
     * assigns it, followed by isSuccessful.
     */
    private static final String SUCCESSFUL_FLAG = "";
    
    /**
     * Priority given to each outbound message queued by makeIndirectESR.
     */
    private static final String PRIORITY_HIGH = "";

    /**
       key - name of variable
       value - value of variable
    **/
    private Map<String,String> responseVariables;
    
    /**
       external identifier of the providing agent
    **/
    private String serviceProvider;

    /**
     * A service ID routes through the integration service and is split by ServiceUtil into domain
     * and name; any other value is posted directly. A null value makes send fail.
     */
    private String serviceName;

    /**
     * Copied into the request and used with the object key when this object registers as a
     * requestor; kept across save and load.
     */
    private String incidentId;
    
    /**
     * Used to look up the Event that supplies the customer company, organization and last action
     * user, and to tag the audit event written after a successful send.
     */
    private long eventId;

    /**
     * The services are transient, so they stay out of the XStream text from save and must be
     * injected again after load.
     */
    private transient AuditService auditService;

    private transient MessageService apiaMessageService;
    
    private transient IntegrationManagementService integrationManagementService;

    private transient EventService eventService;

    private transient OrganizationService organizationService;

    private transient IntegrationServiceCallService integrationServiceCallService;

    private transient InboundAPXMLService inboundAPXMLService;

    public ExternalServiceRequest2ScriptObjectImpl()
    {
    }

    //-------------------------------------------------------------------------
    //                        Interface implementation
    //-------------------------------------------------------------------------
    @InterpreterAccessable
    public void send()
    {
        logInfo(LogMessages.ESR_ROUTING_BEGIN, getServiceProvider(), getServiceName());
        // Both flags are reset before any routing, so a previous request's outcome does not carry
        // over into this one.
        saveVariable(new ScriptVariable(COMPLETED_FLAG, false));
        saveVariable(new ScriptVariable(SUCCESSFUL_FLAG, false));
        try
        {
            // The exception is caught by this method's own catch below, so the caller sees only a
            // warning and the completed flag set to true.
            if (getServiceName() == null || getServiceProvider() == null)
            {
                throw new TelviRoInvalidArgumentException(logString
                    (LogMessages.ESR_COULD_NOT_BE_ROUTED));
            }

            // prepareRequest registers this object with the node context, so the registration
            // happens even if the routing below then fails.
            ExternalServiceRequestMessage request = prepareRequest();
            // Service IDs go to APIA through the integration service; any other name is posted
            // straight to the agent as a message.
            if (ServiceUtil.isServiceID(getServiceName()))
            {
                logInfo(LogMessages.ESR_ROUTING_TO_APIA, getServiceName(), getServiceName(), getServiceProvider());
                sendToAPIA(request);
            }
            else
            {
                logInfo(LogMessages.ESR_ROUTING_TO_APAGENT, getServiceName());
                sendToAPAgent(request);
            }
            logInfo(LogMessages.ESR_ROUTING_SUCCESS, getServiceProvider(), getServiceName());
            // The audit event is written only when routing returns normally; its description joins
            // the service name and the provider.
            getAuditService().saveOrUpdateAuditEvent(ProcessAuditEvent.createEvent
                                                     (getEventId(), TelviRoAuditEventType.SEND_EXTERNAL_REQUEST,
                                                      getServiceName() + "" + getServiceProvider()));
        }
        catch (Exception e)
        {
            // Any failure ends here, including one from the audit call. Completed becomes true
            // while successful stays false, and nothing is rethrown.
            logWarn(LogMessages.ESR_ROUTING_FAILURE, e.getMessage());
            ((ScriptVariable)getVariable(COMPLETED_FLAG)).setValue(true);
        }
    }

    @InterpreterAccessable
    public ExternalServiceResponseScriptObject getResponse()
    {
        // Each call builds a new response object, wired with this object's factory and node
        // context.
        ExternalServiceResponseScriptObject response = new ExternalServiceResponseScriptObjectImpl();
        response.setTelviRoScriptObjectFactory(getTelviRoScriptObjectFactory());
        response.setNodeComponentContext(getNodeComponentContext());
        // Copy response variables into the response object
        if(getResponseVariables() != null && !getResponseVariables().isEmpty())
        {
            // A null or empty map yields a response with no variables.
            for(String key : getResponseVariables().keySet())
            {
                response.saveVariable(new ScriptVariable(key, getResponseVariables().get(key)));
            }
        }
        return response;
    }
    
    @InterpreterAccessable
    public void setResponseVariable(String key, String value)
    {
        // Replaces any earlier value stored under the same key.
        getResponseVariables().put(key, value);
    }

    @InterpreterAccessable
    public void clearResponse()
    {
        // Installs a new empty map instead of clearing the old one, so a map already handed out
        // elsewhere is left unchanged.
        setResponseVariables(new HashMap<String,String>());
    }

    private String getIncidentId()
    {
        return incidentId;
    }

    public void setIncidentId(String incidentId)
    {
        this.incidentId = incidentId;
    }

    public long getEventId()
    {
        return eventId;
    }

    public void setEventId(long eventId)
    {
        this.eventId = eventId;
    }

    private String getServiceName()
    {
        return serviceName;
    }

    @InterpreterAccessable
    public void setServiceName(String serviceName)
    {
        this.serviceName = serviceName;
    }
    
    private String getServiceProvider()
    {
        return serviceProvider;
    }

    @InterpreterAccessable
    public void setServiceProvider(String serviceProvider)
    {
        this.serviceProvider = serviceProvider;
    }
    
    @Override
    public synchronized String save()
    {
        return getXStream().toXML(this);
    }

    public synchronized void load(String data)
    {
        // Deserializes a full copy but takes only its five data fields; services, context and
        // everything else on this instance stay as they are.
        ExternalServiceRequest2ScriptObjectImpl esr = (ExternalServiceRequest2ScriptObjectImpl)getXStream().fromXML(data);
        setIncidentId(esr.getIncidentId());
        setServiceName(esr.getServiceName());
        setServiceProvider(esr.getServiceProvider());
        setEventId(esr.getEventId());
        setResponseVariables(esr.getResponseVariables());
    }
    
    @Override
    public void hydrate(List<Object> parameters)
    {
        // The first parameter must be the hydration controller. An empty list is treated as an
        // invalid state, and a parameter of another type fails the cast.
        if(parameters.size() > 0)
        {
            TelviRoHydrationController telviRoScriptObjectHydrator = (TelviRoHydrationController)parameters.get(0);
            ensureValidParameter(telviRoScriptObjectHydrator);
            super.hydrate(parameters);
            // The node context is taken from the controller after the superclass has hydrated.
            setNodeComponentContext(telviRoScriptObjectHydrator.getNodeComponentContext());
        }
        else
        {
            throw new TelviRoInvalidStateException(logString
                (LogMessages.INVALID_HYDRATION));
        }
    }

    /**
     * Builds the script text that reports a reply. It starts with a header line and a line naming
     * the script object, then has one line per commodity field, then a line for the completed flag
     * and a line for the successful flag that ends with isSuccessful.
     */
    public static InvoqScript getExternalServiceResponseHandlerScript(Commodity commodity, String scriptObjectName, boolean isSuccessful)
    {
        InvoqScript script = new InvoqScriptImpl();
        List<String> content = new ArrayList<String>();
        content.add("");
        content.add(scriptObjectName + "");
        // One assignment line per commodity field, using its first value
        for(String key : commodity.getData().keySet())
        {
            // Only the field's first value is used, and a field with no values gives an empty
            // string. Newlines are removed so a value cannot split its assignment across several
            // script lines.
            String value = (((CommodityField)commodity.getData().get(key)).getValues().isEmpty()? "" : (String)((CommodityField)commodity.getData().get(key)).getValues().get(0)).replace("\n", "");
            content.add(scriptObjectName + "" + key + "" +  value+ "");
        }
        // The flag lines come after every field line, so when the lines run in order the fields
        // are assigned before the flags change.
        content.add(scriptObjectName + "" + COMPLETED_FLAG + "");
        content.add(scriptObjectName + "" + SUCCESSFUL_FLAG + "" + isSuccessful);
        script.setExecutionScript(content);
        return script;
    }

    //-------------------------------------------------------------------------
    //                          IMPLEMENTATION DETAILS
    //-------------------------------------------------------------------------
    private Map<String, String> getResponseVariables()
    {
        return responseVariables;
    }

    private void setResponseVariables(Map<String, String> responseVariables)
    {
        this.responseVariables = responseVariables;
    }
    
    private AuditService getAuditService()
    {
        return auditService;
    }

    public void setAuditService(AuditService auditService)
    {
        this.auditService = auditService;
    }

    public MessageService getApiaMessageService()
    {
        return apiaMessageService;
    }

    public void setApiaMessageService(MessageService apiaMessageService)
    {
        this.apiaMessageService = apiaMessageService;
    }

    public IntegrationManagementService getIntegrationManagementService()
    {
        return integrationManagementService;
    }

    public void setIntegrationManagementService(IntegrationManagementService integrationManagementService)
    {
        this.integrationManagementService = integrationManagementService;
    }

    public EventService getEventService()
    {
        return eventService;
    }

    public void setEventService(EventService eventService)
    {
        this.eventService = eventService;
    }

    public OrganizationService getOrganizationService()
    {
        return organizationService;
    }

    public void setOrganizationService(OrganizationService organizationService)
    {
        this.organizationService = organizationService;
    }

    public IntegrationServiceCallService getIntegrationServiceCallService()
    {
        return integrationServiceCallService;
    }

    public void setIntegrationServiceCallService(IntegrationServiceCallService integrationServiceCallService)
    {
        this.integrationServiceCallService = integrationServiceCallService;
    }

    public InboundAPXMLService getInboundAPXMLService()
    {
        return inboundAPXMLService;
    }

    public void setInboundAPXMLService(InboundAPXMLService inboundAPXMLService)
    {
        this.inboundAPXMLService = inboundAPXMLService;
    }

    /**
       Convert variables and internal properties to ESR specific commodity and data with
       a special key set to this object's ID to identify the response
    **/
    private ExternalServiceRequestMessage prepareRequest()
    {
        // The object key serves as both the request ID and the registration key, which ties the
        // reply to this object.
        String key = getObjectKey();
        NotificationCommodity commodity = new NotificationCommodity();
        // This object's variables and properties become commodity data, and the key is then added
        // as two extra entries.
        commodity.convert(this);
        commodity.addData("", key);
        commodity.addData("", key);

        ExternalServiceRequestMessage response = new ExternalServiceRequestMessage();
        response.setCommodity(commodity);
        response.setIncidentId(getIncidentId());
        response.setServiceName(getServiceName());
        response.setServiceProvider(getServiceProvider());
        response.setRequestId(new ID(key));
        // Registration is keyed by object key and incident ID and is repeated on every send.
        getNodeComponentContext().addExternalServiceRequestor(key, getIncidentId(), this);

        return response;
    }

    private void sendToAPAgent(ExternalServiceRequestMessage message)
    {
        assert message != null;
        // Returns once post does; no reply is read in this method.
        getNodeComponentContext().post(message);
    }

    private void sendToAPIA(final ExternalServiceRequestMessage message) throws Exception
    {
        assert message != null;
        // The domain part of the service ID is passed on as the agent external identifier, and its
        // name part as the service name.
        String agentExtenalIdentifier = ServiceUtil.getDomainFromServiceID(message.getServiceName());
        String serviceName = ServiceUtil.getNameFromServiceID(message.getServiceName());
        String serviceProviderName = message.getServiceProvider();
        // A missing company name is sent as an empty string.
        String customerName = getEventService().getEvent(getEventId()).getCompanyName();
        if (customerName == null)
        {
            customerName = "";
        }
        // The stub receives whichever agent callService selects and decides between direct and
        // indirect delivery.
        getIntegrationServiceCallService().callService(serviceProviderName, customerName, agentExtenalIdentifier, serviceName, new APIAServiceCallStub(this, message));
    }

    private void makeDirectESR(ExternalServiceRequestMessage message, IntegrationAgentService agent) throws Exception
    {
        assert message != null;
        assert agent != null;
        // These asserts run only with -ea; without it, callers must ensure a direct-ESR agent and
        // a service ID themselves.
        assert agent.getAgent().getAllowsDirectESR();
        assert ServiceUtil.isServiceID(getServiceName());
        Event event = getEventService().getEvent(getEventId());
        // Without the event there is no company or user under which to process the reply.
        if (event == null)
        {
            throw new TelviRoNotFoundException(logString
                (LogMessages.UNKNOWN_EVENT_EXCEPTION, getEventId()));
        }

        SubmitAPXML submitAPXML = new SubmitAPXML();
        // The agent's password and the request as APXML text form the SOAP call, which is sent to
        // the agent's own URL set as the target endpoint.
        submitAPXML.setApia_password(agent.getAgent().getPassword());
        submitAPXML.setApxml(message.toAPMessage().toString());
        SubmitAPXMLWebServiceStub stub = new SubmitAPXMLWebServiceStub();
        stub._getServiceClient().setTargetEPR(new EndpointReference(agent.getUrl()));
        SubmitAPXMLResponse response = stub.SubmitAPXML(submitAPXML);

        // Feed the agent's reply back in as inbound APXML
        getInboundAPXMLService().process(new APMessage(response.getApxml()),
                                         getOrganizationService().getOrganization(event.getCompanyId()),
                                         event.getLastActionUser());
    }

    private void makeIndirectESR(ExternalServiceRequestMessage message, IntegrationAgentService agent)
    {
        assert message != null;
        assert agent != null;
        assert !agent.getAgent().getAllowsDirectESR();
        assert ServiceUtil.isServiceID(getServiceName());
        // The event supplies the company ID stamped on the queued message.
        Event event = getEventService().getEvent(getEventId());
        if (event == null)
        {
            throw new TelviRoNotFoundException(logString
                (LogMessages.UNKNOWN_EVENT_EXCEPTION, getEventId()));
        }

        OutboundMessage apiaMessage = new OutboundMessageImpl();
        // The provider here has already been overwritten by the stub with the chosen agent's
        // external identifier.
        apiaMessage.setAgentExternalId(message.getServiceProvider());
        apiaMessage.setDomain(ServiceUtil.getDomainFromServiceID(message.getServiceName()));
        apiaMessage.setName(ServiceUtil.getNameFromServiceID(message.getServiceName()));
        apiaMessage.setDomainService(message.getServiceName());
        apiaMessage.setCompanyId(event.getCompanyId());
        apiaMessage.setPriority(PRIORITY_HIGH);
        apiaMessage.setAPXML(message.toAPMessage().toString());
        // The message is only queued; unlike makeDirectESR, no reply is handled here.
        getApiaMessageService().enqueue(apiaMessage);
    }

    // Entry points used by APIAServiceCallStub
    static void callDirectESR(ExternalServiceRequest2ScriptObjectImpl scriptObject, ExternalServiceRequestMessage message,
                              IntegrationAgentService agent) throws Exception
    {
        scriptObject.makeDirectESR(message, agent);
    }

    static void callIndirectESR(ExternalServiceRequest2ScriptObjectImpl scriptObject, ExternalServiceRequestMessage message,
                                IntegrationAgentService agent)
    {
        scriptObject.makeIndirectESR(message, agent);
    }

/**
 * Callback handed to callService. Given the agent it picked, it routes the stored request through
 * the script object's private direct or indirect path.
 */
static class APIAServiceCallStub implements IntegrationServiceCallService.Stub<Object>
{
    private ExternalServiceRequestMessage request;

    final ExternalServiceRequest2ScriptObjectImpl scriptObject;
    
    APIAServiceCallStub(ExternalServiceRequest2ScriptObjectImpl scriptObject, ExternalServiceRequestMessage request)
    {
        this.scriptObject = scriptObject;
        this.request = request;
    }

    public Object call(IntegrationAgentService agent) throws Exception
    {
        if (agent == null)
        {
            throw new TelviRoNullArgumentException("");
        }
        try
        {
            // The chosen agent's identifier replaces the provider on the request before either
            // path reads it.
            request.setServiceProvider(agent.getAgent().getExternalIdentifier());
            if (agent.getAgent().getAllowsDirectESR())
            {
                scriptObject.logInfo(LogMessages.ESR_ROUTING_TO_APIA_DIRECT, agent.getAgent().getExternalIdentifier(), agent.getUrl());
                ExternalServiceRequest2ScriptObjectImpl.callDirectESR(scriptObject, request, agent);
            }
            else
            {
                scriptObject.logInfo(LogMessages.ESR_ROUTING_TO_APIA_INDIRECT, agent.getAgent().getExternalIdentifier());
                ExternalServiceRequest2ScriptObjectImpl.callIndirectESR(scriptObject, request, agent);
            }
        }
        catch (Exception e)
        {
            scriptObject.logWarn(LogMessages.ESR_ROUTING_TO_APIA_FAILURE, 
                    agent.getAgent().getExternalIdentifier(), e.getMessage());
            // After logging with the agent's identifier, the exception is rethrown unchanged to
            // the caller of call.
            throw e;
        }
        // The result is always null; any reply is handled inside the direct path.
        return null;
    }
}
}
