/*
 * Publish announcement that adds no state and passes its descriptor and type straight to
 * RemoteMessageBusMessage.
 */
package com.mitebex.foundation.component.communication;

/**
 * Control message telling the other message buses that a component of this bus publishes a message type; they answer with their local consumers and listeners of that type.
 */
public class RemotePublishMessage extends RemoteMessageBusMessage {

    private static final long serialVersionUID = 1L;

    public RemotePublishMessage(MessageBusComponentDescriptor descriptor, Class<? extends MessageBusMessage> type) {
        super(descriptor, type);
    }
}
