package com.mitebex.apex.component.broker.process.scriptObjects.impl;

import com.mitebex.apex.component.broker.process.scriptObjects.LogMessages;
import com.mitebex.apex.component.communication.messages.ExternalServiceRequestMessage;
import com.mitebex.apex.exceptions.TelviRoNullArgumentException;
import com.mitebex.apex.model.agent.integration.IntegrationAgentService;
import com.mitebex.apex.services.apia.IntegrationServiceCallService;

class ExternalServiceRequest2ScriptObjectImpl$APIAServiceCallStub implements IntegrationServiceCallService.Stub<Object>
{
    private ExternalServiceRequestMessage request;

    final ExternalServiceRequest2ScriptObjectImpl scriptObject;
    
    ExternalServiceRequest2ScriptObjectImpl$APIAServiceCallStub(ExternalServiceRequest2ScriptObjectImpl scriptObject, ExternalServiceRequestMessage request)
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
            throw e;
        }
        return null;
    }
}
