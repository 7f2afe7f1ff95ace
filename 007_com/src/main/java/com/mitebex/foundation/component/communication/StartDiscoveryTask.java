/*
 * Wraps MessageBusImpl.startDiscovery for one bus as a Callable, returning null once discovery has
 * started without throwing.
 */
package com.mitebex.foundation.component.communication;

import java.util.concurrent.Callable;

class StartDiscoveryTask implements Callable<Object>
{
    final MessageBusImpl bus;

    StartDiscoveryTask(MessageBusImpl bus)
    {
        this.bus = bus;
    }

    @Override
    public Object call() throws Exception
    {
        MessageBusImpl.startDiscovery(bus);
        return null;
    }
}
