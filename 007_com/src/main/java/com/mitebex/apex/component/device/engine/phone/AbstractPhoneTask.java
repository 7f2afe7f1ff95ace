/*
 * Ties a contact engine task to a phone transport: createEngineTransport delegates to the subclass
 * factory, sendNotification casts the task's transport to AbstractPhoneTransport and runs
 * deliverNotifications, and stop disconnects the call. The cast holds because the transport comes
 * from createPhoneEngineTransport.
 */
package com.mitebex.apex.component.device.engine.phone;

import com.mitebex.apex.component.device.engine.EngineTransport;
import com.mitebex.apex.component.device.engine.tasks.AbstractContactEngineTask;

/**
 * Task of one phone contact session (inbound or outbound call): the transport connects the call,
 * then runs the session's script (AbstractPhoneTransport.deliverNotifications).
 */
public abstract class AbstractPhoneTask extends AbstractContactEngineTask
{
    /**
     * @return a new transport of this task's kind of call
     */
    protected abstract AbstractPhoneTransport createPhoneEngineTransport();

    @Override
    public EngineTransport createEngineTransport()
    {
        return createPhoneEngineTransport();
    }

    /**
     * Runs the contact script over the connected call.
     */
    @Override
    public void sendNotification()
    {
        ((AbstractPhoneTransport) getEngineTransport()).deliverNotifications();
    }

    /**
     * Releases the call of the transport, if the task has one.
     */
    @Override
    protected void stop()
    {
        EngineTransport transport = getEngineTransport();
        // A task stopped before its transport was made has none, so stop skips the disconnect.
        if (transport != null)
        {
            transport.disconnect();
        }
    }
}
