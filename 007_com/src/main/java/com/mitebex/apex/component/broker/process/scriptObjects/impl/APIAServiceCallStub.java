/*
 * Sends one external service request through an integration agent chosen by the stub's caller. The
 * agent's external identifier is set as the request's service provider, then the owner sends the
 * request by the direct or the indirect path, depending on whether the agent allows direct ESR.
 * The owner supplies logging and both send paths, while the stub only holds the owner and the
 * request. Failures are logged as warnings and rethrown.
 */
package com.mitebex.apex.component.broker.process.scriptObjects.impl;

import com.mitebex.apex.component.broker.process.scriptObjects.LogMessages;
import com.mitebex.apex.component.communication.messages.ExternalServiceRequestMessage;
import com.mitebex.apex.exceptions.TelviRoNullArgumentException;
import com.mitebex.apex.model.agent.integration.IntegrationAgentService;
import com.mitebex.apex.services.apia.IntegrationServiceCallService;

class APIAServiceCallStub
        implements
            IntegrationServiceCallService.Stub<Object> {

    private static final String NULL_ARGUMENT_MESSAGE = "";
    private ExternalServiceRequestMessage request;
    final ExternalServiceRequest2ScriptObjectImpl owner;

    APIAServiceCallStub(ExternalServiceRequest2ScriptObjectImpl owner,
            ExternalServiceRequestMessage request) {
        this.owner = owner;
        this.request = request;
    }

    /**
     * Returns null when either path completes; the Object result exists only to satisfy
     * Stub<Object>.
     */
    public Object call(IntegrationAgentService agent) throws Exception {
        if (agent == null)
            throw new TelviRoNullArgumentException(NULL_ARGUMENT_MESSAGE);
        try {
        // The provider is set before the path is chosen, so both paths receive the stamped
        // request.
        request.setServiceProvider(agent.getAgent().getExternalIdentifier());
            if (agent.getAgent().getAllowsDirectESR()) {
                owner.logInfo(LogMessages.ESR_ROUTING_TO_APIA_DIRECT,
                        new Object[]{agent.getAgent().getExternalIdentifier(),
                                agent.getUrl()});
            owner.makeDirectESR(request, agent);
            return null;
        } else {
                owner.logInfo(LogMessages.ESR_ROUTING_TO_APIA_INDIRECT,
                        new Object[]{agent.getAgent().getExternalIdentifier()});
            owner.makeIndirectESR(request, agent);
            return null;
        }
    }
        // publish any errors to the log and rethrow to the
    // calling service
        catch (Exception e) {
            // The same exception is rethrown after logging, so the calling service still sees the
            // original failure.
            owner.logWarn(LogMessages.ESR_ROUTING_TO_APIA_FAILURE,
                    new Object[]{agent.getAgent().getExternalIdentifier(),
                            e.getMessage()});
            throw e;
        }
    }

}
