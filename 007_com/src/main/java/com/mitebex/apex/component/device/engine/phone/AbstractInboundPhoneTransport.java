/*
 * Base for the transports of calls the caller starts. It hands true to the AbstractPhoneTransport
 * constructor and overrides both id hooks, so the ScriptExecutor gets 0 for the notification and
 * for the person notification, since such a call follows no notification.
 */
package com.mitebex.apex.component.device.engine.phone;

import com.mitebex.apex.component.device.engine.script.ScriptExecutor;

/**
 * Base of the transports of inbound calls: the caller starts the session, so the script runs for
 * no notification.
 */
public abstract class AbstractInboundPhoneTransport extends AbstractPhoneTransport
{
    public AbstractInboundPhoneTransport()
    {
        super(true);
    }

    /**
     * An inbound call answers no notification: the script sees notification id 0.
     */
    @Override
    protected void setNoticiationId(ScriptExecutor executor)
    {
        executor.setNotificationId(0L);
    }

    /**
     * An inbound call answers no person notification: the script sees id 0.
     */
    @Override
    protected void setPersonNoticiationId(ScriptExecutor executor)
    {
        executor.setPersonNotificationId(0L);
    }
}
