/*
 * Device engine for the GEN message protocol, whose start and stop register and unregister
 * ProcessNotificationResponseMessage publishing on the node component context. Both methods log a
 * configuration error and return without acting when no context is attached. Periodic work is a
 * no-op, and the configuration agent is only stored through its setter.
 */
package com.mitebex.apex.component.device.engine.generic;

import com.mitebex.apex.component.ComponentType;
import com.mitebex.apex.component.MessageProtocol;
import com.mitebex.apex.component.communication.messages.ProcessNotificationResponseMessage;
import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.apex.component.device.engine.AbstractDeviceEngine;

public class GenDeviceEngine extends AbstractDeviceEngine {

    GenConfigurationAgent configurationAgent;

    public GenDeviceEngine() {
        super();

        // The protocol set here is also the value written into the configuration error log by
        // start and stop.
        setProtocol(MessageProtocol.GEN);
    }

    @Override
    public void periodicWork() {

    }

    @Override
    public void stop() {

        if (getNodeComponentContext() == null) {
            logError(LogMessages.CONFIGURATION_ERROR_1, getProtocol().toString());

            return;
        }

        getNodeComponentContext().unpublish(ProcessNotificationResponseMessage.class);

    }

    public void setConfigurationAgent(GenConfigurationAgent agent) {
        this.configurationAgent = agent;
    }

    @Override
    public ComponentType getComponentType() {
        return ComponentType.GENERIC_DEVICE_ENGINE;
    }

    @Override
    public void start() {
        if (getNodeComponentContext() == null) {
            logError(LogMessages.CONFIGURATION_ERROR_1, getProtocol().toString());

            return;
        }

        // Without this publish registration, responses produced by the outbound tasks are not
        // announced on the node; stop removes the same registration.
        getNodeComponentContext().publish(ProcessNotificationResponseMessage.class);
    }

}
