/*
 * TAP device engine component: the constructor tags it with the TAP message protocol, start
 * publishes ProcessNotificationResponseMessage on the node component context and stop unpublishes
 * it. Both start and stop only log DE_CONFIGURATION_ERROR and return when no context is set.
 * periodicWork does nothing, and the configuration agent passed in is only stored.
 */
package com.mitebex.apex.component.device.engine.tap;

import com.mitebex.apex.component.ComponentType;
import com.mitebex.apex.component.MessageProtocol;
import com.mitebex.apex.component.communication.messages.ProcessNotificationResponseMessage;
import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.apex.component.device.engine.AbstractDeviceEngine;

/**
 * Represents the code of Tap device engine.
 *
 */
public final class TapDeviceEngine extends AbstractDeviceEngine {

    /*
     *
     *
     * Fields:
     *
     */
    TapConfigurationAgent configurationAgent;

    /*
     *
     *
     * Public Interfaces:
     *
     */

    /**
     * Constructor to initialize the TapDeviceEngine
     */
    public TapDeviceEngine() {
        super();
        // Setting the protocol in the constructor means it is already in place before start is
        // called.
        this.setProtocol(MessageProtocol.TAP);
    }

    /**
     *
     * @see com.mitebex.apex.component.AbstractNodeComponent#periodicWork()
     */
    @Override
    public void periodicWork() {
    }

    /**
     *
     * @see com.mitebex.apex.component.AbstractNodeComponent#stop()
     */
    @Override
    public void stop() {
        // Without a context there is nothing to unpublish from, so the error is logged and the
        // method returns before touching it.
        if (this.getNodeComponentContext() == null) {
            this.logError(LogMessages.DE_CONFIGURATION_ERROR);
            return;
        }
        if (this.getNodeComponentContext() != null) {
            this.getNodeComponentContext().unpublish(ProcessNotificationResponseMessage.class);
        }
    }

    /**
     * Only stores the agent; no method of this engine reads the field.
     */
    public void setConfigurationAgent(TapConfigurationAgent configurationAgent) {
        this.configurationAgent = configurationAgent;
    }

    /**
     *
     * @see com.mitebex.apex.component.Component#getComponentType()
     */
    @Override
    public ComponentType getComponentType() {
        return ComponentType.TAP_DEVICE_ENGINE;
    }

    /**
     *
     * @see com.mitebex.apex.component.AbstractNodeComponent#start()
     */
    @Override
    public void start() {
        // Same guard as in stop: publishing needs the context, so a missing one is logged and
        // start ends here.
        if (this.getNodeComponentContext() == null) {
            this.logError(LogMessages.DE_CONFIGURATION_ERROR);
            return;
        }
        if (this.getNodeComponentContext() != null) {
            this.getNodeComponentContext().publish(ProcessNotificationResponseMessage.class);
        }
    }
}
