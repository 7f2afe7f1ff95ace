/*
 * Unsubscribe announcement that adds no state and passes its descriptor and type straight to
 * RemoteMessageBusMessage.
 */
package com.mitebex.foundation.component.communication;

/**
 * Control message telling the other message buses that a component of this bus no longer consumes or listens to a message type.
 */
public class RemoteUnsubscribeMessage extends RemoteMessageBusMessage {

    private static final long serialVersionUID = 1L;

    public RemoteUnsubscribeMessage(MessageBusComponentDescriptor descriptor, Class<? extends MessageBusMessage> type) {
        super(descriptor, type);
    }
}
