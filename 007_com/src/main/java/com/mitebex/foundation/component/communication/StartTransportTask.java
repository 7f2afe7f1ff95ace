/*
 * Wraps MessageBusImpl.startTransport for one bus as a Callable, returning null once the transport
 * has started without throwing.
 */
package com.mitebex.foundation.component.communication;

import java.util.concurrent.Callable;

class StartTransportTask implements Callable<Object>
{
    final MessageBusImpl bus;

    StartTransportTask(MessageBusImpl bus)
    {
        this.bus = bus;
    }

    @Override
    public Object call() throws Exception
    {
        MessageBusImpl.startTransport(bus);
        return null;
    }
}
