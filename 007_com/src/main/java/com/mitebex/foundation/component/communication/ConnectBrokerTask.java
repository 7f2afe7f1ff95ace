/*
 * Wraps the bus's static connectBroker step as a Callable task.
 */
package com.mitebex.foundation.component.communication;

import java.util.concurrent.Callable;

class ConnectBrokerTask implements Callable<Object>
{
    final MessageBusImpl bus;

    ConnectBrokerTask(MessageBusImpl bus)
    {
        this.bus = bus;
    }

    @Override
    public Object call() throws Exception
    {
        MessageBusImpl.connectBroker(bus);
        // Callable requires a value; null only signals that the connect step finished without
        // throwing.
        return null;
    }
}
