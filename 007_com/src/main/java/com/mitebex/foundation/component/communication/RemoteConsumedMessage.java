/*
 * Control message that carries the consumed message itself and takes its descriptor and type from
 * that message.
 */
package com.mitebex.foundation.component.communication;

/**
 * Control message telling the message bus that posted a message that a consumer on another bus
 * has consumed it. The descriptor is the poster of the message.
 */
public class RemoteConsumedMessage extends RemoteMessageBusMessage {

    private static final long serialVersionUID = 1L;

    private MessageBusMessage message;

    /**
     * The message must not be null, because its poster and runtime class are read before the field
     * is set.
     */
    public RemoteConsumedMessage(MessageBusMessage message) {
        super(message.getPoster(), message.getClass());
        this.message = message;
    }

    /**
     * @return the consumed message
     */
    public MessageBusMessage getMessage() {
        return message;
    }
}
