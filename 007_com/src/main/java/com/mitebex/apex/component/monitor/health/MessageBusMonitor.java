package com.mitebex.apex.component.monitor.health;

import com.mitebex.apex.component.communication.messages.PingMessage;

import java.util.List;

/**
 * Health manager monitor for the message bus.
 */
public interface MessageBusMonitor  {

    List<HealthEvent> checkMessageBus();

    /**
     * Receives a ping message sent over the message bus.
     */
    public void receivePingMessage(PingMessage message); 

}
