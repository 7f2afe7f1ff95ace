/*
 * Binds a device engine to the GSM protocol and component type, and holds a configuration agent
 * given through its setter. Its start and stop depend on the node component context being set
 * beforehand.
 */
package com.mitebex.apex.component.device.engine.gsm;

import com.mitebex.apex.component.ComponentType;
import com.mitebex.apex.component.MessageProtocol;
import com.mitebex.apex.component.communication.messages.ProcessNotificationResponseMessage;
import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.apex.component.device.engine.AbstractDeviceEngine;

/**
 * This class is the Engine for GSM based alarm devices.
 * On start and stop it publishes and unpublishes
 * ProcessNotificationResponseMessage at the node component context.
 */
public class GsmDeviceEngine extends AbstractDeviceEngine
{
	GsmConfigurationAgent configurationAgent; // for dependency injection

    public GsmDeviceEngine()
    {
        // The protocol is fixed here, so the error messages logged by start and stop always name
        // GSM.
        setProtocol(MessageProtocol.GSM);
    }

    public void setConfigurationAgent(GsmConfigurationAgent configurationAgent)
    {
        this.configurationAgent = configurationAgent;
    }

    @Override
    public ComponentType getComponentType()
    {
        return ComponentType.GSM_DEVICE_ENGINE;
    }

    /**
     * Left empty, so each periodic call on this engine has no effect.
     */
    @Override
    public void periodicWork()
    {
    }

    @Override
    public void start()
    {
        // Without a context, the engine logs a configuration error and returns. Nothing is
        // published.
        if (getNodeComponentContext() == null)
            {
                logError(LogMessages.CONFIGURATION_ERROR_1, new Object[]{getProtocol().toString()});
                return;
            }

        getNodeComponentContext().publish(ProcessNotificationResponseMessage.class);
    }

    @Override
    public void stop()
    {
        // The same guard applies here, so stop on an engine without a context only logs.
        if (getNodeComponentContext() == null)
            {
                logError(LogMessages.CONFIGURATION_ERROR_1, new Object[]{getProtocol().toString()});
                return;
            }

        getNodeComponentContext().unpublish(ProcessNotificationResponseMessage.class);
    }
}
