package com.mitebex.apex.services.apia;

import com.mitebex.apex.model.apia.OutboundMessage;

import java.util.List;

/**
 * Service for the queue of outbound APIA (APXML) messages that integration agents collect.
 */
public interface MessageService {

    /**
     * Queues a message for its agent.
     */
    void enqueue(OutboundMessage message);

    /**
     * Takes the queued messages of an agent for the given "domain|service" names.
     *
     * @return the APXML texts of the messages, at most maxNumReturned of them
     */
    List<String> dequeue(long orgId, String agentId, String[] services, int maxNumReturned);

    /**
     * Updates the queued messages older than the given age, in milliseconds.
     */
    void updateOldMessage(long age);

    /**
     * Removes the queued messages older than the given age, in milliseconds.
     *
     * @return the removed messages
     */
    List<OutboundMessage> deleteOldMessage(long age);
}
