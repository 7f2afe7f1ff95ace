/*
 * Plugs the BES protocol into the device engine. Start and stop publish or unpublish
 * ProcessNotificationResponseMessage on the node context, logging a configuration error instead
 * when no context is set. Periodic work does nothing.
 */
package com.mitebex.apex.component.device.engine.bes;

import com.mitebex.apex.component.ComponentType;
import com.mitebex.apex.component.MessageProtocol;
import com.mitebex.apex.component.communication.messages.ProcessNotificationResponseMessage;
import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.apex.component.device.engine.AbstractDeviceEngine;

public class BesDeviceEngine extends AbstractDeviceEngine {


    /**
     * Set through the setter; this class never reads it itself.
     */
    BesConfigurationAgent configurationAgent;

    public BesDeviceEngine() {

        setProtocol(MessageProtocol.BES);
    }

    public void periodicWork() {
        //a null method, no need to implement
    }

    public void stop() {
        // The protocol name goes into the log entry so the failing engine can be told apart.
        if (getNodeComponentContext() == null) {
            logError(LogMessages.CONFIGURATION_ERROR_1, new Object[]{getProtocol().toString()});
            return;
        }

        getNodeComponentContext().unpublish(ProcessNotificationResponseMessage.class);
    }

    public void setConfigurationAgent(BesConfigurationAgent configurationAgent) {
        this.configurationAgent = configurationAgent;
    }

    public ComponentType getComponentType() {
        return ComponentType.BES_DEVICE_ENGINE;
    }

    public void start() {
        if (getNodeComponentContext() == null) {
            logError(LogMessages.CONFIGURATION_ERROR_1, new Object[]{getProtocol().toString()});
            return;
        }

        getNodeComponentContext().publish(ProcessNotificationResponseMessage.class);
    }

}
