/*
 * Marks this engine with the SNPP protocol and ties its lifecycle to publishing
 * ProcessNotificationResponseMessage on the node context: start publishes it and stop withdraws
 * it. When no node context has been set, both methods log a configuration error and do nothing
 * more. The periodic tick does no work.
 */
package com.mitebex.apex.component.device.engine.snpp;

import com.mitebex.apex.component.ComponentType;
import com.mitebex.apex.component.MessageProtocol;
import com.mitebex.apex.component.communication.messages.ProcessNotificationResponseMessage;
import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.apex.component.device.engine.AbstractDeviceEngine;

public final class SnppDeviceEngine extends AbstractDeviceEngine {
    
    public SnppDeviceEngine() {
        setProtocol(MessageProtocol.SNPP);
    }
    
    @Override
    public void periodicWork() {}
    
    @Override
    public void stop() {
        if (getNodeComponentContext() == null) {
            logError(LogMessages.DE_CONFIGURATION_ERROR);
            return;
        }
        getNodeComponentContext().unpublish(ProcessNotificationResponseMessage.class);
    }
    
    @Override
    public ComponentType getComponentType() {
        return ComponentType.SNPP_DEVICE_ENGINE;
    }
    
    @Override
    public void start() {
        if (getNodeComponentContext() == null) {
            logError(LogMessages.DE_CONFIGURATION_ERROR);
            return;
        }
        getNodeComponentContext().publish(ProcessNotificationResponseMessage.class);
    }
    
}
