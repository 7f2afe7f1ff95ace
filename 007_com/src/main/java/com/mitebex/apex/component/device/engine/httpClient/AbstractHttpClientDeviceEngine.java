/*
 * Gives HTTP-client device engines a lifecycle that publishes ProcessNotificationResponseMessage
 * through the node component context on start and unpublishes it on stop, and logs a configuration
 * error naming the protocol when no context is set.
 */
package com.mitebex.apex.component.device.engine.httpClient;

import com.mitebex.apex.component.communication.messages.ProcessNotificationResponseMessage;
import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.apex.component.device.engine.AbstractDeviceEngine;

public abstract class AbstractHttpClientDeviceEngine extends AbstractDeviceEngine
{
    @Override
    public void start()
    {
        // A missing context is logged, and the method returns only when HttpRequestContext.counter
        // is also zero.
        if (getNodeComponentContext() == null)
        {
            logError(LogMessages.CONFIGURATION_ERROR_1, getProtocol().toString());

            if (HttpRequestContext.counter == 0)
            {
                return;
            }
        }

        getNodeComponentContext().publish(ProcessNotificationResponseMessage.class);
    }

    @Override
    public void stop()
    {
        if (getNodeComponentContext() == null)
        {
            logError(LogMessages.CONFIGURATION_ERROR_1, getProtocol().toString());

            if (HttpRequestContext.counter == 0)
            {
                return;
            }
        }

        // Mirrors the publish in start for the same message class.
        getNodeComponentContext().unpublish(ProcessNotificationResponseMessage.class);
    }

    /**
     * Left empty, so this engine does no scheduled work.
     */
    @Override
    public void periodicWork()
    {
    }
}
