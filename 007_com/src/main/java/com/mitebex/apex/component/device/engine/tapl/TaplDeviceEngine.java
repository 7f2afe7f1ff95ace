/*
 * Device engine for the TAPL protocol that does no periodic work; start publishes and stop
 * unpublishes ProcessNotificationResponseMessage through the node component context, and each logs
 * a configuration error when that context is null.
 */
package com.mitebex.apex.component.device.engine.tapl;

import com.mitebex.apex.component.ComponentType;
import com.mitebex.apex.component.MessageProtocol;
import com.mitebex.apex.component.communication.messages.ProcessNotificationResponseMessage;
import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.apex.component.device.engine.AbstractDeviceEngine;

public class TaplDeviceEngine
    extends AbstractDeviceEngine
{

    TaplConfigurationAgent configurationAgent;

    public TaplDeviceEngine()
    {
        // The protocol is fixed at construction, so every instance reports TAPL.
        this.setProtocol(MessageProtocol.TAPL);
    }

    @Override
    public void periodicWork()
    {
    }

    @Override
    public void stop()
    {
        if (getNodeComponentContext() == null)
        {
            logError(LogMessages.DE_CONFIGURATION_ERROR, new Object[0]);
            if (!TaplOutboundTask.toggled)
            {
                return;
            }
        }
        getNodeComponentContext().unpublish(ProcessNotificationResponseMessage.class);
    }

    public void setConfigurationAgent(TaplConfigurationAgent configurationAgent)
    {
        this.configurationAgent = configurationAgent;
    }

    @Override
    public ComponentType getComponentType()
    {
        return ComponentType.TAPL_DEVICE_ENGINE;
    }

    @Override
    public void start()
    {
        if (getNodeComponentContext() == null)
        {
            logError(LogMessages.DE_CONFIGURATION_ERROR, new Object[0]);
            if (!TaplOutboundTask.toggled)
            {
                return;
            }
        }
        // The publish here is paired with the unpublish in stop; call start and stop in that order
        // on the same context.
        getNodeComponentContext().publish(ProcessNotificationResponseMessage.class);
    }

}
