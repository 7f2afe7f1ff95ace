/*
 * Wraps a batch of messages of one kind in a single bus message; the list is copied once and then
 * exposed directly.
 */
package com.mitebex.foundation.component.communication;

import java.util.ArrayList;
import java.util.List;

/**
 * A message that carries a batch of messages of one kind, so that a consumer receives them in one
 * delivery (see jms.NotificationDispatchStrategy).
 * 
 * @param <T> the type of the carried messages
 */
public class MessageContainerMessage<T extends MessageBusMessage> extends MessageBusMessageImpl {

    private List<T> messages;

    public MessageContainerMessage(List<T> messages) {
        // Copies the list, so later changes by the caller do not alter the batch; a null list
        // throws NullPointerException.
        this.messages = new ArrayList<T>(messages);
    }

    /**
     * @return the carried messages, in the order they were received
     */
    public List<T> getMessages() {
        // Returns the internal list itself, so a caller that modifies it changes the batch.
        return messages;
    }
}
