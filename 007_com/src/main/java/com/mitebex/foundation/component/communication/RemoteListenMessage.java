/*
 * Listen announcement that hands its descriptor and type unchanged to RemoteMessageBusMessage and
 * adds nothing of its own.
 */
package com.mitebex.foundation.component.communication;

/**
 * Control message telling the other message buses that components of this bus listen to message types (one element per component and type).
 */
public class RemoteListenMessage extends RemoteMessageBusMessage {

    private static final long serialVersionUID = 1L;

    public RemoteListenMessage(MessageBusComponentDescriptor descriptor, Class<? extends MessageBusMessage> type) {
        super(descriptor, type);
    }
}
