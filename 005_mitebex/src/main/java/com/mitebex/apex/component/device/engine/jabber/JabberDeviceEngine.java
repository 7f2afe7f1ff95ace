/*
 * Sets up a device engine tagged with the Jabber protocol. Its start and stop calls publish and
 * withdraw ProcessNotificationResponseMessage through the node component context. Both calls log a
 * configuration error and return without effect when no context is set, so the context has to be
 * in place before either is called. A configuration agent can be attached through a setter and is
 * kept in a package-visible field.
 */
package com.mitebex.apex.component.device.engine.jabber;

import com.mitebex.apex.component.ComponentType;
import com.mitebex.apex.component.MessageProtocol;
import com.mitebex.apex.component.communication.messages.ProcessNotificationResponseMessage;
import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.apex.component.device.engine.AbstractDeviceEngine;

/**
 * Device engine for the Jabber protocol.
 */
public class JabberDeviceEngine extends AbstractDeviceEngine
{
    /**
     * Package-visible and assigned only through setConfigurationAgent.
     */
    JabberConfigurationAgent configurationAgent;

    /**
     * Construct a JabberDeviceEngine.
     */
    public JabberDeviceEngine()
    {
        // Fixed at construction, so the protocol name is available to the configuration error that
        // start and stop log.
        super.setProtocol(MessageProtocol.JABBER);
    }

    @Override
    public void periodicWork()
    {
        // Currently there isn't any periodic work to perform								
    }

    @Override
    public void stop()
    {
        // With no context there is nothing to unpublish from, so the error is logged with the
        // protocol name and the call returns instead of throwing.
        if (getNodeComponentContext() == null) {
            logError(LogMessages.CONFIGURATION_ERROR_1, getProtocol()
                    .toString());
            return;
        }
        // Now do the stopping
        getNodeComponentContext().unpublish(
                ProcessNotificationResponseMessage.class);
    }

    /**
     * Set the configuration agent used for the engine.
     *
     * @param configurationAgent   The configuration agent config
     */
    public void setConfigurationAgent(
        JabberConfigurationAgent configurationAgent) {
        this.configurationAgent = configurationAgent;
    }

    @Override
    public ComponentType getComponentType()
    {
        return ComponentType.JABBER_DEVICE_ENGINE;
    }

    @Override
    public void start()
    {
        if (getNodeComponentContext() == null) {
            logError(LogMessages.CONFIGURATION_ERROR_1, getProtocol()
                    .toString());
            return;
        }

        // Paired with stop(), which unpublishes the same message class from the same context.
        getNodeComponentContext().publish(
                ProcessNotificationResponseMessage.class);
    }
}
