/*
 * Registers the MAPI engine as a node component with protocol MessageProtocol.MAPI and component
 * type MAPI_DEVICE_ENGINE. On start it publishes the ProcessNotificationResponseMessage type
 * through the node component context, and on stop it unpublishes it. periodicWork does nothing.
 */
package com.mitebex.apex.component.device.engine.mapi;

import com.mitebex.apex.component.ComponentType;
import com.mitebex.apex.component.MessageProtocol;
import com.mitebex.apex.component.communication.messages.ProcessNotificationResponseMessage;
import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.apex.component.device.engine.AbstractDeviceEngine;

/**
 * Device engine for the MAPI protocol
 * 
 */
public final class MapiDeviceEngine extends AbstractDeviceEngine {

    /**
     * Initialize node.
     */
    public MapiDeviceEngine() {
        super();
        // The protocol is set after the parent constructor so that it overrides anything the
        // parent sets.
        setProtocol(MessageProtocol.MAPI);
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.component.device.engine.AbstractDeviceEngine#periodicWork()
     */
    @Override
    public void periodicWork() {
    }

    
    /* (non-Javadoc)
     * @see com.mitebex.apex.component.device.engine.AbstractDeviceEngine#stop()
     */
    @Override
    public void stop() {
        /* unpublish ProcessNotificationResponseMessage message */
        if (getNodeComponentContext() == null) {
            // Without a node component context nothing can be published, so a configuration error
            // is logged and start ends early.
            logError(LogMessages.DE_CONFIGURATION_ERROR, new Object[0]);
            return;
        }
        // Withdraws the same message type that start registers.
        getNodeComponentContext().unpublish(ProcessNotificationResponseMessage.class);
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.component.ApexWorkComponent#getType()
     */
    @Override
    public ComponentType getComponentType() {
        return ComponentType.MAPI_DEVICE_ENGINE;
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.component.device.engine.AbstractDeviceEngine#start()
     */
    @Override
    public void start() {
        /* publish ProcessNotificationResponseMessage message */
        if (getNodeComponentContext() == null) {
            // Same guard as in stop, so a missing context is logged rather than causing a
            // NullPointerException.
            logError(LogMessages.DE_CONFIGURATION_ERROR, new Object[0]);
            return;
        }
        getNodeComponentContext().publish(ProcessNotificationResponseMessage.class);
    }

}
