/*
 * Declares a contract for accepting external service requests and messages, each through its own
 * method.
 */
package com.mitebex.apex.component.hub;

import com.mitebex.apex.component.communication.messages.ExternalServiceMessage;
import com.mitebex.apex.component.communication.messages.ExternalServiceRequestMessage;

public interface Hub
{
    /**
     * Returns nothing, so callers get no reply through this call.
     */
    public void processExternalServiceRequest(
            ExternalServiceRequestMessage request);

    public void processExternalServiceMessage(ExternalServiceMessage message);

}
