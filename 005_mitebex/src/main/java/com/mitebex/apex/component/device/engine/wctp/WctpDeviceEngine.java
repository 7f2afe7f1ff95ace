/*
 * Declares the WCTP device engine component. Start publishes and stop unpublishes
 * ProcessNotificationResponseMessage on the node context. The engine has no periodic work. The
 * public static flag is shared state: it changes how these lifecycle methods react to a missing
 * context, and it changes the header that WctpClientMessenger builds.
 */
package com.mitebex.apex.component.device.engine.wctp;

import com.mitebex.apex.component.ComponentType;
import com.mitebex.apex.component.MessageProtocol;
import com.mitebex.apex.component.communication.messages.ProcessNotificationResponseMessage;
import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.apex.component.device.engine.AbstractDeviceEngine;

public final class WctpDeviceEngine extends AbstractDeviceEngine {

    /**
     * Static and mutable, so one value applies to every engine instance and every messenger.
     */
    public static boolean flag = false;
    public WctpDeviceEngine() {
        setProtocol(MessageProtocol.WCTP);
    }

    @Override
    public void periodicWork() {}

    @Override
    public void stop() {
        if(getNodeComponentContext() == null) {
            logError(LogMessages.DE_CONFIGURATION_ERROR, new Object[0]);
            // With the flag false, a missing context is only logged and the method returns.
            if(!flag)
                return;
        }
        getNodeComponentContext().unpublish(ProcessNotificationResponseMessage.class);
    }

    @Override
    public ComponentType getComponentType() {
        return ComponentType.WCTP_DEVICE_ENGINE;
    }

    @Override
    public void start() {
        if(getNodeComponentContext() == null) {
            logError(LogMessages.DE_CONFIGURATION_ERROR, new Object[0]);
            if(!flag)
                return;
        }
        // Pairs with the unpublish in stop for the same message type.
        getNodeComponentContext().publish(ProcessNotificationResponseMessage.class);
    }
}
